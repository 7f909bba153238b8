/*
 * Defines a one-method Binder interface for requesting a service from a broker. Its Proxy marshals
 * the call by hand: the interface token, the callbacks binder and a presence-flagged request, then
 * a blocking transaction whose reply is checked for a remote exception. Stub.asInterface returns
 * the local object when the binder lives in this process and wraps it in a Proxy otherwise.
 */
package com.norvoro.sodex.gms.common.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface GmsServiceBroker extends IInterface {
  void getServiceFromBroker(GmsCallbacks callbacks, GetServiceRequest request) throws RemoteException;
  
  public static abstract class Stub extends Binder implements GmsServiceBroker {
    public static GmsServiceBroker asInterface(IBinder binder) {
      if (binder == null)
        return null; 
      // Yields a non-null object only for a binder created in this process under this same
      // descriptor string.
      IInterface iInterface = binder.queryLocalInterface("com.norvoro.sodex.gms.common.internal.IGmsServiceBroker");
      return (iInterface instanceof GmsServiceBroker) ? (GmsServiceBroker)iInterface : new Proxy(binder);
    }
    
    private static final class Proxy implements GmsServiceBroker {
      private final IBinder remote;
      
      Proxy(IBinder remote) {
        this.remote = remote;
      }
      
      @Override
      public final IBinder asBinder() {
        return this.remote;
      }
      
      @Override
      public final void getServiceFromBroker(GmsCallbacks callbacks, GetServiceRequest request) throws RemoteException {
        IBinder iBinder;
        Parcel parcel1 = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
          // The token must equal the descriptor the receiving side checks before it reads the
          // arguments.
          parcel1.writeInterfaceToken("com.norvoro.sodex.gms.common.internal.IGmsServiceBroker");
          if (callbacks != null) {
            iBinder = callbacks.asBinder();
          } else {
            iBinder = null;
          } 
          // A null callbacks object is sent as a null binder rather than failing here.
          parcel1.writeStrongBinder(iBinder);
          // A leading 1 marks a present request, 0 an absent one.
          if (request != null) {
            parcel1.writeInt(1);
            request.writeToParcel(parcel1, 0);
          } else {
            parcel1.writeInt(0);
          } 
          // Flags 0 make the call synchronous, so it returns only after the reply is filled; code
          // 46 must match what the receiving side dispatches on.
          this.remote.transact(46, parcel1, parcel2, 0);
          // Rethrows any exception the remote side wrote into the reply.
          parcel2.readException();
        } finally {
          // Both pooled parcels are given back on every path, even when transact throws.
          parcel2.recycle();
          parcel1.recycle();
        } 
      }
    }
  }
}
