// Stand-in for the Hyphenate IM SDK: entering chat rooms.
package com.hyphenate.chat;

import com.hyphenate.EMValueCallBack;

public class EMChatRoomManager {
    private final EMClient client;

    EMChatRoomManager(EMClient client) {
        this.client = client;
    }

    public void joinChatRoom(String roomId, EMValueCallBack<EMChatRoom> callBack) {
        client.joinChatRoom(roomId, callBack);
    }
}
