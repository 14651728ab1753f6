/*
 * Carries one flag. AboutActivity posts it with true through EventBus.
 */
package cn.galnotia.draw.event;

/**
 * 彩蛋开启事件，点击图标彩蛋
 */
public class EasterEggEvent {
    public boolean enabled;

    public EasterEggEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
