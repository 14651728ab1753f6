/*
 * Plain holder for a thumbnail's screen rectangle and list position, filled field by field after
 * construction.
 */
package cn.galnotia.draw.view.photoview;

/**
 * 列表中缩略图在屏幕上的位置和大小，预览打开和关闭的动画以它为起点和终点
 */
public class ViewData {
    // 缩略图在屏幕上的左上角坐标
    public int targetX;
    public int targetY;
    // 缩略图的宽高
    public int targetWidth;
    public int targetHeight;
    // 对应图片在列表中的位置
    public int position;

    public ViewData() {
    }
}
