/*
 * Recommended friend read by Gson using field names as JSON keys. status is a String, so the
 * applying state is the text "0", not the number 0.
 */
package calnorex.abeasy.model;

/**
 * 推荐好友
 */
public class RecommendFriend {
    private String system_name;
    private String mobile;
    private String thumbnail;
    // 0 女, 1 男
    private int gender;
    // 共同参与过的活动数
    private int times;
    // "0" 申请中
    private String status;

    public String getSystem_name() {
        return system_name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getGender() {
        return gender;
    }

    public int getTimes() {
        return times;
    }

    public String getStatus() {
        return status;
    }
}
