package cn.galnotia.draw.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The login token of a LoginUser. The token is added to every request by RequestParamInterceptor.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class TokenInfo {

    private String token;

    private int loginType;

    public TokenInfo() {
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }
}
