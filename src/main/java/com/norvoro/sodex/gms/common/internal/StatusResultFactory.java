/*
 * Maps a Status to an exception to return: a SuccessStatusResult when the status has a resolution,
 * otherwise a plain ApiException.
 */
package com.norvoro.sodex.gms.common.internal;

import com.norvoro.sodex.gms.common.api.ApiException;
import com.norvoro.sodex.gms.common.api.Status;
import com.norvoro.sodex.gms.common.api.SuccessStatusResult;

public class StatusResultFactory {
    public static ApiException create(Status status) {
        if (status.hasResolution()) {
            return new SuccessStatusResult(status);
        }
        return new ApiException(status);
    }
}
