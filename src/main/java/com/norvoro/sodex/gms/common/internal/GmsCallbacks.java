/*
 * Binder callback interface for the service-connection handshake. Stub unpacks each incoming
 * transaction into arguments, calls one of the three methods, then writes an empty success reply.
 */
package com.norvoro.sodex.gms.common.internal;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import remote.rpc.model.RemoteStub;
import vendor.platform.mobile.services.internal.binder.SafeParcelUtils;

public interface GmsCallbacks extends IInterface {
    void onPostInitComplete(int i, IBinder binder, FeatureResponse featureResponse) throws RemoteException;

    void onServiceConnected(int i, IBinder binder, Bundle bundle) throws RemoteException;

    void onPostInitWithExtras(int i, Bundle bundle) throws RemoteException;

    abstract class Stub extends RemoteStub implements GmsCallbacks {
        public Stub() {
            super("com.norvoro.sodex.gms.common.internal.IGmsCallbacks");
        }

        @Override
        protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 1 is onServiceConnected, code 2 onPostInitWithExtras and code 3
            // onPostInitComplete. Each reads its arguments in declaration order, so the sender
            // must write them in that order.
            switch (code) {
                case 1:
                    onServiceConnected(data.readInt(), data.readStrongBinder(), SafeParcelUtils.readTypedObject(data, Bundle.CREATOR));
                    break;
                case 2:
                    onPostInitWithExtras(data.readInt(), SafeParcelUtils.readTypedObject(data, Bundle.CREATOR));
                    break;
                case 3:
                    onPostInitComplete(data.readInt(), data.readStrongBinder(), SafeParcelUtils.readTypedObject(data, FeatureResponse.CREATOR));
                    break;
                default:
                    return false;

            }

            // Reached only for handled codes; if a method throws, no reply marker is written here.
            reply.writeNoException();
            return true;
        }
    }
}
