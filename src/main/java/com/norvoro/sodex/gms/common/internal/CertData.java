/*
 * Binder interface exposing a certificate as an IObjectWrapper, plus an integer hash. Stub
 * receives transactions and dispatches code 1 and code 2 to the two methods. Proxy sends the same
 * codes and reads the replies. Both sides use the same descriptor string, which must stay in step
 * so that queryLocalInterface and the transactions match.
 */
package com.norvoro.sodex.gms.common.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;
import vendor.platform.mobile.services.internal.binder.RemoteServiceProxy;
import remote.rpc.model.RemoteStub;
import vendor.platform.mobile.services.internal.binder.SafeParcelUtils;

public interface CertData extends IInterface {
    IObjectWrapper getCertificateWrapper() throws RemoteException;

    int getCertificateHash() throws RemoteException;

    abstract class Stub extends RemoteStub implements CertData {
        public Stub() {
            super("com.norvoro.sodex.gms.common.internal.ICertData");
        }

        public static CertData asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from this process yields the local object directly, avoiding the parcel
            // round trip through Proxy.
            IInterface localInterface = binder.queryLocalInterface("com.norvoro.sodex.gms.common.internal.ICertData");
            if ((localInterface instanceof CertData)) {
                return (CertData) localInterface;
            }
            return new Proxy(binder);
        }

        @Override
        protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int certificateHash;
            IObjectWrapper certificateWrapper;

            switch (code) {
                case 1:
                    certificateWrapper = getCertificateWrapper();
                    // Each reply carries the no-exception marker first, ahead of the wrapper or
                    // the int.
                    reply.writeNoException();
                    SafeParcelUtils.writeStrongInterface(reply, certificateWrapper);
                    return true;
                case 2:
                    certificateHash = getCertificateHash();
                    reply.writeNoException();
                    reply.writeInt(certificateHash);
                    return true;
            }

            // Unknown codes return false, reporting the transaction as not handled here.
            return false;
        }

        public static class Proxy extends RemoteServiceProxy implements CertData {
            Proxy(IBinder binder) {
                super(binder, "com.norvoro.sodex.gms.common.internal.ICertData");
            }

            @Override
            public IObjectWrapper getCertificateWrapper() throws RemoteException {
                // Code 1 must match the Stub's case for getCertificateWrapper, and the reply is
                // read as a strong binder.
                Parcel parcel = transactForReply(1, obtainData());
                // The strong binder is wrapped as an IObjectWrapper before the parcel is recycled.
                IObjectWrapper holder = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
                parcel.recycle();
                return holder;
            }

            @Override
            public int getCertificateHash() throws RemoteException {
                Parcel parcel = transactForReply(2, obtainData());
                // Read as one int, mirroring the Stub's writeInt for code 2.
                int result = parcel.readInt();
                parcel.recycle();
                return result;
            }
        }
    }
}
