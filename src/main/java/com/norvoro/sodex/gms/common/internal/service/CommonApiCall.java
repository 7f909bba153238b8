/*
 * Base for Common API calls: it fixes each call's API to CommonApiConstants.API and its client
 * type to CommonServiceClient, so a subclass supplies only the API client.
 */
package com.norvoro.sodex.gms.common.internal.service;

import com.norvoro.sodex.gms.common.api.GoogleApiClient;
import com.norvoro.sodex.gms.common.api.Result;
import com.norvoro.sodex.gms.common.api.internal.ApiCallBase;

abstract class CommonApiCall<R extends Result> extends ApiCallBase<R, CommonServiceClient> {
    public CommonApiCall(GoogleApiClient googleApiClient) {
        super(CommonApiConstants.API, googleApiClient);
    }
}
