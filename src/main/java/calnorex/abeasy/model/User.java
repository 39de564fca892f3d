/*
 * Account record that Gson fills from server JSON, also returned by Common.getCurrentUser to the
 * fragments. Every field has a getter and a setter, and snake_case keys map through
 * SerializedName.
 */
package calnorex.abeasy.model;

import com.google.gson.annotations.SerializedName;

/**
 * 用户
 */
public class User {
    /**
     * Fields without SerializedName (id, token, password, mobile, name, gender) use their own
     * names as JSON keys.
     */
    private long id;
    @SerializedName("user_guid")
    private String userGuid;
    @SerializedName("user_account")
    private String userAccount;
    private String token;
    private String password;
    private String mobile;
    private String name;
    @SerializedName("nick_name")
    private String nickName;
    @SerializedName("thumbnail_url")
    private String thumbnailUrl;
    // 半径(米)
    @SerializedName("calnorex_radius")
    private int calnoRexRadius;
    // 陌生人是否可检索到: 1 是, 0 否
    @SerializedName("discoverable_stranger")
    private int discoverableForStranger;
    // 0 女, 1 男, -1 未知
    private int gender;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    /**
     * The token is the value that UserInfoAreasFragment sends under the key "token" in its update
     * request.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * UserInfoAreasFragment matches this value as text against the radio button tags. It writes
     * the parsed tag back through setCalnoRexRadius after a successful save.
     */
    public int getCalnoRexRadius() {
        return calnoRexRadius;
    }

    public void setCalnoRexRadius(int calnoRexRadius) {
        this.calnoRexRadius = calnoRexRadius;
    }

    /**
     * An int flag, not a boolean; values other than 1 and 0 pass through unchanged.
     */
    public int getDiscoverableForStranger() {
        return discoverableForStranger;
    }

    public void setDiscoverableForStranger(int discoverableForStranger) {
        this.discoverableForStranger = discoverableForStranger;
    }

    /**
     * UserInfoFragment shows 0 as female, 1 as male and anything else as unknown. A JSON object
     * without gender leaves the field at 0.
     */
    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }
}
