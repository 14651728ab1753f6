/*
 * Jackson model of a font-list response: the ResultBase status and message, with FontResult
 * holding one font's id, name, remote path, size, download state and local path through plain
 * getters and setters. Nothing here checks or converts the values.
 */
package cn.galnotia.draw.model.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * JSON keys with no matching field are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class FontsResult extends ResultBase {

    public FontsResult() {
    }

    /**
     * One font as stored by PaintDbManager.saveFontInfo.
     */
    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class FontResult {

        private String id;

        private String name;

        private String filePath;

        /**
         * The size is kept as the text the server sends, not parsed into a number.
         */
        private String fileSize;

        /**
         * Stays 0 when the JSON has no such key.
         */
        private int downloadState;

        private String localPath;

        public FontResult() {
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getFileSize() {
            return fileSize;
        }

        public int getDownloadState() {
            return downloadState;
        }

        public String getLocalPath() {
            return localPath;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setFileSize(String fileSize) {
            this.fileSize = fileSize;
        }

        public void setDownloadState(int downloadState) {
            this.downloadState = downloadState;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }
    }
}
