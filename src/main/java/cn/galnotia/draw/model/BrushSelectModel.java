/*
 * Describes one selectable brush entry: a drawable id, a BrushType, a PaintBottomView tool type, a
 * fill flag and a selected flag. All of them are plain mutable fields, and no setter checks its
 * value.
 */
package cn.galnotia.draw.model;

import cn.galnotia.draw.view.PaintBottomView;

public class BrushSelectModel {

    private boolean selected;
    private int drawableId;
    private BrushType brushType;
    private PaintBottomView.TOOL_TYPE type;
    /**
     * fill and selected default to false, and drawableId defaults to 0 until it is set.
     */
    private boolean fill;

    public BrushType getBrushType() {
        return brushType;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public PaintBottomView.TOOL_TYPE getType() {
        return type;
    }

    public boolean isFill() {
        return fill;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setBrushType(BrushType brushType) {
        this.brushType = brushType;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

    public void setFill(boolean fill) {
        this.fill = fill;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setType(PaintBottomView.TOOL_TYPE type) {
        this.type = type;
    }
}
