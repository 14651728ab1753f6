package cn.galnotia.draw.model.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Common part of the server responses. A status of 1 means success; otherwise msg says why.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ResultBase {

    private int status;

    private String msg;

    public ResultBase() {
    }

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
