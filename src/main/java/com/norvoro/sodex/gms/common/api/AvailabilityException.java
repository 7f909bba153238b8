/*
 * Exception that carries, for each queried ApiKey, the ConnectionResult it got. Callers can look
 * up one API's result or take the whole map, and the message summarises every entry.
 */
package com.norvoro.sodex.gms.common.api;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.norvoro.sodex.gms.common.api.internal.ApiKey;
import com.norvoro.sodex.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class AvailabilityException extends Exception {

    /**
     * The map passed in is stored by reference and returned by getApiAvailabilities, so later
     * changes to it show through.
     */
    private final ArrayMap<ApiKey<?>, ConnectionResult> apiAvailabilities;

    public AvailabilityException(final ArrayMap<ApiKey<?>, ConnectionResult> apiAvailabilities) {
        this.apiAvailabilities = apiAvailabilities;
    }

    public ConnectionResult getAvailability(final ApiHolder<? extends Api.ApiOptions> api) {
        final ApiKey<? extends Api.ApiOptions> apiKey = api.getApiKey();
        // Passes whether a result exists for the key, with the message used for an API that was
        // outside the request.
        Preconditions.checkArgument(apiAvailabilities.get(apiKey) != null, "The given API was not part of the availability request.");
        return apiAvailabilities.get(apiKey);
    }

    public final ArrayMap<ApiKey<?>, ConnectionResult> getApiAvailabilities() {
        return apiAvailabilities;
    }

    @Override
    public String getMessage() {
        // Stays true only while no entry succeeds, so an empty map also reports that none are
        // available.
        boolean allUnavailable = true;
        final ArrayList<String> list = new ArrayList<>();
        for (final ApiKey<?> apiKey : this.apiAvailabilities.keySet()) {
            final ConnectionResult connectionResult = this.apiAvailabilities.get(apiKey);
            if (connectionResult.isSuccess()) {
                allUnavailable = false;
            }
            final String apiName = apiKey.getApiName();
            final StringBuilder sb = new StringBuilder(2 + String.valueOf(apiName).length() + String.valueOf(connectionResult).length());
            sb.append(apiName).append(": ").append(connectionResult);
            list.add(sb.toString());
        }
        final StringBuilder sb2 = new StringBuilder();
        // Example: if A succeeded and B failed, the message reads "Some of the queried APIs are
        // unavailable. A: ...; B: ...".
        sb2.append(allUnavailable ? "None of the queried APIs are available. " : "Some of the queried APIs are unavailable. ").append(TextUtils.join("; ", list));
        return sb2.toString();
    }

}
