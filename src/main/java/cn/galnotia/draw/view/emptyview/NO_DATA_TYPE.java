/*
 * Lists the five states an empty-page view can be switched to.
 */
package cn.galnotia.draw.view.emptyview;

/**
 * 空页面的显示类型，NONE 表示隐藏
 */
public enum NO_DATA_TYPE {
    NONE,
    NO_DATA,
    ERROR,
    LOADING,
    NO_WRITE_READ_PERMISSION
}
