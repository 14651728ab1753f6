/*
 * GifExportTask implements this and discards every progress value.
 */
package cn.galnotia.draw.paint.export;

public interface ProgressListener {
    void onProgress(int progress);
}
