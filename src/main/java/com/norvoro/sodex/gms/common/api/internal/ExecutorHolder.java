/*
 * Shares one process-wide pool of two threads, named through NamedThreadFactory, created when the
 * class loads and returned unchanged to every caller.
 */
package com.norvoro.sodex.gms.common.api.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.android.gms.common.util.concurrent.NamedThreadFactory;

public final class ExecutorHolder {

    private static final ExecutorService executor = Executors.newFixedThreadPool(2, new NamedThreadFactory("GAC_Executor"));

    public static ExecutorService getExecutor() {
        return executor;
    }
}
