/*
 * Pending result whose result type is Status itself: createResult returns the given status
 * unchanged, so a failure status becomes the result.
 */
package com.norvoro.sodex.gms.common.api.internal;

import com.norvoro.sodex.gms.common.api.GoogleApiClient;
import com.norvoro.sodex.gms.common.api.Result;
import com.norvoro.sodex.gms.common.api.Status;

public class StatusPendingResult extends BasePendingResult {
    public StatusPendingResult(GoogleApiClient client) {
        super(client);
    }

    @Override
    protected Result createResult(Status status) {
        return status;
    }
}
