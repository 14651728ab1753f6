/*
 * Converts a brush description read from JSON into a protobuf brush builder, and tells whether a
 * brush's texture or mask texture path points outside a set of known locations. The conversion
 * copies the source one field at a time into a fresh builder and returns it unbuilt. The path
 * checks read the path from either a builder or a built message and compare it against three
 * prefixes produced by StringDecoder.decode. Nothing is cached between calls, so every method is
 * static and independent.
 */
package cn.galnotia.draw.paint;

import android.text.TextUtils;

import cn.galnotia.draw.StringDecoder;
import cn.galnotia.draw.paint.model.BrushJson;
import cn.galnotia.draw.paint.model.BrushModel;

import com.google.protobuf.BoolValue;

public class BrushConverter {
    /**
     * Returns the builder rather than a built message, so the caller can still change fields
     * before calling build(); every BrushJson getter is read once and its value is stored without
     * any range checks or defaults applied here.
     */
    public static BrushModel.Brush.Builder toBrushBuilder(BrushJson brush) {
        BrushModel.Brush.Builder b = BrushModel.Brush.newBuilder();
        b.setId(brush.getId());
        b.setPkgId(brush.getPkgId());
        b.setName(brush.getName());
        b.setIconPath(brush.getIconPath());
        b.setTexPath(brush.getTexPath());
        b.setMaskTexPath(brush.getMaskTexPath());
        b.setIsVisible(brush.isVisible());
        b.setWidth(brush.getWidth());
        b.setSmallWidth(brush.getSmallWidth());
        b.setDynamicWidth(brush.getDynamicWidth());
        b.setAlpha(brush.getAlpha());
        b.setSmallAlpha(brush.getSmallAlpha());
        b.setDynamicAlpha(brush.getDynamicAlpha());
        b.setColor(brush.getColor());
        b.setSpacing(brush.getSpacing());
        b.setDynamicSpa(brush.getDynamicSpa());
        b.setRotFlowFinger(brush.isRotFlowFinger());
        b.setRotation(brush.getRotation());
        b.setDynamicRot(brush.getDynamicRot());
        b.setRoundness(brush.getRoundness());
        b.setHardness(brush.getHardness());
        b.setTexScale(brush.getTexScale());
        b.setBrushFlow(brush.getBrushFlow());
        b.setDynamicBrushFlow(brush.getDynamicBrushFlow());
        b.setUseTex(brush.isUseTex());
        b.setReverseTex(brush.isReverseTex());
        b.setUseTexOffset(brush.isUseTexOffset());
        b.setUseShape(brush.isUseShape());
        b.setReverseShape(brush.isReverseShape());
        b.setContrast(brush.getContrast());
        b.setEraser(brush.isEraser());
        b.setDepth(brush.getDepth());
        b.setSmallBrushFlow(brush.getSmallBrushFlow());
        b.setMinWidth(brush.getMinWidth());
        b.setMaxWidth(brush.getMaxWidth());
        b.setSupportPressure(brush.isSupportPressure());
        b.setVer(brush.getVer());
        b.setShapeColor(brush.isShapeColor());
        b.setPixelPen(brush.isPixelpen());
        b.setBuildIn(brush.isBuildin());
        b.setSquare(brush.isSquare());
        // rgbToAlpha is a BoolValue wrapper message rather than a plain bool, so after this call
        // the field counts as set even when the flag is false, and readers can tell an explicit
        // false from an absent value.
        b.setRgbToAlpha(BoolValue.newBuilder().setValue(brush.isRgbToAlpha()));
        b.setSpeedPress(brush.isSpeedPress());
        b.setHollowVal(brush.getHollowVal());
        b.setTransmit(brush.isTransmit());
        b.setPressReverse(brush.isPressReverse());
        b.setPressUsePercent(brush.isPressUsePercent());
        b.setSmallWidthPercent(brush.getSmallWidthPercent());
        b.setSmallBrushFlowPercent(brush.getSmallBrushFlowPercent());

        // The same builder instance is handed back; the caller owns it and any later change shows
        // up in whatever is built from it.
        return b;
    }

    /**
     * True only when the texture path is non-empty and starts with none of the three decoded
     * prefixes; an empty path always counts as not external.
     */
    public static boolean isExternalTex(BrushModel.Brush.Builder brush) {
        String path = brush.getTexPath();
        return !TextUtils.isEmpty(path) && !path.startsWith(StringDecoder.decode("")) &&
                !path.startsWith(StringDecoder.decode("")) &&
                !path.startsWith(StringDecoder.decode(""));
    }

    /**
     * Same test as isExternalTex, applied to the mask texture path of a builder.
     */
    public static boolean isExternalMaskTex(BrushModel.Brush.Builder brush) {
        String path = brush.getMaskTexPath();
        return !TextUtils.isEmpty(path) && !path.startsWith(StringDecoder.decode("")) &&
                !path.startsWith(StringDecoder.decode("")) &&
                !path.startsWith(StringDecoder.decode(""));
    }

    /**
     * Overload for an already built Brush message; it applies the same rule to the mask texture
     * path as the builder version above.
     */
    public static boolean isExternalMaskTex(BrushModel.Brush brush) {
        String path = brush.getMaskTexPath();
        return !TextUtils.isEmpty(path) && !path.startsWith(StringDecoder.decode("")) &&
                !path.startsWith(StringDecoder.decode("")) &&
                !path.startsWith(StringDecoder.decode(""));
    }
}
