package cn.galnotia.draw.model.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The splash ad: the image shown by FlashActivity and the url opened when it is clicked.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class FirstScreenResult {

    private String imgUrl;

    private String clickUrl;

    public FirstScreenResult() {
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }
}
