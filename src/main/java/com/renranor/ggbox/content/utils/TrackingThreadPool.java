/*
 * ThreadPoolExecutor that records each task while it runs, keyed by its toString, so findTask can
 * look it up by that string. beforeExecute adds the entry just before the task runs, and
 * afterExecute removes it once run returns or throws.
 */
package com.renranor.ggbox.content.utils;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TrackingThreadPool extends ThreadPoolExecutor {

    /**
     * Weak references keep the map from holding tasks alive. Tasks with equal toString share one
     * key, so the first to finish removes the entry for both. Tasks passed to submit arrive
     * wrapped in a FutureTask, whose toString becomes the key.
     */
    private final ConcurrentHashMap<String, WeakReference<Runnable>> runningTasks = new ConcurrentHashMap<String, WeakReference<Runnable>>();

    public TrackingThreadPool(
            int corePoolSize,
            int maximumPoolSize,
            long keepAliveTime,
            TimeUnit unit,
            BlockingQueue<Runnable> workQueue,
            ThreadFactory factory) {

        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, factory);
    }

    public Runnable findTask(String message) {
        WeakReference<Runnable> ref = runningTasks.get(message);
        return ref == null ? null : ref.get();
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        runningTasks.remove(r.toString());
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        runningTasks.put(r.toString(), new WeakReference<Runnable>(r));
    }
    
}
