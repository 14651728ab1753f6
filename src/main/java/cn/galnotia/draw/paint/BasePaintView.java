/*
 * Draws a preview stroke of the current brush in a small GL view. onSurfaceChanged builds one
 * offscreen layer at the view's size, drawSampleLine paints a sine-shaped stroke into it, and
 * onDrawFrame only blits that layer into the window. The brush comes from
 * CommonHelper.brushBuilders under the MINE_KEY of the PaintView given to setPaintView, so nothing
 * is drawn until that view is set and has a brush.
 */
package cn.galnotia.draw.paint;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.paint.layer.LayerManager;
import cn.galnotia.draw.paint.manager.GlVertexBuffers;
import cn.galnotia.draw.paint.manager.PaintResources;
import cn.galnotia.draw.paint.model.BrushModel;
import cn.galnotia.draw.paint.utils.CanvasCore;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The small preview next to the brush sliders: drawSampleLine draws an S-curve with the current
 * brush of the canvas into its own layer, on its own GL context (the secondary programs).
 */
public class BasePaintView extends GLSurfaceView implements GLSurfaceView.Renderer {

    private PaintView paintView;
    private LayerRenderer sample;
    private final HSJPath path = new HSJPath();
    private int width;
    private int height;

    public BasePaintView(Context context) {
        super(context);
        init();
    }

    public BasePaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setEGLContextClientVersion(3);
        // RGBA with 8 bits per channel and no depth or stencil buffer.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setRenderer(this);
        // Frames are drawn only on requestRender, which drawSampleLine calls once the stroke is
        // finished.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setPreserveEGLContextOnPause(true);
    }

    public void setPaintView(PaintView paintView) {
        this.paintView = paintView;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        PaintResources.getSecondaryInstance().initialize();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        if (sample != null) {
            // The old layer is released before a new one of the new size replaces it.
            sample.release();
        }
        sample = new LayerRenderer(new GlRenderTarget(width, height), new GlVertexBuffers(), 0, true);
        drawSampleLine();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        GLES30.glViewport(0, 0, width, height);
        GLES30.glClearColor(0, 0, 0, 0);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        if (sample != null) {
            CanvasCore core = CommonHelper.getPaintHelper();
            sample.drawTexture(1.0f, true, PaintView.BlitType.NORMAL, core.getAltMvpMatrix(), core.getAltVertices(),
                    false, core.getAltTexCoords(), LayerManager.RenderType.BLEND, 0, false, 0, 1.0f);
        }
    }

    /**
     * Redraws the sample stroke with the current brush. GL thread of this view.
     */
    public void drawSampleLine() {
        if (paintView == null || sample == null || width <= 0 || height <= 0) {
            return;
        }
        BrushModel.Brush.Builder brush = CommonHelper.brushBuilders.get(paintView.MINE_KEY);
        if (brush == null) {
            return;
        }
        sample.clearTo(Color.TRANSPARENT);
        // For a 400×100 view the margin is 25. The stroke then runs from x 25 to x 375, and y = 50
        // − sin(2πt)·25 swings between 25 and 75, which is one full wave.
        float margin = height / 4f;
        path.moveTo(margin, height / 2f);
        int steps = 40;
        for (int i = 1; i <= steps; i++) {
            float t = i * 1.0f / steps;
            float x = margin + (width - 2 * margin) * t;
            float y = height / 2f - (float) Math.sin(t * Math.PI * 2) * (height / 2f - margin);
            path.lineTo(x, y);
            // The stroke is drawn after each segment, so each drawPath call paints only the points
            // that lineTo has just added.
            sample.drawPath(path, brush, null);
        }
        requestRender();
    }
}
