/*
 * Event record deserialized by Gson. It implements Serializable, so it can also be passed between
 * components through Java serialization.
 */
package calnorex.abeasy.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 活动
 */
public class Event implements Serializable {
    @SerializedName("id")
    private long mId;
    @SerializedName("event_name")
    private String mEventName;
    /**
     * Same string form that the BtNode constructor takes; an empty value there keeps the node from
     * starting.
     */
    @SerializedName("transfer_service_uuid")
    private String mTransferServiceUUID;
    /**
     * Fields without SerializedName, such as password, device_type and distance, are matched by
     * their own names as JSON keys.
     */
    private String password;
    @SerializedName("background_url")
    private String backgroundUrl;
    // 3 手机组网 (go), 其它为在线活动
    private int device_type;
    // 环信聊天室, 空为手机组网活动
    private String easemob_roomid;
    @SerializedName("online_counts")
    private int mOnLineCounts;
    // 距离(米)
    private String distance;
    /**
     * lat and lon are doubles that stay 0 when the JSON omits them.
     */
    @SerializedName("lat")
    private double mLocLat;
    @SerializedName("lon")
    private double mLocLon;

    public long getmId() {
        return mId;
    }

    public void setmId(long mId) {
        this.mId = mId;
    }

    public String getmEventName() {
        return mEventName;
    }

    public void setmEventName(String mEventName) {
        this.mEventName = mEventName;
    }

    public String getmTransferServiceUUID() {
        return mTransferServiceUUID;
    }

    public void setmTransferServiceUUID(String mTransferServiceUUID) {
        this.mTransferServiceUUID = mTransferServiceUUID;
    }

    public String getPassword() {
        return password;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public int getDevice_type() {
        return device_type;
    }

    public String getEasemob_roomid() {
        return easemob_roomid;
    }

    public int getmOnLineCounts() {
        return mOnLineCounts;
    }

    public String getDistance() {
        return distance;
    }

    /**
     * distance is a String, so a computed value must be formatted as text before it is stored
     * here.
     */
    public void setDistance(String distance) {
        this.distance = distance;
    }

    public double getmLocLat() {
        return mLocLat;
    }

    public double getmLocLon() {
        return mLocLon;
    }
}
