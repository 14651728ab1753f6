/*
 * Groups four Jackson-bindable holders under one outer class: user and device details, a version
 * code and name pair, image upload parameters, and an upload result holding image size and url.
 * Each nested type ignores unknown keys when bound. Its getters and setters map one to one onto
 * fields, and several use snake_case names, which then become the bound key names.
 */
package cn.galnotia.draw.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

public class JSModel {

    /**
     * The fields are package-private and the accessors are public. Jackson binds through the
     * accessors, so names such as cur_user_id, version_code, device_brand and os_version are taken
     * as the keys unchanged.
     */
    @JsonIgnoreProperties(ignoreUnknown=true) public static class JSUserInfo {

        String nick;
        /**
         * userId and cur_user_id are separate ints, and no setter keeps one in step with the
         * other.
         */
        int userId;
        String token;
        String platform;
        String channel;
        /**
         * version_code is held as a String here, whereas JSVerInfo carries its version code as an
         * int.
         */
        String version_code;
        String avatar;
        String deviceId;
        int cur_user_id;

        /**
         * These device fields are all Strings. They are bound and returned as given, with no
         * parsing or checks.
         */
        String device;
        String os_version;
        String device_brand;
        String device_model;

        public String getAvatar() {
            return avatar;
        }

        public String getChannel() {
            return channel;
        }

        public int getCur_user_id() {
            return cur_user_id;
        }

        public String getDevice() {
            return device;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getDevice_brand() {
            return device_brand;
        }

        public String getDevice_model() {
            return device_model;
        }

        public String getNick() {
            return nick;
        }

        public String getOs_version() {
            return os_version;
        }

        public String getPlatform() {
            return platform;
        }

        public String getToken() {
            return token;
        }

        public int getUserId() {
            return userId;
        }

        public String getVersion_code() {
            return version_code;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public void setCur_user_id(int cur_user_id) {
            this.cur_user_id = cur_user_id;
        }

        public void setDevice(String device) {
            this.device = device;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setDevice_brand(String device_brand) {
            this.device_brand = device_brand;
        }

        public void setDevice_model(String device_model) {
            this.device_model = device_model;
        }

        public void setNick(String nick) {
            this.nick = nick;
        }

        public void setOs_version(String os_version) {
            this.os_version = os_version;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setUserId(int userId) {
            this.userId = userId;
        }

        public void setVersion_code(String version_code) {
            this.version_code = version_code;
        }

    }

    /**
     * Pairs an int version code with its display name. When a key is absent from the input, the
     * code is left at 0 and the name at null.
     */
    @JsonIgnoreProperties(ignoreUnknown=true) public static class JSVerInfo {

        int verCode;
        String verName;

        public int getVerCode() {
            return verCode;
        }

        public String getVerName() {
            return verName;
        }

        public void setVerCode(int verCode) {
            this.verCode = verCode;
        }

        public void setVerName(String verName) {
            this.verName = verName;
        }
    }

    /**
     * Holds upload parameters: two float sizes, compressSize and maxSize, and two ints, rateH and
     * rateW. The fields are private, so Jackson reaches them only through the accessors. No range
     * is checked, and any value set is returned unchanged.
     */
    @JsonIgnoreProperties(ignoreUnknown=true) public static class UploadImgRequest {

        private float compressSize;
        private float maxSize;
        private int rateH;
        private int rateW;

        public float getCompressSize() {
            return compressSize;
        }

        public float getMaxSize() {
            return maxSize;
        }

        public int getRateH() {
            return rateH;
        }

        public int getRateW() {
            return rateW;
        }

        public void setCompressSize(float compressSize) {
            this.compressSize = compressSize;
        }

        public void setMaxSize(float maxSize) {
            this.maxSize = maxSize;
        }

        public void setRateH(int rateH) {
            this.rateH = rateH;
        }

        public void setRateW(int rateW) {
            this.rateW = rateW;
        }
    }

    /**
     * Holds an upload result: image height, image width and url. Missing keys leave them at 0, 0
     * and null.
     */
    @JsonIgnoreProperties(ignoreUnknown=true) public static class UploadImgModel {

        private int imgHeight;
        private int imgWidth;
        private String url;

        public int getImgHeight() {
            return imgHeight;
        }

        public int getImgWidth() {
            return imgWidth;
        }

        public String getUrl() {
            return url;
        }

        public void setImgHeight(int imgHeight) {
            this.imgHeight = imgHeight;
        }

        public void setImgWidth(int imgWidth) {
            this.imgWidth = imgWidth;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
