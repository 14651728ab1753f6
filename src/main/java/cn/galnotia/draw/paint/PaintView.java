/*
 * Turns touches on a GL surface into brush strokes, shapes, fills, filters and placed photos on
 * the layers of a LayerManager. Each change is recorded as a LayerEdit whose undo and redo
 * runnables restore whole-layer pixel snapshots or earlier values. Touch events are read on the UI
 * thread and queued to the GL thread, where touchBegin, touchMove and touchEnd share the stroke
 * fields (strokeLayer, strokePre, path, drawLine); they must run in that order on that one thread.
 * loadCanvas builds the draft once the surface has a size, and beginSaveDraft reads pixels on the
 * GL thread and writes files on a worker thread.
 */
package cn.galnotia.draw.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import cn.galnotia.draw.common.AppSettings;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.model.CanvasSizeChangeRet;
import cn.galnotia.draw.model.Picture;
import cn.galnotia.draw.paint.deformation.deformationType.ImgDeformation;
import cn.galnotia.draw.paint.export.psd.PsdExporter;
import cn.galnotia.draw.paint.export.task.GifExportTask;
import cn.galnotia.draw.paint.fill.FloodFill;
import cn.galnotia.draw.paint.layer.Layer;
import cn.galnotia.draw.paint.layer.LayerManager;
import cn.galnotia.draw.paint.manager.ActionManager;
import cn.galnotia.draw.paint.manager.EffectManager;
import cn.galnotia.draw.paint.manager.EncodeListener;
import cn.galnotia.draw.paint.manager.GlVertexBuffers;
import cn.galnotia.draw.paint.manager.PaintResources;
import cn.galnotia.draw.paint.manager.TextureManager;
import cn.galnotia.draw.paint.model.ActionFragment;
import cn.galnotia.draw.paint.model.BrushModel;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.paint.model.DrawModel;
import cn.galnotia.draw.paint.model.LayerAction;
import cn.galnotia.draw.paint.model.PaintVariables;
import cn.galnotia.draw.paint.model.WebSocketDataEntity;
import cn.galnotia.draw.paint.transform.PhotoDeformer;
import cn.galnotia.draw.paint.utils.CanvasCore;
import cn.galnotia.draw.paint.utils.LayerFilterRenderer;

import com.google.protobuf.Any;
import com.google.protobuf.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The drawing canvas. A GLSurfaceView that is its own Renderer: the layers of a LayerManager are
 * drawn into the window on the GL thread, touches become strokes on the current layer, and every
 * edit is recorded in the ActionManager so it can be undone, redone and saved with the draft.
 * <p>
 * The edit methods (addLayer, clearLayer, ...) are called on the GL thread (callers post them
 * with queueEvent). Methods called on the UI thread hand their GL part to runOnGlThread, which
 * runs it inline while there is no surface yet.
 */
public class PaintView extends GLSurfaceView implements GLSurfaceView.Renderer, ImgDeformation.Listener {

    public static final int CANVAS_MIN_SIZE = 200;
    public static final int CANVAS_MAX_SIZE = 6000;
    /**
     * Layers a canvas always has, subtracted from the memory budget of the layer count.
     */
    public static final int INIT_LAYER_NUM = 1;

    /**
     * How far the canvas zooms out and in, against its size fitted into the window.
     */
    public static final float MIN_CANVAS_SCALE = 0.3f;
    public static final float MAX_CANVAS_SCALE = 20f;

    /**
     * Canvas size used when the draft gives no positive width and height, in both setDrawInfo and
     * loadCanvas.
     */
    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1560;
    /**
     * Each layer's pixels are stored raw, width × height × 4 bytes, in a file named by the layer
     * id in the draft's layer folder (see layerFile).
     */
    private static final String LAYER_FILE_SUFFIX = ".rgba";

    /**
     * NORMAL is used for drawing into the window and for copying layers; CAPTURE is used when
     * compositeRenderer blends layers for export and capture.
     */
    public enum BlitType {
        NORMAL,
        CAPTURE
    }

    public enum REPLAY_MODE {
        NORMAL,
        STRENGTHEN
    }

    /**
     * What the canvas tells the drawing screen. May arrive on the GL thread.
     */
    public interface PaintEventListener {
        void showLoading();

        void hideLoading();

        void onShowColorIndicator(float x, float y, int color);

        void onColorIndicatorMove(float x, float y, int color);

        void onColorIndicatorHide();

        void onLayerListRefresh();

        void onLayerDataChanged(LayerManager layerManager);

        /**
         * type 1: the undo/redo state changed.
         */
        void onCanvasStateChanged(int type);

        void onVisibleLayersChanged(int key, Map<String, DrawModel.VisLayerInfo> visLayers);

        void onDrawStart();

        void onDrawEnd();

        void onPlayStateChanged(boolean playing);

        void onSaveStateChanged(boolean saving);

        void onLayerPanelClosed();

        void onCanvasReady();

        void onPaintFinished();

        void onRoomInit(int code, WebSocketDataEntity.RoomInitData data);

        boolean onSendData(byte[] data);

        void onConnectionClosed();

        /**
         * A stroke ended; length is how far it went in canvas pixels.
         */
        default void onStroke(boolean drawn, float length) {
        }

        default void onPaintChanged() {
        }
    }

    /**
     * Result of captureBitmap.
     */
    public interface BitmapCallback {
        /**
         * The capture is read back: the bitmap and its size.
         */
        void onCaptureFinished(Bitmap bitmap, int width, int height);

        void onCaptureFailed(String message);

        void onBitmapCaptured(Bitmap bitmap);
    }

    /**
     * Result of writeToPSD: onResult gets the file path, or null when writing failed.
     */
    public interface PaintSaveCallback {
        default void onStart() {
        }

        void onResult(String path);

        default void onComplete() {
        }
    }

    public interface SaveListener {
        void onSaveSuccess();

        void onSaveProgress(int percent);

        void onSaveFailed();
    }

    /**
     * Posts "save the draft" onto the UI thread; the button of its prompt is a SaveDraftClickListener.
     */
    static class SaveDraftHandler extends Handler {
        final PaintView paintView;

        SaveDraftHandler(PaintView paintView) {
            super(Looper.getMainLooper());
            this.paintView = paintView;
        }

        SaveDraftClickListener newClickListener() {
            return new SaveDraftClickListener(this);
        }
    }

    /**
     * One recorded edit: the action that is saved with the draft, and how to take it back and do
     * it again.
     */
    private static class LayerEdit extends ActionFragment {
        /**
         * Run on the GL thread by step. Either one may be null, and step then only refreshes the
         * state.
         */
        final Runnable undo;
        final Runnable redo;
        /**
         * Set by record after construction; it is null for edits that have nothing to free.
         */
        Runnable dropped;

        LayerEdit(Rect rect, int number, Any action, Runnable undo, Runnable redo) {
            super(rect, number, action);
            this.undo = undo;
            this.redo = redo;
        }

        @Override
        public void release() {
            if (dropped != null) {
                dropped.run();
            }
        }
    }

    /**
     * Group key of this user's own layers and brush. Strokes, new layers, picking and placed
     * photos use this group, and changeMineKey switches it.
     */
    public int MINE_KEY = 0;
    PaintEventListener paintEventListener;

    /**
     * Posts to the main looper; dispose removes whatever is still queued on it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final SaveDraftHandler saveDraftHandler = new SaveDraftHandler(this);
    private final ActionManager actionManager = new ActionManager();
    /**
     * One vertex buffer set is shared by every renderer made through newRenderer.
     */
    private final GlVertexBuffers strokeBuffers = new GlVertexBuffers();
    private LayerManager layerManager;
    private GifFrameManager gifMakeData;
    private DrawInfo drawInfo;
    private PaintVariables paintVariables;
    private Picture picture;

    /**
     * Volatile because onSurfaceCreated writes it on the GL thread while runOnGlThread reads it on
     * the UI thread. It is never set back to false.
     */
    private volatile boolean surfaceCreated = false;
    /**
     * Set once by changeSize. It keeps onSurfaceChanged and notifyDownloadEnd from loading the
     * canvas a second time, and it makes onCanvasReady fire only once.
     */
    private boolean canvasReady = false;
    private boolean disposed = false;
    private int mWidth;
    private int mHeight;
    private int windowWidth;
    private int windowHeight;
    /**
     * Kept at 4096 unless the GL context reports a positive maximum in onSurfaceCreated.
     */
    private int mMaxTextureSize = 4096;
    // where the canvas sits in the window: moved, zoomed and turned by two fingers
    private float offsetX;
    private float offsetY;
    /**
     * Zoom relative to the fitted canvas, always within MIN_CANVAS_SCALE..MAX_CANVAS_SCALE because
     * moveCanvas clamps it; canvasRotate is kept in (−180, 180] degrees.
     */
    private float canvasScale = 1.0f;
    private float canvasRotate = 0;
    /**
     * The finger distance and angle at the last gesture event, so each move applies only the
     * change since then.
     */
    private float gestureDistance;
    private float gestureAngle;
    private ScaleIndicator scaleIndicator;
    private BrushFastSetttingView brushFastSettingView;
    private LayerRenderer bgRenderer;
    /**
     * Numbers recorded edits from 1 upward, in the order record is called.
     */
    private int actionNumber = 0;
    /**
     * Set on the GL thread by record and step, cleared there by beginSaveDraft and giveUpDraft,
     * and set again by the save thread when writing fails; volatile because checkShouldSave may
     * read it from another thread.
     */
    private volatile boolean dirty = false;
    /**
     * Sum of the milliseconds between touchBegin and touchEnd for finished strokes.
     */
    private long paintTime = 0;
    private long drawStartTime = 0;
    // the state before changes shown but not recorded yet (a palette in use, an opacity bar dragged):
    // the recorded change that ends them is undone to it
    private DrawModel.DrawData bgBefore;
    /**
     * The layer whose opacity is being dragged, and its opacity before the drag began; both are
     * cleared by the recorded call that ends the drag.
     */
    private Layer opacityLayer;
    private float opacityBefore;

    // stroke in progress
    private final HSJPath path = new HSJPath();
    private DrawModel.DrawLine.LineType lineType = DrawModel.DrawLine.LineType.NORMAL;
    private DrawModel.DrawLine.Builder drawLine;
    /**
     * A whole-layer pixel copy read at touchBegin. It becomes the undo state of the stroke, or
     * dropStroke uploads it back.
     */
    private ByteBuffer strokePre;
    /**
     * Null when no stroke is in progress; touchMove and touchEnd then draw nothing.
     */
    private Layer strokeLayer;
    private float strokeStartX;
    private float strokeStartY;
    private float lastX;
    private float lastY;
    /**
     * Length of the stroke in canvas pixels, summed from each move's straight-line step.
     */
    private float strokeLength;
    /**
     * Union of the rectangles drawn by the moves so far, so the recorded rectangle covers the
     * whole stroke.
     */
    private final Rect strokeRect = new Rect();
    // where the finger went down, for the long press that picks a colour
    private float pressX;
    private float pressY;
    // the pressure of the touch that begins a stroke
    private float touchPressure = HSJPath.MAX_PRESSURE;
    /**
     * True from a two-finger touchBegin until the last finger leaves; while it is set, moves move
     * the canvas instead of drawing.
     */
    private boolean gesture = false;
    /**
     * With this set, a fill finds its region in all visible layers blended together rather than in
     * the target layer alone.
     */
    private boolean sampleForAll = false;
    /**
     * While this is set, touches report the colour under the finger instead of drawing.
     */
    private boolean pickingColor = false;

    // filter preview
    private Layer filterLayer;
    private LayerRenderer filterSource;
    /**
     * The filtered layer's pixels before the preview began; restoreFilter puts them back, and a
     * confirmed filter records them as its undo state.
     */
    private ByteBuffer filterPre;
    /**
     * The parameters of the last preview, copied into the recorded FilterAction by
     * endSettingFilter.
     */
    private Message.Builder filterParams;

    // photo placement
    private PhotoDeformer photoDeformer;
    private GlRenderTarget placePicture;
    private Layer placeLayer;
    /**
     * Pointer count of the current photo gesture; a change makes placeTouchMove start a new
     * gesture.
     */
    private int placePointers;
    private float placeDistance;
    private float placeAngle;

    // replay and MP4
    private EncodeListener replayManager;
    private EncodeListener.ReplayListener replayListener;
    private LayerManager mp4LayerManager;
    private EncodeListener mp4ReplayManager;
    private GifExportTask mp4AsyncTask;
    /**
     * pushMp4Frame composites a frame only while this is set and both an encoder task and an MP4
     * layer manager exist.
     */
    private boolean exportMp4 = false;
    private boolean drawWatermark = false;

    public PaintView(Context context) {
        super(context);
        init();
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setEGLContextClientVersion(3);
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setRenderer(this);
        // Frames are drawn only on request, so every change that should show must call
        // requestRender.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Keeps textures and layers alive across pause, since they are not rebuilt on resume.
        setPreserveEGLContextOnPause(true);
        // Cached textures and the shared CanvasCore are reset for each new canvas view, before any
        // surface exists.
        TextureManager.getInstance().clear();
        CommonHelper.getPaintHelper().reset();
    }

    // ---------------------------------------------------------------- renderer

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Shader programs and effects are set up for this GL context before any layer is drawn.
        PaintResources.getInstance().initialize();
        EffectManager.getInstance().initialize();
        int[] size = new int[1];
        GLES30.glGetIntegerv(GLES30.GL_MAX_TEXTURE_SIZE, size, 0);
        if (size[0] > 0) {
            mMaxTextureSize = size[0];
        }
        // Set last, so runOnGlThread starts queueing only once these GL resources exist.
        surfaceCreated = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        windowWidth = width;
        windowHeight = height;
        // Only the first surface size loads the draft; later size changes only refit the canvas
        // into the window.
        if (!canvasReady) {
            loadCanvas();
        }
        fitWindow();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        GLES30.glViewport(0, 0, windowWidth, windowHeight);
        // The grey clear shows around the canvas wherever the canvas does not cover the window.
        GLES30.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        if (layerManager == null) {
            return;
        }
        CanvasCore core = CommonHelper.getPaintHelper();
        // The window transform of the shared CanvasCore is set again from this view's fields
        // before every frame, so work that changed it in between (such as compositeRenderer) does
        // not affect the display.
        fitWindow();
        float[] matrix = core.createWindowMatrix(windowWidth, windowHeight);
        if (!isBgHidden()) {
            // the canvas may be turned, so the background is a one-pixel layer drawn over it
            if (bgRenderer == null) {
                // The 1×1 renderer is made on first use and stretched over the canvas quad, so it
                // follows any rotation.
                bgRenderer = newRenderer(1, 1);
            }
            // Alpha is forced opaque; a stored 0x00FFFFFF is drawn as 0xFFFFFFFF.
            bgRenderer.clearTo(getBgColor() | 0xff000000);
            bgRenderer.drawTexture(1.0f, false, BlitType.NORMAL, matrix, core.getVertexBuffer(), false,
                    core.getAltTexCoords(), LayerManager.RenderType.BLEND, 0, false, 0, 1.0f);
        }
        // SparseArray keeps keys in ascending order, so lower group keys are drawn first and
        // higher groups, and later layers in a list, land on top.
        SparseArray<ArrayList<Layer>> groups = layerManager.getLayerGroups();
        for (int i = 0; i < groups.size(); i++) {
            for (Layer layer : groups.valueAt(i)) {
                if (layer.isVisible() && layer.isReady()) {
                    layer.getRenderer().drawTexture(layer.getOpacity(), false, BlitType.NORMAL, matrix,
                            core.getVertexBuffer(), false, core.getAltTexCoords(), LayerManager.RenderType.BLEND, 0, false, 0, 1.0f);
                }
            }
        }
        // One MP4 frame is composited after each drawn frame.
        pushMp4Frame();
    }

    /**
     * Sets the window transform of the canvas (fitted, then moved, zoomed and turned).
     */
    private void fitWindow() {
        CommonHelper.getPaintHelper().initCanvas(mWidth, mHeight, windowWidth, windowHeight, offsetX, offsetY, canvasScale, canvasRotate);
    }

    private void pushMp4Frame() {
        if (exportMp4 && mp4AsyncTask != null && mp4LayerManager != null) {
            Bitmap frame = composite(mp4LayerManager, mp4LayerManager.getCanvasWidth(), mp4LayerManager.getCanvasHeight(), false);
            if (frame != null) {
                mp4AsyncTask.pushFrame(frame);
            }
        }
    }

    /**
     * Runs GL work on the GL thread once there is a surface; before that (and where no GL thread
     * ever runs) it runs at once.
     */
    private void runOnGlThread(Runnable task) {
        // Because surfaceCreated is never cleared, everything after the first surface is queued,
        // until dispose sets disposed and tasks run inline again.
        if (surfaceCreated && !disposed) {
            queueEvent(task);
        } else {
            task.run();
        }
    }

    // ---------------------------------------------------------------- document

    /**
     * The screen takes the layer manager right after this, so it is made here at the draft's size;
     * the canvas gets its layers once the surface is there.
     */
    public void setDrawInfo(DrawInfo drawInfo) {
        this.drawInfo = drawInfo;
        // Only the first draft given creates a manager; later calls only replace drawInfo.
        if (layerManager == null && drawInfo != null) {
            int width = drawInfo.getExportDraftInfo().getCanvasWidth();
            int height = drawInfo.getExportDraftInfo().getCanvasHeight();
            // A draft of 0×900, for example, is not sized, so the manager gets 1080×1560.
            boolean sized = width > 0 && height > 0;
            newLayerManager(sized ? width : DEFAULT_WIDTH, sized ? height : DEFAULT_HEIGHT);
        }
    }

    private void newLayerManager(int width, int height) {
        layerManager = new LayerManager(width, height, layerBudget(width, height));
        // The frame data is tied to this manager and to the MINE_KEY of the moment, and it is
        // rebuilt whenever the manager is.
        gifMakeData = new GifFrameManager(layerManager, MINE_KEY);
    }

    public DrawInfo getDrawInfo() {
        return drawInfo;
    }

    public void setPaintVariables(PaintVariables paintVariables) {
        this.paintVariables = paintVariables;
    }

    public void setPicture(Picture picture) {
        this.picture = picture;
    }

    /**
     * Makes the canvas of the draft: its saved layers for an opened draft, else one empty layer
     * of the draft's size. GL thread.
     */
    private void loadCanvas() {
        int width = DEFAULT_WIDTH;
        int height = DEFAULT_HEIGHT;
        DrawModel.DrawData.Builder data = null;
        if (drawInfo != null) {
            if (drawInfo.getExportDraftInfo().getCanvasWidth() > 0 && drawInfo.getExportDraftInfo().getCanvasHeight() > 0) {
                width = drawInfo.getExportDraftInfo().getCanvasWidth();
                height = drawInfo.getExportDraftInfo().getCanvasHeight();
            }
            // Saved layers are read only in the draft and replay load modes, and only when
            // drawInfo.load() succeeds; any other mode gets an empty canvas of the draft's size.
            int mode = paintVariables == null ? 0 : paintVariables.getLoadMode();
            if ((mode == PaintVariables.LOAD_MODE_LOAD_DRAFT || mode == PaintVariables.LOAD_MODE_REPLAY_EXTERNAL_DRAFT
                    || mode == PaintVariables.LOAD_MODE_REPLAY_LOCAL_DRAFT) && drawInfo.load()) {
                data = drawInfo.getAutoSaveDrawDataBuilder();
                // The autosaved size, when positive, wins over the size in the export info.
                if (data.getCanvasWidth() > 0 && data.getCanvasHeight() > 0) {
                    width = data.getCanvasWidth();
                    height = data.getCanvasHeight();
                }
            }
        }
        // changeSize runs first so the manager exists at the final size, with its sizes, autosave
        // size and ready flag set.
        changeSize(width, height);
        if (data != null && !data.getMpLayersMap().isEmpty()) {
            // The blank layer that changeSize may have added is dropped, so only the saved layers
            // remain.
            layerManager.release();
            for (Map.Entry<Integer, DrawModel.MpLayers> group : data.getMpLayersMap().entrySet()) {
                for (DrawModel.LayerInfo info : group.getValue().getLayersList()) {
                    Layer layer = new Layer(newRenderer(width, height), info.toBuilder());
                    // Index -1 appends, so the layers keep their saved order within each group.
                    layerManager.addLayer(group.getKey(), -1, layer);
                    // A layer whose file is missing or of the wrong length keeps its blank pixels.
                    readLayerFile(layer);
                }
            }
            // The saved active layer is looked up by id in the own group; if none is found, the
            // current layer is left as it is.
            Layer active = layerManager.findLayer(MINE_KEY, data.getActiveLayer());
            if (active != null) {
                layerManager.setCurrentLayer(MINE_KEY, active);
            }
            // DrawInfo.saveData keeps the frames in the draft's own data, not in the autosave data
            gifMakeData.setAnimationData(drawInfo.getDrawDataBuilder().getGifAllFrameDataBuilder());
        }
        notifyLayersChanged();
        hideLoadingView();
    }

    /**
     * The screen shows its loading view while a canvas or a picture is loaded; this ends it once
     * that is on the canvas.
     */
    private void hideLoadingView() {
        // Posted to the UI thread, because loadCanvas and beginPlacePhoto run on the GL thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                showPaintLoadingView(false);
            }
        });
    }

    /**
     * Creates the canvas at width x height, or resizes every layer to it. GL thread.
     */
    public void changeSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        if (layerManager == null) {
            newLayerManager(width, height);
        } else {
            // Existing layers are resized in place rather than rebuilt, so the Layer objects held
            // by edits stay the same objects.
            layerManager.setCanvasSize(width, height);
            SparseArray<ArrayList<Layer>> groups = layerManager.getLayerGroups();
            for (int i = 0; i < groups.size(); i++) {
                for (Layer layer : groups.valueAt(i)) {
                    layer.getRenderer().resize(width, height);
                }
            }
        }
        // The own group always ends up with at least one layer to draw on.
        if (layerManager.getCurrentLayer(MINE_KEY) == null) {
            layerManager.addLayer(MINE_KEY, -1, newLayer(MINE_KEY));
        }
        if (drawInfo != null) {
            // The autosave data carries the new size, so a reopened draft loads at this size.
            drawInfo.getAutoSaveDrawDataBuilder().setCanvasWidth(width).setCanvasHeight(height);
        }
        // Before the first onSurfaceChanged the window size is 0, so there is nothing to fit into
        // yet.
        if (windowWidth > 0 && windowHeight > 0) {
            fitWindow();
        }
        if (!canvasReady) {
            canvasReady = true;
            if (paintEventListener != null) {
                paintEventListener.onCanvasReady();
            }
        }
        requestRender();
    }

    private int layerBudget(int width, int height) {
        // Half the heap divided by the bytes per layer, less the base layers, and at least 2. A
        // 512 MiB heap gives 268,435,456 bytes; a 1080×1560 layer takes 6,739,200 bytes; 39 layers
        // fit, so the budget is 38.
        long budget = Runtime.getRuntime().maxMemory() / 2;
        return (int) Math.max(INIT_LAYER_NUM + 1, budget / ((long) width * height * 4) - INIT_LAYER_NUM);
    }

    private LayerRenderer newRenderer(int width, int height) {
        return new LayerRenderer(new GlRenderTarget(width, height), strokeBuffers, 0);
    }

    private Layer newLayer(int key) {
        int layerId = layerManager.newLayerId();
        // The new layer's position is the current size of its group; its name is its id plus one
        // as text, so layer id 4 is named "5".
        return new Layer(newRenderer(mWidth, mHeight), layerId, layerManager.getLayersByGroup(key).size(), "" + (layerId + 1));
    }

    public int getmWidth() {
        return mWidth;
    }

    public int getmHeight() {
        return mHeight;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public int getWindowHeight() {
        return windowHeight;
    }

    public int getmMaxTextureSize() {
        return mMaxTextureSize;
    }

    public LayerManager getLayerManager() {
        return layerManager;
    }

    /**
     * The current layer of every other group (the multiplayer groups shown under the own layers).
     */
    public SparseArray<Layer> getBottomLayers() {
        SparseArray<Layer> bottom = new SparseArray<>();
        if (layerManager != null) {
            SparseArray<ArrayList<Layer>> groups = layerManager.getLayerGroups();
            for (int i = 0; i < groups.size(); i++) {
                int key = groups.keyAt(i);
                if (key != MINE_KEY && !groups.valueAt(i).isEmpty()) {
                    Layer current = layerManager.getCurrentLayer(key);
                    // Where a group has no current layer, its first layer stands in.
                    bottom.put(key, current != null ? current : groups.valueAt(i).get(0));
                }
            }
        }
        return bottom;
    }

    public GifFrameManager getGifMakeData() {
        return gifMakeData;
    }

    public ActionManager getActionManager() {
        return actionManager;
    }

    public void setPaintEventListener(PaintEventListener listener) {
        this.paintEventListener = listener;
    }

    public void showPaintLoadingView(boolean show) {
        if (paintEventListener != null) {
            if (show) {
                paintEventListener.showLoading();
            } else {
                paintEventListener.hideLoading();
            }
        }
    }

    public long getPaintTime() {
        return paintTime;
    }

    public int getDrawLineCount(boolean all) {
        return drawInfo == null ? 0 : drawInfo.getDrawLineCount(null, all);
    }

    public void changeMineKey(int key) {
        // The brush of the old key is read before MINE_KEY changes, so the new key can start with
        // a copy of it.
        BrushModel.Brush.Builder brush = CommonHelper.brushBuilders.get(MINE_KEY);
        MINE_KEY = key;
        if (CommonHelper.brushBuilders.get(key) == null && brush != null) {
            // A clone, so that the two keys never edit the same builder.
            CommonHelper.brushBuilders.put(key, brush.clone());
        }
        if (layerManager != null && layerManager.getCurrentLayer(key) == null) {
            layerManager.addLayer(key, -1, newLayer(key));
        }
        notifyLayersChanged();
    }

    /**
     * Turns the canvas back upright about the window centre; zoom and position stay. Called when
     * the rotate setting is switched off.
     */
    public void resetCanvasRotate() {
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                if (canvasRotate != 0) {
                    // Pivot and target are both the window centre with zoom 1, so the canvas keeps
                    // its size and centre; canvasRotate of 30 becomes normalizeAngle(30 − 30) = 0.
                    moveCanvas(windowWidth / 2.0f, windowHeight / 2.0f, windowWidth / 2.0f, windowHeight / 2.0f, 1.0f, -canvasRotate);
                }
                requestRender();
            }
        });
    }

    /**
     * The canvas follows two fingers: what was at window point (fromX, fromY) goes to (toX, toY),
     * zoomed by zoom (kept within MIN_CANVAS_SCALE..MAX_CANVAS_SCALE) and turned by turn degrees
     * about that point.
     */
    private void moveCanvas(float fromX, float fromY, float toX, float toY, float zoom, float turn) {
        // The zoom is recomputed from the clamped scale: at scale 19 a zoom of 2 becomes 20 / 19,
        // so the pivot still stays under the fingers.
        float newScale = Math.max(MIN_CANVAS_SCALE, Math.min(MAX_CANVAS_SCALE, canvasScale * zoom));
        zoom = newScale / canvasScale;
        double radians = Math.toRadians(turn);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        // the canvas centre sits at the window centre plus the offset
        float dx = windowWidth / 2.0f + offsetX - fromX;
        float dy = windowHeight / 2.0f + offsetY - fromY;
        // The vector is turned and scaled, then hung on the target point. In a 1000-wide window
        // with offset 0, a zoom of 2 about x 700 gives dx −200 and a new offsetX of 700 − 400 −
        // 500 = −200.
        offsetX = toX + zoom * (cos * dx - sin * dy) - windowWidth / 2.0f;
        offsetY = toY + zoom * (sin * dx + cos * dy) - windowHeight / 2.0f;
        canvasScale = newScale;
        canvasRotate = normalizeAngle(canvasRotate + turn);
        fitWindow();
    }

    private static float normalizeAngle(float degrees) {
        // The result lies in (−180, 180]: 350 becomes −10, −190 becomes 170, and −180 becomes 180.
        degrees %= 360;
        if (degrees > 180) {
            degrees -= 360;
        } else if (degrees <= -180) {
            degrees += 360;
        }
        return degrees;
    }

    /**
     * The zoom indicator shown while two fingers move the canvas.
     */
    public void setScaleIndicator(ScaleIndicator scaleIndicator) {
        this.scaleIndicator = scaleIndicator;
    }

    /**
     * The quick width and opacity panel: it edits the brush of MINE_KEY, and its preview is put
     * away when the canvas is touched.
     */
    public void setBrushFastSettingView(BrushFastSetttingView view) {
        this.brushFastSettingView = view;
        view.setPaintView(this);
    }

    private void showScaleIndicator(final boolean show) {
        // The indicator, scale and angle are read here on the GL thread, and the post uses those
        // copies.
        final ScaleIndicator indicator = scaleIndicator;
        if (indicator == null) {
            return;
        }
        final float scale = CommonHelper.getPaintHelper().getScale();
        final float rotate = canvasRotate;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    indicator.updateIndicator(scale, rotate);
                }
                indicator.setVisibility(show ? VISIBLE : GONE);
            }
        });
    }

    public void requestRenderForce() {
        requestRender();
    }

    // ---------------------------------------------------------------- actions

    /**
     * Records an edit, done already, so it can be undone, and marks the draft changed.
     */
    // one undoable edit for a layer added at index, or removed from it
    private void recordLayerAt(final int key, final int index, final Layer layer, boolean added) {
        // For an added layer, undo removes it and redo adds it back at the same index; for a
        // removed layer it is the other way round.
        Runnable add = () -> layerManager.addLayer(key, index, layer);
        Runnable remove = () -> layerManager.removeLayer(key, layer);
        // Once the edit leaves the history, the layer is released only if it is not in its group
        // at that moment.
        record(null, layerAction(layer), added ? remove : add, added ? add : remove, releaseIfRemoved(key, layer));
    }

    private void record(Rect rect, Any action, Runnable undo, Runnable redo) {
        record(rect, action, undo, redo, null);
    }

    /**
     * With dropped: what to free once the edit has left the history for good.
     */
    private void record(Rect rect, Any action, Runnable undo, Runnable redo, Runnable dropped) {
        // record runs after the edit is already on the canvas; nothing here applies redo.
        LayerEdit edit = new LayerEdit(rect, ++actionNumber, action, undo, redo);
        edit.dropped = dropped;
        actionManager.addAction(edit);
        dirty = true;
        actionsChanged();
    }

    /**
     * Frees a layer that an edit no longer in the history had taken out of the manager.
     */
    private Runnable releaseIfRemoved(final int key, final Layer layer) {
        return new Runnable() {
            @Override
            public void run() {
                // Checking membership keeps a layer that is still shown from being freed when an
                // old edit is dropped.
                if (layerManager == null || layerManager.indexOf(key, layer) < 0) {
                    layer.release();
                }
            }
        };
    }

    private void actionsChanged() {
        if (paintEventListener != null) {
            // Type 1 tells the screen that the undo and redo state changed.
            paintEventListener.onCanvasStateChanged(1);
        }
        uiHandler.post(new NotifyPaintChangedTask(this));
    }

    public void undo(int key, boolean notify, boolean fromRemote) {
        // All groups share the one ActionManager, so the newest edit is stepped whatever key and
        // flags are given.
        step(true);
    }

    public void redo(int key, boolean notify, boolean fromRemote) {
        step(false);
    }

    /**
     * Takes the newest edit off the undo (or redo) stack and applies its undo (or redo). GL thread.
     */
    private void step(final boolean undo) {
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                // When the stack is empty, nothing changes and no listener is called.
                if (undo ? !actionManager.canUndo() : !actionManager.canRedo()) {
                    return;
                }
                ActionFragment fragment = undo ? actionManager.undo() : actionManager.redo();
                // Only LayerEdit fragments carry runnables; any other fragment is moved between
                // the stacks without changing the canvas.
                if (fragment instanceof LayerEdit) {
                    Runnable apply = undo ? ((LayerEdit) fragment).undo : ((LayerEdit) fragment).redo;
                    if (apply != null) {
                        apply.run();
                    }
                }
                dirty = true;
                actionsChanged();
                notifyLayersChanged();
                requestRender();
            }
        });
    }

    public boolean canUndo(int key) {
        return actionManager.canUndo();
    }

    public boolean canRedo(int key) {
        return actionManager.canRedo();
    }

    public boolean canSelUndo() {
        return actionManager.canUndo();
    }

    public boolean canSelRedo() {
        return actionManager.canRedo();
    }

    private void notifyLayersChanged() {
        if (paintEventListener != null && layerManager != null) {
            paintEventListener.onLayerDataChanged(layerManager);
            paintEventListener.onLayerListRefresh();
        }
        requestRender();
    }

    private static ByteBuffer readLayer(Layer layer) {
        // A whole-layer copy of width × height × 4 bytes; each stroke, clear or filter record
        // keeps two of them.
        return layer.getRenderer().readByteBuffer(0, 0, layer.getWidth(), layer.getHeight());
    }

    private static Runnable upload(final Layer layer, final ByteBuffer pixels) {
        return new Runnable() {
            @Override
            public void run() {
                // The upload is skipped when there are no pixels or the layer's target is gone.
                if (pixels != null && layer.getRenderer().getTarget() != null) {
                    layer.getRenderer().uploadPixels(pixels);
                }
            }
        };
    }

    private static Any layerAction(Layer layer) {
        // The layer's data is packed as the action saved with the draft.
        return Any.pack(layer.toLayerData());
    }

    // ---------------------------------------------------------------- layers

    public void addLayer(final int key, int userId, int frame, Object remoteAction, boolean record) {
        // No layer is added once the manager's layer budget is used up.
        if (layerManager == null || !layerManager.canAddLayer()) {
            return;
        }
        Layer current = layerManager.getCurrentLayer(key);
        // The new layer goes just above the current one, or is appended (-1) when the group has no
        // current layer.
        final int index = current == null ? -1 : layerManager.indexOf(key, current) + 1;
        final Layer layer = newLayer(key);
        layerManager.addLayer(key, index, layer);
        if (record) {
            recordLayerAt(key, index, layer, true);
        }
        notifyLayersChanged();
    }

    public void deleteLayer(final int key, int userId, int frame, Object remoteAction, boolean fromRemote, boolean merge,
                            final Layer layer, boolean record, boolean notify) {
        // The last layer of a group is never deleted.
        if (layerManager == null || layer == null || layerManager.getLayersByGroup(key).size() <= 1) {
            return;
        }
        // A negative index means the layer was not in the group, and nothing is recorded.
        final int index = layerManager.removeLayer(key, layer);
        if (index < 0) {
            return;
        }
        // With record the removed layer stays alive so undo can put it back; without record it is
        // freed at once.
        if (record) {
            recordLayerAt(key, index, layer, false);
        } else {
            layer.release();
        }
        notifyLayersChanged();
    }

    /**
     * Moves the layer at from to to. With moveList false the list is in its new order already
     * (the layer panel moves the live list while dragging).
     */
    public void swapLayer(final int key, int userId, int frame, Object remoteAction, Object remoteData, boolean moveList,
                          final int from, final int to, boolean fromRemote, boolean record, boolean notify) {
        if (layerManager == null || from < 0 || to < 0 || from == to) {
            return;
        }
        // With moveList false the list already has its new order, so only the edit is recorded.
        if (moveList && !layerManager.moveLayer(key, from, to)) {
            return;
        }
        if (record) {
            // The moved layer now sits at to.
            Layer moved = layerManager.getLayer(key, to);
            record(null, layerAction(moved), new Runnable() {
                @Override
                public void run() {
                    layerManager.moveLayer(key, to, from);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    layerManager.moveLayer(key, from, to);
                }
            });
        }
        notifyLayersChanged();
    }

    public void layerHideShow(int key, int userId, final Layer layer, final boolean visible, boolean record, int frame, boolean notify) {
        if (layer == null) {
            return;
        }
        // the layer panel has set the new visibility already
        layer.setVisible(visible);
        // The undo sets the opposite of visible, assuming the layer had that value before this
        // call.
        if (record) {
            record(null, layerAction(layer), new Runnable() {
                @Override
                public void run() {
                    layer.setVisible(!visible);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    layer.setVisible(visible);
                }
            });
        }
        notifyLayersChanged();
    }

    /**
     * Shows or hides the whole group that the layer belongs to (an entry of getBottomLayers).
     */
    public void mpGroupHideShow(Layer layer, boolean visible) {
        if (layerManager == null || layer == null) {
            return;
        }
        SparseArray<ArrayList<Layer>> groups = layerManager.getLayerGroups();
        for (int i = 0; i < groups.size(); i++) {
            // Every group containing the layer is switched as a whole; the change is not recorded.
            if (groups.valueAt(i).contains(layer)) {
                for (Layer member : groups.valueAt(i)) {
                    member.setVisible(visible);
                }
            }
        }
        notifyLayersChanged();
    }

    public void changeLayerOpacity(int key, int userId, final Layer layer, final float opacity, boolean fromRemote,
                                   boolean gifEnabled, boolean record, boolean send) {
        if (layer == null) {
            return;
        }
        // The first call for a layer remembers its opacity before the drag; later unrecorded calls
        // only show the new value.
        if (layer != opacityLayer) {
            opacityLayer = layer;
            opacityBefore = layer.getOpacity();
        }
        // The recorded change goes from the opacity before the first drag call to the final one:
        // dragging 1.0 → 0.8 → 0.5 records 1.0 → 0.5.
        final float old = opacityBefore;
        layer.setOpacity(opacity);
        if (record) {
            // The recorded call ends the drag, so the next drag on this layer takes a new starting
            // value.
            opacityLayer = null;
        }
        // A drag that ends where it began records nothing.
        if (record && old != layer.getOpacity()) {
            record(null, layerAction(layer), new Runnable() {
                @Override
                public void run() {
                    layer.setOpacity(old);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    layer.setOpacity(opacity);
                }
            });
        }
        notifyLayersChanged();
    }

    public void clearLayer(int key, int userId, int frame, final Layer layer, boolean record, boolean notify) {
        if (layer == null || layer.getRenderer().getTarget() == null) {
            return;
        }
        // The pixels are read only when the clear will be recorded, to spare a full-layer copy
        // otherwise.
        final ByteBuffer pre = record ? readLayer(layer) : null;
        layer.getRenderer().clearTo(Color.TRANSPARENT);
        if (record) {
            record(null, layerAction(layer), upload(layer, pre), new Runnable() {
                @Override
                public void run() {
                    layer.getRenderer().clearTo(Color.TRANSPARENT);
                }
            });
        }
        if (notify) {
            notifyLayersChanged();
        }
    }

    private int getBgColor() {
        // White when there is no draft; the autosave data holds the colour otherwise.
        return drawInfo == null ? Color.WHITE : drawInfo.getAutoSaveDrawDataBuilder().getBgColor();
    }

    private boolean isBgHidden() {
        return drawInfo != null && drawInfo.getAutoSaveDrawDataBuilder().getBgIsHide();
    }

    private void setBg(int color, boolean hidden) {
        if (drawInfo != null) {
            drawInfo.getAutoSaveDrawDataBuilder().setBgColor(color).setBgIsHide(hidden);
        }
        requestRender();
    }

    public void changeBgColor(int key, int userId, int frame, final int color, boolean record, boolean notify) {
        changeBg(color, isBgHidden(), record, notify);
    }

    /**
     * hide is the background's new hide flag (what LayerManagerView's eye reports through
     * PaintActivity.onBgSwitchToggled).
     */
    public void changeBgVisible(int key, int userId, int frame, final boolean hide, boolean record, boolean notify) {
        changeBg(getBgColor(), hide, record, notify);
    }

    private void changeBg(final int color, final boolean hidden, boolean record, boolean notify) {
        // As with opacity, the first unrecorded change remembers the background before it, so a
        // palette used for a while records one change from that state.
        if (bgBefore == null) {
            bgBefore = DrawModel.DrawData.newBuilder().setBgColor(getBgColor()).setBgIsHide(isBgHidden()).build();
        }
        final int oldColor = bgBefore.getBgColor();
        final boolean wasHidden = bgBefore.getBgIsHide();
        setBg(color, hidden);
        if (record) {
            bgBefore = null;
        }
        // Nothing is recorded when neither the colour nor the hide flag ended up different.
        if (record && (oldColor != color || wasHidden != hidden)) {
            record(null, Any.pack(DrawModel.DrawData.newBuilder().setBgColor(color).setBgIsHide(hidden).build()), new Runnable() {
                @Override
                public void run() {
                    setBg(oldColor, wasHidden);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    setBg(color, hidden);
                }
            });
        }
        if (notify) {
            notifyLayersChanged();
        }
    }

    // ---------------------------------------------------------------- canvas size

    public void changeCanvasSize(int key, int userId, final CanvasSizeChangeRet ret, boolean record, Runnable done, boolean notify) {
        // The old size is taken before the change, for the undo.
        final int oldWidth = mWidth;
        final int oldHeight = mHeight;
        applyCanvasSize(ret.width, ret.height);
        if (record) {
            record(null, Any.pack(LayerAction.ChangeCanvasSize.newBuilder().setOldWidth(oldWidth).setOldHeight(oldHeight)
                    .setNewWidth(ret.width).setNewHeight(ret.height).build()), new Runnable() {
                @Override
                public void run() {
                    applyCanvasSize(oldWidth, oldHeight);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    applyCanvasSize(ret.width, ret.height);
                }
            });
        }
        // done runs after the resize and the record, but before the listeners are told.
        if (done != null) {
            done.run();
        }
        notifyLayersChanged();
    }

    private void applyCanvasSize(int width, int height) {
        changeSize(width, height);
        if (drawInfo != null) {
            // The draft's canvas info takes the same size for both of its width and height pairs.
            drawInfo.setCanvasInfo(width, height, width, height, 0, false);
        }
    }

    public void flipCanvas(int key, int userId, int frame, boolean record, String name, boolean notify, int rotate, Runnable done) {
        flipLayers();
        if (record) {
            // a flip undoes itself
            Runnable flip = new Runnable() {
                @Override
                public void run() {
                    flipLayers();
                }
            };
            // Recorded as a canvas size change with equal old and new sizes and the flip flag,
            // plus the rotate value given by the caller.
            record(null, Any.pack(LayerAction.ChangeCanvasSize.newBuilder().setOldWidth(mWidth).setOldHeight(mHeight)
                    .setNewWidth(mWidth).setNewHeight(mHeight).setFanZhuan(true).setRotate(rotate).build()), flip, flip);
        }
        if (done != null) {
            done.run();
        }
        notifyLayersChanged();
    }

    private void flipLayers() {
        if (layerManager == null) {
            return;
        }
        SparseArray<ArrayList<Layer>> groups = layerManager.getLayerGroups();
        for (int i = 0; i < groups.size(); i++) {
            for (Layer layer : groups.valueAt(i)) {
                // Each layer is copied into a scratch renderer of its size, merged back with mode
                // 1 by mergeLayer, and the scratch renderer is then released.
                LayerRenderer copy = newRenderer(layer.getWidth(), layer.getHeight());
                copy.blitToTarget(layer.getRenderer().getTarget(), 1.0f, false, BlitType.NORMAL, 0);
                layer.getRenderer().mergeLayer(1.0f, copy, 1);
                copy.release();
            }
        }
    }

    // ---------------------------------------------------------------- tools and touch

    public void setLineType(DrawModel.DrawLine.LineType lineType, int key) {
        this.lineType = lineType;
    }

    public void setmSampleForAll(boolean sampleForAll) {
        this.sampleForAll = sampleForAll;
    }

    public void showPickColor() {
        pickingColor = true;
    }

    public void cancelGetColor() {
        if (pickingColor) {
            pickingColor = false;
            if (paintEventListener != null) {
                paintEventListener.onColorIndicatorHide();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The coordinates are copied here because the MotionEvent may be recycled after this
        // method returns; only pointers 0 and 1 are read.
        final int count = event.getPointerCount();
        final float x = event.getX(0);
        final float y = event.getY(0);
        final float x2 = count > 1 ? event.getX(1) : 0;
        final float y2 = count > 1 ? event.getY(1) : 0;
        final float pressure = event.getPressure(0);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            // A second finger also reaches touchBegin, now with a count of 2, which switches the
            // touch to a canvas gesture.
            case MotionEvent.ACTION_POINTER_DOWN:
                // "stylus only" (a choice of the pressure setting): one finger begins no stroke, two still move the canvas
                if (count == 1 && event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER
                        && AppSettings.getInstance().isVibrateEnabled() && AppSettings.getInstance().isHighQuality()) {
                    return true;
                }
                // Any pick still pending from an earlier touch is cancelled.
                uiHandler.removeCallbacks(longPressPick);
                if (count == 1 && AppSettings.getInstance().isSnapEnabled()) {
                    pressX = x;
                    pressY = y;
                    uiHandler.postDelayed(longPressPick, ViewConfiguration.getLongPressTimeout());
                }
                // The down pressure is stored on the GL thread, just before touchBegin uses it.
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        touchPressure = pressure;
                        touchBegin(count, x, y, x2, y2, 0, false);
                    }
                });
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving more than the touch slop from the press point cancels the pending
                // long-press pick.
                if (Math.hypot(x - pressX, y - pressY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    uiHandler.removeCallbacks(longPressPick);
                }
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        touchMove(count, x, y, x2, y2, pressure);
                    }
                });
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                uiHandler.removeCallbacks(longPressPick);
                // Both the lift of the last finger and a cancel end the touch the same way.
                queueEvent(new TouchEndTask(this, event.getPointerId(0), x, y, pressure));
                return true;
            // ACTION_POINTER_UP lands here, so lifting one of two fingers does not end the
            // gesture; later one-finger moves are ignored until the last finger lifts.
            default:
                return true;
        }
    }

    /**
     * With the long-press pick setting, a finger held still picks the colour under it, as the
     * eyedropper does, in place of the stroke it began.
     */
    private final Runnable longPressPick = new Runnable() {
        @Override
        public void run() {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    // While a photo is being placed, a long press does nothing.
                    if (photoDeformer != null) {
                        return;
                    }
                    // The stroke begun by this press is undone, and the touch is restarted at the
                    // press point as a pick, which shows the colour indicator.
                    dropStroke();
                    showPickColor();
                    touchBegin(1, pressX, pressY, 0, 0, 0, false);
                }
            });
        }
    };

    /**
     * The stroke in progress is taken off its layer. GL thread.
     */
    private void dropStroke() {
        if (strokeLayer != null && strokePre != null) {
            // The pixels from before the stroke are uploaded back.
            upload(strokeLayer, strokePre).run();
        }
        // Clearing the stroke layer makes the following moves and the end of this touch draw
        // nothing.
        strokeLayer = null;
    }

    /**
     * A point's pressure, 0..MAX_PRESSURE: the touch's own with the pressure setting on, else full.
     */
    private static float pointPressure(float eventPressure) {
        // With the pressure setting on, a touch pressure of 0.6 gives 60, and 1.3 is capped at 1
        // and gives 100.
        return AppSettings.getInstance().isVibrateEnabled() ? Math.min(1.0f, eventPressure) * HSJPath.MAX_PRESSURE : HSJPath.MAX_PRESSURE;
    }

    private void addPoint(float x, float y, float eventPressure) {
        float pressure = pointPressure(eventPressure);
        path.setPressure(pressure);
        // Each point is stored in the draft's line as three numbers: x, y and pressure.
        drawLine.addPoints(x).addPoints(y).addPoints(pressure);
    }

    /**
     * A touch lands at window point (x, y). One finger starts a stroke (or a colour pick); a
     * second finger drops the stroke in progress and moves, zooms and (when the rotate setting is
     * on) turns the canvas instead. GL thread.
     */
    public void touchBegin(int pointerCount, float x, float y, float x2, float y2, int pointerId, boolean fromImitate) {
        if (layerManager == null) {
            return;
        }
        // While a photo is placed, every touch goes to the photo.
        if (photoDeformer != null) {
            placeTouchBegin(pointerCount, x, y, x2, y2);
            return;
        }
        if (pointerCount > 1) {
            // A stroke started by the first finger is taken off before the two fingers move the
            // canvas.
            dropStroke();
            gesture = true;
            // The gesture starts from the finger midpoint, distance and angle, in window pixels.
            lastX = (x + x2) / 2;
            lastY = (y + y2) / 2;
            gestureDistance = (float) Math.hypot(x2 - x, y2 - y);
            gestureAngle = (float) Math.toDegrees(Math.atan2(y2 - y, x2 - x));
            showScaleIndicator(true);
            requestRender();
            return;
        }
        gesture = false;
        // The preview of the quick settings panel is put away on the UI thread.
        final BrushFastSetttingView fastSetting = brushFastSettingView;
        if (fastSetting != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    fastSetting.hidePrevView();
                }
            });
        }
        // The window point is turned into canvas pixels through the current canvas transform.
        float[] p = CommonHelper.getPaintHelper().screenToCanvas(x, y);
        if (pickingColor) {
            pickColor(x, y, p[0], p[1], true);
            return;
        }
        Layer layer = layerManager.getCurrentLayer(MINE_KEY);
        // A hidden, locked or missing current layer starts no stroke.
        if (layer == null || !layer.isVisible() || layer.isLocked()) {
            return;
        }
        strokeLayer = layer;
        // The whole layer is copied before anything is drawn, to serve as the undo state.
        strokePre = readLayer(layer);
        strokeStartX = p[0];
        strokeStartY = p[1];
        lastX = p[0];
        lastY = p[1];
        strokeLength = 0;
        strokeRect.setEmpty();
        drawStartTime = System.currentTimeMillis();
        BrushModel.Brush.Builder brush = CommonHelper.brushBuilders.get(MINE_KEY);
        // The line's colour is the brush colour, or the default colour when this key has no brush.
        drawLine = DrawModel.DrawLine.newBuilder().setLineType(lineType).setMpKey(MINE_KEY).setLayerId(layer.getId())
                .setColor(brush == null ? CommonHelper.defaultColor : brush.getColor());
        if (brush != null) {
            drawLine.setBrushCertificate(brush.getId());
            if (drawInfo != null) {
                // The brush settings are stored with the draft under the brush id that the line
                // refers to.
                drawInfo.addBrushInfo(brush.getId(), brush.build());
            }
        }
        // addPoint sets the path's pressure first, so the point made by moveTo has the touch's
        // pressure.
        addPoint(p[0], p[1], touchPressure);
        path.moveTo(p[0], p[1]);
        if (paintEventListener != null) {
            paintEventListener.onDrawStart();
        }
    }

    private void touchMove(int pointerCount, float x, float y, float x2, float y2, float pressure) {
        if (photoDeformer != null) {
            placeTouchMove(pointerCount, x, y, x2, y2);
            return;
        }
        if (gesture) {
            if (pointerCount > 1) {
                float cx = (x + x2) / 2;
                float cy = (y + y2) / 2;
                float distance = (float) Math.hypot(x2 - x, y2 - y);
                float angle = (float) Math.toDegrees(Math.atan2(y2 - y, x2 - x));
                // The zoom is the ratio of the finger distances: going from 200 to 300 pixels
                // zooms by 1.5; a zero distance zooms by 1.
                float zoom = gestureDistance > 0 && distance > 0 ? distance / gestureDistance : 1.0f;
                // The canvas turns only when AppSettings.isAntiAliasEnabled() is true; otherwise
                // turn is 0.
                float turn = AppSettings.getInstance().isAntiAliasEnabled() ? normalizeAngle(angle - gestureAngle) : 0;
                // What lay under the previous midpoint is moved to the new midpoint.
                moveCanvas(lastX, lastY, cx, cy, zoom, turn);
                lastX = cx;
                lastY = cy;
                // Storing the new values makes each move apply only its own change.
                gestureDistance = distance;
                gestureAngle = angle;
                showScaleIndicator(true);
                requestRender();
            }
            // With fewer than two fingers left, a gesture move does nothing.
            return;
        }
        float[] p = CommonHelper.getPaintHelper().screenToCanvas(x, y);
        if (pickingColor) {
            pickColor(x, y, p[0], p[1], false);
            return;
        }
        if (strokeLayer == null) {
            return;
        }
        // The length is measured in canvas pixels, from the last point to this one.
        strokeLength += (float) Math.hypot(p[0] - lastX, p[1] - lastY);
        lastX = p[0];
        lastY = p[1];
        addPoint(p[0], p[1], pressure);
        // Shapes and fills only collect points while the finger moves; they are drawn in touchEnd.
        if (isFreehand()) {
            path.lineTo(p[0], p[1]);
            BrushModel.Brush.Builder brush = CommonHelper.brushBuilders.get(MINE_KEY);
            if (brush != null) {
                // drawPath draws only the points just added by lineTo, continuing the dab spacing
                // that is stored in the path.
                strokeRect.union(strokeLayer.getRenderer().drawPath(path, brush, null));
            }
            requestRender();
        }
    }

    private boolean isFreehand() {
        // The normal pen and both willow-leaf pens draw while the finger moves.
        return lineType == DrawModel.DrawLine.LineType.NORMAL || lineType == DrawModel.DrawLine.LineType.SALIXLEAF
                || lineType == DrawModel.DrawLine.LineType.SALIXLEAF_SOLID;
    }

    /**
     * The last finger leaves at window point (x, y): the stroke is finished, drawn and recorded
     * (a shape is drawn now, a fill is made here). GL thread.
     */
    public void touchEnd(int pointerId, float x, float y, float pressure) {
        if (photoDeformer != null) {
            // The finger leaves the photo handle, and the gesture state is reset for the next
            // touch.
            photoDeformer.releaseAt(x, y);
            photoDeformer.finishGesture();
            placePointers = 0;
            return;
        }
        if (pickingColor) {
            // A pick ends with the touch, and the indicator is hidden.
            cancelGetColor();
            return;
        }
        if (gesture) {
            // Lifting the last finger of a gesture only hides the zoom indicator.
            gesture = false;
            showScaleIndicator(false);
            return;
        }
        if (strokeLayer == null) {
            return;
        }
        final Layer layer = strokeLayer;
        // The stroke layer is cleared first, so no later event can draw onto this stroke again.
        strokeLayer = null;
        float[] p = CommonHelper.getPaintHelper().screenToCanvas(x, y);
        // The lift point counts as the last point of the stroke.
        strokeLength += (float) Math.hypot(p[0] - lastX, p[1] - lastY);
        addPoint(p[0], p[1], pressure);
        Rect rect;
        if (lineType == DrawModel.DrawLine.LineType.PAINT_POT) {
            // the bucket's opacity bar (CommonHelper.bucketOpacity) goes into the fill colour
            int color = drawLine.getColor();
            // The colour's alpha is scaled by the bucket opacity: alpha 255 at 0.5 becomes
            // round(127.5) = 128.
            drawLine.setColor(Color.argb(Math.round(Color.alpha(color) * CommonHelper.bucketOpacity), Color.red(color), Color.green(color), Color.blue(color)));
            rect = fill(layer, drawLine.getColor(), (int) p[0], (int) p[1]);
        } else if (isFreehand()) {
            path.lineTo(p[0], p[1]);
            BrushModel.Brush.Builder brush = CommonHelper.brushBuilders.get(MINE_KEY);
            // Starts from the area the moves covered, so the record covers the whole stroke.
            rect = new Rect(strokeRect);
            if (brush != null) {
                rect.union(layer.getRenderer().drawPath(path, brush, null));
                if (lineType == DrawModel.DrawLine.LineType.SALIXLEAF_SOLID) {
                    // The solid willow leaf also gets its fill, drawn over the line just finished.
                    rect.union(fillStroke(layer.getRenderer(), path, brush, lineType));
                }
            }
        } else {
            // A shape runs from the touch-down point to the lift point in canvas pixels.
            rect = drawShape(layer.getRenderer(), path, lineType, strokeStartX, strokeStartY, p[0], p[1]);
        }
        final ByteBuffer pre = strokePre;
        final ByteBuffer after = readLayer(layer);
        strokePre = null;
        // a bucket tapped outside the canvas fills nothing
        if (lineType != DrawModel.DrawLine.LineType.PAINT_POT || !rect.isEmpty()) {
            // Undo uploads the pixels from before the stroke and redo the pixels read just now;
            // the recorded line is the one built from touchBegin to here.
            record(rect, Any.pack(drawLine.build()), upload(layer, pre), upload(layer, after));
        }
        // Only the time of strokes that reach their end is added.
        paintTime += System.currentTimeMillis() - drawStartTime;
        // The UI thread is told that the stroke was drawn and how long it was.
        uiHandler.post(new NotifyStrokeTask(this, true, strokeLength, 0));
        if (paintEventListener != null) {
            paintEventListener.onDrawEnd();
        }
        requestRender();
    }

    /**
     * Draws the outline of the shape from (x0, y0) to (x1, y1) with the path, one segment at a time
     * (the replay draws recorded shapes the same way). Returns the rectangle it covers.
     */
    public static Rect drawShape(LayerRenderer renderer, HSJPath path, DrawModel.DrawLine.LineType lineType,
                                 float x0, float y0, float x1, float y1) {
        ArrayList<float[]> points = new ArrayList<>();
        // Five points, the last one equal to the first, close the rectangle.
        if (lineType == DrawModel.DrawLine.LineType.RECTANGLE) {
            points.add(new float[]{x0, y0});
            points.add(new float[]{x1, y0});
            points.add(new float[]{x1, y1});
            points.add(new float[]{x0, y1});
            points.add(new float[]{x0, y0});
        } else if (lineType == DrawModel.DrawLine.LineType.ELLIPSE) {
            float cx = (x0 + x1) / 2;
            float cy = (y0 + y1) / 2;
            float rx = Math.abs(x1 - x0) / 2;
            float ry = Math.abs(y1 - y0) / 2;
            // 73 points at 5-degree steps; the last equals the first, so the ellipse is closed.
            for (int i = 0; i <= 72; i++) {
                double a = Math.PI * 2 * i / 72;
                points.add(new float[]{cx + (float) (rx * Math.cos(a)), cy + (float) (ry * Math.sin(a))});
            }
        } else {
            points.add(new float[]{x0, y0});
            points.add(new float[]{x1, y1});
        }
        Rect rect = new Rect();
        // moveTo starts a new path at the first point, and each lineTo makes the next segment the
        // part that drawLinePath draws.
        path.moveTo(points.get(0)[0], points.get(0)[1]);
        for (int i = 1; i < points.size(); i++) {
            path.lineTo(points.get(i)[0], points.get(i)[1]);
            rect.union(renderer.drawLinePath(path, lineType));
        }
        return rect;
    }

    /**
     * The willow-leaf pen's fill: the whole stroke, closed, is drawn as one shape
     * (drawPathWithBuffers) and merged into the layer in the brush's colour with its line
     * (mergeStroke). Returns the rectangle it covers. GL thread.
     */
    public static Rect fillStroke(LayerRenderer renderer, HSJPath path, BrushModel.Brush.Builder brush,
                                  DrawModel.DrawLine.LineType lineType) {
        int w = renderer.getWidth();
        int h = renderer.getHeight();
        // The three scratch targets share one vertex buffer set and have the size of the layer.
        GlVertexBuffers buffers = new GlVertexBuffers();
        LayerRenderer shape = new LayerRenderer(new GlRenderTarget(w, h), buffers, 0);
        LayerRenderer line = new LayerRenderer(new GlRenderTarget(w, h), buffers, 0);
        LayerRenderer output = new LayerRenderer(new GlRenderTarget(w, h), buffers, 0);
        // rewind makes the whole stroke count as not drawn, so the fill covers all of it and not
        // just the last segment.
        path.rewind();
        Rect rect = shape.drawPathWithBuffers(0, brush, path, brush, line, false, null);
        CanvasCore core = CommonHelper.getPaintHelper();
        LayerManager.RenderParams params = new LayerManager.RenderParams();
        params.fullWidth = params.scaledWidth = w;
        params.fullHeight = params.scaledHeight = h;
        // The full and scaled parameters are the same, since the work is done at the layer's own
        // size.
        params.fullMatrix = params.scaledMatrix = core.createMvpMatrix(w, h);
        params.fullVertices = params.scaledVertices = core.getVertexBuffer();
        // The layer's framebuffer is bound for mergeStroke and unbound afterwards, so the window
        // is bound again for later drawing.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, renderer.getTarget().getFramebufferId());
        renderer.mergeStroke(lineType, line, shape, shape, output, brush, params, core.getTexCoordBuffer(), 1.0f,
                brush.getAlpha(), 1.0f, false, false, 0, 0, false, brush.getColor());
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        shape.release();
        line.release();
        output.release();
        return rect;
    }

    /**
     * Bucket fill at canvas point (x, y) of the layer, sampling the layer or all visible layers.
     * Returns the filled rectangle.
     */
    private Rect fill(Layer layer, int color, int x, int y) {
        int w = layer.getWidth();
        int h = layer.getHeight();
        // A point outside the layer fills nothing and returns an empty rectangle.
        if (x < 0 || y < 0 || x >= w || y >= h) {
            return new Rect();
        }
        // GL rows are stored bottom-up, so canvas row y is row h − 1 − y; on a 100-high layer, y 0
        // is row 99.
        int glY = h - 1 - y;
        IntBuffer dst = layer.getRenderer().readPixelsInt(0, 0, w, h);
        IntBuffer src = dst;
        // When all layers are sampled, the region is found in their blend while only the target
        // layer is written.
        if (sampleForAll) {
            LayerRenderer all = compositeRenderer(layerManager, w, h, true);
            src = all.readPixelsInt(0, 0, w, h);
            all.release();
        }
        // The colour is packed with red in the low byte and alpha in the high byte: 0x80FF0000
        // becomes 0x800000FF.
        int abgr = (Color.alpha(color) << 24) | (Color.blue(color) << 16) | (Color.green(color) << 8) | Color.red(color);
        // The region is seeded by the sampled pixel under the tap, over the whole layer.
        FloodFill floodFill = new FloodFill(src.get(glY * w + x), abgr, w, h, 0, 0, w, h, 0);
        Rect rect = floodFill.fill(src, dst, x, glY, false);
        // The whole layer is uploaded again, not just the filled rectangle.
        layer.getRenderer().uploadIntRegion(dst, 0, 0, w, h);
        return rect;
    }

    private void pickColor(float screenX, float screenY, float x, float y, boolean first) {
        // Points outside the canvas pick nothing and leave the indicator as it is.
        if (layerManager == null || x < 0 || y < 0 || x >= mWidth || y >= mHeight) {
            return;
        }
        LayerRenderer all = compositeRenderer(layerManager, mWidth, mHeight, false);
        // A one-pixel read of the blended layers; the row is flipped for GL as in fill.
        IntBuffer pixel = all.readPixelsInt((int) x, mHeight - 1 - (int) y, 1, 1);
        all.release();
        int[] argb = CanvasCore.convertPixels(pixel.array(), 1, 1, false);
        // The picked colour is always made opaque.
        int color = argb[0] | 0xff000000;
        if (paintEventListener != null) {
            if (first) {
                paintEventListener.onShowColorIndicator(screenX, screenY, color);
            } else {
                paintEventListener.onColorIndicatorMove(screenX, screenY, color);
            }
        }
    }

    // ---------------------------------------------------------------- filters and photos

    /**
     * Shows the filter with these parameters on the layer, without committing it. Called on every
     * slider move.
     */
    public void beginSettingFilter(final Layer layer, final LayerAction.FilterAction.FilterType type, final Message.Builder params) {
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                if (layer == null || layer.getRenderer().getTarget() == null) {
                    return;
                }
                // A new layer (or the first preview) first restores any other previewed layer,
                // then keeps this layer's pixels and a copy of them as the filter source.
                if (filterLayer != layer) {
                    restoreFilter();
                    filterLayer = layer;
                    filterPre = readLayer(layer);
                    filterSource = newRenderer(layer.getWidth(), layer.getHeight());
                    filterSource.blitToTarget(layer.getRenderer().getTarget(), 1.0f, false, BlitType.NORMAL, 0);
                }
                // Every slider move filters the untouched copy rather than the last result, so
                // previews do not stack.
                filterParams = params;
                applyFilter(layer, type, params);
                requestRender();
            }
        });
    }

    private void applyFilter(Layer layer, LayerAction.FilterAction.FilterType type, Message.Builder params) {
        LayerRenderer dst = layer.getRenderer();
        LayerFilterRenderer filter = new LayerFilterRenderer(type.getNumber());
        float w = layer.getWidth();
        float h = layer.getHeight();
        // The params must be the builder that belongs to the type's case, or the cast throws
        // ClassCastException.
        switch (type) {
            case LIGHT_CONTRAST:
            case HUE_SATURATION:
                filter.applyLightContrast(dst, filterSource, (LayerAction.FilterAction.LightContrastParams.Builder) params);
                break;
            case GAUSSIAN_BLUR: {
                LayerAction.FilterAction.GaussianBlurParams.Builder blur = (LayerAction.FilterAction.GaussianBlurParams.Builder) params;
                filter.applyGaussianBlur(dst, filterSource, blur.getBlurStep(), blur.getBlurSize(), true);
                break;
            }
            case LINE_ART:
                filter.applyGrid(dst, filterSource, (LayerAction.FilterAction.GridParams.Builder) params);
                break;
            case GRAIN:
                filter.applyGrain(dst, filterSource, (LayerAction.FilterAction.GrainParams.Builder) params);
                break;
            case MOSAIC:
                filter.applyIntensityFilter(dst, filterSource, ((LayerAction.FilterAction.MosaicParams.Builder) params).getSize());
                break;
            case DISPERSION:
                filter.applyIntensityFilter(dst, filterSource, ((LayerAction.FilterAction.DispersionParams.Builder) params).getStrength());
                break;
            case OIL_PAINTING:
                filter.applySharpen(dst, filterSource, (LayerAction.FilterAction.SimpleParams.Builder) params, w, h);
                break;
            case EMBOSS:
                filter.applyEdgeDetect(dst, filterSource, (LayerAction.FilterAction.SimpleParams.Builder) params, w, h);
                break;
            default:
                filter.applyBaseFilter(dst, filterSource);
                break;
        }
    }

    private void restoreFilter() {
        if (filterLayer != null) {
            upload(filterLayer, filterPre).run();
        }
        releaseFilter();
    }

    private void releaseFilter() {
        if (filterSource != null) {
            filterSource.release();
        }
        filterSource = null;
        filterLayer = null;
        filterPre = null;
        filterParams = null;
    }

    /**
     * Ends the filter preview: with confirm the filtered layer stays and is recorded, else the
     * layer gets its pixels back. GL thread.
     */
    public void endSettingFilter(boolean confirm, LayerAction.FilterAction.FilterType type, boolean record) {
        if (filterLayer == null) {
            return;
        }
        // A cancelled filter puts the layer's old pixels back and records nothing.
        if (!confirm) {
            restoreFilter();
            requestRender();
            return;
        }
        Layer layer = filterLayer;
        ByteBuffer pre = filterPre;
        LayerAction.FilterAction.Builder action = LayerAction.FilterAction.newBuilder().setType(type).setLayerId(layer.getId());
        // The parameters are matched by their runtime class, and only the first match is set on
        // the action.
        if (filterParams instanceof LayerAction.FilterAction.LightContrastParams.Builder) {
            action.setLightContrast((LayerAction.FilterAction.LightContrastParams.Builder) filterParams);
        } else if (filterParams instanceof LayerAction.FilterAction.GaussianBlurParams.Builder) {
            action.setGaussianBlur((LayerAction.FilterAction.GaussianBlurParams.Builder) filterParams);
        } else if (filterParams instanceof LayerAction.FilterAction.GridParams.Builder) {
            action.setGrid((LayerAction.FilterAction.GridParams.Builder) filterParams);
        } else if (filterParams instanceof LayerAction.FilterAction.GrainParams.Builder) {
            action.setGrain((LayerAction.FilterAction.GrainParams.Builder) filterParams);
        } else if (filterParams instanceof LayerAction.FilterAction.MosaicParams.Builder) {
            action.setMosaic((LayerAction.FilterAction.MosaicParams.Builder) filterParams);
        } else if (filterParams instanceof LayerAction.FilterAction.DispersionParams.Builder) {
            action.setDispersion((LayerAction.FilterAction.DispersionParams.Builder) filterParams);
        } else if (filterParams instanceof LayerAction.FilterAction.SimpleParams.Builder) {
            action.setSimple((LayerAction.FilterAction.SimpleParams.Builder) filterParams);
        }
        // Releasing drops only the preview state; the layer keeps its filtered pixels.
        releaseFilter();
        if (record) {
            // Undo uploads the pixels from before the preview, and redo the filtered pixels read
            // now.
            record(null, Any.pack(action.build()), upload(layer, pre), upload(layer, readLayer(layer)));
        }
        notifyLayersChanged();
    }

    /**
     * Starts placing a photo: it goes onto a new layer above the current one, fitted into the
     * canvas (unless the deformation gives its corners), and the touches move and deform it (the
     * standard transform unless the deformation says otherwise) until endPlacePhoto. GL thread.
     */
    public void beginPlacePhoto(Bitmap bitmap, int mode, Object remoteAction, boolean keepFormat, LayerAction.DeformationParams deformation) {
        // A placement still open is dropped without commit before a new one starts.
        endPlacePhoto(false);
        if (bitmap == null || layerManager == null || !layerManager.canAddLayer()) {
            return;
        }
        Layer current = layerManager.getCurrentLayer(MINE_KEY);
        placeLayer = newLayer(MINE_KEY);
        // The photo's layer goes just above the current own layer, and its index is handed to the
        // deformer.
        int index = layerManager.addLayer(MINE_KEY, current == null ? -1 : layerManager.indexOf(MINE_KEY, current) + 1, placeLayer);
        placePicture = new GlRenderTarget(bitmap);
        LayerAction.DeformationParams.Builder params = deformation == null
                ? LayerAction.DeformationParams.newBuilder().setType(LayerAction.PhotoDeformationType.Standard) : deformation.toBuilder();
        // With fewer than four points the photo is fitted and centred: a 2000×1000 photo on a
        // 1000×1000 canvas gets scale 0.5 and corners (0,250), (1000,250), (1000,750), (0,750).
        if (params.getPointsCount() < 4) {
            float scale = Math.min(mWidth * 1.0f / bitmap.getWidth(), mHeight * 1.0f / bitmap.getHeight());
            float left = (mWidth - bitmap.getWidth() * scale) / 2;
            float top = (mHeight - bitmap.getHeight() * scale) / 2;
            float right = mWidth - left;
            float bottom = mHeight - top;
            params.clearPoints().addPoints(msgPoint(left, top)).addPoints(msgPoint(right, top))
                    .addPoints(msgPoint(right, bottom)).addPoints(msgPoint(left, bottom));
        }
        placePointers = 0;
        photoDeformer = new PhotoDeformer(index, params.build(), true, this);
        // The photo is drawn onto its layer at once, before any touch.
        photoDeformer.applyChanges();
        notifyLayersChanged();
        hideLoadingView();
    }

    private static LayerAction.MsgPoint msgPoint(float x, float y) {
        return LayerAction.MsgPoint.newBuilder().setX(x).setY(y).build();
    }

    /**
     * With commit the placed photo stays on its layer and the new layer is recorded; without, the
     * layer goes away. GL thread.
     */
    public void endPlacePhoto(boolean commit) {
        if (photoDeformer == null) {
            return;
        }
        final int key = MINE_KEY;
        final Layer layer = placeLayer;
        // The final position is drawn once more before the deformer goes away.
        if (commit) {
            photoDeformer.applyChanges();
        }
        photoDeformer.releaseIcons();
        placePicture.release();
        photoDeformer = null;
        placePicture = null;
        placeLayer = null;
        if (commit) {
            // The committed layer is recorded as added at the index where it now is.
            final int index = layerManager.indexOf(key, layer);
            recordLayerAt(key, index, layer, true);
        } else {
            // Without commit the layer leaves the group and is freed, and nothing is recorded.
            layerManager.removeLayer(key, layer);
            layer.release();
        }
        notifyLayersChanged();
    }

    /**
     * A touch while a photo is placed: one finger takes the photo or the handle under it, two
     * fingers scale and turn it around their middle.
     */
    private void placeTouchBegin(int pointerCount, float x, float y, float x2, float y2) {
        placePointers = pointerCount;
        if (pointerCount > 1) {
            placeDistance = (float) Math.hypot(x2 - x, y2 - y);
            placeAngle = (float) Math.toDegrees(Math.atan2(y2 - y, x2 - x));
        } else {
            lastX = x;
            lastY = y;
            photoDeformer.pressAt(x, y);
        }
    }

    private void placeTouchMove(int pointerCount, float x, float y, float x2, float y2) {
        // A change in finger count starts a new gesture, so the photo does not jump.
        if (pointerCount != placePointers) {
            placeTouchBegin(pointerCount, x, y, x2, y2);
            return;
        }
        if (pointerCount > 1) {
            float distance = (float) Math.hypot(x2 - x, y2 - y);
            float angle = (float) Math.toDegrees(Math.atan2(y2 - y, x2 - x));
            // The turn is wrapped into −180..180: going from 170° to −170° gives −340, which
            // becomes a turn of +20.
            float turn = angle - placeAngle;
            if (turn > 180) {
                turn -= 360;
            } else if (turn < -180) {
                turn += 360;
            }
            // A zero distance is skipped, since it would give no usable ratio.
            if (placeDistance > 0 && distance > 0) {
                photoDeformer.pinchAt(distance / placeDistance, turn, (x + x2) / 2, (y + y2) / 2);
            }
            placeDistance = distance;
            placeAngle = angle;
        } else {
            // A drag moves by the window-pixel change since the last event.
            photoDeformer.dragBy(x - lastX, y - lastY, x, y);
            lastX = x;
            lastY = y;
        }
    }

    @Override
    public GlRenderTarget getPlacedPicture() {
        return placePicture;
    }

    @Override
    public LayerRenderer getLayerRenderer(int layerIndex) {
        // The index is looked up in the own group; if it is out of range or there is no manager,
        // the result is null.
        Layer layer = layerManager == null ? null : layerManager.getLayer(MINE_KEY, layerIndex);
        return layer == null ? null : layer.getRenderer();
    }

    /**
     * The placed photo moved: it is drawn again onto its layer.
     */
    @Override
    public void onDeformationChanged() {
        if (photoDeformer != null) {
            // The changed photo is drawn onto its layer again and the window is refreshed.
            photoDeformer.applyChanges();
            requestRender();
        }
    }

    // ---------------------------------------------------------------- capture and export

    /**
     * A renderer holding the visible layers of the manager blended together; with withBg the
     * background colour is under them.
     */
    private LayerRenderer compositeRenderer(LayerManager manager, int width, int height, boolean transparent) {
        LayerRenderer out = newRenderer(width, height);
        // Passing transparent as true leaves out the background colour, and so does a hidden
        // background.
        out.clearTo(transparent || isBgHidden() ? Color.TRANSPARENT : getBgColor());
        CanvasCore core = CommonHelper.getPaintHelper();
        // The shared CanvasCore is set to the composite size here; onDrawFrame sets the window
        // transform again through fitWindow before each frame.
        core.setCanvasSize(width, height, true);
        SparseArray<ArrayList<Layer>> groups = manager.getLayerGroups();
        for (int i = 0; i < groups.size(); i++) {
            for (Layer layer : groups.valueAt(i)) {
                // Only visible layers that still have a target are blended, each at its own
                // opacity.
                if (layer.isVisible() && layer.getRenderer().getTarget() != null) {
                    out.blitToTarget(layer.getRenderer().getTarget(), layer.getOpacity(), true, BlitType.CAPTURE, 0);
                }
            }
        }
        return out;
    }

    private Bitmap composite(LayerManager manager, int width, int height, boolean transparent) {
        // A non-positive size gives null.
        if (width <= 0 || height <= 0) {
            return null;
        }
        // The layers are blended at the manager's canvas size, and width × height pixels are then
        // read from the result.
        LayerRenderer all = compositeRenderer(manager, manager.getCanvasWidth(), manager.getCanvasHeight(), transparent);
        int[] pixels = all.readIntPixels(width, height, 1);
        all.release();
        return pixels == null ? null : Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Renders the canvas, scaled down so that it takes at most maxBytes, and hands it to the
     * callback. With transparent the background colour is left out.
     */
    public void captureBitmap(int maxBytes, boolean transparent, boolean flag, BitmapCallback callback) {
        captureBitmap(maxBytes, transparent, flag, callback, false);
    }

    public void captureBitmap(final int maxBytes, final boolean transparent, boolean flag, final BitmapCallback callback, boolean flag2) {
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (layerManager == null) {
                        callback.onCaptureFailed("no canvas");
                        return;
                    }
                    // The scale keeps width × height × 4 within maxBytes and never enlarges: a
                    // 2000×3000 canvas with 6,000,000 bytes gets scale √0.25 = 0.5, so 1000×1500.
                    float scale = (float) Math.min(1.0, Math.sqrt(maxBytes / (4.0 * mWidth * mHeight)));
                    // Each side is at least 1 pixel.
                    int width = Math.max(1, (int) (mWidth * scale));
                    int height = Math.max(1, (int) (mHeight * scale));
                    Bitmap bitmap = composite(layerManager, width, height, transparent);
                    callback.onCaptureFinished(bitmap, width, height);
                    callback.onBitmapCaptured(bitmap);
                } catch (RuntimeException | OutOfMemoryError e) {
                    callback.onCaptureFailed(String.valueOf(e.getMessage()));
                }
            }
        });
    }

    /**
     * Writes the layers as a PSD of the draft, with the bitmap as its composite, and reports the
     * path (null on failure).
     */
    public void writeToPSD(final int draftId, final Bitmap bitmap, final PaintSaveCallback callback) {
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
                String result = null;
                // The scratch renderer is released even when the export throws.
                LayerRenderer scratch = newRenderer(mWidth, mHeight);
                try {
                    result = PsdExporter.export(draftId, drawInfo, layerManager, bitmap, scratch);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    scratch.release();
                }
                // result stays null when the export threw, and onResult and onComplete are called
                // either way.
                callback.onResult(result);
                callback.onComplete();
            }
        });
    }

    public void configReplayMp4Manager(Object remote, DrawInfo info, float scale, float maxWidth, float maxHeight) {
        // The MP4 size is capped by scale, by the maximum size and by 1: a 1080×1560 canvas with
        // scale 1 and a 720×1280 maximum gets 720 / 1080 ≈ 0.667, so 720×1040.
        float fit = Math.min(scale, Math.min(maxWidth / Math.max(1, mWidth), maxHeight / Math.max(1, mHeight)));
        fit = Math.min(fit, 1.0f);
        int width = Math.max(1, (int) (mWidth * fit));
        int height = Math.max(1, (int) (mHeight * fit));
        // The MP4 manager gets the layer budget of the canvas manager, or 0 when there is none.
        mp4LayerManager = new LayerManager(width, height, layerManager == null ? 0 : layerManager.getMaxLayerCount());
        mp4ReplayManager = new EncodeListener(this, mp4LayerManager, info);
    }

    public LayerManager getMp4LayerManager() {
        return mp4LayerManager;
    }

    public void setMp4LayerManager(LayerManager manager) {
        this.mp4LayerManager = manager;
    }

    public EncodeListener getMp4ReplayManager() {
        return mp4ReplayManager;
    }

    public void setMp4AsyncTask(GifExportTask task) {
        this.mp4AsyncTask = task;
    }

    public void setExportMp4(boolean exportMp4) {
        this.exportMp4 = exportMp4;
    }

    public void setDrawWatermark(boolean drawWatermark) {
        this.drawWatermark = drawWatermark;
    }

    /**
     * No more MP4 frames: the encoder finished or the screen closes.
     */
    public void finishMp4Frames() {
        exportMp4 = false;
        mp4AsyncTask = null;
    }

    // ---------------------------------------------------------------- replay

    public EncodeListener getReplayManager() {
        return replayManager;
    }

    public void setOnReplayListener(EncodeListener.ReplayListener listener) {
        this.replayListener = listener;
        if (replayManager != null) {
            replayManager.setReplayListener(listener);
        }
    }

    /**
     * The replay file is there: the canvas is made and the replay starts.
     */
    public void notifyDownloadEnd() {
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                // Only an external replay without a draft builds a new draft; otherwise the canvas
                // is loaded only if that has not happened yet.
                if (drawInfo == null && paintVariables != null
                        && paintVariables.getLoadMode() == PaintVariables.LOAD_MODE_REPLAY_EXTERNAL_DRAFT) {
                    // a downloaded work: its draft is the folder the download was unzipped to
                    drawInfo = new DrawInfo(true);
                    drawInfo.getExportDraftInfo().setFolderName(new File(paintVariables.getPicPath()).getName());
                    loadCanvas();
                } else if (!canvasReady) {
                    loadCanvas();
                }
                // A new replay manager is made on each call, with the listener stored by
                // setOnReplayListener.
                replayManager = new EncodeListener(PaintView.this, layerManager, drawInfo);
                replayManager.setReplayListener(replayListener);
                replayManager.start(true, false);
                if (paintEventListener != null) {
                    paintEventListener.onPlayStateChanged(true);
                }
            }
        });
    }

    public void pauseReplay() {
        if (replayManager != null) {
            replayManager.pause();
        }
    }

    public void resumeReplay() {
        if (replayManager != null) {
            replayManager.resume();
        }
    }

    public void speedReplay(int multiplier) {
        if (replayManager != null) {
            replayManager.setSpeed(multiplier);
        }
    }

    public void setReplayMode(REPLAY_MODE mode) {
        if (replayManager != null) {
            replayManager.setReplayMode(mode);
        }
    }

    // ---------------------------------------------------------------- saving

    public boolean checkShouldSave() {
        return dirty;
    }

    public void beginSaveDraft(boolean isAutoSave) {
        beginSaveDraft(null, isAutoSave);
    }

    /**
     * Saves the draft (layers and the actions done since the last save) off the UI thread; the
     * layer pixels are read on the GL thread first.
     */
    public void beginSaveDraft(final SaveListener listener, final boolean isAutoSave) {
        // Without a draft or a canvas the save fails at once, and the saving state is never shown.
        if (drawInfo == null || layerManager == null) {
            if (listener != null) {
                listener.onSaveFailed();
            }
            return;
        }
        if (paintEventListener != null) {
            paintEventListener.onSaveStateChanged(true);
        }
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                // All layer pixels are read on the GL thread, in group order, before the save
                // thread starts.
                final ArrayList<Layer> layers = new ArrayList<>();
                final ArrayList<ByteBuffer> pixels = new ArrayList<>();
                SparseArray<ArrayList<Layer>> groups = layerManager.getLayerGroups();
                for (int i = 0; i < groups.size(); i++) {
                    for (Layer layer : groups.valueAt(i)) {
                        layers.add(layer);
                        pixels.add(readLayer(layer));
                    }
                }
                // The draft data and its actions are built here on the GL thread, while the
                // history cannot change.
                final DrawInfo.SaveStorageData data = drawInfo.saveData(MINE_KEY, actionManager.getCancelActionFragments(),
                        actionManager.getTmpActionFragments(), actionManager.getTransferFragments(),
                        gifMakeData.getAnimationData(), layerManager, isAutoSave);
                // A manual save clears the temporary actions; an autosave keeps them.
                if (!isAutoSave) {
                    actionManager.getTmpActionFragments().clear();
                }
                // edits made from here on mark the draft changed again
                dirty = false;
                // The file writing runs on its own thread, with the pixels already read.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean ok = true;
                        for (int i = 0; i < layers.size(); i++) {
                            // Every layer is written even after one has failed; ok only records
                            // whether all of them succeeded.
                            ok &= writeLayerFile(layers.get(i), pixels.get(i));
                            if (listener != null) {
                                // Layer files take progress up to 90%: with 3 layers it goes 30,
                                // 60, 90, and 100 comes after the draft data is saved.
                                listener.onSaveProgress((i + 1) * 90 / layers.size());
                            }
                        }
                        // drawInfo.save must return 0 for the save to count as done.
                        ok &= drawInfo.save(data) == 0;
                        if (!ok) {
                            // A failed save marks the draft changed again, so it will be saved
                            // later.
                            dirty = true;
                        }
                        if (paintEventListener != null) {
                            paintEventListener.onSaveStateChanged(false);
                        }
                        if (listener != null) {
                            if (ok) {
                                listener.onSaveProgress(100);
                                listener.onSaveSuccess();
                            } else {
                                listener.onSaveFailed();
                            }
                        }
                    }
                }).start();
            }
        });
    }

    private File layerFile(Layer layer) {
        return new File(drawInfo.getLayerFolderPath(), layer.getId() + LAYER_FILE_SUFFIX);
    }

    private boolean writeLayerFile(Layer layer, ByteBuffer pixels) {
        // Missing pixels are skipped and do not fail the save.
        if (pixels == null) {
            return true;
        }
        try (FileOutputStream out = new FileOutputStream(layerFile(layer))) {
            // Writes capacity() bytes of the buffer's backing array, which is width × height × 4
            // bytes for a layer read by readLayer.
            out.write(pixels.array(), 0, pixels.capacity());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void readLayerFile(Layer layer) {
        File file = layerFile(layer);
        // A file is used only if its length matches the layer exactly: a 1080×1560 layer needs
        // 6,739,200 bytes.
        if (!file.exists() || file.length() != (long) layer.getWidth() * layer.getHeight() * 4) {
            return;
        }
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            // read may return fewer bytes than asked, so it loops until the buffer is full or the
            // stream ends.
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // The buffer is uploaded even when the stream ended early.
            layer.getRenderer().uploadPixels(ByteBuffer.wrap(bytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws the unsaved changes away: the autosave of the draft is emptied.
     */
    public void giveUpDraft() {
        dirty = false;
        if (drawInfo != null) {
            // Only the autosaved actions are cleared; the layer files are left as they are.
            drawInfo.getAutoSaveDrawDataBuilder().clearAllActions().clearRedoUndoActions();
        }
    }

    // ---------------------------------------------------------------- lifecycle

    /**
     * Frees the layers, the history and the replay. Called by both finish and onDestroy.
     */
    public void dispose(final boolean isReplay) {
        // A second call does nothing.
        if (disposed) {
            return;
        }
        // The managers are captured before the task runs, so the task frees exactly these ones.
        final LayerManager layers = layerManager;
        final LayerManager mp4Layers = mp4LayerManager;
        // With a surface the release is queued to the GL thread; disposed is still false at this
        // point, so runOnGlThread queues the task rather than running it on this thread.
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                releaseFilter();
                if (bgRenderer != null) {
                    bgRenderer.release();
                    bgRenderer = null;
                }
                if (layers != null) {
                    layers.release();
                }
                if (mp4Layers != null) {
                    mp4Layers.release();
                }
            }
        });
        // From here on runOnGlThread runs tasks at once on the calling thread.
        disposed = true;
        // Pending save prompts and UI posts are dropped so that none of them run after disposal.
        saveDraftHandler.removeCallbacksAndMessages(null);
        uiHandler.removeCallbacksAndMessages(null);
    }
}
