/*
 * Polling hook that long-running work, such as PriorityAsyncTask, uses to report cancellation.
 */
package com.velvatra.ezfiles.util;

public interface Cancellable {
    boolean isCancelled();
}
