/*
 * Phone network entry read by Gson: network_no becomes the String mNetworkNumber and
 * total_attendee becomes the int mTotalAttendee.
 */
package calnorex.abeasy.model;

import com.google.gson.annotations.SerializedName;

/**
 * 活动的手机组网
 */
public class WFD {
    @SerializedName("network_no")
    private String mNetworkNumber;
    @SerializedName("total_attendee")
    private int mTotalAttendee;

    public String getmNetworkNumber() {
        return mNetworkNumber;
    }

    public int getmTotalAttendee() {
        return mTotalAttendee;
    }
}
