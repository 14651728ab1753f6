package cn.galnotia.draw.view.photoview;

/**
 * 图片预览关闭时的退出方式：DEFAULT 直接退出，THUMBNAIL 缩回到列表中对应的缩略图位置
 */
public enum RestoreStyle {
    DEFAULT,
    THUMBNAIL
}
