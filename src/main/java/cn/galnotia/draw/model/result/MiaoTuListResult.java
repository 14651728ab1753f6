package cn.galnotia.draw.model.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Response of ContentApi.getImageList: one page of tracing pictures. An empty data list on page 1
 * means the list is empty, on a later page that there is no more.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class MiaoTuListResult extends ResultBase {

    private List<DataItem> data;

    public MiaoTuListResult() {
    }

    public List<DataItem> getData() {
        return data;
    }

    /**
     * One picture: its address and its size in pixels (0 when the server does not know it).
     */
    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class DataItem {

        private String imgUrl;

        private int width;

        private int height;

        public DataItem() {
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
