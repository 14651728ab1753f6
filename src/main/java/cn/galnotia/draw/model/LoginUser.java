/*
 * Extends HHUser with a source type, a status and token info for the signed-in account. It also
 * adds a check of whether another user is this account.
 */
package cn.galnotia.draw.model;

import cn.galnotia.draw.model.result.user.BaseUser;
import cn.galnotia.draw.model.result.user.HHUser;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class LoginUser extends HHUser {

    private int srcType;

    private int status;

    private TokenInfo tokeninfo;

    public int getSrcType() {
        return srcType;
    }

    public int getStatus() {
        return status;
    }

    public TokenInfo getTokeninfo() {
        return tokeninfo;
    }

    /**
     * Always returns true whatever the id, so isSelf depends only on the id comparison.
     */
    public boolean hasLogin() {
        return true;
    }

    /**
     * 是否是当前登陆用户
     */
    public boolean isSelf(BaseUser user) {
        // Compares the inherited id with user.getId(), and a null user gives false.
        return hasLogin() && user != null && id == user.getId();
    }

    /**
     * 退出登录
     */
    public void loginOut() {
        // Sets the inherited id to -1. Afterwards isSelf is false for any user whose id is not -1.
        id = -1;
    }

    public void setSrcType(int srcType) {
        this.srcType = srcType;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTokeninfo(TokenInfo tokeninfo) {
        this.tokeninfo = tokeninfo;
    }

}
