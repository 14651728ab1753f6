/*
 * Renders brush strokes, filled shapes and line loops into an OpenGL ES 3.0 texture owned by a
 * GlRenderTarget, and copies, merges and reads back whole layers. For stroking, buildBrushStroke
 * walks the path and writes six vertices per dab into the shared GlVertexBuffers, then drawDabs
 * draws them in one call. drawPathWithBuffers fills a triangle fan and has another renderer trace
 * the outline through drawPath. The blit, merge and composite methods draw textured quads from
 * other targets with shader programs taken from PaintResources. Most methods bind the target's
 * framebuffer, attach a texture as colour attachment 0, then detach it and rebind framebuffer 0.
 * The target must exist (constructor or resize) before any method that reads its ids or size.
 */
package cn.galnotia.draw.paint;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.text.TextUtils;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.paint.layer.Layer;
import cn.galnotia.draw.paint.layer.LayerManager;
import cn.galnotia.draw.paint.manager.BrushManager;
import cn.galnotia.draw.paint.manager.GlVertexBuffers;
import cn.galnotia.draw.paint.manager.PaintResources;
import cn.galnotia.draw.paint.manager.TextureManager;
import cn.galnotia.draw.paint.model.BrushModel;
import cn.galnotia.draw.paint.model.DrawModel;
import cn.galnotia.draw.paint.shader.ColorProgram;
import cn.galnotia.draw.paint.shader.DualTextureProgram;
import cn.galnotia.draw.paint.shader.EffectProgram;
import cn.galnotia.draw.paint.shader.LightingProgram;
import cn.galnotia.draw.paint.shader.MatrixProgram;
import cn.galnotia.draw.paint.shader.MultiTextureProgram;
import cn.galnotia.draw.paint.shader.QuadTextureProgram;
import cn.galnotia.draw.paint.shader.SingleTextureProgram;
import cn.galnotia.draw.paint.shader.TripleTextureProgram;
import cn.galnotia.draw.paint.utils.CanvasCore;
import cn.galnotia.draw.paint.utils.ColorUtil;
import cn.galnotia.draw.paint.utils.GlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class LayerRenderer {

    /**
     * Scratch bounds shared by buildBrushStroke and drawLinePath. Both return this same object, so
     * a Rect a caller keeps is overwritten by the next stroke or line drawn on this renderer.
     */
    private Rect dirtyRect = new Rect();
    /**
     * Pixel-to-clip projection that resize rebuilds for the current size, with y flipped so pixel
     * row 0 is at the top.
     */
    private float[] mvpMatrix = new float[16];
    /**
     * Null until it is passed in or resize creates it, and null again after release. getWidth and
     * getHeight then report 0, while methods that read its ids throw NullPointerException.
     */
    private GlRenderTarget target;
    /**
     * Staging buffers that dab, fan and line geometry is put into before each draw. They may be
     * shared with other renderers when passed into the constructor.
     */
    private GlVertexBuffers strokeBuffers;
    /**
     * Shader set, chosen once in the constructor from useAltMode.
     */
    private PaintResources programs;
    /**
     * Passed to the bind call of every shader program this renderer uses.
     */
    private int layerIndex;
    /**
     * Only drawTexture reads this, and only when useBlend is false and the render type is BLEND or
     * MERGE.
     */
    private DrawModel.LayerInfo.BlendMode blendMode = DrawModel.LayerInfo.BlendMode.NORMAL;
    /**
     * Alias to the buffers' triangle scratch array. buildBrushStroke writes indices 0 to 17 into
     * it (six vertices of x, y and flow), so it must hold at least 18 floats.
     */
    private float[] vertexData;
    /**
     * Alias to the quad scratch array. Per-dab UVs go to indices 0 to 11 (six u,v pairs).
     */
    private float[] uvData;
    /**
     * Alias to the line scratch array. Per-vertex dab alpha goes to indices 0 to 5, and the whole
     * array is then put into indexBuffer.
     */
    private float[] alphaData;
    /**
     * Selects the secondary PaintResources instance, the alternate MVP matrix in drawDabs, and the
     * last flag passed to TextureManager.loadTexture.
     */
    private boolean useAltMode = false;

    public void onUpdate(int x, int y, int width, int height) {
    }

    /**
     * Leaves target null. resize must be called before drawing.
     */
    public LayerRenderer(GlVertexBuffers strokeBuffers, int layerIndex) {
        this(null, strokeBuffers, layerIndex);
    }

    public LayerRenderer(GlRenderTarget target, GlVertexBuffers strokeBuffers, int layerIndex) {
        this(target, strokeBuffers, layerIndex, false);
    }

    /**
     * The three scratch arrays are read from the buffers once here. Later writes into vertexData,
     * uvData and alphaData therefore go into those same arrays, which buildBrushStroke then copies
     * into the float buffers.
     */
    public LayerRenderer(GlRenderTarget target, GlVertexBuffers strokeBuffers, int layerIndex, boolean useAltMode) {
        this.target = target;
        this.layerIndex = layerIndex;
        if (strokeBuffers != null) {
            this.strokeBuffers = strokeBuffers;
        } else {
            this.strokeBuffers = new GlVertexBuffers();
        }
        GlVertexBuffers buffers = this.strokeBuffers;
        this.vertexData = buffers.triangleVertices;
        this.uvData = buffers.quadVertices;
        this.alphaData = buffers.lineVertices;
        this.useAltMode = useAltMode;
        if (useAltMode) {
            this.programs = PaintResources.getSecondaryInstance();
        } else {
            this.programs = PaintResources.getInstance();
        }
    }

    /**
     * Draws pointCount dabs as two triangles each, using the data buildBrushStroke just wrote: per
     * vertex 3 position floats, 2 UV floats, and 1 float each in pointBuffer and normalBuffer.
     * Texture ids stay -1 when a texture is turned off or its path is empty.
     */
    private void drawDabs(int pointCount, BrushModel.Brush.Builder brush, HSJPath path, boolean snapToGrid, String brushTexturePath) {
        // With no dabs the method returns before any GL state is touched, so the framebuffer
        // bindings stay as they were.
        if (pointCount <= 0) {
            return;
        }
        MultiTextureProgram multiTextureProgram = this.programs.getMultiTextureProgram();
        float texScale = brush.getTexScale();
        float hardness = brush.getHardness();
        brush.getAlpha();
        float roundness = brush.getRoundness();
        brush.getBrushFlow();
        boolean useMaskTexture = brush.getUseShape();
        boolean useMainTexture = brush.getUseTex();
        boolean invertMainTexture = brush.getReverseTex();
        boolean invertMaskTexture = brush.getReverseShape();
        int blendColor = brush.getColor();
        path.getTexOffset();
        int contrast = brush.getContrast();
        int depth = brush.getDepth();
        int brushVersion = brush.getVer();
        boolean colorFromMask = brush.getShapeColor();
        boolean useSquareShape = brush.getSquare();
        boolean applyRgbToAlpha = brush.getRgbToAlpha().getValue();
        float hollow = brush.getHollowVal();
        boolean useTransmit = brush.getTransmit();
        BrushManager.getInstance();
        String mainTexturePath = brush.getTexPath();
        String maskTexturePath = brush.getMaskTexPath();
        int maskTextureId = -1;
        int mainTextureId = -1;

        // A mask texture is loaded only when the brush uses a shape and names a mask path, which
        // is resolved against brushTexturePath.
        if (useMaskTexture && !TextUtils.isEmpty(maskTexturePath)) {
            String maskPath = TextureManager.resolvePath(brushTexturePath, maskTexturePath);
            // Whether the raw path starts with one of three decoded prefixes changes only the
            // third flag given to loadTexture; the resolved path is loaded in both cases.
            if (maskTexturePath.startsWith(StringDecoder.decode("")) || maskTexturePath.startsWith(StringDecoder.decode("")) || maskTexturePath.startsWith(StringDecoder.decode(""))) {
                maskTextureId = TextureManager.getInstance().loadTexture(maskPath, false, true, this.useAltMode);
            } else {
                maskTextureId = TextureManager.getInstance().loadTexture(maskPath, false, false, this.useAltMode);
            }
        }

        // Same rule as the mask texture, applied to the main brush texture.
        if (useMainTexture && !TextUtils.isEmpty(mainTexturePath)) {
            String texturePath = TextureManager.resolvePath(brushTexturePath, mainTexturePath);
            if (mainTexturePath.startsWith(StringDecoder.decode("")) || mainTexturePath.startsWith(StringDecoder.decode("")) || mainTexturePath.startsWith(StringDecoder.decode(""))) {
                mainTextureId = TextureManager.getInstance().loadTexture(texturePath, false, true, this.useAltMode);
            } else {
                mainTextureId = TextureManager.getInstance().loadTexture(texturePath, false, false, this.useAltMode);
            }
        }

        // The target texture is attached for this draw only and detached at the end, so the
        // framebuffer holds no attachment between calls.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.target.getFramebufferId());
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, this.target.getTextureId(), 0);
        int framebufferStatus = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);

        // An incomplete framebuffer skips the draw, but the detach and unbind below still run.
        if (framebufferStatus == GLES30.GL_FRAMEBUFFER_COMPLETE) {
            GLES30.glViewport(0, 0, this.target.getWidth(), this.target.getHeight());
            multiTextureProgram.bind(this.layerIndex);
            GLES30.glEnable(GLES30.GL_BLEND);

            // With transmit on, alpha combines with GL_MAX, so overlapping dabs keep the highest
            // alpha instead of adding up. Colour still adds.
            if (useTransmit) {
                GLES30.glBlendEquationSeparate(GLES30.GL_FUNC_ADD, GLES30.GL_MAX);
            } else {
                GLES30.glBlendEquationSeparate(GLES30.GL_FUNC_ADD, GLES30.GL_FUNC_ADD);
            }

            // Hollow 0 uses premultiplied source-over for all channels. Otherwise colour adds
            // fully (ONE, ONE) while alpha stays source-over.
            if (hollow == 0.0f) {
                GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);
            } else {
                GLES30.glBlendFuncSeparate(GLES30.GL_ONE, GLES30.GL_ONE, GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);
            }

            multiTextureProgram.bindTexture0(mainTextureId);
            // Sizes follow six vertices per dab. For 10 dabs that is 60 vertices: 180 position
            // floats, 120 UV floats, and 60 entries in each single-float attribute below.
            multiTextureProgram.setPositionAttribute(this.strokeBuffers.vertexBuffer, pointCount * 6 * 3);
            multiTextureProgram.setTexCoordAttribute(this.strokeBuffers.texCoordBuffer, pointCount * 6 * 2);
            multiTextureProgram.setMvpMatrix(this.useAltMode ? CommonHelper.getPaintHelper().getAltMvpMatrix() : CommonHelper.getPaintHelper().getMvpMatrix());
            // The shader receives half of the brush roundness.
            multiTextureProgram.setRoundness(roundness * 0.5f);
            multiTextureProgram.setFloat2(512.0f);
            multiTextureProgram.setHardness(hardness);
            multiTextureProgram.setTexScale(texScale);
            multiTextureProgram.setUseMainTexture(useMainTexture);
            multiTextureProgram.setInvertMainTexture(invertMainTexture);
            multiTextureProgram.setExtraAttribute2(this.strokeBuffers.normalBuffer, pointCount * 6);
            multiTextureProgram.setUseMaskTexture(useMaskTexture);
            multiTextureProgram.bindTexture1(maskTextureId);
            multiTextureProgram.setInvertMaskTexture(invertMaskTexture);
            multiTextureProgram.setContrast(contrast);
            multiTextureProgram.setDepth(depth);
            multiTextureProgram.setExtraAttribute(this.strokeBuffers.pointBuffer, pointCount * 6);
            multiTextureProgram.setBrushVersion(brushVersion);
            multiTextureProgram.setSnapToGrid(snapToGrid);
            multiTextureProgram.setColorFromMask(colorFromMask);
            multiTextureProgram.setUseSquareShape(useSquareShape);
            multiTextureProgram.setApplyRgbToAlpha(applyRgbToAlpha);
            multiTextureProgram.setBlendColor(ColorUtil.toRgba(blendColor));
            multiTextureProgram.setHollow(hollow);

            // One draw call covers every dab collected for this path segment.
            GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, pointCount * 6);
            GlUtils.checkGlError();
            multiTextureProgram.unbind();
            // Puts the alpha equation back to GL_FUNC_ADD so later draws do not inherit GL_MAX
            // from a transmit brush.
            GLES30.glBlendEquationSeparate(GLES30.GL_FUNC_ADD, GLES30.GL_FUNC_ADD);
            GLES30.glDisable(GLES30.GL_BLEND);
        }

        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
    }

    /**
     * Draws the first pointCount vertices in vertexBuffer as one closed line loop with the colour
     * program. colorBuffer supplies one value per vertex; drawLinePath stores the path index
     * there.
     */
    private void drawLineStrokes(int pointCount, DrawModel.DrawLine.LineType lineType) {
        ColorProgram colorProgram = this.programs.getColorProgram();
        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.target.getFramebufferId());
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, this.target.getTextureId(), 0);
        int framebufferStatus = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);

        if (framebufferStatus == GLES30.GL_FRAMEBUFFER_COMPLETE) {
            GLES30.glViewport(0, 0, this.target.getWidth(), this.target.getHeight());
            colorProgram.bind(this.layerIndex);
            colorProgram.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
            colorProgram.setPositions(this.strokeBuffers.vertexBuffer, pointCount * 3);
            colorProgram.setAlphas(this.strokeBuffers.colorBuffer, pointCount);
            colorProgram.setColor(ColorUtil.toRgba(Color.BLACK));
            colorProgram.setSecondColor(ColorUtil.toRgba(Color.WHITE));
            colorProgram.setStrength(15.0f);

            // Every line type ends up drawn as a GL_LINE_LOOP over the same vertex count.
            if (lineType == DrawModel.DrawLine.LineType.RECTANGLE || lineType == DrawModel.DrawLine.LineType.LINE) {
                GLES30.glDrawArrays(GLES30.GL_LINE_LOOP, 0, pointCount);
            } else {
                GLES30.glDrawArrays(GLES30.GL_LINE_LOOP, 0, pointCount);
            }

            colorProgram.unbind();
        }

        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
    }

    /**
     * Fills the polygon that drawPathWithBuffers put in vertexBuffer, then strokes its outline
     * with blitLayer. Brush type 5 adds the fan into maskLayer's texture and copies the dirtyRect
     * area back into this target. Other types toggle coverage directly in this target. dirtyRect
     * is the caller's Rect and grows by the outline bounds.
     */
    private void drawBlendedStroke(int brushType, BrushModel.Brush.Builder brush, int pointCount, HSJPath path, BrushModel.Brush.Builder previewBrush, LayerRenderer blitLayer, boolean snapToGrid, Rect dirtyRect, LayerRenderer maskLayer) {
        int brushVersion = brush.getVer();
        int framebufferStatus;
        
        // maskLayer's texture is attached to this renderer's framebuffer, so the fan is rendered
        // into the mask, not into this target.
        if (brushType == 5) {
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.target.getFramebufferId());
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, maskLayer.getTextureId(), 0);
            framebufferStatus = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
            
            if (framebufferStatus == GLES30.GL_FRAMEBUFFER_COMPLETE) {
                GLES30.glViewport(0, 0, this.target.getWidth(), this.target.getHeight());
                GLES30.glEnable(GLES30.GL_BLEND);
                SingleTextureProgram singleTextureProgram = this.programs.getSingleTextureProgram();
                singleTextureProgram.bind(this.layerIndex);
                // Additive blending, so each fan triangle covering a pixel adds to it.
                GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE);
                
                // The buffer holds the start point plus pointCount path points. Brushes newer than
                // version 2 draw all of them; older ones leave out the last. With 5 loop points, 6
                // vertices are stored: version 3 draws 6, version 2 draws 5.
                int actualPointCount = pointCount;
                if (brushVersion > 2) {
                    actualPointCount = pointCount + 1;
                }
                
                singleTextureProgram.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
                singleTextureProgram.setPositionBuffer(this.strokeBuffers.vertexBuffer, actualPointCount * 3);
                singleTextureProgram.setAlpha(1);
                GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, actualPointCount);
                
                // Swaps the attachment back to this target so the mask can be copied into it. The
                // blend switches to ONE, ZERO, which replaces the destination.
                GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, this.target.getTextureId(), 0);
                GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ZERO);
                CanvasCore.setTextureFilter(maskLayer.getTextureId(), GLES30.GL_NEAREST);
                
                // A quad over dirtyRect: 18 position floats (6 vertices × xyz) and 12 texture
                // coordinates, sampled relative to this renderer's size.
                FloatBuffer vertexBuffer = CommonHelper.getPaintHelper().getRectVertices(dirtyRect);
                FloatBuffer texCoordBuffer = CommonHelper.getPaintHelper().getRectTexCoords(dirtyRect, getWidth(), getHeight());
                singleTextureProgram.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
                singleTextureProgram.setPositionBuffer(vertexBuffer, 18);
                singleTextureProgram.setTexCoordBuffer(texCoordBuffer, 12);
                singleTextureProgram.setTexture0(maskLayer.getTextureId());
                singleTextureProgram.setAlpha(2);
                GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6);
                singleTextureProgram.unbind();
                
                CanvasCore.setTextureFilter(maskLayer.getTextureId(), GLES30.GL_LINEAR);
                GLES30.glDisable(GLES30.GL_BLEND);
            }
        } else {
            MatrixProgram matrixProgram = this.programs.getMatrixProgram();
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.target.getFramebufferId());
            GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, this.target.getTextureId(), 0);
            framebufferStatus = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
            
            if (framebufferStatus == GLES30.GL_FRAMEBUFFER_COMPLETE) {
                GLES30.glViewport(0, 0, this.target.getWidth(), this.target.getHeight());
                GLES30.glEnable(GLES30.GL_BLEND);
                // Source black with alpha 1 blended as ONE_MINUS_DST_ALPHA, ZERO gives destination
                // alpha = 1 − old alpha. Each fan triangle over a pixel flips it: 0 becomes 1 and
                // 1 becomes 0. Pixels covered an odd number of times end up filled, which gives
                // even-odd filling of concave shapes.
                GLES30.glBlendFunc(GLES30.GL_ONE_MINUS_DST_ALPHA, GLES30.GL_ZERO);
                matrixProgram.bind(this.layerIndex);
                
                int actualPointCount = pointCount;
                if (brushVersion > 2) {
                    actualPointCount = pointCount + 1;
                }
                
                matrixProgram.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
                matrixProgram.setPositions(this.strokeBuffers.vertexBuffer, actualPointCount * 3);
                matrixProgram.setVec4(ColorUtil.toRgba(Color.BLACK));
                GLES30.glDrawArrays(GLES30.GL_TRIANGLE_FAN, 0, actualPointCount);
                matrixProgram.unbind();
                GLES30.glDisable(GLES30.GL_BLEND);
            }
        }

        // The framebuffer is released before blitLayer.drawPath, which binds its own.
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        // The outline is traced by the other renderer at scale 1 with no texture base path. Its
        // returned bounds (that renderer's shared dirtyRect) widen the caller's box.
        Rect brushRect = blitLayer.drawPath(path, previewBrush, null, 1.0f);
        dirtyRect.union(brushRect);

        // For grid-snapped fills, a separate segment from the last path point back to the first
        // closes the outline.
        if (snapToGrid && path.getPointCount() >= 2) {
            HSJPath gridPath = CommonHelper.getPaintHelper().getTempPath();
            gridPath.reset();
            HSJPath.PathPoint startPoint = path.getPoint(0);
            HSJPath.PathPoint endPoint = path.getPoint(path.getPointCount() - 1);
            gridPath.moveTo(startPoint.getX(), startPoint.getY());
            gridPath.lineTo(endPoint.getX(), endPoint.getY());
            
            // Older brushes draw the closing segment with width and small width forced to 5, then
            // set both back to the width read before.
            if (brushVersion <= 2) {
                float originalWidth = previewBrush.getWidth();
                previewBrush.setWidth(5.0f);
                previewBrush.setSmallWidth(5.0f);
                Rect gridRect = blitLayer.drawPath(gridPath, previewBrush, null, 1.0f);
                dirtyRect.union(gridRect);
                previewBrush.setWidth(originalWidth);
                previewBrush.setSmallWidth(originalWidth);
            } else {
                Rect gridRect = blitLayer.drawPath(gridPath, previewBrush, null, 1.0f);
                dirtyRect.union(gridRect);
            }
        }
    }

    /**
     * Turns path points into dabs. A dab is placed at the first point of a new path, and after
     * that each time the accumulated distance reaches the current spacing threshold. Spacing,
     * random jitter and the start flag are saved on the path, so incremental calls carry on
     * seamlessly. It fills strokeBuffers, draws through drawDabs and returns the shared dirtyRect.
     */
    private Rect buildBrushStroke(HSJPath path, BrushModel.Brush.Builder brush, float scale, String brushTexturePath, boolean useOffset) {
        int brushVersion = brush.getVer();
        boolean usePressure = brush.getPressUsePercent();
        float flow = brush.getBrushFlow();
        // In percent mode the small flow is a fraction of the full flow: flow 0.8 and percent 0.5
        // give 0.4. Otherwise it is an absolute value.
        float smallFlow = usePressure ? brush.getSmallBrushFlowPercent() * flow : brush.getSmallBrushFlow();
        float dynamicFlow = brush.getDynamicBrushFlow();
        float maxWidth = brush.getWidth();
        // Same for width: max 20 and percent 0.25 give a minimum of 5.
        float minWidth = usePressure ? brush.getSmallWidthPercent() * maxWidth : brush.getSmallWidth();
        float dynamicWidth = brush.getDynamicWidth();
        // Degrees to radians (π/180): 90 becomes about 1.5708.
        float rotation = (float) (brush.getRotation() * 0.017453292519943295d);
        float dynamicRotation = (float) (brush.getDynamicRot() * 0.017453292519943295d);
        float maxOpacity = brush.getAlpha();
        float minOpacity = brush.getSmallAlpha();
        float dynamicOpacity = brush.getDynamicAlpha();
        float roundness = brush.getRoundness();
        float spacing = brush.getSpacing();
        float dynamicSpacing = brush.getDynamicSpa();
        // Resumes with the spacing threshold stored on the path by the previous call.
        double distanceThreshold = path.getSpacingDistance();
        boolean snapToGrid = false;
        // Grid placement is turned on for pixel-pen brushes and for two brush ids compared against
        // decoded strings.
        if (brush.getPixelPen() || StringDecoder.decode("").equals(brush.getId()) || StringDecoder.decode("").equals(brush.getId())) {
            snapToGrid = true;
        }
        boolean enablePressure = brush.getSupportPressure();
        brush.getTransmit();
        boolean useTexOffset = brush.getUseTexOffset();
        float path_OffsetX = path.getTexOffset();
        // Cleared so the result covers only the dabs of this call.
        this.dirtyRect.setEmpty();
        double distanceAccumulator = path.getAccumulatedDistance();
        // With useOffset the whole path is rebuilt from index 0; otherwise only points from the
        // path's start index on.
        int startIndex = useOffset ? 0 : path.getStartIndex();
        int endIndex = path.getEndIndex();
        // Capacity estimate in vertices. Start 0, end 10 and step 0.5 give a length of 20, so
        // (20+1)×6 = 126 vertices, 378 position floats and 252 UV floats.
        double pathLength = (endIndex - startIndex) / path.getStepLength();
        int segmentCount = ((int) (pathLength + 1.0d)) * 6;
        this.strokeBuffers.ensureVertexCapacity(segmentCount * 3);
        this.strokeBuffers.ensureTexCoordCapacity(segmentCount * 2);
        this.strokeBuffers.ensureIndexCapacity(segmentCount * 1);
        this.strokeBuffers.ensurePointCapacity(segmentCount);
        this.strokeBuffers.ensureNormalCapacity(segmentCount);
        int pointCount = 0;

        for (int i = startIndex; i < endIndex; i++) {
            // a dab is emitted for the first point of a new path and whenever the spacing distance is reached
            if (i == 0 && !path.hasStarted || distanceAccumulator >= distanceThreshold) {
                HSJPath.PathPoint point = path.getPoint(i);
                
                // Newer brushes lift widths in [2, 2.5) to 2.5: 2.2 becomes 2.5, while 1.9 and 2.5
                // stay. These are locals, so the lift lasts for the rest of the loop.
                if (brushVersion >= 3) {
                    if (minWidth >= 2.0f && minWidth < 2.5f) {
                        minWidth = 2.5f;
                    }
                    if (maxWidth >= 2.0f && maxWidth < 2.5f) {
                        maxWidth = 2.5f;
                    }
                }
                
                double pressureValue;
                // Version 8+ brushes without pressure support use the full width for every dab.
                if (brushVersion > 7 && !enablePressure) {
                    pressureValue = maxWidth;
                } else {
                    double widthRange = maxWidth - minWidth;
                    double baseWidth = minWidth;
                    double pressureWidth = point.getPressure();
                    // Pressure 0–100 interpolates between the widths: min 4, max 20 and pressure
                    // 50 give 4 + 0.5×16 = 12. With a random value of 0.75 and dynamicWidth 0.2,
                    // the jitter factor is 0.1, so 12 becomes 13.2.
                    double scaledWidth = baseWidth + pressureWidth * 1.0d / 100.0d * widthRange;
                    double dynamicPressure = -dynamicWidth + path.getRandom() * 2.0d * dynamicWidth;
                    pressureValue = scaledWidth + dynamicPressure * scaledWidth;
                }

                double calculatedWidth;
                // Clamps to the brush limits. The upper clamp applies only up to version 3, so
                // later versions can go past getMaxWidth.
                if (pressureValue < brush.getMinWidth()) {
                    calculatedWidth = brush.getMinWidth();
                } else if (pressureValue > brush.getMaxWidth() && brushVersion <= 3) {
                    calculatedWidth = brush.getMaxWidth();
                } else {
                    calculatedWidth = pressureValue;
                }

                // A 2-pixel floor applies before scaling: 1.2 at scale 2 becomes 4.
                double brushSize = (calculatedWidth < 2.0d ? 2.0d : calculatedWidth) * scale;
                // Flow interpolates with pressure and is then clamped to [0, 1]. Flow 0.8, small
                // flow 0.4 and pressure 50 without jitter give 0.6.
                float pointFlow = point.getPressure() / 100.0f * (flow - smallFlow) + smallFlow - dynamicFlow + path.getRandom() * 2.0f * dynamicFlow;

                if (pointFlow > 1.0f) {
                    pointFlow = 1.0f;
                } else if (pointFlow < 0.0f) {
                    pointFlow = 0.0f;
                }

                // Opacity is built the same way from min and max alpha, then clamped to [0, 1].
                float pointAlpha = minOpacity + point.getPressure() / 100.0f * (maxOpacity - minOpacity) - dynamicOpacity + path.getRandom() * 2.0f * dynamicOpacity;
                
                if (pointAlpha < 0.0f) {
                    pointAlpha = 0.0f;
                } else if (pointAlpha > 1.0f) {
                    pointAlpha = 1.0f;
                }
                // Thin dabs fade, judged by the unclamped width: below 1 pixel alpha is halved,
                // below 2 it is ×0.75, so 0.8 at width 1.5 becomes 0.6.
                if (pressureValue < 1.0d) {
                    pointAlpha = (float) (pointAlpha * 0.5d);
                } else if (pressureValue < 2.0d) {
                    pointAlpha = (float) (pointAlpha * 0.75d);
                }

                float pointX = point.getX();
                float pointY = point.getY();
                double dx = 0.0d;

                // Follow-direction brushes add the angle of the incoming segment; the first point
                // uses the segment to the next point. From (0,0) to (10,10) the angle is
                // atan2(10,10) = π/4.
                if (brush.getRotFlowFinger() && path.getPointCount() != 1) {
                    float dx0, dy0;
                    if (i == 0) {
                        HSJPath.PathPoint nextPoint = path.getPoint(1);
                        dx0 = nextPoint.getX() - pointX;
                        dy0 = nextPoint.getY() - pointY;
                    } else {
                        HSJPath.PathPoint prevPoint = path.getPoint(i - 1);
                        dx0 = pointX - prevPoint.getX();
                        dy0 = pointY - prevPoint.getY();
                    }
                    dx = Math.atan2(dy0, dx0);
                }

                double angle = dx + (rotation + (-dynamicRotation + dynamicRotation * 2.0f * path.getRandom()));
                double sinRotation = Math.sin(angle);
                double cosRotation = Math.cos(angle);
                double halfSize = brushSize / 2.0d;
                double left, top, right, bottom;

                // Grid placement fills the brushSize cell holding the point. Point (25,13) with
                // size 10 lands in cell (2,1), spanning x 20–30 and y 10–20, and still rotates
                // around the point.
                if (snapToGrid) {
                    int gridX = (int) (pointX / brushSize);
                    int gridY = (int) (pointY / brushSize);
                    left = gridX * brushSize;
                    top = gridY * brushSize;
                    right = (gridX + 1) * brushSize;
                    bottom = (gridY + 1) * brushSize;
                } else {
                    // Otherwise the dab is a square of side brushSize centred on the point.
                    left = pointX - halfSize;
                    top = pointY - halfSize;
                    right = pointX + halfSize;
                    bottom = pointY + halfSize;
                }

                double centerX = pointX;
                double centerY = pointY;
                // Corners are taken relative to the point so the rotation below turns them about
                // it.
                double relLeft = left - centerX;
                double relTop = top - centerY;
                double relRight = right - centerX;
                double relBottom = bottom - centerY;
                
                double rotLeft = relLeft * cosRotation;
                double rotTop = relTop * sinRotation;
                double rotRight = relRight * cosRotation;
                double rotBottom = relBottom * sinRotation;

                // Each corner rotates as x' = x·cos − y·sin, y' = y·cos + x·sin. Vertices 0 to 3
                // are top-left, bottom-left, top-right and bottom-right before rotation; at angle
                // 0 they keep their places.
                double vertex0X = rotLeft - rotTop + centerX;
                double vertex0Y = (relTop * cosRotation) + (relLeft * sinRotation) + centerY;
                double vertex1X = rotLeft - rotBottom + centerX;
                double vertex1Y = (relBottom * cosRotation) + (relLeft * sinRotation) + centerY;
                double vertex2X = rotRight - rotTop + centerX;
                double vertex2Y = (relTop * cosRotation) + (relRight * sinRotation) + centerY;
                double vertex3X = rotRight - rotBottom + centerX;
                double vertex3Y = (relBottom * cosRotation) + (relRight * sinRotation) + centerY;

                // Axis-aligned bounds of the rotated quad. Minimums are truncated to int and
                // maximums rounded up, so partly covered pixels count as dirty.
                double minX = minOfDoubles(vertex0X, vertex1X, vertex2X, vertex3X);
                double maxX = maxOfDoubles(vertex0X, vertex1X, vertex2X, vertex3X);
                double minY = minOfDoubles(vertex0Y, vertex1Y, vertex2Y, vertex3Y);
                double maxY = maxOfDoubles(vertex0Y, vertex1Y, vertex2Y, vertex3Y);

                double dirtyLeft = (int) minX;
                double dirtyRight = Math.ceil(maxX);
                double dirtyTop = (int) minY;
                double dirtyBottom = Math.ceil(maxY);
                this.dirtyRect.union((int) dirtyLeft, (int) dirtyTop, (int) dirtyRight, (int) dirtyBottom);

                // Version 8+ gives each dab a random texture offset when texture offset is on,
                // else 0. Older versions use the path's own offset.
                float currentOffset = brushVersion > 7 ? (useTexOffset ? path.getRandom() : 0.0f) : path_OffsetX;

                // Six vertices form triangles (0,1,2) and (2,1,3) with UVs (0,0),(0,1),(1,0) and
                // (1,0),(0,1),(1,1). Each vertex carries flow as its third position value, the dab
                // alpha, its half size and its texture offset.
                this.vertexData[0] = (float) vertex0X;
                this.vertexData[1] = (float) vertex0Y;
                this.vertexData[2] = pointFlow;
                this.uvData[0] = 0.0f;
                this.uvData[1] = 0.0f;
                this.alphaData[0] = pointAlpha;
                this.strokeBuffers.pointBuffer.put((float) halfSize);
                this.strokeBuffers.normalBuffer.put(currentOffset);

                this.vertexData[3] = (float) vertex1X;
                this.vertexData[4] = (float) vertex1Y;
                this.vertexData[5] = pointFlow;
                this.uvData[2] = 0.0f;
                this.uvData[3] = 1.0f;
                this.alphaData[1] = pointAlpha;
                this.strokeBuffers.pointBuffer.put((float) halfSize);
                this.strokeBuffers.normalBuffer.put(currentOffset);

                this.vertexData[6] = (float) vertex2X;
                this.vertexData[7] = (float) vertex2Y;
                this.vertexData[8] = pointFlow;
                this.uvData[4] = 1.0f;
                this.uvData[5] = 0.0f;
                this.alphaData[2] = pointAlpha;
                this.strokeBuffers.pointBuffer.put((float) halfSize);
                this.strokeBuffers.normalBuffer.put(currentOffset);

                this.vertexData[9] = (float) vertex2X;
                this.vertexData[10] = (float) vertex2Y;
                this.vertexData[11] = pointFlow;
                this.uvData[6] = 1.0f;
                this.uvData[7] = 0.0f;
                this.alphaData[3] = pointAlpha;
                this.strokeBuffers.pointBuffer.put((float) halfSize);
                this.strokeBuffers.normalBuffer.put(currentOffset);

                this.vertexData[12] = (float) vertex1X;
                this.vertexData[13] = (float) vertex1Y;
                this.vertexData[14] = pointFlow;
                this.uvData[8] = 0.0f;
                this.uvData[9] = 1.0f;
                this.alphaData[4] = pointAlpha;
                this.strokeBuffers.pointBuffer.put((float) halfSize);
                this.strokeBuffers.normalBuffer.put(currentOffset);

                this.vertexData[15] = (float) vertex3X;
                this.vertexData[16] = (float) vertex3Y;
                this.vertexData[17] = pointFlow;
                this.uvData[10] = 1.0f;
                this.uvData[11] = 1.0f;
                this.alphaData[5] = pointAlpha;
                this.strokeBuffers.pointBuffer.put((float) halfSize);
                this.strokeBuffers.normalBuffer.put(currentOffset);

                // Puts advance each buffer's position, so each dab appends after the previous one.
                // This matches the pointCount×6 counts in drawDabs.
                this.strokeBuffers.vertexBuffer.put(this.vertexData);
                this.strokeBuffers.texCoordBuffer.put(this.uvData);
                this.strokeBuffers.indexBuffer.put(this.alphaData);

                // Stores progress on the path so the next incremental call continues from here.
                path.setLastIndex(i);
                // Subtracts instead of zeroing so the leftover distance carries over: 7 against a
                // threshold of 5 leaves 2. The first dab of a new path can come below the
                // threshold and then keeps its whole distance.
                if (distanceAccumulator >= distanceThreshold) {
                    distanceAccumulator -= distanceThreshold;
                }
                path.setAccumulatedDistance(distanceAccumulator);
                path.setStarted(true);

                // Jittered spacing is clamped: below 0 it becomes 0, and the cap is 1 for version
                // 1 and older, 2.5 for later versions.
                double spacingFactor = spacing - dynamicSpacing + path.getRandom() * 2.0f * dynamicSpacing;
                double normalizedSpacing;
                if (spacingFactor < 0.0d) {
                    normalizedSpacing = 0.0d;
                } else if (brush.getVer() <= 1) {
                    normalizedSpacing = spacingFactor > 1.0d ? 1.0d : spacingFactor;
                } else {
                    normalizedSpacing = spacingFactor > 2.5d ? 2.5d : spacingFactor;
                }

                // The next threshold is spacing × roundness × dab size, with a minimum of 1 pixel:
                // 0.25 × 1 × 20 gives 5, and spacing 0 gives 1.
                distanceThreshold = Math.max(1.0d, normalizedSpacing * roundness * brushSize);
                path.setSpacingDistance(distanceThreshold);

                pointCount++;
            }
            // Every index adds one step length, whether or not a dab was placed there.
            distanceAccumulator += path.getStepLength();
        }

        // All dabs of this call are drawn together; the returned Rect is the shared field.
        drawDabs(pointCount, brush, path, snapToGrid, brushTexturePath);
        return this.dirtyRect;
    }

    /**
     * Renders this layer into the target's renderbuffer, scaled to the requested width, then reads
     * a width×height window centred vertically. A 2000×3000 target at width 500 gives scale 0.25
     * and scaled height 750; a height of 500 then starts reading 125 rows up. Returns null if the
     * framebuffer is incomplete.
     */
    private int[] captureLayerPixels(int width, int height, int mode) {
        float scaleFactor = (width * 1.0f) / this.target.getWidth();
        float heightDiff = ((this.target.getHeight() * scaleFactor) - height) / 2.0f;
        int scaledHeight = (int) (this.target.getHeight() * scaleFactor);
        int scaledWidth = width;
        
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.target.getFramebufferId());
        GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, this.target.getRenderbufferId());
        // Renderbuffer storage is reallocated at the scaled size on each call.
        GLES30.glRenderbufferStorage(GLES30.GL_RENDERBUFFER, GLES30.GL_RGBA8, scaledWidth, scaledHeight);
        GLES30.glFramebufferRenderbuffer(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_RENDERBUFFER, this.target.getRenderbufferId());
        
        int[] capturedPixels = null;
        int framebufferStatus = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
        
        if (framebufferStatus == GLES30.GL_FRAMEBUFFER_COMPLETE) {
            GLES30.glViewport(0, 0, scaledWidth, scaledHeight);
            GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
            
            float[] mvpMatrix;
            FloatBuffer vertexBuffer;
            FloatBuffer texCoordBuffer;
            
            // Mode 2 uses the alternate matrix and vertices. Any mode other than 2 uses the
            // capture geometry, like mode 1.
            if (mode == 1) {
                mvpMatrix = CommonHelper.getPaintHelper().getMvpMatrix();
                vertexBuffer = CommonHelper.getPaintHelper().getCaptureVertices();
                texCoordBuffer = CommonHelper.getPaintHelper().getCaptureTexCoords();
            } else if (mode == 2) {
                mvpMatrix = CommonHelper.getPaintHelper().getAltMvpMatrix();
                vertexBuffer = CommonHelper.getPaintHelper().getAltVertices();
                texCoordBuffer = CommonHelper.getPaintHelper().getTexCoordBuffer();
            } else {
                mvpMatrix = CommonHelper.getPaintHelper().getMvpMatrix();
                vertexBuffer = CommonHelper.getPaintHelper().getCaptureVertices();
                texCoordBuffer = CommonHelper.getPaintHelper().getCaptureTexCoords();
            }
            
            // Draws this target's texture with premultiplied source-over onto the cleared
            // renderbuffer.
            drawTexture(1.0f, true, PaintView.BlitType.CAPTURE, mvpMatrix, vertexBuffer, false, texCoordBuffer, LayerManager.RenderType.BLEND, 0, false, 0, 1.0f);
            IntBuffer intBuffer = IntBuffer.allocate(width * height);
            GLES30.glReadPixels(0, (int) heightDiff, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, intBuffer);
            capturedPixels = intBuffer.array();
            // Restores the viewport to the layer size for later draws.
            GLES30.glViewport(0, 0, this.target.getWidth(), this.target.getHeight());
        }

        // Detaches the renderbuffer so the framebuffer can take a texture attachment again.
        GLES30.glFramebufferRenderbuffer(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_RENDERBUFFER, 0);
        GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        return capturedPixels;
    }

    /**
     * Starts from the first argument, so calling it with no arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    private double maxOfDoubles(double... numbers) {
        double max = numbers[0];
        for (double number : numbers) {
            if (number > max) {
                max = number;
            }
        }
        return max;
    }

    private double minOfDoubles(double... numbers) {
        double min = numbers[0];
        for (double number : numbers) {
            if (number < min) {
                min = number;
            }
        }
        return min;
    }

    /**
     * Starts from −Float.MAX_VALUE, so an empty argument list returns that value.
     */
    private float maxOfFloats(float... numbers) {
        float max = -Float.MAX_VALUE;
        for (float number : numbers) {
            if (number > max) {
                max = number;
            }
        }
        return max;
    }

    /**
     * Starts from Float.MAX_VALUE, so an empty argument list returns that value.
     */
    private float minOfFloats(float... numbers) {
        float min = Float.MAX_VALUE;
        for (float number : numbers) {
            if (number < min) {
                min = number;
            }
        }
        return min;
    }

    /**
     * Uses this renderer's own size as the viewport.
     */
    public Rect blitLayer(GlRenderTarget sourceTarget, float[] positions, float alpha, boolean useBlend, PaintView.BlitType blitType, int blendMode) {
        return blitRegion(sourceTarget, positions, alpha, useBlend, blitType, blendMode, this.getWidth(), this.getHeight());
    }

    public void invalidate() {
        invalidate(null);
    }

    /**
     * A null rect is passed through to the target's draw call.
     */
    public void invalidate(Rect rect) {
        invalidateRegion(rect, true);
    }

    /**
     * Does nothing when there is no target.
     */
    public void invalidateRegion(Rect rect, boolean forceRedraw) {
        GlRenderTarget currentTarget = this.target;
        if (currentTarget != null) {
            currentTarget.draw(rect, forceRedraw);
        }
    }

    /**
     * Later calls that need target ids throw NullPointerException until resize creates a new
     * target.
     */
    public void release() {
        GlRenderTarget currentTarget = this.target;
        if (currentTarget != null) {
            currentTarget.release();
            this.target = null;
        }
    }

    public Rect blitToTarget(GlRenderTarget sourceTarget, float alpha, boolean useBlend, PaintView.BlitType blitType, int blendMode) {
        return blitQuad(sourceTarget, alpha, useBlend, blitType, blendMode, this.getWidth(), this.getHeight());
    }

    /**
     * The default blend mode 1 selects the alternate texture coordinates in blitQuad (any non-zero
     * value does).
     */
    public Rect blitToTarget(GlRenderTarget sourceTarget, float alpha, boolean useBlend, PaintView.BlitType blitType) {
        return blitToTarget(sourceTarget, alpha, useBlend, blitType, 1);
    }

    /**
     * Draws the whole source texture as a quad whose six corners, in source pixels, are mapped
     * through the paint helper's transform. Returns the transformed bounds padded by one pixel.
     * Without blending, the target is invalidated first and the source replaces the destination.
     */
    public Rect blitQuad(GlRenderTarget sourceTarget, float alpha, boolean useBlend, PaintView.BlitType blitType, int blendMode, int targetWidth, int targetHeight) {
        if (!useBlend) {
            invalidate();
        }
        
        float sourceWidth = sourceTarget.getWidth();
        float sourceHeight = sourceTarget.getHeight();
        // Two triangles: (0,0),(0,h),(w,0) and (w,0),(0,h),(w,h), given as x,y pairs before the
        // transform.
        float[] worldPositions = {0.0f, 0.0f, 0.0f, sourceHeight, sourceWidth, 0.0f, sourceWidth, 0.0f, 0.0f, sourceHeight, sourceWidth, sourceHeight};
        CommonHelper.getPaintHelper().transformPoints(worldPositions);
        
        float[] vertexData = {
                worldPositions[0], worldPositions[1], 0.0f,
                worldPositions[2], worldPositions[3], 0.0f,
                worldPositions[4], worldPositions[5], 0.0f,
                worldPositions[6], worldPositions[7], 0.0f,
                worldPositions[8], worldPositions[9], 0.0f,
                worldPositions[10], worldPositions[11], 0.0f
        };
        
        // 6 vertices × 3 floats × 4 bytes = 72 bytes, in native order as GL expects.
        FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(6 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.position(0);
        vertexBuffer.put(vertexData);
        
        FloatBuffer texCoordBuffer;
        if (blendMode == 0) {
            texCoordBuffer = CommonHelper.getPaintHelper().getTexCoordBuffer();
        } else {
            texCoordBuffer = CommonHelper.getPaintHelper().getAltTexCoords();
        }
        
        GLES30.glViewport(0, 0, targetWidth, targetHeight);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.target.getFramebufferId());
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, this.target.getTextureId(), 0);
        
        LightingProgram lightingProgram = this.programs.getLightingProgram();
        lightingProgram.bind(this.layerIndex);
        GLES30.glEnable(GLES30.GL_BLEND);
        
        // Premultiplied source-over when blending. ONE, ZERO otherwise, which overwrites while
        // blending stays enabled.
        if (useBlend) {
            GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ZERO);
        }
        
        lightingProgram.setMvpMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
        lightingProgram.bindTextureUnit(sourceTarget.getTextureId());
        lightingProgram.setFloat(alpha);
        lightingProgram.bindTexture(blitType.ordinal());
        lightingProgram.setPositionAttribute(vertexBuffer, 18);
        lightingProgram.setTexCoordAttribute(texCoordBuffer, 12);
        lightingProgram.setBoolParam2(false);
        lightingProgram.setBoolParam(false);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6);
        GlUtils.checkGlError();
        
        lightingProgram.unbind();
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        
        // Bounds use the distinct corners at indices 0, 2, 4 and 10. Truncated corners from 10.7
        // to 110.2 give left 9 and right 111 after padding.
        int minX = (int) minOfFloats(worldPositions[0], worldPositions[2], worldPositions[4], worldPositions[10]);
        int minY = (int) minOfFloats(worldPositions[1], worldPositions[3], worldPositions[5], worldPositions[11]);
        int maxX = (int) maxOfFloats(worldPositions[0], worldPositions[2], worldPositions[4], worldPositions[10]);
        int maxY = (int) maxOfFloats(worldPositions[1], worldPositions[3], worldPositions[5], worldPositions[11]);
        
        return new Rect(minX - 1, minY - 1, maxX + 1, maxY + 1);
    }

    public Rect blitWithMatrix(GlRenderTarget sourceTarget, float[] positions, float alpha, boolean useBlend, PaintView.BlitType blitType) {
        return blitLayer(sourceTarget, positions, alpha, useBlend, blitType, 0);
    }

    /**
     * positions must hold 18 floats (six xyz vertices) in target pixels. The returned Rect assumes
     * vertex 0 is the top-left corner and vertex 5 the bottom-right: [0]=10, [1]=20, [15]=110.5
     * and [16]=220.2 give (10, 20, 111, 221).
     */
    public Rect blitRegion(GlRenderTarget sourceTarget, float[] positions, float alpha, boolean useBlend, PaintView.BlitType blitType, int blendMode, int targetWidth, int targetHeight) {
        if (!useBlend) {
            invalidate();
        }
        
        FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(6 * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.position(0);
        vertexBuffer.put(positions);
        
        GLES30.glViewport(0, 0, targetWidth, targetHeight);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.target.getFramebufferId());
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, this.target.getTextureId(), 0);
        
        LightingProgram lightingProgram = this.programs.getLightingProgram();
        lightingProgram.bind(this.layerIndex);
        GLES30.glEnable(GLES30.GL_BLEND);
        
        if (useBlend) {
            GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ZERO);
        }
        
        FloatBuffer texCoordBuffer;
        if (blendMode == 0) {
            texCoordBuffer = CommonHelper.getPaintHelper().getTexCoordBuffer();
        } else {
            texCoordBuffer = CommonHelper.getPaintHelper().getAltTexCoords();
        }
        
        lightingProgram.setMvpMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
        lightingProgram.bindTextureUnit(sourceTarget.getTextureId());
        lightingProgram.setFloat(alpha);
        lightingProgram.bindTexture(blitType.ordinal());
        lightingProgram.setPositionAttribute(vertexBuffer, 18);
        lightingProgram.setTexCoordAttribute(texCoordBuffer, 12);
        lightingProgram.setBoolParam2(false);
        lightingProgram.setBoolParam(false);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6);
        GlUtils.checkGlError();
        
        lightingProgram.unbind();
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        
        return new Rect((int) positions[0], (int) positions[1], (int) (positions[15] + 1.0f), (int) (positions[16] + 1.0f));
    }

    /**
     * Same draw as blitRegion, but with geometry supplied by the caller in both buffers. It
     * returns null, so callers get no bounds.
     */
    public RectF blitBuffers(GlRenderTarget sourceTarget, float alpha, boolean useBlend, PaintView.BlitType blitType, int blendMode, FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer) {
        GLES30.glViewport(0, 0, this.getWidth(), this.getHeight());
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.target.getFramebufferId());
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, this.target.getTextureId(), 0);
        
        LightingProgram lightingProgram = this.programs.getLightingProgram();
        lightingProgram.bind(this.layerIndex);
        GLES30.glEnable(GLES30.GL_BLEND);
        
        if (useBlend) {
            GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ZERO);
        }
        
        lightingProgram.setMvpMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
        lightingProgram.bindTextureUnit(sourceTarget.getTextureId());
        lightingProgram.setFloat(alpha);
        lightingProgram.bindTexture(blitType.ordinal());
        lightingProgram.setPositionAttribute(vertexBuffer, 18);
        lightingProgram.setTexCoordAttribute(texCoordBuffer, 12);
        lightingProgram.setBoolParam2(false);
        lightingProgram.setBoolParam(false);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6);
        GlUtils.checkGlError();
        
        lightingProgram.unbind();
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        
        return null;
    }

    /**
     * ColorUtil turns the packed colour into float RGBA for glClearColor. glClear ignores blending
     * and covers the whole attachment. The GL clear colour stays set afterwards.
     */
    public void clearTo(int color) {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.target.getFramebufferId());
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, this.target.getTextureId(), 0);
        float[] colorFloat = ColorUtil.toRgba(color);
        GLES30.glClearColor(colorFloat[0], colorFloat[1], colorFloat[2], colorFloat[3]);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
    }

    /**
     * Incremental stroke: starts from the path's start index, not from 0.
     */
    public Rect drawPath(HSJPath path, BrushModel.Brush.Builder brush, String texturePath, float scale) {
        return buildBrushStroke(path, brush, scale, texturePath, false);
    }

    public Rect drawPath(HSJPath path, BrushModel.Brush.Builder brush, String texturePath) {
        return drawPath(path, brush, texturePath, 1.0f);
    }

    /**
     * Builds a triangle fan centred on path point 0, adding the points from the start index to the
     * end index, and tracks their bounds. drawBlendedStroke then fills it and outlines it. The
     * returned box also includes the outline bounds. For an empty path it stays (0,0,0,0).
     */
    public Rect drawPathWithBuffers(int brushType, BrushModel.Brush.Builder brushSettings, HSJPath path, BrushModel.Brush.Builder blendSettings, LayerRenderer blendLayer, boolean snapToGrid, LayerRenderer strokeLayer) {
        Rect boundingBox = new Rect();
        int startIndex;
        
        // Version 2 and older start one index earlier, clamped at 0, so the fan overlaps the
        // previous segment.
        if (brushSettings.getVer() <= 2) {
            startIndex = Math.max(path.getStartIndex() - 1, 0);
        } else {
            startIndex = Math.max(path.getStartIndex(), 0);
        }
        
        int endIndex = path.getEndIndex();
        // Capacity in floats, one extra vertex for the centre: start 3 and end 8 give 18 floats,
        // which is the centre plus 5 points.
        int pointCount = ((endIndex - startIndex) + 1) * 3;
        this.strokeBuffers.ensureVertexCapacity(pointCount);
        
        int pathLength = path.getPointCount();
        if (pathLength > 0) {
            HSJPath.PathPoint startPoint = path.getPoint(0);
            this.strokeBuffers.vertexBuffer.put(startPoint.getX());
            this.strokeBuffers.vertexBuffer.put(startPoint.getY());
            this.strokeBuffers.vertexBuffer.put(0.0f);
            boundingBox.left = (int) startPoint.getX();
            boundingBox.top = (int) startPoint.getY();
            boundingBox.right = (int) Math.ceil(startPoint.getX());
            boundingBox.bottom = (int) Math.ceil(startPoint.getY());
        }
        
        int actualPointCount = 0;
        for (int i = startIndex; i < endIndex; i++) {
            // Index 0 is already stored as the fan centre, so it is not written twice.
            if (i != 0) {
                HSJPath.PathPoint point = path.getPoint(i);
                this.strokeBuffers.vertexBuffer.put(point.getX());
                this.strokeBuffers.vertexBuffer.put(point.getY());
                this.strokeBuffers.vertexBuffer.put(0.0f);
                boundingBox.left = (int) Math.min(point.getX(), boundingBox.left);
                boundingBox.top = (int) Math.min(point.getY(), boundingBox.top);
                // Right and bottom are rounded up, and left and top truncated, so fractional
                // points stay inside.
                boundingBox.right = (int) Math.ceil(Math.max(point.getX(), boundingBox.right));
                boundingBox.bottom = (int) Math.ceil(Math.max(point.getY(), boundingBox.bottom));
                actualPointCount++;
            }
        }
        
        drawBlendedStroke(brushType, brushSettings, actualPointCount, path, blendSettings, blendLayer, snapToGrid, boundingBox, strokeLayer);
        return boundingBox;
    }

    public GlRenderTarget getTarget() {
        return this.target;
    }

    /**
     * Draws this target's texture onto whatever framebuffer is bound; this method binds none.
     * Final alpha is alpha × scaleFactor: 0.5 × 0.8 gives 0.4.
     */
    public void drawTexture(float alpha, boolean useBlend, PaintView.BlitType blitType, float[] mvpMatrix, FloatBuffer vertexBuffer, boolean isScaled, FloatBuffer texCoordBuffer, LayerManager.RenderType renderType, int mergeType, boolean hasTint, int tintColor, float scaleFactor) {
        LightingProgram lightingProgram = this.programs.getLightingProgram();
        lightingProgram.bind(this.layerIndex);
        GLES30.glEnable(GLES30.GL_BLEND);
        
        float actualAlpha = alpha;
        // Without useBlend, BLEND applies the layer blend mode and MERGE applies its merge variant
        // (mergeType not 0). Any other render type turns blending off and forces alpha to 1 before
        // scaleFactor.
        if (!useBlend) {
            if (renderType == LayerManager.RenderType.BLEND) {
                CanvasCore.applyBlendMode(this.blendMode);
            } else if (renderType == LayerManager.RenderType.MERGE) {
                CanvasCore.applyMergeBlendMode(this.blendMode, mergeType != 0);
            } else {
                GLES30.glDisable(GLES30.GL_BLEND);
                actualAlpha = 1.0f;
            }
        } else {
            GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);
        }
        
        float finalAlpha = actualAlpha * scaleFactor;
        // Scaled draws sample with nearest filtering and switch back to linear after the draw.
        if (isScaled) {
            CanvasCore.setTextureFilter(this.target.getTextureId(), GLES30.GL_NEAREST);
        }
        
        lightingProgram.setMvpMatrix(mvpMatrix);
        lightingProgram.bindTextureUnit(this.target.getTextureId());
        lightingProgram.setFloat(finalAlpha);
        lightingProgram.bindTexture(blitType.ordinal());
        lightingProgram.setPositionAttribute(vertexBuffer, 18);
        lightingProgram.setTexCoordAttribute(texCoordBuffer, 12);
        lightingProgram.setBoolParam2(hasTint);
        lightingProgram.setBoolParam(false);
        
        // The tint colour is set only when tinting is on; otherwise the flag alone goes to the
        // shader.
        if (hasTint) {
            lightingProgram.setColor(ColorUtil.toRgba(tintColor));
        }
        
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6);
        GlUtils.checkGlError();
        
        lightingProgram.unbind();
        if (isScaled) {
            CanvasCore.setTextureFilter(this.target.getTextureId(), GLES30.GL_LINEAR);
        }
        GLES30.glDisable(GLES30.GL_BLEND);
    }

    /**
     * Draws the path points from the start index to the end index as a closed outline and returns
     * the shared dirtyRect padded by one pixel. When start equals end nothing is stored, and the
     * result is (−1, −1, 1, 1).
     */
    public Rect drawLinePath(HSJPath path, DrawModel.DrawLine.LineType lineType) {
        this.dirtyRect.setEmpty();
        int startIndex = path.getStartIndex();
        int endIndex = path.getEndIndex();
        int pointCount = (endIndex - startIndex) * 3;
        
        this.strokeBuffers.ensureVertexCapacity(pointCount);
        this.strokeBuffers.ensureColorCapacity((endIndex - startIndex) * 1);
        
        int actualPointCount = 0;
        boolean isFirstPoint = true;
        
        for (int i = startIndex; i < endIndex; i++) {
            HSJPath.PathPoint point = path.getPoint(i);
            this.strokeBuffers.vertexBuffer.put(point.getX());
            this.strokeBuffers.vertexBuffer.put(point.getY());
            this.strokeBuffers.vertexBuffer.put(0.0f);
            
            if (isFirstPoint) {
                this.dirtyRect.left = (int) point.getX();
                this.dirtyRect.top = (int) point.getY();
                this.dirtyRect.right = (int) Math.ceil(point.getX());
                this.dirtyRect.bottom = (int) Math.ceil(point.getY());
                isFirstPoint = false;
            } else {
                this.dirtyRect.left = (int) Math.min(point.getX(), this.dirtyRect.left);
                this.dirtyRect.top = (int) Math.min(point.getY(), this.dirtyRect.top);
                this.dirtyRect.right = (int) Math.ceil(Math.max(point.getX(), this.dirtyRect.right));
                this.dirtyRect.bottom = (int) Math.ceil(Math.max(point.getY(), this.dirtyRect.bottom));
            }
            
            // The path index is stored as each vertex's value in colorBuffer.
            this.strokeBuffers.colorBuffer.put(i);
            actualPointCount++;
        }
        
        drawLineStrokes(actualPointCount, lineType);
        this.dirtyRect.set(this.dirtyRect.left - 1, this.dirtyRect.top - 1, this.dirtyRect.right + 1, this.dirtyRect.bottom + 1);
        return this.dirtyRect;
    }

    /**
     * Draws this layer's texture with the alternate matrix and vertices onto whatever framebuffer
     * is bound, using premultiplied source-over. The solid path tints with the primary colour. The
     * other path passes both colours and the effect, invert and vertical flags to the four-texture
     * program.
     */
    public void drawStampLayer(int primaryColor, int secondaryColor, float alpha, boolean isSolid, boolean applyEffect, boolean invertColors, boolean isVertical) {
        if (isSolid) {
            TripleTextureProgram tripleTextureProgram = this.programs.getTripleTextureProgram();
            tripleTextureProgram.bind(this.layerIndex);
            GLES30.glEnable(GLES30.GL_BLEND);
            GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);
            tripleTextureProgram.setMatrix(CommonHelper.getPaintHelper().getAltMvpMatrix());
            tripleTextureProgram.bindTexture0(this.getTextureId());
            tripleTextureProgram.setFlag3(false);
            tripleTextureProgram.setFloat1(1.0f);
            tripleTextureProgram.setFloat0(alpha);
            tripleTextureProgram.setPositions(CommonHelper.getPaintHelper().getAltVertices(), 18);
            tripleTextureProgram.setTexCoords(CommonHelper.getPaintHelper().getTexCoordBuffer(), 12);
            tripleTextureProgram.setFlag1(true);
            tripleTextureProgram.setVec4(ColorUtil.toRgba(primaryColor));
            GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6);
            GlUtils.checkGlError();
            tripleTextureProgram.unbind();
            GLES30.glDisable(GLES30.GL_BLEND);
        } else {
            QuadTextureProgram quadTextureProgram = this.programs.getQuadTextureProgram();
            quadTextureProgram.bind(this.layerIndex);
            GLES30.glEnable(GLES30.GL_BLEND);
            GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA);
            quadTextureProgram.setMatrix(CommonHelper.getPaintHelper().getAltMvpMatrix());
            quadTextureProgram.bindTexture0(this.getTextureId());
            quadTextureProgram.setFlag0(false);
            quadTextureProgram.setFloat1(1.0f);
            quadTextureProgram.setFloat0(alpha);
            quadTextureProgram.setVec4A(ColorUtil.toRgba(secondaryColor));
            quadTextureProgram.setPositions(CommonHelper.getPaintHelper().getAltVertices(), 18);
            quadTextureProgram.setTexCoords(CommonHelper.getPaintHelper().getTexCoordBuffer(), 12);
            quadTextureProgram.setFlag1(true);
            quadTextureProgram.setVec4B(ColorUtil.toRgba(primaryColor));
            quadTextureProgram.setFlag2(false);
            quadTextureProgram.setFlag3(applyEffect);
            quadTextureProgram.setFlag4(invertColors);
            quadTextureProgram.setFlag5(isVertical);
            GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6);
            GlUtils.checkGlError();
            quadTextureProgram.unbind();
            GLES30.glDisable(GLES30.GL_BLEND);
        }
    }

    /**
     * Round trip through sourceLayer. The first pass replaces sourceLayer's texture with this
     * layer's, sampled through copy texture coordinates (transformMode 0) or alternate ones. The
     * second pass copies sourceLayer back into this layer with normal coordinates. This layer
     * therefore ends up carrying the texture-coordinate mapping.
     */
    public void mergeLayer(float alpha, LayerRenderer sourceLayer, int transformMode) {
        GLES30.glViewport(0, 0, this.getWidth(), this.getHeight());
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, sourceLayer.getTarget().getFramebufferId());
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, sourceLayer.getTarget().getTextureId(), 0);
        
        LightingProgram lightingProgram = this.programs.getLightingProgram();
        lightingProgram.bind(this.layerIndex);
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ZERO);
        
        FloatBuffer invertedTexCoords;
        if (transformMode == 0) {
            invertedTexCoords = CommonHelper.getPaintHelper().getCopyTexCoords();
        } else {
            invertedTexCoords = CommonHelper.getPaintHelper().getAltTexCoords();
        }
        
        CanvasCore.setTextureFilter(this.target.getTextureId(), GLES30.GL_NEAREST);
        
        CanvasCore paintHelper = CommonHelper.getPaintHelper();
        float[] matrix;
        // The canvas matrix is reused when this layer matches the canvas size; otherwise a matrix
        // is built for this size.
        if (this.getWidth() == paintHelper.getCanvasWidth() && this.getHeight() == paintHelper.getCanvasHeight()) {
            matrix = paintHelper.getMvpMatrix();
        } else {
            matrix = paintHelper.createMvpMatrix(this.getWidth(), this.getHeight());
        }
        
        lightingProgram.setMvpMatrix(matrix);
        lightingProgram.bindTextureUnit(this.target.getTextureId());
        lightingProgram.setFloat(1.0f);
        lightingProgram.bindTexture(PaintView.BlitType.NORMAL.ordinal());
        lightingProgram.setPositionAttribute(this.target.getVertexBuffer(), 18);
        lightingProgram.setTexCoordAttribute(invertedTexCoords, 12);
        lightingProgram.setBoolParam2(false);
        lightingProgram.setBoolParam(false);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
        
        CanvasCore.setTextureFilter(this.target.getTextureId(), GLES30.GL_LINEAR);
        FloatBuffer normalTexCoords = CommonHelper.getPaintHelper().getTexCoordBuffer();
        
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.target.getFramebufferId());
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, this.target.getTextureId(), 0);
        CanvasCore.setTextureFilter(sourceLayer.getTarget().getTextureId(), GLES30.GL_NEAREST);
        
        lightingProgram.setMvpMatrix(matrix);
        lightingProgram.bindTextureUnit(sourceLayer.getTarget().getTextureId());
        lightingProgram.bindTexture(PaintView.BlitType.NORMAL.ordinal());
        lightingProgram.setFloat(1.0f);
        lightingProgram.setPositionAttribute(sourceLayer.getTarget().getVertexBuffer(), 18);
        lightingProgram.setTexCoordAttribute(normalTexCoords, 12);
        lightingProgram.setBoolParam2(false);
        lightingProgram.setBoolParam(false);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6);
        lightingProgram.unbind();
        
        CanvasCore.setTextureFilter(sourceLayer.getTarget().getTextureId(), GLES30.GL_LINEAR);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        GLES30.glDisable(GLES30.GL_BLEND);
        // sourceLayer is invalidated because its content was overwritten in the first pass.
        sourceLayer.invalidate();
        GlUtils.checkGlError();
    }

    /**
     * Reads without a completeness check. Each int holds one pixel's four RGBA bytes, and the
     * buffer has width×height ints.
     */
    public IntBuffer readPixelsInt(int x, int y, int width, int height) {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.target.getFramebufferId());
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, this.target.getTextureId(), 0);
        IntBuffer pixelBuffer = IntBuffer.allocate(width * height);
        GLES30.glReadPixels(x, y, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixelBuffer);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        return pixelBuffer;
    }

    public DrawModel.LayerInfo.BlendMode getBlendMode() {
        return this.blendMode;
    }

    /**
     * Replaces this layer with a two-texture combination of the given layers over the full canvas
     * quad. invertColors is passed to the program flag. Both inputs sample with nearest filtering
     * during the draw.
     */
    public void compositeLayers(Layer layer1, Layer layer2, boolean invertColors) {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.target.getFramebufferId());
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, this.target.getTextureId(), 0);
        
        DualTextureProgram dualTextureProgram = this.programs.getDualTextureProgram();
        dualTextureProgram.bind(this.layerIndex);
        GLES30.glViewport(0, 0, this.getWidth(), this.getHeight());
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ZERO);
        
        CanvasCore.setTextureFilter(layer1.getTextureId(), GLES30.GL_NEAREST);
        CanvasCore.setTextureFilter(layer2.getTextureId(), GLES30.GL_NEAREST);
        
        dualTextureProgram.setFlag(invertColors);
        dualTextureProgram.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
        dualTextureProgram.setTexture0(layer1.getTextureId());
        dualTextureProgram.setTexture1(layer2.getTextureId());
        dualTextureProgram.setPositionBuffer(CommonHelper.getPaintHelper().getVertexBuffer(), 18);
        dualTextureProgram.setTexCoordBuffer(CommonHelper.getPaintHelper().getTexCoordBuffer(), 12);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6);
        dualTextureProgram.unbind();
        
        CanvasCore.setTextureFilter(layer1.getTextureId(), GLES30.GL_LINEAR);
        CanvasCore.setTextureFilter(layer2.getTextureId(), GLES30.GL_LINEAR);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        GLES30.glDisable(GLES30.GL_BLEND);
    }

    /**
     * Turns a top-origin rect into GL bottom-origin rows. Height 1000 with top 100 and bottom 300
     * reads from y 700 for 200 rows. A null region reads everything.
     */
    public byte[] readPixels(Rect region) {
        return region != null ? readBytes(region.left, this.target.getHeight() - region.bottom, region.width(), region.height()) : readAllPixels();
    }

    public byte[] readAllPixels() {
        return readBytes(0, 0, this.target.getWidth(), this.target.getHeight());
    }

    /**
     * Returns null when the framebuffer is incomplete.
     */
    public byte[] readBytes(int x, int y, int width, int height) {
        ByteBuffer buffer = readByteBuffer(x, y, width, height);
        return buffer != null ? buffer.array() : null;
    }

    /**
     * Fills the caller's buffer from position 0, or a new width×height buffer when none is given.
     * If the framebuffer is incomplete, the given buffer comes back unfilled, or null when none
     * was given.
     */
    public IntBuffer readIntRect(int x, int y, int width, int height, IntBuffer pixelBuffer) {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.target.getFramebufferId());
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, this.target.getTextureId(), 0);
        IntBuffer resultBuffer = pixelBuffer;
        int framebufferStatus = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
        
        if (framebufferStatus == GLES30.GL_FRAMEBUFFER_COMPLETE) {
            GLES30.glViewport(0, 0, this.target.getWidth(), this.target.getHeight());
            if (resultBuffer == null) {
                resultBuffer = IntBuffer.allocate(width * height);
            }
            resultBuffer.position(0);
            GLES30.glReadPixels(x, y, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, resultBuffer);
        }
        
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        return resultBuffer;
    }

    public ByteBuffer readByteBuffer(int x, int y, int width, int height) {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.target.getFramebufferId());
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, this.target.getTextureId(), 0);
        ByteBuffer pixelBuffer = null;
        int framebufferStatus = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
        
        if (framebufferStatus == GLES30.GL_FRAMEBUFFER_COMPLETE) {
            GLES30.glViewport(0, 0, this.target.getWidth(), this.target.getHeight());
            // A heap buffer of 4 bytes per pixel, so readBytes can return its backing array.
            pixelBuffer = ByteBuffer.allocate(width * height * 4);
            GLES30.glReadPixels(x, y, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixelBuffer);
        }
        
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        return pixelBuffer;
    }

    /**
     * Renders this layer into maskLayer's texture through maskLayer's framebuffer, then reads the
     * region from it. maskLayer's previous content is cleared. region.left and region.top are used
     * as GL coordinates with no row flip. pixelBuffer needs width×height×4 bytes and a backing
     * array.
     */
    public byte[] readRegionTo(Rect region, ByteBuffer pixelBuffer, LayerRenderer maskLayer) {
        int regionWidth = region.width();
        int regionHeight = region.height();
        
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, maskLayer.getTarget().getFramebufferId());
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, maskLayer.getTextureId(), 0);
        byte[] resultBytes = null;
        int framebufferStatus = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);
        
        if (framebufferStatus == GLES30.GL_FRAMEBUFFER_COMPLETE) {
            GLES30.glViewport(0, 0, maskLayer.getWidth(), maskLayer.getHeight());
            GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
            
            float[] matrix = CommonHelper.getPaintHelper().getMvpMatrix();
            FloatBuffer vertexBuffer = CommonHelper.getPaintHelper().getCaptureVertices();
            FloatBuffer texCoordBuffer = CommonHelper.getPaintHelper().getCaptureTexCoords();
            drawTexture(1.0f, true, PaintView.BlitType.CAPTURE, matrix, vertexBuffer, false, texCoordBuffer, LayerManager.RenderType.BLEND, 0, false, 0, 1.0f);
            
            pixelBuffer.position(0);
            GLES30.glReadPixels(region.left, region.top, regionWidth, regionHeight, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixelBuffer);
            resultBytes = pixelBuffer.array();
        }
        
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        return resultBytes;
    }

    public int getTextureId() {
        return this.target.getTextureId();
    }

    /**
     * Returns 0 instead of throwing when there is no target.
     */
    public int getWidth() {
        GlRenderTarget currentTarget = this.target;
        return currentTarget != null ? currentTarget.getWidth() : 0;
    }

    public void setBlendMode(DrawModel.LayerInfo.BlendMode blendMode) {
        this.blendMode = blendMode;
    }

    public int getHeight() {
        GlRenderTarget currentTarget = this.target;
        return currentTarget != null ? currentTarget.getHeight() : 0;
    }

    /**
     * Passes the raw capture, or null if the framebuffer was incomplete, to
     * CanvasCore.convertPixels with the flag true.
     */
    public int[] readIntPixels(int width, int height, int mode) {
        int[] capturedPixels = captureLayerPixels(width, height, mode);
        return CanvasCore.convertPixels(capturedPixels, width, height, true);
    }

    /**
     * Two-pass stroke merge on the framebuffer the caller already bound. The effect program mixes
     * stroke, mask, shape and this layer into outputLayer at full size. The lighting program then
     * copies outputLayer back into this layer at the scaled size. Blending is off in both passes,
     * so each one overwrites. This layer's texture is still attached on return.
     */
    public void mergeStroke(DrawModel.DrawLine.LineType lineType, LayerRenderer strokeLayer, LayerRenderer maskLayer, LayerRenderer shapeLayer, LayerRenderer outputLayer, BrushModel.Brush.Builder brush, LayerManager.RenderParams renderParams, FloatBuffer texCoordBuffer, float strokeOpacity, float opacity, float secondaryOpacity, boolean alphaLock, boolean clipping, int blendModeIndex, int clipMode, boolean locked, int color) {
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, outputLayer.getTextureId(), 0);
        
        EffectProgram effectProgram = this.programs.getEffectProgram();
        effectProgram.bind(this.layerIndex);
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glViewport(0, 0, renderParams.fullWidth, renderParams.fullHeight);
        
        CanvasCore.setTextureFilter(strokeLayer.getTextureId(), GLES30.GL_NEAREST);
        CanvasCore.setTextureFilter(maskLayer.getTextureId(), GLES30.GL_NEAREST);
        CanvasCore.setTextureFilter(shapeLayer.getTextureId(), GLES30.GL_NEAREST);
        
        // When output and this layer are the same size, this layer samples nearest in the first
        // pass and outputLayer samples nearest in the second.
        boolean isFullSize = outputLayer.getWidth() == getWidth() && outputLayer.getHeight() == getHeight();
        if (isFullSize) {
            CanvasCore.setTextureFilter(getTextureId(), GLES30.GL_NEAREST);
        }
        
        // Shape colour applies only when the brush asks for it and the line type is neither
        // SALIXLEAF nor SALIXLEAF_SOLID.
        boolean shouldApplyShapeColor = brush.getShapeColor() && lineType != DrawModel.DrawLine.LineType.SALIXLEAF && lineType != DrawModel.DrawLine.LineType.SALIXLEAF_SOLID;
        effectProgram.setMatrix(renderParams.fullMatrix);
        effectProgram.setTexture0(strokeLayer.getTextureId());
        effectProgram.setTexture1(maskLayer.getTextureId());
        effectProgram.setTexture2(shapeLayer.getTextureId());
        effectProgram.setTexture3(getTextureId());
        effectProgram.setOptionC(true);
        effectProgram.setStrength(strokeOpacity);
        effectProgram.setAmount(opacity);
        effectProgram.setRatio(secondaryOpacity);
        effectProgram.setCount(blendModeIndex);
        effectProgram.setIndex(LayerManager.MergeType.STROKE.ordinal());
        effectProgram.setPositions(renderParams.fullVertices, 18);
        effectProgram.setTexCoords(texCoordBuffer, 12);
        effectProgram.setOptionF(alphaLock);
        effectProgram.setOptionB(clipping);
        effectProgram.setLevel(clipMode);
        effectProgram.setOptionE(locked);
        effectProgram.setColor(ColorUtil.toRgba(color));
        effectProgram.setOptionG(shouldApplyShapeColor);
        effectProgram.setOptionD(brush.getUseShape());
        // Any hollow value above 0 turns on the hollow path in the shader.
        effectProgram.setOptionI(brush.getHollowVal() > 0.0f);
        effectProgram.setOptionH(brush.getEraser());
        
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6);
        GlUtils.checkGlError();
        effectProgram.unbind();
        
        CanvasCore.setTextureFilter(strokeLayer.getTextureId(), GLES30.GL_LINEAR);
        CanvasCore.setTextureFilter(maskLayer.getTextureId(), GLES30.GL_LINEAR);
        CanvasCore.setTextureFilter(shapeLayer.getTextureId(), GLES30.GL_LINEAR);
        
        if (isFullSize) {
            CanvasCore.setTextureFilter(getTextureId(), GLES30.GL_LINEAR);
            CanvasCore.setTextureFilter(outputLayer.getTextureId(), GLES30.GL_NEAREST);
        }
        
        // Second pass: this layer becomes the render target and outputLayer the source.
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, getTextureId(), 0);
        GLES30.glViewport(0, 0, renderParams.scaledWidth, renderParams.scaledHeight);
        
        LightingProgram lightingProgram = this.programs.getLightingProgram();
        lightingProgram.bind(this.layerIndex);
        lightingProgram.setMvpMatrix(renderParams.scaledMatrix);
        lightingProgram.bindTextureUnit(outputLayer.getTextureId());
        lightingProgram.setFloat(1.0f);
        lightingProgram.bindTexture(PaintView.BlitType.NORMAL.ordinal());
        lightingProgram.setPositionAttribute(renderParams.scaledVertices, 18);
        lightingProgram.setTexCoordAttribute(texCoordBuffer, 12);
        lightingProgram.setBoolParam2(false);
        lightingProgram.setBoolParam(false);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6);
        GlUtils.checkGlError();
        lightingProgram.unbind();
        
        if (isFullSize) {
            CanvasCore.setTextureFilter(outputLayer.getTextureId(), GLES30.GL_LINEAR);
        }
    }

    /**
     * Layer merge of sourceLayer and this layer into outputLayer, then back into this layer. Each
     * pass uses the full or scaled viewport, matrix and vertices according to its own target size.
     * With full 2000×2000 and scaled 1000×1000, a 1000×1000 output uses the scaled set in the
     * first pass.
     */
    public void mergeResized(LayerRenderer sourceLayer, LayerRenderer outputLayer, float opacity, LayerManager.RenderParams renderParams, FloatBuffer texCoordBuffer, float secondaryOpacity, boolean clipping, int blendModeIndex, int clipMode, boolean locked) {
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, outputLayer.getTextureId(), 0);
        
        EffectProgram effectProgram = this.programs.getEffectProgram();
        effectProgram.bind(this.layerIndex);
        GLES30.glDisable(GLES30.GL_BLEND);
        
        // Checked apart from selfIsFullSize because the two passes draw into different targets.
        boolean outputIsFullSize = outputLayer.getWidth() == renderParams.fullWidth && outputLayer.getHeight() == renderParams.fullHeight;
        boolean selfIsFullSize = getWidth() == renderParams.fullWidth && getHeight() == renderParams.fullHeight;
        if (outputIsFullSize) {
            GLES30.glViewport(0, 0, renderParams.fullWidth, renderParams.fullHeight);
        } else {
            GLES30.glViewport(0, 0, renderParams.scaledWidth, renderParams.scaledHeight);
        }
        
        CanvasCore.setTextureFilter(sourceLayer.getTextureId(), GLES30.GL_NEAREST);
        boolean isSameSize = outputLayer.getWidth() == getWidth() && outputLayer.getHeight() == getHeight();
        if (isSameSize) {
            CanvasCore.setTextureFilter(getTextureId(), GLES30.GL_NEAREST);
        }
        
        effectProgram.setMatrix(outputIsFullSize ? renderParams.fullMatrix : renderParams.scaledMatrix);
        effectProgram.setTexture2(sourceLayer.getTextureId());
        effectProgram.setTexture3(getTextureId());
        effectProgram.setOptionC(false);
        effectProgram.setAmount(opacity);
        effectProgram.setRatio(secondaryOpacity);
        effectProgram.setCount(blendModeIndex);
        effectProgram.setIndex(LayerManager.MergeType.LAYER.ordinal());
        effectProgram.setPositions(outputIsFullSize ? renderParams.fullVertices : renderParams.scaledVertices, 18);
        effectProgram.setTexCoords(texCoordBuffer, 12);
        effectProgram.setOptionB(clipping);
        effectProgram.setLevel(clipMode);
        effectProgram.setOptionE(locked);
        effectProgram.setOptionH(false);
        
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6);
        GlUtils.checkGlError();
        effectProgram.unbind();
        
        CanvasCore.setTextureFilter(sourceLayer.getTextureId(), GLES30.GL_LINEAR);
        if (isSameSize) {
            CanvasCore.setTextureFilter(getTextureId(), GLES30.GL_LINEAR);
            CanvasCore.setTextureFilter(outputLayer.getTextureId(), GLES30.GL_NEAREST);
        }
        
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, getTextureId(), 0);
        if (selfIsFullSize) {
            GLES30.glViewport(0, 0, renderParams.fullWidth, renderParams.fullHeight);
        } else {
            GLES30.glViewport(0, 0, renderParams.scaledWidth, renderParams.scaledHeight);
        }
        
        LightingProgram lightingProgram = this.programs.getLightingProgram();
        lightingProgram.bind(this.layerIndex);
        lightingProgram.setMvpMatrix(selfIsFullSize ? renderParams.fullMatrix : renderParams.scaledMatrix);
        lightingProgram.bindTextureUnit(outputLayer.getTextureId());
        lightingProgram.setFloat(1.0f);
        lightingProgram.bindTexture(PaintView.BlitType.NORMAL.ordinal());
        lightingProgram.setPositionAttribute(selfIsFullSize ? renderParams.fullVertices : renderParams.scaledVertices, 18);
        lightingProgram.setTexCoordAttribute(texCoordBuffer, 12);
        lightingProgram.setBoolParam2(false);
        lightingProgram.setBoolParam(false);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6);
        GlUtils.checkGlError();
        lightingProgram.unbind();
        
        if (isSameSize) {
            CanvasCore.setTextureFilter(outputLayer.getTextureId(), GLES30.GL_LINEAR);
        }
    }

    /**
     * Binds this layer's framebuffer but attaches outputLayer's texture. The effect program writes
     * the merge of sourceLayer and this layer into it at this layer's size. It then copies
     * outputLayer back over this layer with blitToTarget in replace mode.
     */
    public void mergeLayers(LayerRenderer sourceLayer, LayerRenderer outputLayer, float opacity, float secondaryOpacity, boolean clipping, int blendModeIndex, int clipMode, boolean locked) {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.target.getFramebufferId());
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, outputLayer.getTextureId(), 0);
        
        EffectProgram effectProgram = this.programs.getEffectProgram();
        effectProgram.bind(this.layerIndex);
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glViewport(0, 0, getWidth(), getHeight());
        
        CanvasCore.setTextureFilter(this.target.getTextureId(), GLES30.GL_NEAREST);
        CanvasCore.setTextureFilter(sourceLayer.getTarget().getTextureId(), GLES30.GL_NEAREST);
        
        FloatBuffer texCoordBuffer = CommonHelper.getPaintHelper().getTexCoordBuffer();
        effectProgram.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
        effectProgram.setTexture2(sourceLayer.getTextureId());
        effectProgram.setTexture3(getTextureId());
        effectProgram.setOptionC(false);
        effectProgram.setAmount(opacity);
        effectProgram.setRatio(secondaryOpacity);
        effectProgram.setCount(blendModeIndex);
        effectProgram.setIndex(LayerManager.MergeType.LAYER.ordinal());
        effectProgram.setPositions(CommonHelper.getPaintHelper().getVertexBuffer(), 18);
        effectProgram.setTexCoords(texCoordBuffer, 12);
        effectProgram.setOptionB(clipping);
        effectProgram.setLevel(clipMode);
        effectProgram.setOptionE(locked);
        effectProgram.setOptionH(false);
        
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 6);
        GlUtils.checkGlError();
        effectProgram.unbind();
        
        CanvasCore.setTextureFilter(this.target.getTextureId(), GLES30.GL_LINEAR);
        CanvasCore.setTextureFilter(sourceLayer.getTarget().getTextureId(), GLES30.GL_LINEAR);
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, 0, 0);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        
        CanvasCore.setTextureFilter(outputLayer.getTextureId(), GLES30.GL_NEAREST);
        // Changes the shared paint helper's canvas size to the output size; later users of the
        // helper see that size.
        CommonHelper.getPaintHelper().setCanvasSize(outputLayer.getWidth(), outputLayer.getHeight(), true);
        // useBlend false makes blitQuad invalidate this layer and overwrite it. Blend mode 0
        // selects the normal texture coordinates.
        blitToTarget(outputLayer.getTarget(), 1.0f, false, PaintView.BlitType.NORMAL, 0);
        CanvasCore.setTextureFilter(outputLayer.getTextureId(), GLES30.GL_LINEAR);
    }

    /**
     * Creates the target on first use; later calls resize it in place.
     */
    public void resize(int width, int height) {
        GlRenderTarget currentTarget = this.target;
        if (currentTarget == null) {
            this.target = new GlRenderTarget(width, height);
        } else {
            currentTarget.resize(width, height);
        }
        
        // The matrix is ortho × translate(0, h) × scale(1, −1), so pixel y becomes h − y before
        // projection. Row 0 maps to the top of clip space, and row h to the bottom.
        Matrix.setIdentityM(this.mvpMatrix, 0);
        Matrix.orthoM(this.mvpMatrix, 0, 0.0f, width, 0.0f, height, -1.0f, 1.0f);
        Matrix.translateM(this.mvpMatrix, 0, 0.0f, height, 0.0f);
        Matrix.scaleM(this.mvpMatrix, 0, 1.0f, -1.0f, 1.0f);
    }

    /**
     * The buffer must hold width×height×4 bytes for the whole texture.
     */
    public void uploadPixels(ByteBuffer pixelBuffer) {
        uploadRegion(pixelBuffer, 0, 0, this.target.getWidth(), this.target.getHeight());
    }

    /**
     * A null buffer does nothing. The buffer is rewound before the upload, and texture unit
     * binding 0 is restored afterwards.
     */
    public void uploadRegion(ByteBuffer pixelBuffer, int x, int y, int width, int height) {
        if (pixelBuffer == null) {
            return;
        }
        
        GLES30.glViewport(0, 0, this.target.getWidth(), this.target.getHeight());
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, this.target.getTextureId());
        pixelBuffer.position(0);
        GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, x, y, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixelBuffer);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GlUtils.checkGlError();
    }

    /**
     * Flips a top-origin rect to texture rows, the same way readPixels does: height 1000 with
     * bottom 300 uploads from row 700. A null region uploads the whole texture.
     */
    public void uploadRect(ByteBuffer pixelBuffer, Rect region) {
        if (region != null) {
            uploadRegion(pixelBuffer, region.left, this.target.getHeight() - region.bottom, region.width(), region.height());
        } else {
            uploadPixels(pixelBuffer);
        }
    }

    /**
     * Same as uploadRegion, but each int holds one pixel's RGBA bytes.
     */
    public void uploadIntRegion(IntBuffer pixelBuffer, int x, int y, int width, int height) {
        if (pixelBuffer == null) {
            return;
        }
        
        GLES30.glViewport(0, 0, this.target.getWidth(), this.target.getHeight());
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, this.target.getTextureId());
        pixelBuffer.position(0);
        GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, x, y, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, pixelBuffer);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        GlUtils.checkGlError();
    }
}
