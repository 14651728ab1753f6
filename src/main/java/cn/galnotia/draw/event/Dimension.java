/*
 * Mutable width and height pair, with no units and no checks.
 */
package cn.galnotia.draw.event;

/**
 * 尺寸类型
 */
public class Dimension {
    public int width;
    public int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
