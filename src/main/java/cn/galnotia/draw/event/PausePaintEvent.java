package cn.galnotia.draw.event;

/**
 * 画板页面进入 onPause 时发出的事件
 */
public class PausePaintEvent {

    public PausePaintEvent() {
    }
}
