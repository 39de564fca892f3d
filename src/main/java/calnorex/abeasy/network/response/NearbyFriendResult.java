/*
 * Response body whose "friends" array is read by field name into NearbyFriend entries; null when
 * absent.
 */
package calnorex.abeasy.network.response;

import java.util.ArrayList;

import calnorex.abeasy.model.NearbyFriend;

public class NearbyFriendResult extends BaseResult {
    private ArrayList<NearbyFriend> friends;

    public ArrayList<NearbyFriend> getFriends() {
        return friends;
    }
}
