/*
 * Plain data holder for one brush definition, bound to JSON by Jackson through its getter and
 * setter pairs. Property names follow bean naming: isBuildin gives "buildin", and
 * isVisible()/setVisible give "visible". Properties missing from the JSON keep the field's initial
 * value, because Jackson starts from the implicit no-argument constructor and only calls setters
 * for keys that are present. Every accessor reads or writes its field directly, with no range
 * checks or conversion.
 */
package cn.galnotia.draw.paint.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * With ignoreUnknown, JSON that has keys with no matching setter still deserializes, instead of
 * failing with an unrecognized-property error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BrushJson {
    /**
     * Fields without an initializer start at 0, 0f, false or null. That is also their value after
     * reading JSON that lacks the key.
     */
    private float alpha;
    private boolean buildin;
    /**
     * The colour is stored as an int, unlike the mostly float numeric settings around it, so the
     * JSON value has to be an integer that fits in 32 bits.
     */
    private int color;
    private float dynamicAlpha;
    private float dynamicRot;
    private float dynamicSpa;
    private float dynamicWidth;
    private float hollowVal;
    /**
     * This and the other fields without a modifier are package-private. Jackson's default field
     * detection looks only at public fields, so their JSON keys come from the accessor names.
     */
    String iconPath;
    String id;
    /**
     * The field is named isVisible, but its accessors are isVisible() and setVisible, so the JSON
     * key is "visible", not "isVisible".
     */
    boolean isVisible;
    String maskTexPath;
    private float maxWidth;
    private float minWidth;
    String name;
    private boolean pixelpen;
    String pkgId;
    private boolean pressReverse;
    private boolean pressUsePercent;
    private boolean rgbToAlpha;
    private boolean rotFlowFinger;
    private float rotation;
    private boolean shapeColor;
    private float smallAlpha;
    private float smallBrushFlowPercent;
    private float smallWidth;
    private float smallWidthPercent;
    private float spacing;
    private boolean speedPress;
    private boolean square;
    private boolean supportPressure;
    String texPath;
    private boolean transmit;
    /**
     * A version number kept as an int. Nothing in this class reads it to change how the other
     * values are interpreted.
     */
    private int ver;
    private float width;
    /**
     * These defaults of 1 apply both to objects built by Jackson and to objects built with new
     * BrushJson(). They survive whenever the JSON leaves the key out.
     */
    private float roundness = 1f;
    private float hardness = 1f;
    private float texScale = 1f;
    private float brushFlow = 1f;
    private float smallBrushFlow = 1f;
    private float dynamicBrushFlow = 1f;
    /**
     * useTex defaults to true, unlike the booleans that rely on the implicit false, so a
     * definition has to set it to false explicitly to turn it off.
     */
    private boolean useTex = true;
    private boolean reverseTex = false;
    private boolean useTexOffset = false;
    private boolean useShape = false;
    private boolean reverseShape = false;
    /**
     * Setting 0 here gives the same value as the implicit default and is written out only for
     * clarity.
     */
    private int contrast = 0;
    private boolean eraser = false;
    /**
     * depth defaults to 100, which is the value a brush gets when its JSON has no depth key.
     */
    private int depth = 100;

    /**
     * Like every getter here, this returns the stored value unchanged; there is no clamping or
     * unit conversion on the way out.
     */
    public float getAlpha() {
        return this.alpha;
    }

    public float getBrushFlow() {
        return this.brushFlow;
    }

    public int getColor() {
        return this.color;
    }

    public int getContrast() {
        return this.contrast;
    }

    public int getDepth() {
        return this.depth;
    }

    public float getDynamicAlpha() {
        return this.dynamicAlpha;
    }

    public float getDynamicBrushFlow() {
        return this.dynamicBrushFlow;
    }

    public float getDynamicRot() {
        return this.dynamicRot;
    }

    public float getDynamicSpa() {
        return this.dynamicSpa;
    }

    public float getDynamicWidth() {
        return this.dynamicWidth;
    }

    public float getHardness() {
        return this.hardness;
    }

    public float getHollowVal() {
        return this.hollowVal;
    }

    public String getIconPath() {
        return this.iconPath;
    }

    public String getId() {
        return this.id;
    }

    public String getMaskTexPath() {
        return this.maskTexPath;
    }

    public float getMaxWidth() {
        return this.maxWidth;
    }

    public float getMinWidth() {
        return this.minWidth;
    }

    public String getName() {
        return this.name;
    }

    public String getPkgId() {
        return this.pkgId;
    }

    public float getRotation() {
        return this.rotation;
    }

    public float getRoundness() {
        return this.roundness;
    }

    public float getSmallAlpha() {
        return this.smallAlpha;
    }

    public float getSmallBrushFlow() {
        return this.smallBrushFlow;
    }

    public float getSmallBrushFlowPercent() {
        return this.smallBrushFlowPercent;
    }

    public float getSmallWidth() {
        return this.smallWidth;
    }

    public float getSmallWidthPercent() {
        return this.smallWidthPercent;
    }

    public float getSpacing() {
        return this.spacing;
    }

    public String getTexPath() {
        return this.texPath;
    }

    public float getTexScale() {
        return this.texScale;
    }

    public int getVer() {
        return this.ver;
    }

    public float getWidth() {
        return this.width;
    }

    /**
     * Boolean getters use the is prefix, which Jackson reads as the getter of the property named
     * without that prefix.
     */
    public boolean isBuildin() {
        return this.buildin;
    }

    public boolean isEraser() {
        return this.eraser;
    }

    public boolean isPixelpen() {
        return this.pixelpen;
    }

    public boolean isPressReverse() {
        return this.pressReverse;
    }

    public boolean isPressUsePercent() {
        return this.pressUsePercent;
    }

    public boolean isReverseShape() {
        return this.reverseShape;
    }

    public boolean isReverseTex() {
        return this.reverseTex;
    }

    public boolean isRgbToAlpha() {
        return this.rgbToAlpha;
    }

    public boolean isRotFlowFinger() {
        return this.rotFlowFinger;
    }

    public boolean isShapeColor() {
        return this.shapeColor;
    }

    public boolean isSpeedPress() {
        return this.speedPress;
    }

    public boolean isSquare() {
        return this.square;
    }

    public boolean isSupportPressure() {
        return this.supportPressure;
    }

    public boolean isTransmit() {
        return this.transmit;
    }

    public boolean isUseShape() {
        return this.useShape;
    }

    public boolean isUseTex() {
        return this.useTex;
    }

    public boolean isUseTexOffset() {
        return this.useTexOffset;
    }

    public boolean isVisible() {
        return this.isVisible;
    }

    /**
     * Like every setter here, this accepts any value, including negatives or NaN for floats, and
     * stores it unchanged.
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setBrushFlow(float brushFlow) {
        this.brushFlow = brushFlow;
    }

    public void setBuildin(boolean buildin) {
        this.buildin = buildin;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setDynamicAlpha(float dynamicAlpha) {
        this.dynamicAlpha = dynamicAlpha;
    }

    public void setDynamicBrushFlow(float dynamicBrushFlow) {
        this.dynamicBrushFlow = dynamicBrushFlow;
    }

    public void setDynamicRot(float dynamicRot) {
        this.dynamicRot = dynamicRot;
    }

    public void setDynamicSpa(float dynamicSpa) {
        this.dynamicSpa = dynamicSpa;
    }

    public void setDynamicWidth(float dynamicWidth) {
        this.dynamicWidth = dynamicWidth;
    }

    public void setEraser(boolean eraser) {
        this.eraser = eraser;
    }

    public void setHardness(float hardness) {
        this.hardness = hardness;
    }

    public void setHollowVal(float hollowVal) {
        this.hollowVal = hollowVal;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMaskTexPath(String maskTexPath) {
        this.maskTexPath = maskTexPath;
    }

    public void setMaxWidth(float maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMinWidth(float minWidth) {
        this.minWidth = minWidth;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPixelpen(boolean pixelpen) {
        this.pixelpen = pixelpen;
    }

    public void setPkgId(String pkgId) {
        this.pkgId = pkgId;
    }

    public void setPressReverse(boolean pressReverse) {
        this.pressReverse = pressReverse;
    }

    public void setPressUsePercent(boolean pressUsePercent) {
        this.pressUsePercent = pressUsePercent;
    }

    public void setReverseShape(boolean reverseShape) {
        this.reverseShape = reverseShape;
    }

    public void setReverseTex(boolean reverseTex) {
        this.reverseTex = reverseTex;
    }

    public void setRgbToAlpha(boolean rgbToAlpha) {
        this.rgbToAlpha = rgbToAlpha;
    }

    public void setRotFlowFinger(boolean rotFlowFinger) {
        this.rotFlowFinger = rotFlowFinger;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setRoundness(float roundness) {
        this.roundness = roundness;
    }

    public void setShapeColor(boolean shapeColor) {
        this.shapeColor = shapeColor;
    }

    public void setSmallAlpha(float smallAlpha) {
        this.smallAlpha = smallAlpha;
    }

    public void setSmallBrushFlow(float smallBrushFlow) {
        this.smallBrushFlow = smallBrushFlow;
    }

    public void setSmallBrushFlowPercent(float smallBrushFlowPercent) {
        this.smallBrushFlowPercent = smallBrushFlowPercent;
    }

    public void setSmallWidth(float smallWidth) {
        this.smallWidth = smallWidth;
    }

    public void setSmallWidthPercent(float smallWidthPercent) {
        this.smallWidthPercent = smallWidthPercent;
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
    }

    public void setSpeedPress(boolean speedPress) {
        this.speedPress = speedPress;
    }

    public void setSquare(boolean square) {
        this.square = square;
    }

    public void setSupportPressure(boolean supportPressure) {
        this.supportPressure = supportPressure;
    }

    /**
     * Stores the path as given, and null is allowed. This class does not resolve it against any
     * directory.
     */
    public void setTexPath(String texPath) {
        this.texPath = texPath;
    }

    public void setTexScale(float texScale) {
        this.texScale = texScale;
    }

    public void setTransmit(boolean transmit) {
        this.transmit = transmit;
    }

    public void setUseShape(boolean useShape) {
        this.useShape = useShape;
    }

    public void setUseTex(boolean useTex) {
        this.useTex = useTex;
    }

    public void setUseTexOffset(boolean useTexOffset) {
        this.useTexOffset = useTexOffset;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }

    /**
     * Together with isVisible(), this forms the "visible" JSON property that fills the field named
     * isVisible.
     */
    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
