/*
 * Server-side Binder base that registers itself under a descriptor and routes incoming
 * transactions, after checking the interface token, to dispatchTransaction.
 */
package remote.rpc.model;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {
    protected RemoteStub (String descriptor) {
        // Registers this object under the descriptor, so an in-process queryLocalInterface with
        // the same descriptor returns it directly.
        this.attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder () {
        return this;
    }

    /**
     * The base version throws, so a subclass has to override it to answer any code that reaches
     * it.
     */
    protected  boolean  dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        throw null;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean result = false;
        // Codes above the user range go to Binder; all others must carry this interface's token.
        if (code > 0xFFFFFF) {
            result = super.onTransact(code, data, reply, flags);
        } else {
            data.enforceInterface(this.getInterfaceDescriptor());
        }
        if (result) {
            return true;
        }
        return this.dispatchTransaction(code, data, reply, flags);
    }
}
