package cn.galnotia.draw.paint.manager;

/**
 * The owner of background tasks handed to AsyncExecutor.
 */
public interface TaskWorker {
}
