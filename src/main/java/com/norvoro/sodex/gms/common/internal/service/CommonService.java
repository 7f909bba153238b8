/*
 * Defines a Binder interface with one call, connect, which hands the service a CommonCallbacks
 * binder for its replies. Stub.asInterface returns an in-process implementation directly and
 * otherwise wraps the binder in Proxy, which writes the callbacks binder and sends transaction 1.
 */
package com.norvoro.sodex.gms.common.internal.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import play.services.sdk.base.common.binder.RemoteServiceProxy;
import remote.rpc.model.RemoteStub;
import play.services.sdk.base.common.binder.SafeParcelUtils;

public interface CommonService extends IInterface {
  void connect(CommonCallbacks callbacks) throws RemoteException;
  
  public static abstract class Stub extends RemoteStub implements CommonService {
    public static CommonService asInterface(IBinder binder) {
      // A null binder yields null rather than a Proxy.
      if (binder == null)
        return null; 
      IInterface iInterface = binder.queryLocalInterface("com.norvoro.sodex.gms.common.internal.service.ICommonService");
      return (iInterface instanceof CommonService) ? (CommonService)iInterface : new Proxy(binder);
    }
    
    protected Stub() {
      super("com.norvoro.sodex.gms.common.internal.service.ICommonService");
    }
    
    public static class Proxy extends RemoteServiceProxy implements CommonService {
      Proxy(IBinder binder) {
        super(binder, "com.norvoro.sodex.gms.common.internal.service.ICommonService");
      }
      
      @Override
      public void connect(CommonCallbacks callbacks) throws RemoteException {
        Parcel parcel = obtainParcel();
        SafeParcelUtils.writeStrongInterface(parcel, callbacks);
        // connect returns nothing, so any outcome reaches the caller through the callbacks binder
        // as onStatus.
        transact(1, parcel);
      }
    }
  }
}
