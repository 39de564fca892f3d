/*
 * Address-book contact read by Gson using field names as keys. status is text, so the applied
 * state is the string "0".
 */
package calnorex.abeasy.network.response;

/**
 * 通讯录好友
 */
public class ContactPhone {
    private String system_name;
    private String mobile;
    // "0" 已申请
    private String status;

    public String getSystem_name() {
        return system_name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getStatus() {
        return status;
    }
}
