package cn.galnotia.draw.paint.export.callback;

/**
 * Result of an MP4 export: the task hands it on to the video encoder, which reports through it.
 */
public interface ExportCallback<T> {

    /**
     * The export finished; the file is written.
     */
    void onComplete(T result);

    /**
     * The encoder shut down; called after a finished export too.
     */
    void onCancel();
}
