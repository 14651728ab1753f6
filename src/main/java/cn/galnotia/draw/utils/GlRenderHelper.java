/*
 * GL and bitmap utilities for the painting code. A singleton, created lazily, owns one vertex
 * array object used by its shader passes; the class reads framebuffer pixels into bitmaps, fits
 * bitmaps into a fixed size and stamps watermarks. The GL passes render a source target's texture
 * into a second target through the framebuffer owned by the paint helper, then detach the texture
 * and return to framebuffer 0. Callers must be on a thread with a current GL context, since the
 * first getInstance already makes a GL call.
 */
package cn.galnotia.draw.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLES30;

import cn.galnotia.draw.R;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.paint.model.LayerAction;
import cn.galnotia.draw.paint.GlRenderTarget;
import cn.galnotia.draw.paint.gl.programs.FilterProgram;
import cn.galnotia.draw.paint.gl.programs.SimpleTextureProgram;
import cn.galnotia.draw.paint.manager.EffectManager;
import cn.galnotia.draw.paint.utils.GlUtils;

import java.nio.IntBuffer;

public class GlRenderHelper{
    private static GlRenderHelper instance;
    /**
     * Static and generated only once, so it belongs to the context that was current at the first
     * getInstance.
     */
    private static int vertexArrayId;
    private Paint paint;

    private GlRenderHelper(){
        paint = null;
    }

    private static void initVertexArray() {
        int[] vertexArrayIds = new int[1];
        GLES30.glGenVertexArrays(1, vertexArrayIds, 0);
        vertexArrayId = vertexArrayIds[0];
    }

    /**
     * Not synchronized; the first call creates both the instance and the vertex array.
     */
    public static GlRenderHelper getInstance() {
        if (instance == null){
            instance = new GlRenderHelper();
            initVertexArray();
        }
        return instance;
    }

    /**
     * Binds the target's own framebuffer, not the shared one. If that framebuffer is incomplete,
     * nothing is read and the buffer is returned as passed in.
     */
    private IntBuffer readPixels(GlRenderTarget target,int x,int y,int width,int height,IntBuffer buffer){
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.getFramebufferId());
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, target.getTextureId(), 0);
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
                == GLES20.GL_FRAMEBUFFER_COMPLETE) {
            GLES20.glViewport(0, 0,
                    target.getWidth(), target.getHeight());
            if (buffer == null){
                // A new buffer is sized for the whole target, even when the requested region is
                // smaller.
                buffer = IntBuffer.allocate(target.getWidth() * target.getHeight());
            }
            // Rewinding lets a reused buffer be filled from its start.
            buffer.position(0);
            GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, buffer);
        }
        // Restore the Android default framebuffer
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, 0, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return buffer;
    }

    /**
     * Scales the bitmap to fit wholly inside the new size with its aspect ratio kept, centred on
     * the layer background colour.
     */
    public Bitmap fitBitmap(Bitmap bitmap, int newWidth, int newHeight){
        int oldWidth = bitmap.getWidth();
        int oldHeight = bitmap.getHeight();
        Bitmap fitbitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        fitbitmap.eraseColor(ResourceHelper.getColor(R.color.layer_manager_view_bg));
        Canvas canvas = new Canvas(fitbitmap);
        // One anti-aliased paint is created on first use and reused by all later calls.
        if (paint == null){
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
        }
        int left;
        int top;
        int width;
        int height;
        // Compares the shrink ratios: the axis with the larger ratio fills its side and the other
        // is centred. For example, 400x200 into 100x100 is drawn at 100x50 with top 25, and
        // 200x400 gives width 50 with left 25.
        if (oldWidth * 1.0f / newWidth > oldHeight * 1.0f / newHeight) {
            top = (int)(oldHeight * 1.0f / oldWidth * newWidth);
            left = 0;
            width = newWidth;
            height = top;
            top = (newHeight - top) / 2;  //居中
        } else {
            width = (int)(oldWidth * 1.0f / oldHeight * newHeight);
            left = (newWidth - width) / 2;
            top = 0;
            height = newHeight;
        }
        Rect src = new Rect(0, 0, oldWidth, oldHeight);
        RectF dst = new RectF(left, top, left + width, top + height);
        canvas.drawBitmap(bitmap, src, dst, paint);
        return fitbitmap;
    }

    /**
     * Draws onto the given bitmap itself, so that bitmap must be mutable, and returns it; a null
     * mark returns it unchanged.
     */
    public Bitmap drawWatermark(final Bitmap bitmap,final Bitmap markBitmap){
        if (markBitmap == null)return bitmap;
        // The mark is 15% of the bitmap width with its aspect ratio kept, inset by 3% of the width
        // from the right and top edges. For example, a 1000-wide bitmap and a 200x100 mark give
        // 150x75 at left 820, top 30.
        float newMarkWidth = bitmap.getWidth() * 0.15f;
        float newMarkHeight = markBitmap.getHeight() * 1f / markBitmap.getWidth() * newMarkWidth;
        final Canvas canvas = new Canvas(bitmap);
        Rect src = new Rect();
        src.set(0, 0, markBitmap.getWidth(), markBitmap.getHeight());
        RectF dst = new RectF();
        dst.left = bitmap.getWidth() * (1f - 0.03f) - newMarkWidth;
        dst.top = bitmap.getWidth() * 0.03f;
        dst.right = dst.left + newMarkWidth;
        dst.bottom = dst.top + newMarkHeight;
        canvas.drawBitmap(markBitmap, src, dst, null);
        return bitmap;
    }

    /**
     * Copies target's texture into tempTarget with one quad draw and returns tempTarget; target
     * itself is not written.
     */
    public GlRenderTarget applyFilter(GlRenderTarget target,GlRenderTarget tempTarget) {
        // Attach the destination texture to the shared framebuffer
        GLES20.glViewport(0, 0, target.getWidth(), target.getHeight());
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, CommonHelper.getPaintHelper().getFramebuffer());
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                GLES30.GL_TEXTURE_2D, tempTarget.getTextureId(), 0);
        //渲染滤镜
        if (GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER)
                == GLES30.GL_FRAMEBUFFER_COMPLETE) {
            // With blending off the draw overwrites tempTarget's pixels; it is not turned back on
            // here, so later passes that need blending must enable it again.
            GLES30.glDisable(GLES30.GL_BLEND);
            SimpleTextureProgram simpleTextureProgram = EffectManager.getInstance().getSimpleTextureProgram();
            simpleTextureProgram.bind(vertexArrayId);
            simpleTextureProgram.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
            simpleTextureProgram.setPosition(CommonHelper.getPaintHelper().getVertexBuffer(), 18);
            simpleTextureProgram.setTexCoord(CommonHelper.getPaintHelper().getTexCoordBuffer(), 12);
            simpleTextureProgram.bindTexture(target.getTextureId());
            GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6);
            simpleTextureProgram.unbind();
        }
        // Restore the Android default framebuffer
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                GLES30.GL_TEXTURE_2D, 0, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        return tempTarget;
    }

    /**
     * Returns null for a null target; otherwise allocates a width x height bitmap and fills it
     * from the pixels read at (x, y).
     */
    public Bitmap toBitmap(GlRenderTarget target,int x,int y,int width,int height) {
        if (target == null) return null;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(readPixels(target, x, y, width, height, null));
        return bitmap;
    }

    /**
     * Follows the same render-into-tempTarget flow as applyFilter, but uses the filter program
     * with the source size and the builder's grid values.
     */
    private void drawGrid(GlRenderTarget target,GlRenderTarget tempTarget,
                          LayerAction.FilterAction.GridParams.Builder gridBuilder){

        GLES20.glViewport(0, 0, target.getWidth(), target.getHeight());
        GLES30.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, CommonHelper.getPaintHelper().getFramebuffer());

        GLES30.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, tempTarget.getTextureId(), 0);
        if (GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER)
                == GLES30.GL_FRAMEBUFFER_COMPLETE){
            GLES30.glDisable(GLES30.GL_BLEND);

            FilterProgram gridProgram = EffectManager.getInstance().getFilterProgram();
            gridProgram.bind(vertexArrayId);
            gridProgram.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
            gridProgram.setPositions(CommonHelper.getPaintHelper().getVertexBuffer(), 18);
            gridProgram.setTexCoords(CommonHelper.getPaintHelper().getTexCoordBuffer(), 12);
            gridProgram.bindTexture(target.getTextureId());
            gridProgram.setOffset(target.getWidth(),target.getHeight());
            gridProgram.setEnabled(gridBuilder.getGetLine());
            gridProgram.setIntensity(gridBuilder.getEdgeW());
            gridProgram.setStrength(gridBuilder.getGridDist());
            gridProgram.setInverted(gridBuilder.getColorGrid());
            GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6);
            gridProgram.unbind();
        }

        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
                GLES30.GL_TEXTURE_2D, 0, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);

        //reset view port
        GlUtils.checkGlError();
        // Resets the paint helper's image size to the target size once the pass is done.
        CommonHelper.getPaintHelper().setImageSize(target.getWidth(),target.getHeight(),true);
        GlUtils.checkGlError();
    }

    // 绘制网格
    public void applyGrid(GlRenderTarget target,GlRenderTarget tempTarget){
        // Fixed grid settings: lines on, edge width 0.7, distance 10, colour grid off.
        LayerAction.FilterAction.GridParams.Builder gridBuilder = LayerAction.FilterAction.GridParams.newBuilder();
        gridBuilder.setGetLine(true).setEdgeW(0.7f).setGridDist(10.0f).setColorGrid(false);
        drawGrid(target, tempTarget, gridBuilder);
    }
}
