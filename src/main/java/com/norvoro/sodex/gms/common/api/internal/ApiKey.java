package com.norvoro.sodex.gms.common.api.internal;

import com.google.android.gms.common.api.Api;

import java.util.Arrays;

/**
 * Names one API together with the options it was asked with; two keys are equal when both are.
 */
public final class ApiKey<O extends Api.ApiOptions> {
    private final Api<O> api;
    private final O options;

    public ApiKey(Api<O> api, O options) {
        this.api = api;
        this.options = options;
    }

    public String getApiName() {
        // zad() is the served Api's name getter (its only String member).
        return api.zad();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof ApiKey)) {
            return false;
        }
        ApiKey<?> key = (ApiKey<?>) other;
        return api.equals(key.api) && (options == null ? key.options == null : options.equals(key.options));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {api, options});
    }
}
