package cn.galnotia.draw.paint.manager;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.paint.GlRenderTarget;
import cn.galnotia.draw.paint.HSJPath;
import cn.galnotia.draw.paint.LayerRenderer;
import cn.galnotia.draw.paint.PaintView;
import cn.galnotia.draw.paint.fill.FloodFill;
import cn.galnotia.draw.paint.layer.Layer;
import cn.galnotia.draw.paint.layer.LayerManager;
import cn.galnotia.draw.paint.model.BrushModel;
import cn.galnotia.draw.paint.model.DrawInfo;
import cn.galnotia.draw.paint.model.DrawModel;
import cn.galnotia.draw.paint.model.LayerAction;
import cn.galnotia.draw.paint.utils.LayerFilterRenderer;

import com.google.protobuf.Any;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Replays the recorded actions of a draft (DrawData.all_actions, the saved ones and then the
 * autosaved ones) onto the layers of a LayerManager, frame by frame. It drives the replay screen
 * (play, pause, speed, normal/strengthen mode, progress) and the MP4 export of the drawing
 * process, where every frame the view draws is pushed to the encoder and isCancelled() tells the
 * encoder that the last frame is out.
 * <p>
 * The stepping runs on the UI thread from a Handler: every frame prepareRender() takes the next
 * steps, and finishRender(...) draws them on the GL thread of the view (PostRenderTask). A step
 * is one action; in strengthen mode a freehand stroke is drawn a few points per step, so the pen
 * can be followed. At speed n a frame takes n steps.
 */
public class EncodeListener {

    public interface ReplayListener {
        /**
         * Share of the actions replayed, 0..100.
         */
        void onProgress(int progress);

        /**
         * The last action is replayed.
         */
        void onFinished();
    }

    private static final int MAX_SPEED = 32;
    // a frame of the replay screen
    private static final long FRAME_MS = 40;
    // a frame of the MP4 export: the encoder takes a frame, or sleeps 50 ms when there is none
    private static final long ENCODE_FRAME_MS = 60;
    // points of a stroke drawn in one step in strengthen mode
    private static final int STRENGTHEN_POINTS = 6;

    /**
     * Part of an action that one step draws: the points from..to of a stroke (x, y, pressure
     * triples), the whole action otherwise.
     */
    private static class Step {
        final Message action;
        final int from;
        final int to;

        Step(Message action, int from, int to) {
            this.action = action;
            this.from = from;
            this.to = to;
        }
    }

    final PaintView view;
    private final LayerManager layerManager;
    private final DrawInfo drawInfo;
    private final List<Message> actions = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RenderOwner owner = new RenderOwner(this);
    private final ConcurrentLinkedQueue<List<Step>> pendingSteps = new ConcurrentLinkedQueue<>();
    private ReplayListener replayListener;

    // stepping, UI thread
    private int actionIndex = 0;
    private int pointIndex = 0;
    private int progress = -1;
    private int speed = 1;
    private int quality = 1;
    private boolean strengthen = false;
    private boolean loop = false;
    private boolean render = true;
    private boolean encode = false;
    private boolean running = false;
    private boolean paused = false;
    private boolean resetPending = false;
    private volatile boolean finished = false;

    // canvas, GL thread
    private final int baseWidth;
    private final int baseHeight;
    private int startWidth = 0;
    private int startHeight = 0;
    private volatile float playbackScale = 1.0f;
    private int recordWidth;
    private int recordHeight;
    private final HSJPath path = new HSJPath();
    private final GlVertexBuffers strokeBuffers = new GlVertexBuffers();
    private final Map<String, BrushModel.Brush.Builder> brushes = new HashMap<>();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            nextFrame();
        }
    };

    public EncodeListener(PaintView view, LayerManager layerManager, DrawInfo drawInfo) {
        this.view = view;
        this.layerManager = layerManager;
        this.drawInfo = drawInfo;
        this.baseWidth = layerManager.getCanvasWidth();
        this.baseHeight = layerManager.getCanvasHeight();
        this.recordWidth = baseWidth;
        this.recordHeight = baseHeight;
        if (drawInfo != null) {
            if (drawInfo.getDrawDataBuilder() != null) {
                addActions(drawInfo.getDrawDataBuilder().getAllActionsList());
                startWidth = drawInfo.getDrawDataBuilder().getInitCanvasWidth();
                startHeight = drawInfo.getDrawDataBuilder().getInitCanvasHeight();
            }
            if (drawInfo.getAutoSaveDrawDataBuilder() != null) {
                addActions(drawInfo.getAutoSaveDrawDataBuilder().getAllActionsList());
            }
            if (startWidth <= 0 || startHeight <= 0) {
                startWidth = drawInfo.getExportDraftInfo().getInitCanvasWidth();
                startHeight = drawInfo.getExportDraftInfo().getInitCanvasHeight();
            }
        }
    }

    /**
     * Unpacks the recorded actions; a multiplayer PaintMsg gives the action it wraps. Actions of
     * other types are left out.
     */
    private void addActions(List<Any> list) {
        for (Any any : list) {
            try {
                if (any.is(LayerAction.PaintMsg.class)) {
                    any = any.unpack(LayerAction.PaintMsg.class).getMsg();
                }
                if (any.is(DrawModel.DrawLine.class)) {
                    actions.add(any.unpack(DrawModel.DrawLine.class));
                } else if (any.is(DrawModel.LayerInfo.class)) {
                    actions.add(any.unpack(DrawModel.LayerInfo.class));
                } else if (any.is(LayerAction.ChangeCanvasSize.class)) {
                    actions.add(any.unpack(LayerAction.ChangeCanvasSize.class));
                } else if (any.is(LayerAction.FilterAction.class)) {
                    actions.add(any.unpack(LayerAction.FilterAction.class));
                }
            } catch (InvalidProtocolBufferException e) {
                e.printStackTrace();
            }
        }
    }

    public void setReplayListener(ReplayListener listener) {
        this.replayListener = listener;
    }

    /**
     * Width of the canvas when the first action was recorded (the coordinates of the actions).
     */
    public void setWidth(int width) {
        if (width > 0) {
            this.startWidth = width;
        }
    }

    public void setHeight(int height) {
        if (height > 0) {
            this.startHeight = height;
        }
    }

    /**
     * Steps per frame of the MP4 export, 1..MAX_SPEED.
     */
    public void setQuality(int quality) {
        this.quality = Math.max(1, Math.min(MAX_SPEED, quality));
    }

    /**
     * With strengthen a stroke is drawn a few points per step; with loop the replay starts again
     * when it is over.
     */
    public void setPlaybackFlags(boolean strengthen, boolean loop) {
        synchronized (this) {
            this.strengthen = strengthen;
            this.loop = loop;
        }
    }

    public void setReplayMode(PaintView.REPLAY_MODE mode) {
        synchronized (this) {
            this.strengthen = mode == PaintView.REPLAY_MODE.STRENGTHEN;
        }
    }

    /**
     * Steps per frame of the replay screen, 1..MAX_SPEED.
     */
    public void setSpeed(int multiplier) {
        synchronized (this) {
            this.speed = Math.max(1, Math.min(MAX_SPEED, multiplier));
        }
    }

    /**
     * Size of the replay against the canvas (the play size chosen in ReplayOptView). The layers are
     * made again at that size, so a started replay starts again.
     */
    public void setPlaybackScale(float scale) {
        if (scale <= 0 || scale == playbackScale) {
            return;
        }
        playbackScale = scale;
        if (running || finished) {
            start(render, encode);
        }
    }

    /**
     * Starts the replay from the first action. With render the view is drawn after every frame;
     * with encode the frames are for the MP4 encoder: they come at the encoder's pace, quality
     * steps each.
     */
    public void start(boolean render, boolean encode) {
        synchronized (this) {
            this.render = render;
            this.encode = encode;
            actionIndex = 0;
            pointIndex = 0;
            progress = -1;
            paused = false;
            running = true;
            resetPending = true;
            finished = false;
        }
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void pause() {
        synchronized (this) {
            paused = true;
        }
        handler.removeCallbacks(tick);
    }

    /**
     * Goes on after pause; a replay that is over starts again.
     */
    public void resume() {
        if (!running) {
            start(render, encode);
            return;
        }
        synchronized (this) {
            if (!paused) {
                return;
            }
            paused = false;
        }
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /**
     * True once the last action is replayed: the encoder writes the end of the video when no frame
     * is left.
     */
    public boolean isCancelled() {
        return finished;
    }

    /**
     * One frame: the next steps are taken and drawn on the GL thread, or the replay ends.
     */
    private void nextFrame() {
        boolean reset;
        synchronized (this) {
            if (!running || paused) {
                return;
            }
            if (actionIndex >= actions.size()) {
                finish();
                return;
            }
            reset = resetPending;
            resetPending = false;
        }
        new PostRenderTask(this, new WeakReference<>(view), reset, render || encode).run();
        handler.postDelayed(tick, encode ? ENCODE_FRAME_MS : FRAME_MS);
    }

    private void finish() {
        running = false;
        finished = true;
        report(100);
        if (replayListener != null) {
            replayListener.onFinished();
        }
        // the finished drawing is shown once more
        new QueueEventTask(owner, new Runnable() {
            @Override
            public void run() {
                path.reset();
                view.requestRender();
            }
        }).run();
        if (loop && !encode && !actions.isEmpty()) {
            start(render, encode);
        }
    }

    private void report(int value) {
        if (value != progress) {
            progress = value;
            if (replayListener != null) {
                replayListener.onProgress(value);
            }
        }
    }

    /**
     * Takes the steps of the next frame (speed steps, quality steps when encoding) and keeps them
     * for finishRender. Reports the progress.
     */
    synchronized void prepareRender() {
        List<Step> steps = new ArrayList<>();
        int count = encode ? quality : speed;
        for (int i = 0; i < count && actionIndex < actions.size(); i++) {
            Message action = actions.get(actionIndex);
            if (action instanceof DrawModel.DrawLine) {
                DrawModel.DrawLine line = (DrawModel.DrawLine) action;
                int points = line.getPointsCount() / 3;
                int to = strengthen && isFreehand(line.getLineType()) ? Math.min(points, pointIndex + STRENGTHEN_POINTS) : points;
                steps.add(new Step(action, pointIndex, to));
                pointIndex = to;
                if (pointIndex < points) {
                    continue;
                }
            } else {
                steps.add(new Step(action, 0, 0));
            }
            actionIndex++;
            pointIndex = 0;
        }
        pendingSteps.add(steps);
        report(actions.isEmpty() ? 100 : actionIndex * 100 / actions.size());
    }

    /**
     * Draws the steps taken by prepareRender on the layers (GL thread). With reset the layers are
     * emptied first (the replay starts); with requestRender the view draws them.
     */
    void finishRender(boolean reset, boolean requestRender) {
        if (reset) {
            resetCanvas();
        }
        List<Step> steps = pendingSteps.poll();
        if (steps != null) {
            for (Step step : steps) {
                apply(step);
            }
        }
        if (requestRender) {
            view.requestRender();
        }
    }

    // ---------------------------------------------------------------- GL thread

    private void resetCanvas() {
        layerManager.release();
        layerManager.setCanvasSize(Math.max(1, Math.round(baseWidth * playbackScale)), Math.max(1, Math.round(baseHeight * playbackScale)));
        recordWidth = startWidth > 0 && startHeight > 0 ? startWidth : baseWidth;
        recordHeight = startWidth > 0 && startHeight > 0 ? startHeight : baseHeight;
        path.reset();
        brushes.clear();
    }

    private static boolean isFreehand(DrawModel.DrawLine.LineType type) {
        return type == DrawModel.DrawLine.LineType.NORMAL || type == DrawModel.DrawLine.LineType.SALIXLEAF
                || type == DrawModel.DrawLine.LineType.SALIXLEAF_SOLID;
    }

    private void apply(Step step) {
        if (step.action instanceof DrawModel.DrawLine) {
            drawLine((DrawModel.DrawLine) step.action, step.from, step.to);
        } else if (step.action instanceof DrawModel.LayerInfo) {
            applyLayerInfo((DrawModel.LayerInfo) step.action);
        } else if (step.action instanceof LayerAction.ChangeCanvasSize) {
            changeCanvas((LayerAction.ChangeCanvasSize) step.action);
        } else if (step.action instanceof LayerAction.FilterAction) {
            applyFilter((LayerAction.FilterAction) step.action);
        }
    }

    private float scaleX() {
        return layerManager.getCanvasWidth() / (float) recordWidth;
    }

    private float scaleY() {
        return layerManager.getCanvasHeight() / (float) recordHeight;
    }

    private void drawLine(DrawModel.DrawLine line, int from, int to) {
        Layer layer = layerFor(line.getLayerId(), line.getMpKey());
        if (layer == null || to <= from || layer.getRenderer().getTarget() == null) {
            return;
        }
        LayerRenderer renderer = layer.getRenderer();
        float sx = scaleX();
        float sy = scaleY();
        int last = line.getPointsCount() / 3 - 1;
        DrawModel.DrawLine.LineType type = line.getLineType();
        if (isFreehand(type)) {
            BrushModel.Brush.Builder brush = brushFor(line);
            if (brush == null) {
                return;
            }
            for (int i = from; i < to; i++) {
                float x = line.getPoints(i * 3) * sx;
                float y = line.getPoints(i * 3 + 1) * sy;
                path.setPressure(line.getPoints(i * 3 + 2));
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                    renderer.drawPath(path, brush, null, (sx + sy) / 2);
                }
            }
            if (type == DrawModel.DrawLine.LineType.SALIXLEAF_SOLID && to > last) {
                PaintView.fillStroke(renderer, path, brush, type);
            }
        } else if (type == DrawModel.DrawLine.LineType.PAINT_POT) {
            fill(layer, line.getColor(), (int) (line.getPoints(last * 3) * sx), (int) (line.getPoints(last * 3 + 1) * sy));
        } else {
            PaintView.drawShape(renderer, path, type, line.getPoints(0) * sx, line.getPoints(1) * sy,
                    line.getPoints(last * 3) * sx, line.getPoints(last * 3 + 1) * sy);
        }
    }

    /**
     * The brush the stroke was drawn with (saved with the draft under its certificate), in the
     * stroke's colour; the painter's current brush when the draft has none.
     */
    private BrushModel.Brush.Builder brushFor(DrawModel.DrawLine line) {
        String certificate = line.getBrushCertificate();
        BrushModel.Brush.Builder brush = brushes.get(certificate);
        if (brush == null) {
            BrushModel.Brush saved = null;
            if (drawInfo != null && drawInfo.getBrushDataBuilder() != null) {
                saved = drawInfo.getBrushByCertificate(drawInfo.getBrushDataBuilder(), certificate);
            }
            if (saved == null && drawInfo != null && drawInfo.getAutoSaveBrushDataBuilder() != null) {
                saved = drawInfo.getBrushByCertificate(drawInfo.getAutoSaveBrushDataBuilder(), certificate);
            }
            if (saved != null) {
                brush = saved.toBuilder();
            } else if (CommonHelper.brushBuilders.get(line.getMpKey()) != null) {
                brush = CommonHelper.brushBuilders.get(line.getMpKey()).clone();
            } else {
                return null;
            }
            brushes.put(certificate, brush);
        }
        return brush.setColor(line.getColor());
    }

    private void fill(Layer layer, int color, int x, int y) {
        int w = layer.getWidth();
        int h = layer.getHeight();
        if (x < 0 || y < 0 || x >= w || y >= h) {
            return;
        }
        int glY = h - 1 - y;
        IntBuffer dst = layer.getRenderer().readPixelsInt(0, 0, w, h);
        int abgr = (Color.alpha(color) << 24) | (Color.blue(color) << 16) | (Color.green(color) << 8) | Color.red(color);
        FloodFill floodFill = new FloodFill(dst.get(glY * w + x), abgr, w, h, 0, 0, w, h, 0);
        floodFill.fill(dst, dst, x, glY, false);
        layer.getRenderer().uploadIntRegion(dst, 0, 0, w, h);
    }

    /**
     * A recorded layer state: a layer seen for the first time is made with it, a known one takes
     * its opacity, visibility, lock and blend mode.
     */
    private void applyLayerInfo(DrawModel.LayerInfo info) {
        Layer layer = layerManager.findLayer(info.getId());
        if (layer == null) {
            addLayer(info.toBuilder(), groupOf(info.getId(), view.MINE_KEY));
            return;
        }
        layer.setOpacity(info.getOpacity());
        layer.setVisible(info.getVisible());
        layer.setLocked(info.getLocked());
        layer.setBlendMode(info.getBlendMode());
        layer.setClipMaskType(info.getClipMaskType());
    }

    /**
     * The layer a stroke was drawn on. Layers come into the replay when they are first used, with
     * the state the draft saved for them; a stroke without a layer goes to the current layer.
     */
    private Layer layerFor(String id, int key) {
        Layer layer = id.isEmpty() ? layerManager.getCurrentLayer(key) : layerManager.findLayer(id);
        if (layer != null) {
            return layer;
        }
        DrawModel.LayerInfo saved = savedLayer(id);
        if (saved != null) {
            return addLayer(saved.toBuilder(), groupOf(id, key));
        }
        int layerId = layerManager.newLayerId();
        DrawModel.LayerInfo.Builder info = DrawModel.LayerInfo.newBuilder().setLayerId(layerId)
                .setLayerNo(layerManager.getLayersByGroup(key).size()).setName("" + (layerId + 1)).setOpacity(1.0f)
                .setVisible(true).setBlendMode(DrawModel.LayerInfo.BlendMode.NORMAL)
                .setClipMaskType(DrawModel.LayerInfo.ClipMaskType.NO_MASK);
        if (!id.isEmpty()) {
            info.setId(id);
        }
        return addLayer(info, key);
    }

    private Map<Integer, DrawModel.MpLayers> savedLayers() {
        if (drawInfo == null || drawInfo.getAutoSaveDrawDataBuilder() == null) {
            return new HashMap<>();
        }
        return drawInfo.getAutoSaveDrawDataBuilder().getMpLayersMap();
    }

    private DrawModel.LayerInfo savedLayer(String id) {
        for (DrawModel.MpLayers group : savedLayers().values()) {
            for (DrawModel.LayerInfo info : group.getLayersList()) {
                if (info.getId().equals(id)) {
                    return info;
                }
            }
        }
        return null;
    }

    private int groupOf(String id, int fallback) {
        for (Map.Entry<Integer, DrawModel.MpLayers> group : savedLayers().entrySet()) {
            for (DrawModel.LayerInfo info : group.getValue().getLayersList()) {
                if (info.getId().equals(id)) {
                    return group.getKey();
                }
            }
        }
        return fallback;
    }

    /**
     * Puts a new layer into its group in the order the draft saved (on top when the draft has no
     * place for it).
     */
    private Layer addLayer(DrawModel.LayerInfo.Builder info, int key) {
        Layer layer = new Layer(new LayerRenderer(new GlRenderTarget(layerManager.getCanvasWidth(), layerManager.getCanvasHeight()), strokeBuffers, 0), info);
        int index = -1;
        DrawModel.MpLayers saved = savedLayers().get(key);
        if (saved != null) {
            List<String> order = new ArrayList<>();
            for (DrawModel.LayerInfo savedInfo : saved.getLayersList()) {
                order.add(savedInfo.getId());
            }
            int position = order.indexOf(info.getId());
            if (position >= 0) {
                ArrayList<Layer> layers = layerManager.getLayersByGroup(key);
                index = 0;
                while (index < layers.size() && order.indexOf(layers.get(index).getId()) < position) {
                    index++;
                }
            }
        }
        layerManager.addLayer(key, index, layer);
        return layer;
    }

    /**
     * Later actions are recorded on the new canvas size; a flip turns every layer over.
     */
    private void changeCanvas(LayerAction.ChangeCanvasSize change) {
        if (change.getNewWidth() > 0 && change.getNewHeight() > 0) {
            recordWidth = change.getNewWidth();
            recordHeight = change.getNewHeight();
        }
        if (change.getFanZhuan()) {
            android.util.SparseArray<ArrayList<Layer>> groups = layerManager.getLayerGroups();
            for (int i = 0; i < groups.size(); i++) {
                for (Layer layer : groups.valueAt(i)) {
                    if (layer.getRenderer().getTarget() == null) {
                        continue;
                    }
                    LayerRenderer copy = copyOf(layer);
                    layer.getRenderer().mergeLayer(1.0f, copy, 1);
                    copy.release();
                }
            }
        }
    }

    private LayerRenderer copyOf(Layer layer) {
        LayerRenderer copy = new LayerRenderer(new GlRenderTarget(layer.getWidth(), layer.getHeight()), strokeBuffers, 0);
        copy.blitToTarget(layer.getRenderer().getTarget(), 1.0f, false, PaintView.BlitType.NORMAL, 0);
        return copy;
    }

    private void applyFilter(LayerAction.FilterAction action) {
        Layer layer = layerManager.findLayer(action.getLayerId());
        if (layer == null || layer.getRenderer().getTarget() == null) {
            return;
        }
        LayerRenderer dst = layer.getRenderer();
        LayerRenderer src = copyOf(layer);
        LayerFilterRenderer filter = new LayerFilterRenderer(action.getType().getNumber());
        float w = layer.getWidth();
        float h = layer.getHeight();
        switch (action.getType()) {
            case LIGHT_CONTRAST:
            case HUE_SATURATION:
                filter.applyLightContrast(dst, src, action.getLightContrast().toBuilder());
                break;
            case GAUSSIAN_BLUR:
                filter.applyGaussianBlur(dst, src, action.getGaussianBlur().getBlurStep(), action.getGaussianBlur().getBlurSize(), true);
                break;
            case LINE_ART:
                filter.applyGrid(dst, src, action.getGrid().toBuilder());
                break;
            case GRAIN:
                filter.applyGrain(dst, src, action.getGrain().toBuilder());
                break;
            case MOSAIC:
                filter.applyIntensityFilter(dst, src, action.getMosaic().getSize());
                break;
            case DISPERSION:
                filter.applyIntensityFilter(dst, src, action.getDispersion().getStrength());
                break;
            case OIL_PAINTING:
                filter.applySharpen(dst, src, action.getSimple().toBuilder(), w, h);
                break;
            case EMBOSS:
                filter.applyEdgeDetect(dst, src, action.getSimple().toBuilder(), w, h);
                break;
            default:
                filter.applyBaseFilter(dst, src);
                break;
        }
        src.release();
    }
}
