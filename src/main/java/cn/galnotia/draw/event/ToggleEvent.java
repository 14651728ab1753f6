/*
 * Holds no state. The constructor takes a boolean argument and does not store it.
 */
package cn.galnotia.draw.event;

public class ToggleEvent {
    public ToggleEvent(boolean enabled) {
    }
}
