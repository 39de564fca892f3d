package calnorex.abeasy.network.response;

/**
 * code: 1 成功, 0 拒绝 (msg 说明), -1 错误
 */
public class BaseResult {
    private Integer code;
    private String msg;

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
