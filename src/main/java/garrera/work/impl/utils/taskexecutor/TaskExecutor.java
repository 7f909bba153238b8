/*
 * Declares, without implementing, how Runnables reach a background or main thread, and an Executor
 * for each.
 */
package garrera.work.impl.utils.taskexecutor;

import java.util.concurrent.Executor;

public interface TaskExecutor
{
    void executeOnBackgroundThread(Runnable runnable);

    void postToMainThread(Runnable runnable);

    Executor getMainThreadExecutor();

    Executor getBackgroundExecutor();
}
