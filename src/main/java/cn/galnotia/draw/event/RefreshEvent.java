/*
 * Carries one public flag, set at construction and open to change afterwards.
 */
package cn.galnotia.draw.event;

public class RefreshEvent {
    public boolean enabled;

    public RefreshEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
