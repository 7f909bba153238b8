/*
 * Wires the Common API together: a client key, a builder that creates CommonServiceClient, the Api
 * named Common.API that joins them, and the shared operation. CLIENT_BUILDER precedes API because
 * static fields initialise in order.
 */
package com.norvoro.sodex.gms.common.internal.service;

import com.norvoro.sodex.gms.common.api.Api;

public final class CommonApiConstants {
  public static final Api.ClientKey<CommonServiceClient> CLIENT_KEY = new Api.ClientKey<>();
  
  private static final Api.ClientBuilder<CommonServiceClient, Object> CLIENT_BUILDER = new CommonClientBuilder();
  
  public static final Api<Object> API = new Api<>("Common.API", CLIENT_BUILDER, CLIENT_KEY);
  
  public static final CommonApiOperation API_IMPL = new CommonApiOperationImpl();
}
