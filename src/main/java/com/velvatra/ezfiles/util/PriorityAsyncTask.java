/*
 * One-shot background task run at a chosen thread priority. executeOnExecutor moves status from
 * PENDING to RUNNING, calls onPreExecute, gives params to the WorkerCallable and submits the
 * FutureTask that wraps it. The worker runs doInBackground and posts the result to a static
 * main-thread handler, whose finish2 picks onPostExecute or onCancelled. The future's done hook
 * posts null only if the worker never started, so at most one result is posted. Progress uses the
 * same handler under a second message code.
 */
package com.velvatra.ezfiles.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One-shot task. doInBackground runs on an executor, onPreExecute runs on the calling thread, and
 * onPostExecute, onCancelled and onProgressUpdate run on the main thread.
 */
public abstract class PriorityAsyncTask<Params, Progress, Result> implements Cancellable {
    private static final InternalHandler mainHandler = new InternalHandler(Looper.getMainLooper());
    private volatile Status2 status = Status2.PENDING;
    /**
     * Set by cancelTask before the future is asked, so it stays true even when the future has
     * already completed and refuses.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set as the worker starts; it tells done whether the worker will post the result itself.
     */
    private final AtomicBoolean taskInvoked = new AtomicBoolean();
    private final Priority priority;
    private final WorkerCallable<Params, Result> worker;
    private final FutureTask<Result> future;

    public PriorityAsyncTask(final Priority priority) {
        this.priority = priority;
        this.worker = new WorkerCallable<Params, Result>() {
            @Override
            public Result call() throws Exception {
                PriorityAsyncTask.this.taskInvoked.set(true);
                // Applies this task's Priority to the executor thread, which keeps it afterwards.
                android.os.Process.setThreadPriority(priority.getValue());
                Result result = PriorityAsyncTask.this.doInBackground(this.params);
                // If doInBackground throws, nothing is posted, so neither onPostExecute nor
                // onCancelled runs.
                PriorityAsyncTask.this.postResult(result);
                return result;
            }
        };
        this.future = new FutureTask<Result>(this.worker) {
            @Override
            protected void done() {
                try {
                    // On a normal finish, deliverResult does nothing because the worker has
                    // already posted.
                    PriorityAsyncTask.this.deliverResult(this.get());
                } catch (InterruptedException e) {
                    Log.w("PriorityAsyncTask", e);
                } catch (ExecutionException e) {
                    if (e.getCause() != null) {
                        ReportBuilder rb = Reporter.create();
                        rb.setOnce();
                        rb.critical("AsyncTask ExcecutionException");
                        rb.setThrowable(e.getCause());
                        rb.send();
                    }
                    // Thrown on the executor thread that ran the future, not on the main thread.
                    throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
                } catch (CancellationException e) {
                    // If cancelled before the worker ran, null is posted so onCancelled(null)
                    // still runs; if the worker had started, it posts its own result once
                    // doInBackground returns.
                    PriorityAsyncTask.this.deliverResult(null);
                }
            }
        };
    }

    private void finish2(Result result) {
        // A second result message is only reported; no callback runs again.
        if (status == Status2.FINISHED) {
            ReportBuilder rb = Reporter.create();
            rb.debug("AsyncTask finish called twice!");
            rb.setData(isCancelled());
            rb.send();
        } else {
            // A cancelled task gets onCancelled even if doInBackground finished with a result.
            if (isCancelled()) {
                onCancelled(result);
            } else {
                onPostExecute(result);
            }
            status = Status2.FINISHED;
        }
    }


    private Result postResult(Result result) {
        // Message code 1 carries the result; the handler runs finish2 on the main thread.
        PriorityAsyncTask.mainHandler.obtainMessage(1, new ResultMessage<Result>(this, result)).sendToTarget();
        return result;
    }

    private void deliverResult(Result result) {
        if (!this.taskInvoked.get()) {
            this.postResult(result);
        }
    }

    public final boolean cancel() {
        // Does not interrupt, so doInBackground must poll isCancelled to stop early.
        return cancelTask(false);
    }

    public final boolean cancelTask(boolean mayInterruptIfRunning) {
        this.cancelled.set(true);
        // Returns false if the future had already completed or been cancelled, but the flag is set
        // either way.
        return this.future.cancel(mayInterruptIfRunning);
    }

    public final PriorityAsyncTask<Params, Progress, Result> execute(final Params... params) {
        // Uses TaskExecutors.getSerialExecutor for this priority, while executeParallel uses
        // getExecutor.
        return this.executeOnExecutor(TaskExecutors.getSerialExecutor(this.priority), params);
    }

    public final PriorityAsyncTask<Params, Progress, Result> executeParallel(final Params... params) {
        return this.executeOnExecutor(TaskExecutors.getExecutor(this.priority), params);
    }

    @Override
    public final boolean isCancelled() {
        return this.cancelled.get();
    }

    public final PriorityAsyncTask<Params, Progress, Result> executeOnExecutor(final Executor exec, final Params... params) {
        // Only a PENDING task may start; a second execute throws whether the first is still
        // running or finished.
        if (this.status != Status2.PENDING) {
            switch (this.status) {
                case RUNNING: {
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                }
                case FINISHED: {
                    throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
                }
                default: {
                    break;
                }
            }
        }
        this.status = Status2.RUNNING;
        // Runs on the calling thread before submission, so it completes before doInBackground can
        // begin.
        this.onPreExecute();
        // Stored before exec.execute, which makes the params visible to the worker thread.
        this.worker.params = params;
        exec.execute(this.future);
        return this;
    }

    public final Result getResult() throws InterruptedException, ExecutionException {
        return this.future.get();
    }

    public final Status2 getStatus() {
        return this.status;
    }

    protected abstract Result doInBackground(final Params... p0);

    protected void onPreExecute() {
    }

    /**
     * The default forwards to onCancelledCleanup, so subclasses that ignore the result can
     * override that instead.
     */
    protected void onCancelled(Result result) {
        onCancelledCleanup();
    }

    protected void onCancelledCleanup() {
    }

    protected void onPostExecute(final Result result) {
    }

    protected void onProgressUpdate(final Progress... values) {
    }

    protected final void publishProgress(final Progress... values) {
        // Progress published after cancel is dropped, but messages already queued are still
        // delivered.
        if (!this.isCancelled()) {
            PriorityAsyncTask.mainHandler.obtainMessage(2, new ResultMessage(this, values)).sendToTarget();
        }
    }

    /**
     * Values go to Process.setThreadPriority, where larger numbers mean lower priority; FILE_SCAN
     * at 7 sits between NORMAL and LOW.
     */
    public enum Priority {
        HIGHER(2),
        HIGH(4),
        NORMAL(6),
        LOW(8),
        IMAGE_CACHE_LOADER(9),
        IMAGE_LOADER(10),
        FILE_SCAN(7);

        private int value;

        Priority(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public enum Status2 {
        PENDING,
        RUNNING,
        FINISHED,

    }

    private static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;

        WorkerCallable() {
        }
    }

    /**
     * Pairs the task with a varargs payload; a result travels as a one-element array read back as
     * data[0].
     */
    private static class ResultMessage<Data> {
        final PriorityAsyncTask task;
        final Data[] data;

        @SafeVarargs
        ResultMessage(final PriorityAsyncTask task, final Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    private static class InternalHandler extends Handler {
        InternalHandler(final Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(final Message msg) {
            final ResultMessage resultMessage = (ResultMessage) msg.obj;
            switch (msg.what) {
                case 1: {
                    resultMessage.task.finish2(resultMessage.data[0]);
                    break;
                }
                case 2: {
                    resultMessage.task.onProgressUpdate(resultMessage.data);
                    break;
                }
            }
        }
    }

}
