/*
 * Holds reusable native-order direct float buffers for OpenGL drawing, plus small fixed-size float
 * arrays. Each buffer starts at 100 floats. Its ensure method grows it by doubling until it fits
 * the requested number of floats, then clears it for writing. Growing allocates a fresh buffer and
 * drops the old contents, and it replaces the public field. Callers must therefore re-read the
 * field after each ensure call instead of keeping an earlier reference.
 */
package cn.galnotia.draw.paint.manager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlVertexBuffers {
    public FloatBuffer vertexBuffer;
    public FloatBuffer colorBuffer;
    public FloatBuffer normalBuffer;
    public FloatBuffer texCoordBuffer;
    public FloatBuffer indexBuffer;
    public FloatBuffer pointBuffer;
    public float[] triangleVertices;
    public float[] quadVertices;
    public float[] lineVertices;
    /**
     * Bytes per float, used to turn float counts into byte sizes for allocateDirect.
     */
    private int bytesPerFloat = 4;

    public GlVertexBuffers() {
        // 400 bytes, which is 100 floats per buffer.
        int initialSize = bytesPerFloat * 100;

        vertexBuffer = ByteBuffer.allocateDirect(initialSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) vertexBuffer).position(0);

        colorBuffer = ByteBuffer.allocateDirect(initialSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) colorBuffer).position(0);

        normalBuffer = ByteBuffer.allocateDirect(initialSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) normalBuffer).position(0);

        texCoordBuffer = ByteBuffer.allocateDirect(initialSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) texCoordBuffer).position(0);

        indexBuffer = ByteBuffer.allocateDirect(initialSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) indexBuffer).position(0);

        pointBuffer = ByteBuffer.allocateDirect(initialSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) pointBuffer).position(0);

        triangleVertices = new float[18];
        quadVertices = new float[12];
        lineVertices = new float[6];
    }

    /**
     * The target is counted in floats. For example, capacity 100 and target 350 double to 200 and
     * then 400, so 1600 bytes are allocated. Because the buffer only grows, a smaller target later
     * keeps the larger buffer.
     */
    public void ensureTexCoordCapacity(int targetSize) {
        int currentCapacity = texCoordBuffer.capacity();
        boolean needsResize = false;
        while (currentCapacity < targetSize) {
            currentCapacity *= 2;
            needsResize = true;
        }
        if (needsResize) {
            int newSize = bytesPerFloat * currentCapacity;
            // The new buffer is empty; nothing from the old buffer is carried over.
            texCoordBuffer = ByteBuffer.allocateDirect(newSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        ((Buffer) texCoordBuffer).clear();
    }

    /**
     * Same doubling rule as the texture-coordinate buffer. The clear at the end resets position to
     * 0 and limit to capacity on every call, even when no growth happened.
     */
    public void ensurePointCapacity(int targetSize) {
        int currentCapacity = pointBuffer.capacity();
        boolean needsResize = false;
        while (currentCapacity < targetSize) {
            currentCapacity *= 2;
            needsResize = true;
        }
        if (needsResize) {
            int newSize = bytesPerFloat * currentCapacity;
            pointBuffer = ByteBuffer.allocateDirect(newSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        ((Buffer) pointBuffer).clear();
    }

    /**
     * Normal buffer growth follows the same doubling rule; an existing buffer that is already
     * large enough is kept and only cleared.
     */
    public void ensureNormalCapacity(int targetSize) {
        int currentCapacity = normalBuffer.capacity();
        boolean needsResize = false;
        while (currentCapacity < targetSize) {
            currentCapacity *= 2;
            needsResize = true;
        }
        if (needsResize) {
            int newSize = bytesPerFloat * currentCapacity;
            normalBuffer = ByteBuffer.allocateDirect(newSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        ((Buffer) normalBuffer).clear();
    }

    /**
     * Index data is kept as floats here, so it is sized in floats like the other buffers.
     */
    public void ensureIndexCapacity(int targetSize) {
        int currentCapacity = indexBuffer.capacity();
        boolean needsResize = false;
        while (currentCapacity < targetSize) {
            currentCapacity *= 2;
            needsResize = true;
        }
        if (needsResize) {
            int newSize = bytesPerFloat * currentCapacity;
            indexBuffer = ByteBuffer.allocateDirect(newSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        ((Buffer) indexBuffer).clear();
    }

    /**
     * The vertex buffer is grown or reused by doubling from its current capacity. Callers must
     * take the field again afterwards because it may now refer to a new buffer.
     */
    public void ensureVertexCapacity(int targetSize) {
        int currentCapacity = vertexBuffer.capacity();
        boolean needsResize = false;
        while (currentCapacity < targetSize) {
            currentCapacity *= 2;
            needsResize = true;
        }
        if (needsResize) {
            int newSize = bytesPerFloat * currentCapacity;
            vertexBuffer = ByteBuffer.allocateDirect(newSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        ((Buffer) vertexBuffer).clear();
    }

    /**
     * The color buffer follows the same rule: it is grown by doubling only when too small, and it
     * is cleared on every call.
     */
    public void ensureColorCapacity(int targetSize) {
        int currentCapacity = colorBuffer.capacity();
        boolean needsResize = false;
        while (currentCapacity < targetSize) {
            currentCapacity *= 2;
            needsResize = true;
        }
        if (needsResize) {
            int newSize = bytesPerFloat * currentCapacity;
            colorBuffer = ByteBuffer.allocateDirect(newSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        ((Buffer) colorBuffer).clear();
    }
}
