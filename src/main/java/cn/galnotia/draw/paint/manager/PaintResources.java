/*
 * Holds one set of shader program objects for the painting renderer, built from the application's
 * resources. There are two independent holders, a primary and a secondary one, each created lazily
 * under the same class lock, and they never share program objects. Creating a holder only captures
 * the application context. Every getter returns null until initialize() has run on that holder;
 * initialize() builds all twelve programs, runs one GL error check and returns the holder.
 */
package cn.galnotia.draw.paint.manager;

import android.content.Context;
import android.content.res.Resources;

import cn.galnotia.draw.DrawApplication;
import cn.galnotia.draw.paint.shader.ColorPositionProgram;
import cn.galnotia.draw.paint.shader.ColorProgram;
import cn.galnotia.draw.paint.shader.DualTextureProgram;
import cn.galnotia.draw.paint.shader.EffectProgram;
import cn.galnotia.draw.paint.shader.LightingProgram;
import cn.galnotia.draw.paint.shader.MatrixProgram;
import cn.galnotia.draw.paint.shader.MultiTextureProgram;
import cn.galnotia.draw.paint.shader.MultiTextureProgram2;
import cn.galnotia.draw.paint.shader.QuadTextureProgram;
import cn.galnotia.draw.paint.shader.SingleTextureProgram;
import cn.galnotia.draw.paint.shader.TripleTextureProgram;
import cn.galnotia.draw.paint.shader.TripleTextureProgram2;
import cn.galnotia.draw.paint.utils.GlUtils;

public class PaintResources {
    /**
     * volatile lets the double-checked creation in getInstance hand other threads a fully
     * constructed holder once the field is seen as non-null.
     */
    private static volatile PaintResources sInstance;
    /**
     * A second holder with its own program set, created on demand by getSecondaryInstance and
     * never aliased to sInstance.
     */
    private static volatile PaintResources sSecondaryInstance;
    /**
     * The application context is long-lived, so the holder can outlive any screen; initialize()
     * uses it only to reach Resources.
     */
    private Context appContext;
    /**
     * This and the other program fields stay null until initialize() assigns them; no other method
     * writes them.
     */
    private ColorProgram colorProgram;
    private MatrixProgram matrixProgram;
    private QuadTextureProgram quadTextureProgram;
    private TripleTextureProgram tripleTextureProgram;
    private TripleTextureProgram2 tripleTextureProgram2;
    private EffectProgram effectProgram;
    private LightingProgram lightingProgram;
    private MultiTextureProgram multiTextureProgram;
    private ColorPositionProgram colorPositionProgram;
    private DualTextureProgram dualTextureProgram;
    private SingleTextureProgram singleTextureProgram;
    private MultiTextureProgram2 multiTextureProgram2;

    /**
     * Private, so instances come only from the two factory methods. It reads
     * DrawApplication.getInstance() eagerly, so the first call to either factory has to come after
     * the application object exists.
     */
    private PaintResources() {
        this.appContext = DrawApplication.getInstance().getApplicationContext();
    }

    /**
     * The unlocked null test skips the lock once the holder exists. The locked retest stops two
     * racing threads from each building a holder.
     */
    public static PaintResources getInstance() {
        if (sInstance == null) {
            synchronized (PaintResources.class) {
                if (sInstance == null) {
                    sInstance = new PaintResources();
                }
            }
        }
        return sInstance;
    }

    /**
     * Same pattern as getInstance on a separate field. Both lock the class monitor, so creating
     * one holder briefly blocks creating the other, but the two never end up as the same object.
     */
    public static PaintResources getSecondaryInstance() {
        if (sSecondaryInstance == null) {
            synchronized (PaintResources.class) {
                if (sSecondaryInstance == null) {
                    sSecondaryInstance = new PaintResources();
                }
            }
        }
        return sSecondaryInstance;
    }

    /**
     * Like every getter here, this returns the field as it stands: null before initialize(), and
     * the newest program after a repeated initialize().
     */
    public EffectProgram getEffectProgram() {
        return this.effectProgram;
    }

    public ColorPositionProgram getColorPositionProgram() {
        return this.colorPositionProgram;
    }

    public LightingProgram getLightingProgram() {
        return this.lightingProgram;
    }

    public QuadTextureProgram getQuadTextureProgram() {
        return this.quadTextureProgram;
    }

    public TripleTextureProgram getTripleTextureProgram() {
        return this.tripleTextureProgram;
    }

    public MultiTextureProgram2 getMultiTextureProgram2() {
        return this.multiTextureProgram2;
    }

    public MultiTextureProgram getMultiTextureProgram() {
        return this.multiTextureProgram;
    }

    public ColorProgram getColorProgram() {
        return this.colorProgram;
    }

    public TripleTextureProgram2 getTripleTextureProgram2() {
        return this.tripleTextureProgram2;
    }

    public SingleTextureProgram getSingleTextureProgram() {
        return this.singleTextureProgram;
    }

    public DualTextureProgram getDualTextureProgram() {
        return this.dualTextureProgram;
    }

    public MatrixProgram getMatrixProgram() {
        return this.matrixProgram;
    }

    /**
     * Every program is built from the same Resources object. Calling this again constructs a fresh
     * set and overwrites each field. Returning this allows getInstance().initialize() to be
     * written as one expression.
     */
    public PaintResources initialize() {
        Resources resources = this.appContext.getResources();
        this.quadTextureProgram = new QuadTextureProgram(resources);
        this.tripleTextureProgram = new TripleTextureProgram(resources);
        this.lightingProgram = new LightingProgram(resources);
        this.multiTextureProgram = new MultiTextureProgram(resources);
        this.matrixProgram = new MatrixProgram(resources);
        this.effectProgram = new EffectProgram(resources);
        this.tripleTextureProgram2 = new TripleTextureProgram2(resources);
        this.colorProgram = new ColorProgram(resources);
        this.colorPositionProgram = new ColorPositionProgram(resources);
        this.dualTextureProgram = new DualTextureProgram(resources);
        this.singleTextureProgram = new SingleTextureProgram(resources);
        this.multiTextureProgram2 = new MultiTextureProgram2(resources);
        // A single check runs after all twelve constructions rather than one per program.
        GlUtils.checkGlError();
        return this;
    }
}
