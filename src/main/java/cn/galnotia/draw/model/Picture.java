/*
 * Describes a saved drawing: the imgPath, filePath, noWmPath, orgPath, orgWmPath and videoPath
 * paths, width and height, cover size, package size, line count, paint version and frame count. It
 * moves either through Jackson binding, which skips unknown keys, or through an Android Parcel.
 * The fields are protected, so subclasses and same-package classes can set them without the
 * setters. The Parcel path only works if writeToParcel and the Parcel constructor visit all
 * fifteen fields in the same order with matching read and write types.
 */
package cn.galnotia.draw.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Picture implements Parcelable {

    protected String imgPath;
    protected int width;
    protected int height;
    protected String filePath;
    protected String device;
    protected int totalLineCount;
    protected int paintVer;
    protected int coverWidth;
    protected int coverHeight;
    protected String noWmPath;
    protected String orgPath;
    protected String orgWmPath;
    protected int paintPkgSize;
    protected String videoPath;
    protected int animFrameCount;

    public int getAnimFrameCount() {
        return animFrameCount;
    }

    public int getCoverHeight() {
        return coverHeight;
    }

    public int getCoverWidth() {
        return coverWidth;
    }

    public String getDevice() {
        return device;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getHeight() {
        return height;
    }

    public String getImgPath() {
        return imgPath;
    }

    public String getNoWmPath() {
        return noWmPath;
    }

    public String getOrgPath() {
        return orgPath;
    }

    public String getOrgWmPath() {
        return orgWmPath;
    }

    public int getPaintPkgSize() {
        return paintPkgSize;
    }

    public int getPaintVer() {
        return paintVer;
    }

    public int getTotalLineCount() {
        return totalLineCount;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public int getWidth() {
        return width;
    }

    public void setAnimFrameCount(int animFrameCount) {
        this.animFrameCount = animFrameCount;
    }

    public void setCoverHeight(int coverHeight) {
        this.coverHeight = coverHeight;
    }

    public void setCoverWidth(int coverWidth) {
        this.coverWidth = coverWidth;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setNoWmPath(String noWmPath) {
        this.noWmPath = noWmPath;
    }

    public void setOrgPath(String orgPath) {
        this.orgPath = orgPath;
    }

    public void setOrgWmPath(String orgWmPath) {
        this.orgWmPath = orgWmPath;
    }

    public void setPaintPkgSize(int paintPkgSize) {
        this.paintPkgSize = paintPkgSize;
    }

    public void setPaintVer(int paintVer) {
        this.paintVer = paintVer;
    }

    public void setTotalLineCount(int totalLineCount) {
        this.totalLineCount = totalLineCount;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Leaves every field at its default: null strings and zero ints. Jackson uses this no-argument
     * constructor to create the instance before calling the setters.
     */
    public Picture() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in a fixed order: imgPath, width, height, filePath, device,
     * totalLineCount, paintVer, coverWidth, coverHeight, noWmPath, orgPath, orgWmPath,
     * paintPkgSize, videoPath, animFrameCount. A new field must go at the same position here and
     * in Picture(Parcel). Otherwise every later value is read into the wrong field, or read with
     * the wrong type.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.imgPath);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.filePath);
        dest.writeString(this.device);
        dest.writeInt(this.totalLineCount);
        dest.writeInt(this.paintVer);
        dest.writeInt(this.coverWidth);
        dest.writeInt(this.coverHeight);
        dest.writeString(this.noWmPath);
        dest.writeString(this.orgPath);
        dest.writeString(this.orgWmPath);
        dest.writeInt(this.paintPkgSize);
        dest.writeString(this.videoPath);
        dest.writeInt(this.animFrameCount);
    }

    /**
     * Reads the fields back in the same order and with the same types as writeToParcel. A string
     * written as null is read back as null.
     */
    protected Picture(Parcel in) {
        this.imgPath = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.filePath = in.readString();
        this.device = in.readString();
        this.totalLineCount = in.readInt();
        this.paintVer = in.readInt();
        this.coverWidth = in.readInt();
        this.coverHeight = in.readInt();
        this.noWmPath = in.readString();
        this.orgPath = in.readString();
        this.orgWmPath = in.readString();
        this.paintPkgSize = in.readInt();
        this.videoPath = in.readString();
        this.animFrameCount = in.readInt();
    }

    /**
     * createFromParcel always returns a plain Picture built by the protected Parcel constructor.
     * newArray gives a Picture array of the requested size with all slots null.
     */
    public static final Creator<Picture> CREATOR = new Creator<Picture>() {
        @Override
        public Picture createFromParcel(Parcel source) {
            return new Picture(source);
        }

        @Override
        public Picture[] newArray(int size) {
            return new Picture[size];
        }
    };
}
