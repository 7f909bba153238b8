/*
 * A BaseGmsClient whose service-specific hooks all go to an Api.ServiceDelegate. The delegate
 * supplies the service descriptor, the start action and the conversion from binder to interface,
 * and it is told when the service is set. The superclass is built with null and zero arguments, so
 * the service's identity comes only from the delegate.
 */
package com.norvoro.sodex.gms.common.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.norvoro.sodex.gms.common.api.Api;

public class DelegatingClient<T extends IInterface>
  extends BaseGmsClient<T>
{
  /**
   * Every override below dereferences delegate, which the constructor sets.
   */
  private Api.ServiceDelegate<T> delegate;
  
  protected DelegatingClient(Api.ServiceDelegate<T> delegate)
  {
    super(null, null, 0, null, null, null);
    this.delegate = delegate;
  }

  @Override
  protected T asInterface(IBinder binder)
  {
    return delegate.createInterface(binder);
  }
  
  @Override
  public int getMinApkVersion()
  {
    return super.getMinApkVersion();
  }
  
  public Api.ServiceDelegate<T> getDelegate()
  {
    return delegate;
  }
  
  @Override
  protected String getServiceDescriptor()
  {
    return delegate.getDescriptor();
  }
  
  @Override
  protected String getStartServiceAction()
  {
    return delegate.getServiceAction();
  }
  
  @Override
  protected void setService(int paramInt, T paramT)
  {
    delegate.onServiceSet(paramInt, paramT);
  }
}
