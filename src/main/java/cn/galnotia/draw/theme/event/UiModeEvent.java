package cn.galnotia.draw.theme.event;

import cn.galnotia.draw.theme.UiMode;

/**
 * Posted on EventBus. Subscribers call uiMode.ordinal(), so uiMode must be set before posting.
 */
public class UiModeEvent {
    public UiMode uiMode;

    public UiModeEvent() {
    }
}
