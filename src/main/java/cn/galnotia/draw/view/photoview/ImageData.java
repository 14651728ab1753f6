/*
 * Serializable record for one image: download, local and selection flags, pixel size, name and two
 * path strings.
 */
package cn.galnotia.draw.view.photoview;

import java.io.Serializable;

public class ImageData implements Serializable {
    public boolean isDownloaded;
    public boolean isLocal;
    public boolean isSelected;

    public int height;
    public int width;

    public String name;
    public String thumbPath;
    public String path;
}
