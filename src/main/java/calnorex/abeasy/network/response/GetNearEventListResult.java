/*
 * Gson response body for nearby events; the JSON array "events" is read into mEventList, which
 * stays null when the key is missing.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import calnorex.abeasy.model.Event;

public class GetNearEventListResult extends BaseResult {
    @SerializedName("events")
    private ArrayList<Event> mEventList;

    public ArrayList<Event> getmEventList() {
        return mEventList;
    }
}
