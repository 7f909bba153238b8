/*
 * Defines a Binder interface with one call, verifyCertificate, which sends a CertificateInfo and
 * an ObjectHolder and returns the boolean the remote side replies with. Stub.asInterface returns
 * the local implementation for an in-process binder and otherwise wraps the binder in Proxy. Proxy
 * writes both arguments with SafeParcelUtils and sends them as transaction 5.
 */
package com.norvoro.sodex.gms.common.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.dialog.CertificateInfo;
import play.services.sdk.base.common.binder.RemoteServiceProxy;
import remote.rpc.model.RemoteStub;
import play.services.sdk.base.common.binder.SafeParcelUtils;
import play.services.sdk.base.dynamic.ObjectHolder;

public interface GoogleCertificatesApi extends IInterface {
    boolean verifyCertificate(CertificateInfo certificateInfo, ObjectHolder objectHolder)
            throws RemoteException;

    public static abstract class Stub extends RemoteStub
            implements GoogleCertificatesApi {
        public static GoogleCertificatesApi asInterface(IBinder binder) {
            // A null binder yields null rather than a Proxy.
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder
                    .queryLocalInterface("com.norvoro.sodex.gms.common.internal.IGoogleCertificatesApi");
            if (localInterface instanceof GoogleCertificatesApi) {
                return (GoogleCertificatesApi) localInterface;
            }
            return new Proxy(binder);
        }

        protected Stub() {
            super("com.norvoro.sodex.gms.common.internal.IGoogleCertificatesApi");
        }

        public static class Proxy extends RemoteServiceProxy
                implements GoogleCertificatesApi {
            Proxy(IBinder binder) {
                super(binder,
                        "com.norvoro.sodex.gms.common.internal.IGoogleCertificatesApi");
            }

            @Override
            public boolean verifyCertificate(CertificateInfo certificateInfo,
                                             ObjectHolder objectHolder)
                    throws RemoteException {
                Parcel data = obtainParcel();
                // Arguments go in the order the remote side reads them: the certificate first,
                // then the holder.
                SafeParcelUtils.writeParcelable(data, certificateInfo);
                SafeParcelUtils.writeStrongInterface(data, objectHolder);
                // Transaction code 5 must match the code the remote side dispatches to this
                // method.
                Parcel reply = transactAndRead(5, data);
                boolean result = SafeParcelUtils.readBoolean(reply);
                // The reply is recycled only after the boolean has been read from it.
                reply.recycle();
                return result;
            }
        }
    }
}
