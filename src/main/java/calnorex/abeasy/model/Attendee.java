/*
 * Carries the attendee id that Gson fills from the JSON key id.
 */
package calnorex.abeasy.model;

import com.google.gson.annotations.SerializedName;

/**
 * 活动参与者
 */
public class Attendee {
    @SerializedName("id")
    private int mAttdeeeId;

    public int getmAttdeeeId() {
        return mAttdeeeId;
    }
}
