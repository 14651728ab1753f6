/*
 * Holds the frame and result bitmaps that GifExportTask stores for the video encoder; onStart and
 * onFrame do nothing, and finish hands control back to the PaintView.
 */
package cn.galnotia.draw.paint.export;

import android.graphics.Bitmap;

import cn.galnotia.draw.paint.PaintView;

public class Mp4FrameHolder implements FrameCallback<Bitmap> {

    private PaintView view;
    public Bitmap result;
    private Bitmap frame;

    public Mp4FrameHolder(PaintView view) {
        this.view = view;
    }

    public Bitmap getFrame() {
        return frame;
    }

    public void setResult(Bitmap result) {
        this.result = result;
    }

    public void setFrame(Bitmap frame) {
        this.frame = frame;
    }

    public void clearFrame() {
        this.frame = null;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onFrame(Bitmap bitmap) {

    }

    @Override
    public void finish() {
        // Called from GifExportTask.stop after the encoder is released.
        view.finishMp4Frames();
    }

    public int getMaxFrames() {
        return Integer.MAX_VALUE;
    }
}
