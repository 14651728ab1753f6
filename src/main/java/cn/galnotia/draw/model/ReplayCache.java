/*
 * Records one cached replay file: its path, its creation time held as a String rather than a
 * number, and its length as a long. There is no validation or logic.
 */
package cn.galnotia.draw.model;

public class ReplayCache {

    private String filePath;
    private String createTime;
    private long fileLength;

    public String getCreateTime() {
        return createTime;
    }

    public long getFileLength() {
        return fileLength;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
