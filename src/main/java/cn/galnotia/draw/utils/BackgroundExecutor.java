/*
 * Holds one shared cached thread pool, reached through INSTANCE because the constructor is
 * private; each Runnable goes to an idle thread or a new one, with no limit on thread count.
 */
package cn.galnotia.draw.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {

    public static BackgroundExecutor INSTANCE = new BackgroundExecutor();
    private ExecutorService executor;

    private BackgroundExecutor() {
        executor = Executors.newCachedThreadPool();
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

}
