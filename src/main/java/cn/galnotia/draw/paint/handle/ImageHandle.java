/*
 * A draggable marker drawn over the canvas as one textured square, whose center is kept in canvas
 * coordinates and converted to screen coordinates on every draw and touch, so it follows pan and
 * zoom. A touch down near the center presses it, later moves past a small threshold drag it, and
 * the touch up reports the final position to the listener. Touch calls are expected in down, move,
 * up order, and every public method except release does nothing until setEnabled(true). draw
 * issues GL calls and needs a current GL context.
 */
package cn.galnotia.draw.paint.handle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES30;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.R;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.paint.GlRenderTarget;
import cn.galnotia.draw.paint.manager.PaintResources;
import cn.galnotia.draw.paint.shader.MultiTextureProgram2;
import cn.galnotia.draw.paint.utils.GlUtils;

import com.scwang.smartrefresh.layout.util.DensityUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ImageHandle {
    private float centerX, centerY;
    private int color;
    /**
     * Used only in onTouchUp as divisors that turn the canvas-space center into a normalized
     * position.
     */
    private float width;
    private float height;
    private OnMoveListener listener;

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private FloatBuffer selectionBuffer;
    private FloatBuffer colorBuffer;

    /**
     * Half the texture's width, used as the half side of the square in screen pixels and, doubled,
     * as the touch hit radius.
     */
    private float halfSize;

    private GlRenderTarget texture;

    /**
     * Last touch point in screen coordinates; drag deltas are measured from it.
     */
    private float lastX, lastY;

    private boolean dragged;
    private boolean pressed = false;
    /**
     * Screen movement of 2dp, in pixels, needed before a press becomes a drag; once dragged is
     * set, smaller moves also move the marker.
     */
    private float minDragDistance = DensityUtil.dp2px(2.0F);
    private boolean enabled = false;
    /**
     * Either -1 when idle or 0 while pressed, and written into every vertex's selection value on
     * each draw.
     */
    private int selectedIndex = -1;

    public ImageHandle(int color, float width, float height, float centerX, float centerY, OnMoveListener listener) {
        this.color = color;
        this.width = width;
        this.height = height;
        this.centerX = centerX;
        this.centerY = centerY;
        this.listener = listener;

        Bitmap bitmap = BitmapFactory.decodeResource(DrawApplication.getInstance().getResources(), R.drawable.canvas_common);
        this.texture = new GlRenderTarget(bitmap);
        this.halfSize = this.texture.getWidth() / 2f;

        // 24 bytes hold 6 floats, one per vertex.
        this.selectionBuffer = ByteBuffer.allocateDirect(24).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.colorBuffer = ByteBuffer.allocateDirect(24).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.vertexBuffer = ByteBuffer.allocateDirect(6 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.texCoordBuffer = ByteBuffer.allocateDirect(6 * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        ((Buffer) this.selectionBuffer).position(0);
        ((Buffer) this.colorBuffer).position(0);
        ((Buffer) this.vertexBuffer).position(0);
        ((Buffer) this.texCoordBuffer).position(0);

        // Two triangles over the unit square, in the same corner order updateVertices uses:
        // left-top, left-bottom, right-top, then right-top, left-bottom, right-bottom.
        float[] texVertices = new float[]{
                0, 0,
                0, 1,
                1, 0,

                1, 0,
                0, 1,
                1, 1
        };

        this.texCoordBuffer.put(texVertices);

        // Every vertex gets alpha value 0, which is never changed after construction.
        for (int i = 0; i < 6; i++) {
            this.colorBuffer.put(0);
        }
    }

    /**
     * Both buffers are rewound before writing because their capacity is exactly one frame, 18 and
     * 6 floats; writing again without the reset would overflow.
     */
    private void updateVertices() {
        ((Buffer) this.vertexBuffer).position(0);
        ((Buffer) this.selectionBuffer).position(0);

        // center is stored in canvas coordinates; the quad is built in screen coordinates
        float[] point = CommonHelper.getPaintHelper().canvasToScreen(centerX, centerY);

        float posCenterX = point[0];
        float posCenterY = point[1];

        // For halfSize 32 and a screen center of (100, 200), the square spans x 68 to 132 and y
        // 168 to 232.
        float leftX = posCenterX - halfSize;
        float topY = posCenterY - halfSize;
        float rightX = posCenterX + halfSize;
        float bottomY = posCenterY + halfSize;

        this.vertexBuffer.put(leftX);
        this.vertexBuffer.put(topY);
        this.vertexBuffer.put(0);

        this.vertexBuffer.put(leftX);
        this.vertexBuffer.put(bottomY);
        this.vertexBuffer.put(0);

        this.vertexBuffer.put(rightX);
        this.vertexBuffer.put(topY);
        this.vertexBuffer.put(0);

        this.vertexBuffer.put(rightX);
        this.vertexBuffer.put(topY);
        this.vertexBuffer.put(0);

        this.vertexBuffer.put(leftX);
        this.vertexBuffer.put(bottomY);
        this.vertexBuffer.put(0);

        this.vertexBuffer.put(rightX);
        this.vertexBuffer.put(bottomY);
        this.vertexBuffer.put(0);

        for (int i = 0; i < 6; i++) {
            this.selectionBuffer.put(selectedIndex);
        }
    }

    public void release() {
        this.texture.release();
    }

    public void draw(){
        if (!this.enabled) {
            return;
        }
        updateVertices();
        MultiTextureProgram2 shader = PaintResources.getInstance().getMultiTextureProgram2();
        shader.bind(color);

        GLES30.glEnable(GLES30.GL_BLEND);
        // Source colors are taken as already multiplied by alpha.
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);

        shader.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
        shader.setMode(0);
        // The same texture fills all five texture slots of the shader.
        shader.setTexture0(texture.getTextureId());
        shader.setTexture1(texture.getTextureId());
        shader.setTexture2(texture.getTextureId());
        shader.setTexture3(texture.getTextureId());
        shader.setTexture4(texture.getTextureId());
        shader.setExtras(selectionBuffer, 6);
        shader.setAlphas(colorBuffer, 6);
        shader.setPositions(vertexBuffer, 6 * 3);
        shader.setTexCoords(texCoordBuffer, 6 * 2);

        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6);
        GlUtils.checkGlError();

        shader.unbind();

        // Blending is switched off again so later draws start without it.
        GLES30.glDisable(GLES30.GL_BLEND);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The listener fires only if a drag happened, so a tap without movement reports nothing; the
     * pressed state and highlight are cleared either way.
     */
    public void onTouchUp() {
        if (!this.enabled) {
            return;
        }
        if (this.dragged) {
            this.dragged = false;
            if (listener != null) {
                // reports the position normalized to the canvas size, with y flipped
                this.listener.onMove(centerX / width, 1 - centerY / height);
            }
        }
        this.pressed = false;
        this.selectedIndex = -1;
    }

    /**
     * Hit test uses the distance from the touch to the on-screen center with radius halfSize * 2,
     * wider than the drawn square; with halfSize 32 any touch within 64 pixels counts. The touch
     * point is stored even on a miss.
     */
    public void onTouchDown(float x, float y) {
        if (!this.enabled) {
            return;
        }
        float[] point = CommonHelper.getPaintHelper().canvasToScreen(centerX, centerY);
        float distance = (float) Math.sqrt(Math.pow(point[0] - x, 2) + Math.pow(point[1] - y, 2));
        if (distance <= halfSize * 2) {
            this.pressed = true;
            this.selectedIndex = 0;
        }
        this.lastX = x;
        this.lastY = y;
    }

    public void onTouchMove(float x, float y) {
        if (!this.enabled) {
            return;
        }
        if (this.pressed) {
            double distance = Math.sqrt((x - this.lastX) * (x - this.lastX) + (y - this.lastY) * (y - this.lastY));
            if (this.dragged || distance >= minDragDistance) {
                this.dragged = true;

                // The finger's delta is added in screen space and converted back, so the marker
                // stays under the finger at any zoom.
                float[] point = CommonHelper.getPaintHelper().canvasToScreen(centerX, centerY);
                point[0] += x - this.lastX;
                point[1] += y - this.lastY;
                point = CommonHelper.getPaintHelper().screenToCanvas(point[0], point[1]);

                this.centerX = point[0];
                this.centerY = point[1];

                // Updated only after a move is applied, so small moves add up until they pass the
                // threshold.
                this.lastX = x;
                this.lastY = y;
            }
        }
    }

    public interface OnMoveListener {

        void onMove(float centerX, float centerY);
    }
}
