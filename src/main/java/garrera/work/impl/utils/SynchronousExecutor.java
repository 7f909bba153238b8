/*
 * Runs each submitted Runnable at once on the calling thread, before execute returns.
 */
package garrera.work.impl.utils;

import java.util.concurrent.Executor;

public class SynchronousExecutor implements Executor
{
    @Override
    public void execute(Runnable command)
    {
        command.run();
    }
}
