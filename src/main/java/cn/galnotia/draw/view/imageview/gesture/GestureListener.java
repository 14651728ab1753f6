/*
 * Callbacks a gesture detector fires for pinch scaling around a focus point, for incremental drag
 * steps, and for flings given as a start point plus a velocity.
 */
package cn.galnotia.draw.view.imageview.gesture;

public interface GestureListener {

    /**
     * 缩放
     */
    void onScale(float scaleFactor, float focusX, float focusY);

    /**
     * 通知监听器手势事件已经发生，拖动
     */
    void onDrag(float dx, float dy);

    /**
     * 惯性滑动
     */
    void onFling(float startX, float startY, float velocityX,
                 float velocityY);

}
