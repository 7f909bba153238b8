/*
 * Callbacks stub with an empty onStatus, for subclasses to override.
 */
package com.norvoro.sodex.gms.common.internal.service;

import android.os.RemoteException;

public class CommonCallbacksAdapter extends CommonCallbacks.Stub {
  @Override
  public void onStatus(int statusCode) throws RemoteException {}
}
