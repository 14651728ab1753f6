package cn.galnotia.draw.paint.utils;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;

import cn.galnotia.draw.paint.HSJPath;
import cn.galnotia.draw.paint.model.DrawModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The canvas that is being rendered to, and where it sits in the window.
 * <p>
 * The canvas is the target the shared matrix and quad are made for: setCanvasSize before drawing
 * into a layer of that size, or initCanvas for the surface itself. Canvas coordinates are pixels
 * with y down, as in LayerRenderer.resize. An image can be placed on the canvas with setImageSize;
 * transformPoints moves image points onto the canvas. The window transform (canvasToScreen,
 * screenToCanvas, getScale, createWindowMatrix) is set by initCanvas only, so drawing into layers
 * does not change how touches map to the canvas. It fits the canvas into the window, then zooms and
 * turns it about its centre and moves it.
 * <p>
 * One instance is shared (CommonHelper.getPaintHelper()). Everything but the window transform is
 * meant for the GL thread.
 */
public class CanvasCore {

    // Texture row 0 at the top of the quad. Right for textures made from a Bitmap. A texture that
    // was drawn through the y-down matrix (every layer) comes out upside down.
    private static final float[] IMAGE_TEX_COORDS = {0, 0, 0, 1, 1, 0, 1, 0, 0, 1, 1, 1};
    // Texture row 0 at the bottom of the quad: a layer is copied the way it is stored.
    private static final float[] LAYER_TEX_COORDS = {0, 1, 0, 0, 1, 1, 1, 1, 0, 0, 1, 0};

    private int canvasWidth;
    private int canvasHeight;
    private final float[] mvpMatrix = new float[16];
    private final float[] altMvpMatrix = new float[16];
    private final FloatBuffer vertexBuffer = newBuffer(18);
    private final FloatBuffer texCoordBuffer = newBuffer(12);
    private final FloatBuffer altTexCoords = newBuffer(12);
    private final FloatBuffer rectVertices = newBuffer(18);
    private final FloatBuffer rectTexCoords = newBuffer(12);
    private int framebuffer = -1;
    private final HSJPath tempPath = new HSJPath();

    // image -> canvas
    private float imageScale;
    private float imageX;
    private float imageY;

    // canvas -> window: window = R(rotation) * scale * canvas + translate
    private float scale;
    private float rotation;
    private float cos;
    private float sin;
    private float translateX;
    private float translateY;

    public CanvasCore() {
        texCoordBuffer.put(IMAGE_TEX_COORDS);
        altTexCoords.put(LAYER_TEX_COORDS);
        texCoordBuffer.position(0);
        altTexCoords.position(0);
        reset();
    }

    /**
     * Back to no canvas. Called when a new GL surface is made, so the old framebuffer id is
     * dropped with the old context.
     */
    public void reset() {
        canvasWidth = 0;
        canvasHeight = 0;
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.setIdentityM(altMvpMatrix, 0);
        fillQuad(vertexBuffer, 0, 0, 0, 0);
        imageScale = 1.0f;
        imageX = 0;
        imageY = 0;
        scale = 1.0f;
        rotation = 0;
        cos = 1;
        sin = 0;
        translateX = 0;
        translateY = 0;
        framebuffer = -1;
    }

    /**
     * Renders into a canvas of canvasWidth x canvasHeight and shows it in the window, fitted and
     * centred, then moved by offsetX, offsetY.
     */
    public void initCanvas(int canvasWidth, int canvasHeight, int windowWidth, int windowHeight, float offsetX, float offsetY) {
        initCanvas(canvasWidth, canvasHeight, windowWidth, windowHeight, offsetX, offsetY, 1.0f, 0);
    }

    /**
     * As above, and the fitted canvas is zoomed by zoom and turned by rotation degrees (clockwise
     * on the screen) about its centre, which lands at the window centre moved by offsetX, offsetY.
     */
    public void initCanvas(int canvasWidth, int canvasHeight, int windowWidth, int windowHeight, float offsetX, float offsetY,
                           float zoom, float rotation) {
        setCanvasSize(canvasWidth, canvasHeight, true);
        this.scale = Math.min(windowWidth * 1.0f / canvasWidth, windowHeight * 1.0f / canvasHeight) * zoom;
        this.rotation = rotation;
        double radians = Math.toRadians(rotation);
        cos = (float) Math.cos(radians);
        sin = (float) Math.sin(radians);
        float cx = canvasWidth * scale / 2;
        float cy = canvasHeight * scale / 2;
        translateX = windowWidth / 2.0f + offsetX - (cos * cx - sin * cy);
        translateY = windowHeight / 2.0f + offsetY - (sin * cx + cos * cy);
    }

    /**
     * Makes the matrix and the quad for a target of width x height; the image is the canvas
     * itself again. With yDown the matrix puts row 0 at the top, like every caller draws; the
     * alternative matrix always has the other direction.
     */
    public void setCanvasSize(int width, int height, boolean yDown) {
        canvasWidth = width;
        canvasHeight = height;
        Matrix.orthoM(mvpMatrix, 0, 0, width, yDown ? height : 0, yDown ? 0 : height, -1.0f, 1.0f);
        Matrix.orthoM(altMvpMatrix, 0, 0, width, yDown ? 0 : height, yDown ? height : 0, -1.0f, 1.0f);
        fillQuad(vertexBuffer, 0, 0, width, height);
        imageScale = 1.0f;
        imageX = 0;
        imageY = 0;
    }

    /**
     * Places an image of width x height in the middle of the canvas, scaled to fit when fit is
     * set, else at its own size. The canvas matrix stays as it is.
     */
    public void setImageSize(int width, int height, boolean fit) {
        imageScale = 1.0f;
        if (fit && width > 0 && height > 0 && canvasWidth > 0 && canvasHeight > 0) {
            imageScale = Math.min(canvasWidth * 1.0f / width, canvasHeight * 1.0f / height);
        }
        imageX = (canvasWidth - width * imageScale) / 2;
        imageY = (canvasHeight - height * imageScale) / 2;
    }

    /**
     * A y-down matrix for a target of width x height (the one LayerRenderer.resize makes).
     */
    public float[] createMvpMatrix(int width, int height) {
        float[] matrix = new float[16];
        Matrix.orthoM(matrix, 0, 0, width, height, 0, -1.0f, 1.0f);
        return matrix;
    }

    /**
     * Moves x, y pairs from the image onto the canvas, in place.
     */
    public void transformPoints(float[] points) {
        for (int i = 0; i + 1 < points.length; i += 2) {
            points[i] = points[i] * imageScale + imageX;
            points[i + 1] = points[i + 1] * imageScale + imageY;
        }
    }

    public float[] canvasToScreen(float x, float y) {
        return new float[]{(cos * x - sin * y) * scale + translateX, (sin * x + cos * y) * scale + translateY};
    }

    public float[] screenToCanvas(float x, float y) {
        float dx = x - translateX;
        float dy = y - translateY;
        return new float[]{(cos * dx + sin * dy) / scale, (cos * dy - sin * dx) / scale};
    }

    /**
     * Canvas pixels to the clip space of a window of width x height (y down), through the window
     * transform.
     */
    public float[] createWindowMatrix(int windowWidth, int windowHeight) {
        float[] matrix = new float[16];
        Matrix.orthoM(matrix, 0, 0, windowWidth, windowHeight, 0, -1.0f, 1.0f);
        Matrix.translateM(matrix, 0, translateX, translateY, 0);
        Matrix.rotateM(matrix, 0, rotation, 0, 0, 1);
        Matrix.scaleM(matrix, 0, scale, scale, 1);
        return matrix;
    }

    /**
     * Window pixels per canvas pixel.
     */
    public float getScale() {
        return scale;
    }

    public int getCanvasWidth() {
        return canvasWidth;
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }

    public float[] getMvpMatrix() {
        return mvpMatrix;
    }

    public float[] getAltMvpMatrix() {
        return altMvpMatrix;
    }

    /**
     * The whole canvas as two triangles, x y z.
     */
    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    /**
     * A path to reuse for short-lived strokes (the snapped line of a grid stroke).
     */
    public HSJPath getTempPath() {
        return tempPath;
    }

    /**
     * The quad drawn through the alternative matrix is the same canvas quad.
     */
    public FloatBuffer getAltVertices() {
        return vertexBuffer;
    }

    /**
     * A capture draws the whole canvas.
     */
    public FloatBuffer getCaptureVertices() {
        return vertexBuffer;
    }

    public FloatBuffer getTexCoordBuffer() {
        return texCoordBuffer;
    }

    public FloatBuffer getAltTexCoords() {
        return altTexCoords;
    }

    /**
     * A copy goes through a second pass with getTexCoordBuffer, so it flips the same way and the
     * two passes cancel.
     */
    public FloatBuffer getCopyTexCoords() {
        return texCoordBuffer;
    }

    /**
     * A capture keeps the layer as it is stored, so glReadPixels gives rows bottom up (see
     * convertPixels).
     */
    public FloatBuffer getCaptureTexCoords() {
        return altTexCoords;
    }

    /**
     * The rectangle in canvas pixels as two triangles. The buffer is reused by the next call.
     */
    public FloatBuffer getRectVertices(Rect rect) {
        fillQuad(rectVertices, rect.left, rect.top, rect.right, rect.bottom);
        return rectVertices;
    }

    /**
     * Texture coordinates of the rectangle in a layer of width x height, to go with
     * getRectVertices. The buffer is reused by the next call.
     */
    public FloatBuffer getRectTexCoords(Rect rect, int width, int height) {
        float left = rect.left * 1.0f / width;
        float right = rect.right * 1.0f / width;
        float top = 1.0f - rect.top * 1.0f / height;
        float bottom = 1.0f - rect.bottom * 1.0f / height;
        rectTexCoords.position(0);
        rectTexCoords.put(new float[]{left, top, left, bottom, right, top, right, top, left, bottom, right, bottom});
        rectTexCoords.position(0);
        return rectTexCoords;
    }

    /**
     * The framebuffer shared by the filters, made on first use on the GL thread.
     */
    public int getFramebuffer() {
        if (framebuffer == -1) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            framebuffer = ids[0];
        }
        return framebuffer;
    }

    public static void setTextureFilter(int textureId, int filter) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Blending for drawing a layer over what is below it. Colours are premultiplied. MULTIPLY is
     * exact where the destination is opaque.
     */
    public static void applyBlendMode(DrawModel.LayerInfo.BlendMode mode) {
        setBlendFunc(mode, false);
    }

    /**
     * Blending for merging a layer into another. With clip the layer only lands where the
     * destination has content and the destination keeps its alpha (a clipping mask).
     */
    public static void applyMergeBlendMode(DrawModel.LayerInfo.BlendMode mode, boolean clip) {
        setBlendFunc(mode, clip);
    }

    private static void setBlendFunc(DrawModel.LayerInfo.BlendMode mode, boolean clip) {
        int srcFactor = clip ? GLES20.GL_DST_ALPHA : GLES20.GL_ONE;
        int dstFactor = GLES20.GL_ONE_MINUS_SRC_ALPHA;
        if (mode == DrawModel.LayerInfo.BlendMode.MULTIPLY) {
            srcFactor = GLES20.GL_DST_COLOR;
        } else if (mode == DrawModel.LayerInfo.BlendMode.SCREEN) {
            dstFactor = GLES20.GL_ONE_MINUS_SRC_COLOR;
        } else if (mode == DrawModel.LayerInfo.BlendMode.LINEAR_DODGE) {
            dstFactor = GLES20.GL_ONE;
        }
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        if (clip) {
            GLES20.glBlendFuncSeparate(srcFactor, dstFactor, GLES20.GL_ZERO, GLES20.GL_ONE);
        } else {
            GLES20.glBlendFuncSeparate(srcFactor, dstFactor, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    /**
     * Pixels from glReadPixels (RGBA bytes, premultiplied) to Android colours (ARGB, not
     * premultiplied). flipY turns GL's bottom-up rows into top-down rows.
     */
    public static int[] convertPixels(int[] pixels, int width, int height, boolean flipY) {
        if (pixels == null) {
            return null;
        }
        int[] colors = new int[width * height];
        for (int y = 0; y < height; y++) {
            int from = (flipY ? height - 1 - y : y) * width;
            int to = y * width;
            for (int x = 0; x < width; x++) {
                // RGBA bytes read as a little-endian int: 0xAABBGGRR
                int pixel = pixels[from + x];
                int a = pixel >>> 24;
                int b = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int r = pixel & 0xff;
                if (a != 0 && a != 255) {
                    r = Math.min(255, r * 255 / a);
                    g = Math.min(255, g * 255 / a);
                    b = Math.min(255, b * 255 / a);
                }
                colors[to + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        return colors;
    }

    private static FloatBuffer newBuffer(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    private static void fillQuad(FloatBuffer buffer, float left, float top, float right, float bottom) {
        buffer.position(0);
        buffer.put(new float[]{
                left, top, 0,
                left, bottom, 0,
                right, top, 0,
                right, top, 0,
                left, bottom, 0,
                right, bottom, 0
        });
        buffer.position(0);
    }
}
