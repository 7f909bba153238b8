/*
 * Single Common API operation: execute returns a pending Status result for the given client.
 */
package com.norvoro.sodex.gms.common.internal.service;

import com.norvoro.sodex.gms.common.api.GoogleApiClient;
import com.norvoro.sodex.gms.common.api.PendingResult;
import com.norvoro.sodex.gms.common.api.Status;

public interface CommonApiOperation {
  PendingResult<Status> execute(GoogleApiClient googleApiClient);
}
