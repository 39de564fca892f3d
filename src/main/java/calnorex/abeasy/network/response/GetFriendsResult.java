/*
 * Gson response body for the friend list; the JSON array "friends" fills composedFriends, and Gson
 * leaves it null when the key is absent.
 */
package calnorex.abeasy.network.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import calnorex.abeasy.model.ComposedFriend;

public class GetFriendsResult extends BaseResult {
    @SerializedName("friends")
    private List<ComposedFriend> composedFriends;

    public List<ComposedFriend> getComposedFriends() {
        return composedFriends;
    }
}
