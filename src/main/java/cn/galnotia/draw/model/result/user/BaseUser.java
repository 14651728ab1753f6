package cn.galnotia.draw.model.result.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user as the server describes it. An id of -1 means nobody is logged in.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class BaseUser {

    protected int id;

    private String realName;

    public BaseUser() {
    }

    public int getId() {
        return id;
    }

    public String getRealName() {
        return realName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }
}
