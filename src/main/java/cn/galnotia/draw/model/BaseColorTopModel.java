/*
 * Wraps a single mutable top flag, set at construction and changeable afterwards.
 */
package cn.galnotia.draw.model;

public class BaseColorTopModel {

    private boolean top;

    public BaseColorTopModel(boolean top) {
        this.top = top;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }
}
