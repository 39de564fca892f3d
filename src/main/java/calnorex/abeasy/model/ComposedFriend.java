/*
 * Friend entry filled by Gson. calnorex_account and nick_name map through SerializedName, while id
 * and thumbnail use their field names as JSON keys.
 */
package calnorex.abeasy.model;

import com.google.gson.annotations.SerializedName;

/**
 * 好友
 */
public class ComposedFriend {
    // 好友的用户编号
    private long id;
    @SerializedName("calnorex_account")
    private String calnoRexAccount;
    @SerializedName("nick_name")
    private String nickName;
    private String thumbnail;

    public long getId() {
        return id;
    }

    public String getCalnoRexAccount() {
        return calnoRexAccount;
    }

    public String getNickName() {
        return nickName;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
