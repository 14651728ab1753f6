/*
 * Wraps the chosen ImageFolder, stored as given, even if it is null.
 */
package cn.galnotia.draw.event;

import cn.galnotia.draw.model.ImageFolder;

/**
 * 文件夹选择事件
 */
public class FolderSelectEvent {
    public ImageFolder folder;

    public FolderSelectEvent(ImageFolder folder) {
        this.folder = folder;
    }
}
