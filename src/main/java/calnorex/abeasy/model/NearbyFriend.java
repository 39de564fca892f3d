/*
 * Nearby friend filled by Gson without SerializedName, so the JSON keys are exactly the field
 * names, such as user_account and thumbnail_url.
 */
package calnorex.abeasy.model;

/**
 * 附近的好友
 */
public class NearbyFriend {
    // 好友的用户编号
    private long fid;
    private String user_account;
    private String system_name;
    private String thumbnail_url;
    // 距离(米)
    private String distance;

    public long getFid() {
        return fid;
    }

    public String getUser_account() {
        return user_account;
    }

    public String getSystem_name() {
        return system_name;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public String getDistance() {
        return distance;
    }
}
