/*
 * Binder callback interface whose Stub receives onStatus from the remote side as transaction 1,
 * carrying a single int.
 */
package com.norvoro.sodex.gms.common.internal.service;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import remote.rpc.model.RemoteStub;

public interface CommonCallbacks extends IInterface {
  void onStatus(int statusCode) throws RemoteException;
  
  public static abstract class Stub extends RemoteStub implements CommonCallbacks {
    public Stub() {
      super("com.norvoro.sodex.gms.common.internal.service.ICommonCallbacks");
    }
    
    @Override
    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Code 1 is the only one handled here, and its payload is the status int.
      if (code == 1) {
        onStatus(data.readInt());
        reply.writeNoException();
        return true;
      } 
      // Any other code returns false, marking the transaction as not handled here.
      return false;
    }
  }
}
