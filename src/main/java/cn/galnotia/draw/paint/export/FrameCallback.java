/*
 * Callback contract for an encoding run: start, each frame, then finish.
 */
package cn.galnotia.draw.paint.export;

public interface FrameCallback<T> {

    /**
     * 在编码开始之前调用
     */
    void onStart();

    /**
     * 添加了一帧数据后回调
     */
    void onFrame(T t);

    /**
     * 编码结束后调用
     */
    void finish();
}
