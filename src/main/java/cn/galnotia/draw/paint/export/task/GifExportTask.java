/*
 * Runs VideoEncoder.recordFrames on an AsyncTask background thread, writing to path. pushFrame and
 * pushResult pass bitmaps through fitBitmap with 1080 and 1560, store them in the shared
 * Mp4FrameHolder and call startRecording; stop releases the encoder and then finishes the holder.
 */
package cn.galnotia.draw.paint.export.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import cn.galnotia.draw.paint.export.Mp4FrameHolder;
import cn.galnotia.draw.paint.export.ProgressListener;
import cn.galnotia.draw.paint.export.callback.ExportCallback;
import cn.galnotia.draw.paint.encode.VideoEncoder;
import cn.galnotia.draw.paint.manager.EncodeListener;
import cn.galnotia.draw.utils.GlRenderHelper;

import java.io.File;

public class GifExportTask extends AsyncTask<Void, Integer, String> implements ProgressListener {

    private VideoEncoder encoder;

    private ExportCallback<String> listener;

    private Mp4FrameHolder frameHolder;

    private boolean started = false;

    private String path;

    public GifExportTask(Mp4FrameHolder holder, int frameRate, String path, ExportCallback<String> listener, int bitRate) {
        this.frameHolder = holder;
        this.path = path;
        this.listener = listener;
        // This task is passed as the encoder's ProgressListener, but onProgress is empty.
        encoder = new VideoEncoder(holder, frameRate, new File(path), bitRate, listener, GifExportTask.this);
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Below API 18 nothing is recorded, yet path is still returned as the result.
        if (Build.VERSION.SDK_INT >= 18) {
            started = true;
            encoder.recordFrames();
        }
        return path;
    }

    @Override
    public void onProgress(int progress) {
    }

    public void stop() {
        // Release comes first, then the holder calls PaintView.finishMp4Frames.
        encoder.release();
        frameHolder.finish();
    }

    public void pushFrame(Bitmap frame) {
        frameHolder.setFrame(GlRenderHelper.getInstance().fitBitmap(frame, 1080, 1560));
        encoder.startRecording();
    }

    public void setHandler(Handler handler) {
        encoder.setHandler(handler);
    }

    public void pushResult(Bitmap result) {
        frameHolder.setResult(GlRenderHelper.getInstance().fitBitmap(result, 1080, 1560));
        encoder.startRecording();
    }

    public void setListener(EncodeListener listener) {
        if (encoder != null) {
            encoder.setState(listener);
        }
    }

    public void start() {
        // started is set only inside doInBackground.
        if (!started) {
            execute();
        }
    }
}
