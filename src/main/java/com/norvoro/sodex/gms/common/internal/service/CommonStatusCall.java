/*
 * Base for calls whose result is a Status: on failure, the failing Status itself serves as the
 * result.
 */
package com.norvoro.sodex.gms.common.internal.service;

import com.norvoro.sodex.gms.common.api.GoogleApiClient;
import com.norvoro.sodex.gms.common.api.Result;
import com.norvoro.sodex.gms.common.api.Status;

abstract class CommonStatusCall extends CommonApiCall {
  public CommonStatusCall(GoogleApiClient googleApiClient) {
    super(googleApiClient);
  }
  
  @Override
  public Result createFailedResult(Status status) {
    return status;
  }
}
