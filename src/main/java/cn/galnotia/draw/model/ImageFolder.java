/*
 * Holds one album folder of the media library: its bucket id, path, display name, first image
 * path, image count and image list.
 */
package cn.galnotia.draw.model;

import java.io.File;
import java.util.ArrayList;

/**
 * 相册文件夹
 */
public class ImageFolder {
    // 媒体库中的 bucket id
    private String id;
    // 文件夹路径
    private String dir;
    private String name;
    private String firstImagePath;
    /**
     * Set separately and not derived from datas, so the two can differ.
     */
    private int count;
    private ArrayList<ImageInfo> datas;

    public ImageFolder() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    /**
     * 没有设置名字时用文件夹路径的最后一段
     */
    public String getName() {
        // E.g. dir "/sdcard/DCIM/Camera" with no name gives "Camera"; with both null the result is
        // null.
        if (name == null && dir != null) {
            return new File(dir).getName();
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public void setCount(int count) {
        this.count = count;
    }

    // 返回列表本身，调用方会直接修改其中的条目
    public ArrayList<ImageInfo> getDatas() {
        return datas;
    }

    public void setDatas(ArrayList<ImageInfo> datas) {
        this.datas = datas;
    }
}
