package cn.galnotia.draw.paint.utils;

import cn.galnotia.draw.paint.manager.TaskWorker;
import cn.galnotia.draw.utils.BackgroundExecutor;

/**
 * Background tasks of the paint engine; they run on the pool of BackgroundExecutor.
 */
public class AsyncExecutor {

    public static final AsyncExecutor INSTANCE = new AsyncExecutor();

    private AsyncExecutor() {
    }

    /**
     * Runs the task in the background on behalf of its worker.
     */
    public void execute(TaskWorker worker, Runnable task) {
        BackgroundExecutor.INSTANCE.execute(task);
    }
}
