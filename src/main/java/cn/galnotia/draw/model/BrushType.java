package cn.galnotia.draw.model;

/**
 * The pens and shapes of the tool panels. The ordinal is what AppPreferences stores and
 * BrushManager.getBrushTypeByOrdinal reads back, so new constants go at the end.
 */
public enum BrushType {
    NONE,
    PENCIL,
    BALL_PEN,
    OIL_PEN,
    HAIR_BRUSH,
    BUCKET,
    SPRINKLE,
    LIUYE_PEN,
    BALL_POINT_PEN,
    LINE,
    CIRCLE,
    RECTANGLE,
    TRIANGLE,
    FIVE_POINTED_STAR,
    HEART,
    EARASER
}
