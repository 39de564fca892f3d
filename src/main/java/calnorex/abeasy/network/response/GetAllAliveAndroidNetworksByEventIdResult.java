/*
 * Alive-networks response: Gson fills mWFDs from the wfds array, and the getter returns that same
 * list.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import calnorex.abeasy.model.WFD;

public class GetAllAliveAndroidNetworksByEventIdResult extends BaseResult {
    @SerializedName("wfds")
    private List<WFD> mWFDs;

    public List<WFD> getWFDs() {
        return mWFDs;
    }
}
