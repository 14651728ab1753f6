/*
 * Applies GPU image filters between two layer renderers using OpenGL ES 3.0. Ten of the twelve
 * methods share one sequence: set the viewport to dstRenderer's size, attach srcRenderer's texture
 * to the framebuffer shared through CommonHelper's paint helper, draw dstRenderer's texture
 * through an EffectManager program as six vertices, detach and unbind, then set the canvas size
 * and call dstRenderer.blitToTarget with srcRenderer's target. applyGaussianBlur instead renders
 * back and forth between the two textures and ends without a blit. applyBloom chains a brightness
 * pass, repeated blurs and an additive composite. Every program is bound with the filterType given
 * at construction, and GL calls need a current context on the calling thread.
 */
package cn.galnotia.draw.paint.utils;

import static android.opengl.GLES30.*;

import cn.galnotia.draw.common.CommonHelper;
import cn.galnotia.draw.paint.LayerRenderer;
import cn.galnotia.draw.paint.PaintView;
import cn.galnotia.draw.paint.shader.LightingProgram;
import cn.galnotia.draw.paint.gl.programs.AlphaTextureProgram;
import cn.galnotia.draw.paint.gl.programs.BlendProgram;
import cn.galnotia.draw.paint.gl.programs.FadeProgram;
import cn.galnotia.draw.paint.gl.programs.FilterProgram;
import cn.galnotia.draw.paint.gl.programs.GlowProgram;
import cn.galnotia.draw.paint.gl.programs.OffsetProgram;
import cn.galnotia.draw.paint.gl.programs.OffsetProgram2;
import cn.galnotia.draw.paint.gl.programs.OpacityProgram;
import cn.galnotia.draw.paint.gl.programs.SimpleTextureProgram;
import cn.galnotia.draw.paint.gl.programs.TextureAlphaProgram;
import cn.galnotia.draw.paint.gl.programs.TextureProgram;
import cn.galnotia.draw.paint.gl.programs.WeightedBlurProgram;
import cn.galnotia.draw.paint.layer.Layer;
import cn.galnotia.draw.paint.manager.EffectManager;
import cn.galnotia.draw.paint.manager.PaintResources;
import cn.galnotia.draw.paint.model.LayerAction;

/**
 * 图层滤镜渲染工具类
 * 负责将各种滤镜效果应用到图层上
 */
public class LayerFilterRenderer {

    /**
     * Program variant selector passed to bind() of every program used in this class; it is set
     * only by the constructor.
     */
    private int filterType;

    public LayerFilterRenderer(int filterType) {
        this.filterType = filterType;
    }

    /**
     * 应用透明度滤镜
     */
    public void applyOpacityFilter(LayerRenderer dstRenderer, LayerRenderer srcRenderer, float param) {
        glViewport(0, 0, dstRenderer.getWidth(), dstRenderer.getHeight());
        glBindFramebuffer(GL_FRAMEBUFFER, CommonHelper.getPaintHelper().getFramebuffer());
        // srcRenderer's texture becomes the render target and dstRenderer's texture, bound below,
        // is the input, so data flows from dst into src despite the parameter names.
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, srcRenderer.getTextureId(), 0);

        // If the attachment is incomplete the draw is skipped, but the detach, unbind and blit
        // below still run.
        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE) {
            // Blending off makes the draw replace the target's pixels instead of mixing with them.
            glDisable(GL_BLEND);

            FadeProgram program = EffectManager.getInstance().getFadeProgram();
            program.bind(filterType);
            // Matrix, vertex and texture-coordinate buffers all come from the shared paint helper,
            // so every filter here draws the same geometry.
            program.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
            program.setPositions(CommonHelper.getPaintHelper().getVertexBuffer(), 18);
            program.setTexCoords(CommonHelper.getPaintHelper().getTexCoordBuffer(), 12);
            program.bindTexture(dstRenderer.getTextureId());
            // param goes to setTranslate, while dstRenderer's width and height are passed as
            // strength and scale, in that order.
            program.setTranslate(param);
            program.setStrength(dstRenderer.getWidth());
            program.setScale(dstRenderer.getHeight());
            // Six vertices drawn as GL_TRIANGLES form two triangles.
            glDrawArrays(GL_TRIANGLES, 0, 6);
            program.unbind();
        }

        // Detaching leaves the shared framebuffer without a color attachment, so a later draw
        // through it cannot land in srcRenderer's texture.
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);

        // The canvas is sized to dstRenderer before dstRenderer blits to srcRenderer's target at
        // full opacity with the NORMAL blit type; every single-pass method ends with this same
        // pair of calls.
        CommonHelper.getPaintHelper().setCanvasSize(dstRenderer.getWidth(), dstRenderer.getHeight(), true);
        dstRenderer.blitToTarget(srcRenderer.getTarget(), 1.0f, false, PaintView.BlitType.NORMAL, 0);
    }


    /**
     * 应用高斯模糊滤镜
     */
    public void applyGaussianBlur(LayerRenderer dstRenderer, LayerRenderer srcRenderer, int count, int type, boolean flush) {
        // Runs two passes: dstRenderer's texture is drawn into srcRenderer's with
        // setEnabled(true), then srcRenderer's is drawn back into dstRenderer's with
        // setEnabled(false), so the result ends in dstRenderer's texture. type must be zero or
        // more because it sizes the weight array. count goes to setAlpha on both passes, and flush
        // reaches setInverted only on the second. No canvas blit follows, so callers read the
        // texture directly.
        glViewport(0, 0, dstRenderer.getWidth(), dstRenderer.getHeight());
        glBindFramebuffer(GL_FRAMEBUFFER, CommonHelper.getPaintHelper().getFramebuffer());
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, srcRenderer.getTextureId(), 0);

        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE) {
            // kernel radius is the second int parameter
            float[] weights = new float[type + 1];
            // ratio is the Gaussian's standard deviation, so each weight is exp(-i²/8) /
            // (2·√(2π)).
            float ratio = 2;
            float sum = 0;
            for (int i = 0; i <= type; i++) {
                weights[i] = (float) (
                        1 / (ratio * Math.sqrt(2 * Math.PI))
                        * Math.pow(Math.E, -Math.pow(i, 2) / (2 * Math.pow(ratio, 2)))
                );

                // The array holds one side of a symmetric kernel: tap 0 is the center and counts
                // once, and each other tap stands for two mirrored taps and counts twice.
                if (0 == i) {
                    sum = sum + weights[i];
                } else {
                    sum = sum + 2 * weights[i];
                }
            }

            // A truncated kernel sums below 1, so the shortfall is spread evenly over all 2*type+1
            // taps. Example type=1: w0≈0.1995 and w1≈0.1760 give a sum of ≈0.5515. The deficit
            // 0.4485/3≈0.1495 makes w0≈0.3490 and w1≈0.3255, and 0.3490+2·0.3255≈1.0. With type=0
            // the single weight becomes 1.
            if (sum < 1) {
                float weight = 1f - sum;
                float n = 2 * type + 1;
                weight /= n;

                for (int i = 0; i <= type; i++) {
                    weights[i] = weights[i] + weight;
                }
            }

            glDisable(GL_BLEND);
            // The same bound program serves both passes and is unbound only after the second.
            BlendProgram program = EffectManager.getInstance().getBlendProgram();
            program.bind(filterType);
            program.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
            program.setPosition(CommonHelper.getPaintHelper().getVertexBuffer(), 18);
            program.setTexCoord(CommonHelper.getPaintHelper().getTexCoordBuffer(), 12);
            // First pass: setEnabled(true) and never inverted, whatever flush is.
            program.setEnabled(true);
            program.setAlpha(count);
            program.bindTexture(dstRenderer.getTextureId());
            program.setMode(type);
            program.setWeights(weights);
            program.setInverted(false);
            glDrawArrays(GL_TRIANGLES, 0, 6);

            // Attaching dstRenderer's texture while sampling srcRenderer's makes the second pass
            // read the first pass's output.
            glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, dstRenderer.getTextureId(), 0);
            // If this attachment is incomplete, the first pass's output stays in srcRenderer's
            // texture and dstRenderer's texture is left unchanged.
            if (glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE) {
                program.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
                program.setPosition(CommonHelper.getPaintHelper().getVertexBuffer(), 18);
                program.setTexCoord(CommonHelper.getPaintHelper().getTexCoordBuffer(), 12);
                program.setEnabled(false);
                program.setAlpha(count);
                program.bindTexture(srcRenderer.getTextureId());
                program.setMode(type);
                program.setWeights(weights);
                program.setInverted(flush);
                glDrawArrays(GL_TRIANGLES, 0, 6);
            }
            program.unbind();
        }

        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
    }

    /**
     * 应用Bloom滤镜
     */
    public void applyBloom(Layer layer, LayerRenderer dstRenderer, LayerRenderer srcRenderer, LayerAction.FilterAction.BloomParams.Builder bloomParams, boolean flush) {

        // Viewport and passes use the layer's size, not the renderers'. dstRenderer's texture is
        // drawn into srcRenderer's with alpha set to lighten. srcRenderer's texture is then
        // blurred repeatedly, and the blur result is added onto the layer's texture when flush is
        // set, or onto dstRenderer's texture otherwise.
        glViewport(0, 0, layer.getWidth(), layer.getHeight());
        glBindFramebuffer(GL_FRAMEBUFFER, CommonHelper.getPaintHelper().getFramebuffer());
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, srcRenderer.getTextureId(), 0);

        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE) {
            glDisable(GL_BLEND);

            OpacityProgram program = EffectManager.getInstance().getOpacityProgram();
            program.bind(filterType);
            program.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
            program.setPositions(CommonHelper.getPaintHelper().getVertexBuffer(), 18);
            program.setTexCoords(CommonHelper.getPaintHelper().getTexCoordBuffer(), 12);
            program.bindTexture(dstRenderer.getTextureId());
            program.setAlpha(bloomParams.getLighten());
            glDrawArrays(GL_TRIANGLES, 0, 6);
            program.unbind();
        }

        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);

        // Runs getSpreadten()+1 blurs, each with kernel radius 1 and the loop index as count. The
        // renderers are passed swapped, so each blur first reads srcRenderer's texture and leaves
        // its result back in it. Only the last call gets flush=true. Example: spreadten 3 gives
        // counts 0, 1, 2, 3 with the last one flushed, and a negative spreadten skips blurring.
        for (int i = 0; i <= bloomParams.getSpreadten(); i++) {
            //说明是最后一个结果
            if (i == bloomParams.getSpreadten()) {
                applyGaussianBlur(srcRenderer, dstRenderer, i, 1, true);
            } else {
                applyGaussianBlur(srcRenderer, dstRenderer, i, 1, false);
            }
        }
        // Without flush, dstRenderer is first blitted to the layer's own target; the additive pass
        // below then draws into dstRenderer's texture.
        if (!flush) {
            CommonHelper.getPaintHelper().setCanvasSize(dstRenderer.getWidth(), dstRenderer.getHeight(), true);
            dstRenderer.blitToTarget(layer.getRenderer().getTarget(), 1.0f, false, PaintView.BlitType.NORMAL, 0);
        }
        glBindFramebuffer(GL_FRAMEBUFFER, CommonHelper.getPaintHelper().getFramebuffer());
        // Target of the additive composite: the layer's own texture when flush is set, else
        // dstRenderer's texture.
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, flush ? layer.getTextureId() : dstRenderer.getTextureId(), 0);

        LightingProgram blendPainting = PaintResources.getInstance().getLightingProgram();
        blendPainting.bind(filterType);
        glEnable(GL_BLEND);
        // GL_ONE, GL_ONE adds the blurred colors to what the target already holds, so the glow
        // only brightens it.
        glBlendFunc(GL_ONE, GL_ONE);

        // The viewport is set again because each applyGaussianBlur call above sets it to
        // srcRenderer's size.
        glViewport(0, 0, layer.getWidth(), layer.getHeight());
        blendPainting.setMvpMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
        // The blurred result, now in srcRenderer's texture, is the input of this composite.
        blendPainting.bindTextureUnit(srcRenderer.getTextureId());
        blendPainting.setFloat(1f);
        // This bindTexture call receives the NORMAL blit type's ordinal, not a texture id.
        blendPainting.bindTexture(PaintView.BlitType.NORMAL.ordinal());
        blendPainting.setPositionAttribute(CommonHelper.getPaintHelper().getVertexBuffer(), 18);
        blendPainting.setTexCoordAttribute(CommonHelper.getPaintHelper().getTexCoordBuffer(), 12);
        blendPainting.setBoolParam2(false);
        blendPainting.setBoolParam(false);
        glDrawArrays(GL_TRIANGLES, 0, 6);
        blendPainting.unbind();
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);


        // Blending is turned back off after the additive pass, leaving the state the other methods
        // here also set.
        glDisable(GL_BLEND);
        GlUtils.flush();
    }

    /**
     * 应用图层复制滤镜
     */
    public void applyCopyFilter(LayerRenderer dstRenderer, LayerRenderer srcRenderer) {
        // Same single-pass sequence as applyOpacityFilter with no parameters: SimpleTextureProgram
        // draws dstRenderer's texture into srcRenderer's.
        glViewport(0, 0, dstRenderer.getWidth(), dstRenderer.getHeight());
        glBindFramebuffer(GL_FRAMEBUFFER, CommonHelper.getPaintHelper().getFramebuffer());
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D,
                srcRenderer.getTextureId(), 0);

        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE) {
            glDisable(GL_BLEND);

            SimpleTextureProgram simpleTextureProgram = EffectManager.getInstance().getSimpleTextureProgram();
            simpleTextureProgram.bind(filterType);
            simpleTextureProgram.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
            simpleTextureProgram.setPosition(CommonHelper.getPaintHelper().getVertexBuffer(), 18);
            simpleTextureProgram.setTexCoord(CommonHelper.getPaintHelper().getTexCoordBuffer(), 12);
            simpleTextureProgram.bindTexture(dstRenderer.getTextureId());
            glDrawArrays(GL_TRIANGLES, 0, 6);
            simpleTextureProgram.unbind();
        }

        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);

        CommonHelper.getPaintHelper().setCanvasSize(dstRenderer.getWidth(), dstRenderer.getHeight(), true);
        dstRenderer.blitToTarget(srcRenderer.getTarget(), 1.0f, false, PaintView.BlitType.NORMAL, 0);
    }

    /**
     * 应用区域调节滤镜
     */
    public void applyRegionFilter(LayerRenderer dstRenderer, LayerRenderer srcRenderer,
            float maxOffset, float left, float right, float top, float bottom) {
        glViewport(0, 0, dstRenderer.getWidth(), dstRenderer.getHeight());
        glBindFramebuffer(GL_FRAMEBUFFER, CommonHelper.getPaintHelper().getFramebuffer());
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, srcRenderer.getTextureId(), 0);

        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE) {
            glDisable(GL_BLEND);

            OffsetProgram program = EffectManager.getInstance().getOffsetProgram();
            program.bind(filterType);
            program.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
            program.setPosition(CommonHelper.getPaintHelper().getVertexBuffer(), 18);
            program.setTexCoord(CommonHelper.getPaintHelper().getTexCoordBuffer(), 12);
            program.bindTexture(dstRenderer.getTextureId());
            // maxOffset goes to setRatio, left and right to setOffset, and top and bottom to
            // setSize, so the four edges reach the program as two pairs.
            program.setRatio(maxOffset);
            program.setOffset(left, right);
            program.setSize(top, bottom);
            glDrawArrays(GL_TRIANGLES, 0, 6);
            program.unbind();
        }

        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);

        CommonHelper.getPaintHelper().setCanvasSize(dstRenderer.getWidth(), dstRenderer.getHeight(), true);
        dstRenderer.blitToTarget(srcRenderer.getTarget(), 1.0f, false, PaintView.BlitType.NORMAL, 0);
    }

    /**
     * 应用颗粒滤镜
     */
    public void applyGrain(LayerRenderer dstRenderer, LayerRenderer srcRenderer, LayerAction.FilterAction.GrainParams.Builder grainParams) {
        glViewport(0, 0, dstRenderer.getWidth(), dstRenderer.getHeight());
        glBindFramebuffer(GL_FRAMEBUFFER, CommonHelper.getPaintHelper().getFramebuffer());
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, srcRenderer.getTextureId(), 0);

        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE) {
            glDisable(GL_BLEND);

            TextureAlphaProgram program = EffectManager.getInstance().getTextureAlphaProgram();
            program.bind(filterType);
            program.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
            program.setPositions(CommonHelper.getPaintHelper().getVertexBuffer(), 18);
            program.setTexCoords(CommonHelper.getPaintHelper().getTexCoordBuffer(), 12);
            program.bindTexture(dstRenderer.getTextureId());
            // The grain strength is passed as the program's alpha.
            program.setAlpha(grainParams.getStrength());
            glDrawArrays(GL_TRIANGLES, 0, 6);
            program.unbind();
        }

        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);

        CommonHelper.getPaintHelper().setCanvasSize(dstRenderer.getWidth(), dstRenderer.getHeight(), true);
        dstRenderer.blitToTarget(srcRenderer.getTarget(), 1.0f, false, PaintView.BlitType.NORMAL, 0);
    }

    /**
     * 应用锐化滤镜
     */
    public void applySharpen(LayerRenderer dstRenderer, LayerRenderer srcRenderer, LayerAction.FilterAction.SimpleParams.Builder simpleParams, float width, float height) {

        glViewport(0, 0, dstRenderer.getWidth(), dstRenderer.getHeight());
        glBindFramebuffer(GL_FRAMEBUFFER, CommonHelper.getPaintHelper().getFramebuffer());
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, srcRenderer.getTextureId(), 0);

        // The 3x3 weights sum to 1 for any strength, since the ±strength and ±2·strength terms
        // cancel and leave the center 1. Example strength 0.5 gives rows (-1, -0.5, 0), (-0.5, 1,
        // 0.5), (0, 0.5, 1). The kernel is built before the status check, so it is computed even
        // when the draw is skipped.
        float strength = simpleParams.getStrength();
        float[] weights = {
                -2 * strength, -strength, 0,
                -strength, 1, strength,
                0, strength, 2 * strength
        };

        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE) {
            glDisable(GL_BLEND);

            WeightedBlurProgram program = EffectManager.getInstance().getWeightedBlurProgram();
            program.bind(filterType);
            program.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
            program.setPosition(CommonHelper.getPaintHelper().getVertexBuffer(), 18);
            program.setTexCoord(CommonHelper.getPaintHelper().getTexCoordBuffer(), 12);
            program.bindTexture(dstRenderer.getTextureId());
            program.setWeights(weights);
            // One texel step in texture coordinates, taken from the width and height arguments
            // rather than dstRenderer's size; a width of 1024 gives about 0.000977.
            program.setOffset(1.0f / width, 1.0f / height);
            glDrawArrays(GL_TRIANGLES, 0, 6);
            program.unbind();
        }

        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);

        CommonHelper.getPaintHelper().setCanvasSize(dstRenderer.getWidth(), dstRenderer.getHeight(), true);
        dstRenderer.blitToTarget(srcRenderer.getTarget(), 1.0f, false, PaintView.BlitType.NORMAL, 0);
    }

    /**
     * 应用网格滤镜
     */
    public void applyGrid(LayerRenderer dstRenderer, LayerRenderer srcRenderer, LayerAction.FilterAction.GridParams.Builder gridParams) {

        glViewport(0, 0, dstRenderer.getWidth(), dstRenderer.getHeight());
        glBindFramebuffer(GL_FRAMEBUFFER, CommonHelper.getPaintHelper().getFramebuffer());
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, srcRenderer.getTextureId(), 0);

        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE) {
            glDisable(GL_BLEND);

            FilterProgram program = EffectManager.getInstance().getFilterProgram();
            program.bind(filterType);
            program.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
            program.setPositions(CommonHelper.getPaintHelper().getVertexBuffer(), 18);
            program.setTexCoords(CommonHelper.getPaintHelper().getTexCoordBuffer(), 12);
            program.bindTexture(dstRenderer.getTextureId());
            // Unlike applySharpen and applyEdgeDetect, the pixel width and height are passed as
            // they are, not as reciprocals.
            program.setOffset(dstRenderer.getWidth(), dstRenderer.getHeight());
            // The four grid settings map onto setEnabled, setIntensity, setStrength and
            // setInverted, in that order.
            program.setEnabled(gridParams.getGetLine());
            program.setIntensity(gridParams.getEdgeW());
            program.setStrength(gridParams.getGridDist());
            program.setInverted(gridParams.getColorGrid());
            glDrawArrays(GL_TRIANGLES, 0, 6);
            program.unbind();
        }

        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);
        // GlUtils.flush() runs both after the filter pass and again after the blit.
        GlUtils.flush();

        CommonHelper.getPaintHelper().setCanvasSize(dstRenderer.getWidth(), dstRenderer.getHeight(), true);
        dstRenderer.blitToTarget(srcRenderer.getTarget(), 1.0f, false, PaintView.BlitType.NORMAL, 0);
        GlUtils.flush();
    }

    /**
     * 应用光照滤镜
     */
    public void applyLightContrast(LayerRenderer dstRenderer, LayerRenderer srcRenderer, LayerAction.FilterAction.LightContrastParams.Builder lightParams) {
        glViewport(0, 0, dstRenderer.getWidth(), dstRenderer.getHeight());
        glBindFramebuffer(GL_FRAMEBUFFER, CommonHelper.getPaintHelper().getFramebuffer());
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, srcRenderer.getTextureId(), 0);

        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE) {
            glDisable(GL_BLEND);

            GlowProgram program = EffectManager.getInstance().getGlowProgram();
            program.bind(filterType);
            program.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
            program.setPosition(CommonHelper.getPaintHelper().getVertexBuffer(), 18);
            program.setTexCoord(CommonHelper.getPaintHelper().getTexCoordBuffer(), 12);
            program.bindTexture(dstRenderer.getTextureId());
            // Brightness, contrast, saturation and hue are passed through setSize, setRadius,
            // setThreshold and setStrength, respectively.
            program.setSize(lightParams.getBrightness());
            program.setRadius(lightParams.getContrast());
            program.setThreshold(lightParams.getSaturation());
            program.setStrength(lightParams.getHue());
            glDrawArrays(GL_TRIANGLES, 0, 6);
            program.unbind();
        }

        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);

        CommonHelper.getPaintHelper().setCanvasSize(dstRenderer.getWidth(), dstRenderer.getHeight(), true);
        dstRenderer.blitToTarget(srcRenderer.getTarget(), 1.0f, false, PaintView.BlitType.NORMAL, 0);
    }

    /**
     * 应用边缘检测滤镜
     */
    public void applyEdgeDetect(LayerRenderer dstRenderer, LayerRenderer srcRenderer, LayerAction.FilterAction.SimpleParams.Builder simpleParams, float width, float height) {
        glViewport(0, 0, dstRenderer.getWidth(), dstRenderer.getHeight());
        glBindFramebuffer(GL_FRAMEBUFFER, CommonHelper.getPaintHelper().getFramebuffer());
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, srcRenderer.getTextureId(), 0);

        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE) {
            glDisable(GL_BLEND);

            OffsetProgram2 program = EffectManager.getInstance().getOffsetProgram2();
            program.bind(filterType);
            program.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
            program.setPositions(CommonHelper.getPaintHelper().getVertexBuffer(), 18);
            program.setTexCoords(CommonHelper.getPaintHelper().getTexCoordBuffer(), 12);
            program.bindTexture(dstRenderer.getTextureId());
            // Strength is passed as alpha, and the offset is one texel in texture coordinates,
            // computed as in applySharpen.
            program.setAlpha(simpleParams.getStrength());
            program.setOffset(1.0f / width, 1.0f / height);
            glDrawArrays(GL_TRIANGLES, 0, 6);
            program.unbind();
        }

        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);

        CommonHelper.getPaintHelper().setCanvasSize(dstRenderer.getWidth(), dstRenderer.getHeight(), true);
        dstRenderer.blitToTarget(srcRenderer.getTarget(), 1.0f, false, PaintView.BlitType.NORMAL, 0);
    }


    /**
     * 基础图层复制滤镜
     */
    public void applyBaseFilter(LayerRenderer dstRenderer, LayerRenderer srcRenderer) {
        glViewport(0, 0, dstRenderer.getWidth(), dstRenderer.getHeight());
        glBindFramebuffer(GL_FRAMEBUFFER, CommonHelper.getPaintHelper().getFramebuffer());
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, srcRenderer.getTextureId(), 0);

        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE) {
            glDisable(GL_BLEND);

            TextureProgram textureProgram = EffectManager.getInstance().getTextureProgram();
            textureProgram.bind(filterType);
            textureProgram.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
            textureProgram.setPositions(CommonHelper.getPaintHelper().getVertexBuffer(), 18);
            textureProgram.setTexCoords(CommonHelper.getPaintHelper().getTexCoordBuffer(), 12);
            // TextureProgram takes its input through setTexture rather than bindTexture, and the
            // pass sets no filter parameters.
            textureProgram.setTexture(dstRenderer.getTextureId());
            glDrawArrays(GL_TRIANGLES, 0, 6);
            textureProgram.unbind();
        }

        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);

        CommonHelper.getPaintHelper().setCanvasSize(dstRenderer.getWidth(), dstRenderer.getHeight(), true);
        dstRenderer.blitToTarget(srcRenderer.getTarget(), 1.0f, false, PaintView.BlitType.NORMAL, 0);
    }

    /**
     * 强度滤镜
     */
    public void applyIntensityFilter(LayerRenderer dstRenderer, LayerRenderer srcRenderer, float intensity) {
        glViewport(0, 0, dstRenderer.getWidth(), dstRenderer.getHeight());
        glBindFramebuffer(GL_FRAMEBUFFER, CommonHelper.getPaintHelper().getFramebuffer());
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, srcRenderer.getTextureId(), 0);

        if (glCheckFramebufferStatus(GL_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE) {
            glDisable(GL_BLEND);

            AlphaTextureProgram alphaTextureProgram = EffectManager.getInstance().getAlphaTextureProgram();
            alphaTextureProgram.bind(filterType);
            alphaTextureProgram.setMatrix(CommonHelper.getPaintHelper().getMvpMatrix());
            alphaTextureProgram.setPositions(CommonHelper.getPaintHelper().getVertexBuffer(), 18);
            alphaTextureProgram.setTexCoords(CommonHelper.getPaintHelper().getTexCoordBuffer(), 12);
            alphaTextureProgram.setTexture(dstRenderer.getTextureId());
            // intensity is the only parameter and is passed as the program's alpha.
            alphaTextureProgram.setAlpha(intensity);
            glDrawArrays(GL_TRIANGLES, 0, 6);
            alphaTextureProgram.unbind();
        }

        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, 0, 0);
        glBindFramebuffer(GL_FRAMEBUFFER, 0);


        CommonHelper.getPaintHelper().setCanvasSize(dstRenderer.getWidth(), dstRenderer.getHeight(), true);
        dstRenderer.blitToTarget(srcRenderer.getTarget(), 1.0f, false, PaintView.BlitType.NORMAL, 0);
    }

}
