package garrera.work.impl.workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Implementation of {@link Worker} that
 * simply returns its input data upon execution.
 */

public class CombineContinuationsWorker extends Worker
{

    public CombineContinuationsWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork()
    {
        // Never fails or retries: the output data is exactly this worker's input data, passed on
        // unchanged.
        return ListenableWorker.Result.success(getInputData());
    }
}
