/*
 * Jackson-bound profile of a user that adds counts, VIP data, display fields and a list of private
 * settings to BaseUser's id and real name. Each field has a setter and no getter.
 */
package cn.galnotia.draw.model.result.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * The profile fields of a user. PaintDbManager fills them in for the logged-in user.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class HHUser extends BaseUser {

    private String nick;

    /**
     * Times are kept as the server's text; nothing in this class parses them.
     */
    private String createTime;

    private String avatar;

    /**
     * An int code that this class does not interpret; it stays 0 when the JSON lacks it.
     */
    private int sex;

    private String addr;

    private String instruction;

    /**
     * The counts are plain ints and default to 0 when they are absent from the JSON.
     */
    private int fansCount;

    private int attentionCount;

    private int worksCount;

    private int factionCount;

    private String phone;

    private int paintAlbumCount;

    /**
     * The VIP id and level are ints, while the VIP start and expire times below stay as text.
     */
    private int vipId;

    private int vipLevel;

    private String vipStartTime;

    private String vipExpireTime;

    private String backgroundUrl;

    private String zone;

    /**
     * Null until it is set; setProfile stores the given list itself, so later changes made through
     * that list show up here.
     */
    private ArrayList<UserPrivateItem> profile;

    public HHUser() {
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public void setFansCount(int fansCount) {
        this.fansCount = fansCount;
    }

    public void setAttentionCount(int attentionCount) {
        this.attentionCount = attentionCount;
    }

    public void setWorksCount(int worksCount) {
        this.worksCount = worksCount;
    }

    public void setFactionCount(int factionCount) {
        this.factionCount = factionCount;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPaintAlbumCount(int paintAlbumCount) {
        this.paintAlbumCount = paintAlbumCount;
    }

    public void setVipId(int vipId) {
        this.vipId = vipId;
    }

    public void setVipLevel(int vipLevel) {
        this.vipLevel = vipLevel;
    }

    public void setVipStartTime(String vipStartTime) {
        this.vipStartTime = vipStartTime;
    }

    public void setVipExpireTime(String vipExpireTime) {
        this.vipExpireTime = vipExpireTime;
    }

    public void setBackgroundUrl(String backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public void setProfile(ArrayList<UserPrivateItem> profile) {
        this.profile = profile;
    }

    /**
     * One private setting of the user: a type code and its value as text.
     */
    @JsonIgnoreProperties(ignoreUnknown=true)
    public static class UserPrivateItem {

        /**
         * Type code of the setting; this class defines no meanings for the codes.
         */
        private int type;

        /**
         * The value is kept as text, whatever its type code is.
         */
        private String val;

        public UserPrivateItem() {
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setVal(String val) {
            this.val = val;
        }
    }
}
