/*
 * Runs submitted Runnables one at a time, in submission order, on AsyncTask.THREAD_POOL_EXECUTOR.
 * Each wrapper reports a RuntimeException through Reporter and then schedules the next task.
 * install creates a new instance and gives it to AsyncTask twice: through a setDefaultExecutor
 * method when reflection finds one, and by overwriting the SERIAL_EXECUTOR field.
 */
package com.velvatra.ezfiles.util;

import android.os.AsyncTask;

import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
    /**
     * Cached across install calls; it stays null when the lookup fails, so the lookup is tried
     * again on the next install.
     */
    static Method setDefaultExecutorMethod;
    /**
     * null means nothing is queued or running, the only case in which execute has to start the
     * chain itself.
     */
    Runnable active;
    final ArrayDeque<Runnable> tasks;

    protected synchronized void scheduleNext() {
        Runnable poll = this.tasks.poll();
        this.active = poll;
        if (poll != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(poll);
        }
    }

    @Override
    public synchronized void execute(final Runnable runnable) {
        this.tasks.offer(new Runnable() {
            public void run() {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    ReportBuilder report = Reporter.create();
                    report.begin();
                    report.setName("AsyncTask RuntimeException!!!!");
                    report.setThrowable(e);
                    report.send();
                } finally {
                    // Runs even when the task throws an Error that is not caught, so later tasks
                    // are still scheduled while the Error propagates.
                    SerialExecutor.this.scheduleNext();
                }
            }
        });
        if (this.active == null) {
            scheduleNext();
        }
    }

    // Replaces AsyncTask's default serial executor with this one.
    public static void install() {
        if (setDefaultExecutorMethod == null) {
            try {
                setDefaultExecutorMethod = AsyncTask.class.getMethod("setDefaultExecutor", new Class[]{Executor.class});
            } catch (Exception unused) {
            }
        }
        SerialExecutor serialExecutor = new SerialExecutor();
        Method method = setDefaultExecutorMethod;
        if (method != null) {
            try {
                method.invoke((Object) null, new Object[]{serialExecutor});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Attempted whether or not the method call worked; a failure here is printed and install
        // returns normally.
        try {
            Field declaredField = AsyncTask.class.getDeclaredField("SERIAL_EXECUTOR");
            declaredField.setAccessible(true);
            declaredField.set((Object) null, serialExecutor);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public SerialExecutor() {
        this.tasks = new ArrayDeque<>();
    }
}
