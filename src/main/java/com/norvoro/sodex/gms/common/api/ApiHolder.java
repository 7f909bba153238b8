package com.norvoro.sodex.gms.common.api;

import com.google.android.gms.common.api.Api;

import com.norvoro.sodex.gms.common.api.internal.ApiKey;

/**
 * Something made for one API and its options, named by its ApiKey (AvailabilityException).
 */
public interface ApiHolder<O extends Api.ApiOptions> {
    ApiKey<O> getApiKey();
}
