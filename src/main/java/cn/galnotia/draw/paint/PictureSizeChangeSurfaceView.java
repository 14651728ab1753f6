/*
 * Draws one bitmap on an OpenGL ES 3 surface as a textured two-triangle quad, placed by the shared
 * CanvasCore's transform and blended with an adjustable opacity. Rendering happens only on
 * request. Each frame lazily builds GPU render targets from the bitmap, and when isXianGao is set
 * it runs a grid pass, plus a second filter pass if brightToTrans is set. The result can be read
 * back through getResizedBitmap. setBitmap drops the targets so the next frame rebuilds them from
 * the new bitmap, and a listener receives the drawn image rectangle after each frame.
 */
package cn.galnotia.draw.paint;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import cn.galnotia.draw.R;
import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.dialog.CommonDialog;
import cn.galnotia.draw.paint.layer.Layer;
import cn.galnotia.draw.paint.manager.EffectManager;
import cn.galnotia.draw.paint.manager.PaintResources;
import cn.galnotia.draw.paint.manager.TextureManager;
import cn.galnotia.draw.paint.model.LayerAction;
import cn.galnotia.draw.paint.shader.LightingProgram;
import cn.galnotia.draw.paint.utils.CanvasCore;
import cn.galnotia.draw.paint.utils.GlUtils;
import cn.galnotia.draw.utils.DialogUtils;
import cn.galnotia.draw.utils.GlRenderHelper;
import cn.galnotia.draw.utils.ToastHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * 缩放图片
 */
public class PictureSizeChangeSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private boolean isXianGao = false;//判断是否开启显高

    public int windowWidth;
    public int windowHeight;

    private boolean hasInitCanvas = false;
    private boolean mIsSurfaceCreated = false;

    private int mVao;

    /**
     * Created during construction, so it posts to the constructing thread's looper; mMainThreadId
     * records the same thread.
     */
    Handler longHandler = new Handler();
    private long mMainThreadId;
    private ProgressDialog dialogLoading;
    /**
     * Output of the grid pass, and the source of the brightness-to-transparency pass.
     */
    private GlRenderTarget tempHSJBitmap = null;
    private GlRenderTarget tempHSJBitmap2 = null;  //亮度变透明
    private GlRenderTarget originHSJBitmap = null;
    /**
     * halfVa1 holds six transformed x,y vertex pairs; halfVa is the same six points with z = 0
     * appended for the position attribute.
     */
    private float[] halfVa;
    private float[] halfVa1;//顶点坐标
    private float opacity = 1.0f;
    private boolean brightToTrans = false;
    private Context mContext;

    public PictureSizeChangeSurfaceView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    public PictureSizeChangeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    private void dismissLoadingDialogOnUiThread() {
        // When called on the thread that constructed the view, the dialog is dismissed at once;
        // from any other thread, such as the GL thread, it is posted to that thread.
        if (Thread.currentThread().getId() == mMainThreadId) {
            dismissLoadingDialogReal();
        } else {
            longHandler.post(this::dismissLoadingDialogReal);
        }
    }

    private void dismissLoadingDialogReal() {
        if (dialogLoading != null) {
            dialogLoading.dismiss();
            dialogLoading = null;
        }
    }

    /**
     * Assumes the view's context is an Activity; the dialog is dismissed before the activity
     * finishes.
     */
    private void finishActivity() {
        longHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialogOnUiThread();
                ((Activity) mContext).finish();
            }
        });
    }

    private int mWidth;
    private int mHeight;
    private Bitmap bitmap;

    /**
     * Builds the vertex buffer for the quad: two triangles (top-left, bottom-left, top-right) and
     * (top-right, bottom-left, bottom-right) in bitmap pixels, mapped through CanvasCore.
     * tempHSJBitmap must already exist, because its size is handed to CanvasCore first.
     */
    private FloatBuffer imgMatrix() {

        CanvasCore mCanvasCore = CommonHelper.getPaintHelper();
        mCanvasCore.setImageSize(tempHSJBitmap.getWidth(), tempHSJBitmap.getHeight(), true);
        float wFactor = bitmap.getWidth() * 1f;
        float hFactor = bitmap.getHeight() * 1f;
        halfVa1 = new float[]{
                0.0f, 0.0f, // 左上角
                0.0f, hFactor, // 左下角
                wFactor, 0.0f, // 右上角
                wFactor, 0.0f, // 右上角
                0.0f, hFactor, // 左下角
                wFactor, hFactor  // 右下角
        };

        CommonHelper.getPaintHelper().transformPoints(halfVa1);

        halfVa = new float[]{
                halfVa1[0], halfVa1[1], 0.0f,
                halfVa1[2], halfVa1[3], 0.0f,
                halfVa1[4], halfVa1[5], 0.0f,
                halfVa1[6], halfVa1[7], 0.0f,
                halfVa1[8], halfVa1[9], 0.0f,
                halfVa1[10], halfVa1[11], 0.0f,
        };
        // 6 vertices × 3 floats × 4 bytes = 72 bytes, in native byte order as GL expects.
        FloatBuffer res = ByteBuffer.allocateDirect(6 * 3 * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        res.position(0);
        res.put(halfVa);
        return res;
    }

    private void initGLParams() {
        // GLES 3 with RGBA8888 and no depth or stencil buffer. Frames are drawn only on
        // requestRender, and the EGL context is kept across pause.
        setEGLContextClientVersion(3);
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setPreserveEGLContextOnPause(true);
    }

    private void initView() {
        initGLParams();
        TextureManager.getInstance().clear();
        CommonHelper.getPaintHelper().reset();
        // Captured on the constructing thread; dismissLoadingDialogOnUiThread compares against it.
        mMainThreadId = Thread.currentThread().getId();
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    private void renderContent(int width, int height) {
        renderContent(width, height, null);
    }

    private void showLoadingDialogReal(String tip) {
        // An existing visible dialog only gets its message updated. Otherwise a new one is
        // created, but only while the Activity context is not finishing.
        if (dialogLoading == null || !dialogLoading.isShowing()) {
            Context context = getContext();

            dismissLoadingDialogReal();
            DialogUtils.ProgressOptions options = new DialogUtils.ProgressOptions();
            options.setMessage(tip);
            options.setCanceledOnTouchOutside(false);
            options.setCancelable(false);

            if (!((Activity) getContext()).isFinishing()) {
                dialogLoading = DialogUtils.showProgressDialog(context, options);
            }
        } else {
            dialogLoading.setMessage(tip);
            dialogLoading.setCancelable(false);
            dialogLoading.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Returns true only on a thread with a current EGL context, in practice the renderer thread.
     */
    public boolean checkGLContextValid() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext currentEGLContext = egl.eglGetCurrentContext();
        return !(currentEGLContext.equals(egl.EGL_NO_CONTEXT));
    }

    public RectF getBmRect() {
        if (halfVa1 != null) {
            // Takes left and top from the first vertex, right from the third vertex's x, and
            // bottom from the second vertex's y. With no rotation, this is the drawn image's
            // bounds.
            return new RectF(halfVa1[0], halfVa1[1], halfVa1[4], halfVa1[3]);
        }
        return new RectF(0, 0, 0, 0);
    }

    public float getOpacity() {
        return opacity;
    }

    public Bitmap getResizedBitmap(int x, int y, int width, int height) {
        if (brightToTrans) {
            return GlRenderHelper.getInstance().toBitmap(tempHSJBitmap2, x, y, width, height);
        } else {
            return GlRenderHelper.getInstance().toBitmap(tempHSJBitmap, x, y, width, height);
        }
    }

    /**
     * Returns a new builder on each call with fixed values: line extraction on, edge width 1, grid
     * spacing 10, no colour grid.
     */
    public LayerAction.FilterAction.GridParams.Builder getXianGaoGridParams() {
        LayerAction.FilterAction.GridParams.Builder gridParams = LayerAction.FilterAction.GridParams.newBuilder();
        gridParams.setGetLine(true);
        gridParams.setEdgeW(1.0f);
        gridParams.setGridDist(10f);
        gridParams.setColorGrid(false);
        return gridParams;
    }

    public void initWindowParams(int imageWidth, int imageHeight) {
        // Fit scale: window 1080×1920 with image 2160×1920 gives min(0.5, 1.0) = 0.5, so mMinScale
        // = 0.30 × 0.5 = 0.15. onSurfaceChanged passes the window size itself, which gives a ratio
        // of 1 and mMinScale 0.30.
        float minScale = Math.min(windowWidth * 1f / imageWidth,
                windowHeight * 1f / imageHeight);
        this.mMinScale = MIN_SCALE * minScale;
        this.mCanvasTailor = new float[]{0f, 0f};
        CanvasCore mCanvasCore = CommonHelper.getPaintHelper();

        mCanvasCore.initCanvas(
                imageWidth,
                imageHeight,
                windowWidth,
                windowHeight,
                mCanvasTailor[0],
                mCanvasTailor[1]
        );
    }

    @Override
    public void onDrawFrame(GL10 gl) {

        renderContentSync();
    }

    private ArrayList<Runnable> mPauseRunnable = new ArrayList<>();

    private boolean ifGLReady = false;

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The pending runnables are run on the GL thread, after a round trip through the main
        // thread, only when a context is current here.
        if (checkGLContextValid()) {
            longHandler.post(new Runnable() {
                @Override
                public void run() {
                    queueEvent(new Runnable() {
                        @Override
                        public void run() {

                            if (!mPauseRunnable.isEmpty()) {
                                for (Runnable mRunnable : mPauseRunnable) {
                                    if (mRunnable != null) {
                                        mRunnable.run();
                                    }
                                }
                                mPauseRunnable.clear();
                            }
                        }
                    });
                }
            });
        }
        // A repeated size or a zero dimension leaves the canvas as it is.
        if (width == windowWidth && height == windowHeight) {
            return;
        }
        if (width == 0 || height == 0) {
            return;
        }
        this.windowWidth = width;
        this.windowHeight = height;
        mWidth = width;
        mHeight = height;

        initWindowParams(width, height);

        // The first usable size only marks the canvas ready. Later size changes request a redraw
        // with the new window parameters.
        if (ifGLReady) {
            super.requestRender();
        } else {
            ifGLReady = true;
            hasInitCanvas = true;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A second onSurfaceCreated means the context was recreated and the GL objects made
        // earlier are gone. The user gets a non-cancelable error dialog whose button closes the
        // activity.
        if (mIsSurfaceCreated) {
            longHandler.post(new Runnable() {
                @Override
                public void run() {
                    CommonDialog.Builder builder = new CommonDialog.Builder(getContext());
                    builder.setCancelable(false);
                    builder.setCanceledOnTouchOutside(false);
                    builder.setMessageGravity(Gravity.CENTER);
                    builder.setMessageRes(R.string.paint_error);
                    builder.setSureButtonRes(R.string.sure, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finishActivity();
                        }
                    });
                    CommonDialog dialog = builder.create();
                    dialog.show();
                }
            });
            return;
        }
        mIsSurfaceCreated = true;
        // This runs once per view, on the GL thread: shared shader and effect resources are set up
        // and the vertex array object used by every draw is generated.
        PaintResources.getInstance().initialize();
        EffectManager.getInstance().initialize();
        IntBuffer ib = IntBuffer.allocate(1);
        GLES30.glGetIntegerv(GLES30.GL_MAX_TEXTURE_SIZE, ib);
        int[] res = new int[1];
        GLES30.glGenVertexArrays(1, res, 0);
        mVao = res[0];
    }

    public void renderContentSync() {
        // Until the canvas size is known, the frame is only cleared to the background grey of
        // 0xf9/255 ≈ 0.976 per channel.
        if (hasInitCanvas) {
            if (checkGLContextValid()) {

                renderContent(windowWidth, windowHeight);
            }
        } else {
            GLES30.glViewport(0, 0, windowWidth, windowHeight);
            GLES30.glClearColor(0xf9 / 255f, 0xf9 / 255f, 0xf9 / 255f, 1.0f);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        }
    }

    public void setBitmap(Bitmap bm) {
        // Targets are released here and left null, so renderContent rebuilds all three from the
        // new bitmap on the next frame.
        if (originHSJBitmap != null && !originHSJBitmap.isTextureDeleted()) {
            originHSJBitmap.release();
            originHSJBitmap = null;
        }
        if (tempHSJBitmap != null && !tempHSJBitmap.isTextureDeleted()) {
            tempHSJBitmap.release();
            tempHSJBitmap = null;
        }
        if (tempHSJBitmap2 != null && !tempHSJBitmap2.isTextureDeleted()) {
            tempHSJBitmap2.release();
            tempHSJBitmap2 = null;
        }
        bitmap = bm;
    }

    public void setBrightToTrans(boolean brightToTrans) {
        this.brightToTrans = brightToTrans;
    }

    public void setIsXianGao(boolean isXianGao) {
        this.isXianGao = isXianGao;
    }

    public void setOnBmRectChangedListner(BmRectChangedListener onBmRectChangedListner) {
        this.onBmRectChangedListner = onBmRectChangedListner;
    }

    public void setOpacity(float opacity) {
        // Opacity is sent to the shader via setFloat, so a redraw is enough to apply it.
        this.opacity = opacity;
        requestRender();
    }

    private void renderContent(int canvasWidth, int canvasHeight, Layer targetLayer) {

        GLES20.glClearColor(0xf9 / 255f, 0xf9 / 255f, 0xf9 / 255f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // With no usable bitmap, the frame stays cleared and an error toast is shown.
        if (bitmap == null || bitmap.isRecycled()) {
            ToastHelper.show(StringDecoder.decode(""), ToastHelper.ToastType.ERROR);
            return;
        }

        // The original target is filled from the bitmap; the two temp targets are empty and sized
        // like the bitmap, for the filter passes.
        if (originHSJBitmap == null) {
            originHSJBitmap = new GlRenderTarget(bitmap);
        }
        if (tempHSJBitmap == null) {
            tempHSJBitmap = new GlRenderTarget(bitmap.getWidth(), bitmap.getHeight());
        }

        if (tempHSJBitmap2 == null) {
            tempHSJBitmap2 = new GlRenderTarget(bitmap.getWidth(), bitmap.getHeight());
        }
        // The filter passes run on every frame while isXianGao is set, not only when settings
        // change.
        if (isXianGao) {
            GlRenderHelper.getInstance().applyGrid(originHSJBitmap, tempHSJBitmap);
            if (brightToTrans) {
                GlRenderHelper.getInstance().applyFilter(tempHSJBitmap, tempHSJBitmap2);
            }
        }

        GLES20.glViewport(0, 0, canvasWidth, canvasHeight);
        // Binds the default framebuffer so the quad is drawn to the screen and not to whatever
        // target was bound during the filter passes.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);


        LightingProgram loader = PaintResources.getInstance().getLightingProgram();
        loader.bind(mVao);
        loader.setMvpMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
        loader.setFloat(opacity);
        loader.bindTexture(PaintView.BlitType.NORMAL.ordinal());
        loader.setPositionAttribute(imgMatrix(), 6 * 3);
        loader.setTexCoordAttribute(CommonHelper.getPaintHelper().getTexCoordBuffer(), 6 * 2);
        loader.setBoolParam2(false);
        loader.setBoolParam(false);
        // Source texture: the second filter output when both flags are set, the grid output when
        // only isXianGao is set, otherwise the untouched original.
        if (isXianGao) {
            if (brightToTrans) {
                loader.bindTextureUnit(tempHSJBitmap2.getTextureId());
            } else {
                loader.bindTextureUnit(tempHSJBitmap.getTextureId());
            }
        } else {
            loader.bindTextureUnit(originHSJBitmap.getTextureId());
        }

        GLES20.glEnable(GLES20.GL_BLEND);
        // ONE / ONE_MINUS_SRC_ALPHA is blending for premultiplied-alpha colour.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        GlUtils.checkGlError();
        if (loader != null)
            loader.unbind();
        GLES20.glDisable(GLES20.GL_BLEND);

        if (onBmRectChangedListner != null) {
            // Listeners get the rectangle on every frame, from the vertices imgMatrix just
            // computed.
            onBmRectChangedListner.onBmRectChanged(getBmRect());
        }
    }

    public interface BmRectChangedListener {
        void onBmRectChanged(RectF rect1);
    }

    private BmRectChangedListener onBmRectChangedListner;

    /**
     * Base lower bound for zoom, multiplied by the fit scale in initWindowParams.
     */
    final float MIN_SCALE = 0.30f;//缩放的最小值
    float mMinScale = MIN_SCALE;
    private float mCanvasTailor[];
}
