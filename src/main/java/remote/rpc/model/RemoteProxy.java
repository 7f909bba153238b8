/*
 * Client-side Binder proxy that builds request Parcels stamped with the interface descriptor and
 * sends them synchronously, rethrowing exceptions reported by the remote side.
 */
package remote.rpc.model;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String interfaceDescriptor;

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.interfaceDescriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.binder;
    }

    protected final Parcel createRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.interfaceDescriptor);
        return parcel;
    }

    /**
     * Takes ownership of the request Parcel: it is recycled in finally along with the reply, even
     * when transact or readException throws, so the caller must not use it afterwards.
     */
    protected final void transactChecked(int code, Parcel parcel) throws RemoteException {
        Parcel reply = Parcel.obtain();

        try {
            // Sends the transaction code that was passed in.
            this.binder.transact(code, parcel, reply, 0);
            // Rethrows any exception the remote side wrote into the reply.
            reply.readException();
        } finally {
            parcel.recycle();
            reply.recycle();
        }

    }
}
