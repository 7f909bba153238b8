/*
 * Client for the common service, built on BaseGmsClient. It supplies the base class with the
 * service descriptor, the start action and the conversion of the bound IBinder into a
 * CommonService through Stub.asInterface.
 */
package com.norvoro.sodex.gms.common.internal.service;

import android.content.Context;
import android.os.IBinder;
import android.os.Looper;

import com.norvoro.sodex.gms.common.api.GoogleApiClient;
import com.norvoro.sodex.gms.common.internal.BaseGmsClient;
import com.norvoro.sodex.gms.common.internal.ClientSettings;

public class CommonServiceClient extends BaseGmsClient<CommonService> {
  public CommonServiceClient(Context context, Looper looper, ClientSettings clientSettings, GoogleApiClient.ClientCallbacks clientCallbacks, GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener) {
    super(context, looper, 39, clientSettings, clientCallbacks, onConnectionFailedListener);
  }
  
  @Override
  protected String getServiceDescriptor() {
    // Must equal the descriptor used by CommonService.Stub, so that asInterface can find an
    // in-process implementation.
    return "com.norvoro.sodex.gms.common.internal.service.ICommonService";
  }
  
  @Override
  public String getStartServiceAction() {
    return "com.norvoro.sodex.gms.common.service.START";
  }
  
  @Override
  public int getMinApkVersion() {
    // Leaves the base class minimum unchanged.
    return super.getMinApkVersion();
  }
  
  @Override
  protected CommonService createServiceInterface(IBinder binder) {
    return CommonService.Stub.asInterface(binder);
  }
}
