/*
 * Keeps one process-wide instance that owns the shader program objects used by the layer filters,
 * each built from the application's Resources. The program fields stay null until initialize()
 * runs, so every getter returns null before that call. initialize() builds all programs, checks
 * the GL error state once, and returns this so it can be chained after getInstance().
 */
package cn.galnotia.draw.paint.manager;

import android.content.Context;
import android.content.res.Resources;

import cn.galnotia.draw.DrawApplication;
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
import cn.galnotia.draw.paint.utils.GlUtils;

/**
 * The programs of the layer filters (paint/gl/programs), made once on the GL thread.
 */
public class EffectManager {
    /**
     * Volatile so that, with the double-checked locking in getInstance(), another thread never
     * sees a reference to an instance whose constructor has not finished.
     */
    private static volatile EffectManager sInstance;
    private Context appContext;
    private AlphaTextureProgram alphaTextureProgram;
    private BlendProgram blendProgram;
    private FadeProgram fadeProgram;
    private FilterProgram filterProgram;
    private GlowProgram glowProgram;
    private OffsetProgram offsetProgram;
    private OffsetProgram2 offsetProgram2;
    private OpacityProgram opacityProgram;
    private SimpleTextureProgram simpleTextureProgram;
    private TextureAlphaProgram textureAlphaProgram;
    private TextureProgram textureProgram;
    private WeightedBlurProgram weightedBlurProgram;

    /**
     * Needs DrawApplication.getInstance() to be set already, since the context is taken from it at
     * construction; it keeps the application context, not a caller's context.
     */
    private EffectManager() {
        this.appContext = DrawApplication.getInstance().getApplicationContext();
    }

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * stops two threads that both saw null from each creating an instance.
     */
    public static EffectManager getInstance() {
        if (sInstance == null) {
            synchronized (EffectManager.class) {
                if (sInstance == null) {
                    sInstance = new EffectManager();
                }
            }
        }
        return sInstance;
    }

    public AlphaTextureProgram getAlphaTextureProgram() {
        return this.alphaTextureProgram;
    }

    public BlendProgram getBlendProgram() {
        return this.blendProgram;
    }

    public FadeProgram getFadeProgram() {
        return this.fadeProgram;
    }

    public FilterProgram getFilterProgram() {
        return this.filterProgram;
    }

    public GlowProgram getGlowProgram() {
        return this.glowProgram;
    }

    public OffsetProgram getOffsetProgram() {
        return this.offsetProgram;
    }

    public OffsetProgram2 getOffsetProgram2() {
        return this.offsetProgram2;
    }

    public OpacityProgram getOpacityProgram() {
        return this.opacityProgram;
    }

    public SimpleTextureProgram getSimpleTextureProgram() {
        return this.simpleTextureProgram;
    }

    public TextureAlphaProgram getTextureAlphaProgram() {
        return this.textureAlphaProgram;
    }

    public TextureProgram getTextureProgram() {
        return this.textureProgram;
    }

    public WeightedBlurProgram getWeightedBlurProgram() {
        return this.weightedBlurProgram;
    }

    /**
     * Each call builds a fresh set of programs and overwrites the previous references. The single
     * GL error check after all constructions reports a failure for the batch as a whole, without
     * telling which program caused it.
     */
    public EffectManager initialize() {
        Resources resources = this.appContext.getResources();
        this.alphaTextureProgram = new AlphaTextureProgram(resources);
        this.blendProgram = new BlendProgram(resources);
        this.fadeProgram = new FadeProgram(resources);
        this.filterProgram = new FilterProgram(resources);
        this.glowProgram = new GlowProgram(resources);
        this.offsetProgram = new OffsetProgram(resources);
        this.offsetProgram2 = new OffsetProgram2(resources);
        this.opacityProgram = new OpacityProgram(resources);
        this.simpleTextureProgram = new SimpleTextureProgram(resources);
        this.textureAlphaProgram = new TextureAlphaProgram(resources);
        this.textureProgram = new TextureProgram(resources);
        this.weightedBlurProgram = new WeightedBlurProgram(resources);
        GlUtils.checkGlError();
        return this;
    }
}
