/*
 * Response of both the create and close network calls; Gson puts the wfd object into mWFD.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.SerializedName;

import calnorex.abeasy.model.WFD;

public class CreateAndroidNetworkResult extends BaseResult {
    @SerializedName("wfd")
    private WFD mWFD;

    public WFD getWFD() {
        return mWFD;
    }
}
