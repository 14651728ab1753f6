/*
 * Empty marker interface in this package that declares no methods.
 */
package cn.galnotia.draw.view.photoview;

public interface ZoomListener {
}
