package cn.galnotia.draw.theme.event;

import cn.galnotia.draw.theme.UiMode;

/**
 * Posted on EventBus when the ui mode changes. Subscribers call uiMode.ordinal().
 */
public class UiModeEvent {
    public UiMode uiMode;

    public UiModeEvent(UiMode uiMode) {
        this.uiMode = uiMode;
    }
}
