/*
 * Empty event type with no data, so instances differ only by their class.
 */
package cn.galnotia.draw.event;

public class MarkerEvent {
}
