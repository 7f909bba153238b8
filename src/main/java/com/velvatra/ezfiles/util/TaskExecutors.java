/*
 * Holds thread pools keyed by PriorityAsyncTask.Priority, all built once in the static
 * initializer. Each pool's threads come from PriorityThreadFactory, which sets the Android thread
 * priority from the key's getValue() before running work. For HIGHER, HIGH, NORMAL, LOW and
 * FILE_SCAN there is also a SerialTaskExecutor that runs its tasks one at a time, in submission
 * order, on the pool of the same priority. The getters return null for priorities that were never
 * registered, such as a serial executor for IMAGE_LOADER.
 */
package com.velvatra.ezfiles.util;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutors {
    private static final int CORE_POOL_SIZE;
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * These maps must stay declared above the static block, since static initializers run in
     * textual order and the block puts into them.
     */
    private static HashMap<PriorityAsyncTask.Priority, ThreadPoolExecutor> executors = new HashMap<>();
    private static final int MAX_POOL_SIZE;
    private static HashMap<PriorityAsyncTask.Priority, SerialTaskExecutor> serialExecutors = new HashMap<>();

    private static class PriorityThreadFactory implements ThreadFactory {
        private PriorityAsyncTask.Priority priority;
        private final AtomicInteger threadNumber;

        public PriorityThreadFactory(PriorityAsyncTask.Priority priority2) {
            this.threadNumber = new AtomicInteger(1);
            this.priority = priority2;
        }

        /**
         * Each thread gets a name such as "TaskExecutor P[HIGH] #1", numbered per factory from 1,
         * and a requested stack size of 32768 bytes.
         */
        public Thread newThread(final Runnable r) {
            return new Thread((ThreadGroup) null, new Runnable() {
                public void run() {
                    // The priority is set from inside the new thread because the one-argument
                    // setThreadPriority applies to the calling thread.
                    android.os.Process.setThreadPriority(PriorityThreadFactory.this.priority.getValue());
                    r.run();
                }
            }, "TaskExecutor P[" + this.priority.name() + "] #" + this.threadNumber.getAndIncrement(), 32768);
        }
    }

    private static class SerialTaskExecutor implements Executor {
        Runnable active;
        PriorityAsyncTask.Priority priority;
        final ArrayDeque<Runnable> tasks = new ArrayDeque<>();

        public SerialTaskExecutor(PriorityAsyncTask.Priority priority2) {
            this.priority = priority2;
        }

        /**
         * active stays non-null from the moment a task is handed to the pool until its wrapper
         * finishes with an empty queue, so execute starts the chain only when nothing is queued or
         * running.
         */
        protected synchronized void scheduleNext() {
            Runnable poll = this.tasks.poll();
            this.active = poll;
            if (poll != null) {
                TaskExecutors.getExecutor(this.priority).execute(this.active);
            }
        }

        public synchronized void execute(final Runnable r) {
            this.tasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        // finally pulls the next task even when r throws, so one failing task does
                        // not stall the queue.
                        SerialTaskExecutor.this.scheduleNext();
                    }
                }
            });
            if (this.active == null) {
                scheduleNext();
            }
        }
    }

    public static Executor getImageCacheLoaderExecutor() {
        return executors.get(PriorityAsyncTask.Priority.IMAGE_CACHE_LOADER);
    }

    public static Executor getImageLoaderExecutor() {
        return executors.get(PriorityAsyncTask.Priority.IMAGE_LOADER);
    }

    public static Executor getSerialExecutor(PriorityAsyncTask.Priority priority) {
        return serialExecutors.get(priority);
    }

    public static Executor getExecutor(PriorityAsyncTask.Priority priority) {
        return executors.get(priority);
    }

    private static void registerSerialExecutor(PriorityAsyncTask.Priority priority) {
        serialExecutors.put(priority, new SerialTaskExecutor(priority));
    }

    private static void registerPoolExecutor(PriorityAsyncTask.Priority priority, int i, int i2, int i3) {
        // With a bounded LinkedBlockingQueue, ThreadPoolExecutor grows past i threads toward i2
        // only once i3 tasks are waiting; when the queue is full and i2 threads are busy, the
        // default policy rejects with RejectedExecutionException. Threads above the core count
        // exit after one idle second.
        executors.put(priority, new ThreadPoolExecutor(i, i2, 1, TimeUnit.SECONDS, new LinkedBlockingQueue(i3), new PriorityThreadFactory(priority)));
    }

    static {
        // With 4 processors the core size is 5 and the maximum 9 for the HIGHER, HIGH, NORMAL and
        // LOW pools; HIGH queues up to 20480 tasks while the others queue 256.
        int i = CPU_COUNT;
        CORE_POOL_SIZE = i + 1;
        MAX_POOL_SIZE = (i * 2) + 1;
        PriorityAsyncTask.Priority priority = PriorityAsyncTask.Priority.HIGHER;
        int i2 = CORE_POOL_SIZE;
        int i3 = MAX_POOL_SIZE;
        registerPoolExecutor(priority, i2, i3, 256);
        PriorityAsyncTask.Priority priority2 = PriorityAsyncTask.Priority.HIGH;
        registerPoolExecutor(priority2, i2, i3, 20480);
        PriorityAsyncTask.Priority priority3 = PriorityAsyncTask.Priority.NORMAL;
        registerPoolExecutor(priority3, i2, i3, 256);
        PriorityAsyncTask.Priority priority4 = PriorityAsyncTask.Priority.LOW;
        registerPoolExecutor(priority4, i2, i3, 256);
        // The image pools have equal core and maximum sizes and a queue of one million, so they
        // stay at 2 and 3 threads; FILE_SCAN runs one task at a time.
        registerPoolExecutor(PriorityAsyncTask.Priority.IMAGE_CACHE_LOADER, 2, 2, 1000000);
        registerPoolExecutor(PriorityAsyncTask.Priority.IMAGE_LOADER, 3, 3, 1000000);
        PriorityAsyncTask.Priority priority5 = PriorityAsyncTask.Priority.FILE_SCAN;
        registerPoolExecutor(priority5, 1, 1, 256);
        registerSerialExecutor(priority);
        registerSerialExecutor(priority2);
        registerSerialExecutor(priority3);
        registerSerialExecutor(priority4);
        registerSerialExecutor(priority5);
    }
}
