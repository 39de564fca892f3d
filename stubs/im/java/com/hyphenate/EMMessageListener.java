// Stand-in for the Hyphenate IM SDK: what the client tells the app about incoming messages.
package com.hyphenate;

import com.hyphenate.chat.EMMessage;

import java.util.List;

public interface EMMessageListener {
    /** Messages other than command messages, addressed to the signed-in account or a room it joined */
    void onMessageReceived(List<EMMessage> messages);

    /** Command (pass-through) messages */
    void onCmdMessageReceived(List<EMMessage> messages);

    void onMessageReadAckReceived(List<EMMessage> messages);

    void onMessageDeliveryAckReceived(List<EMMessage> messages);

    void onMessageChanged(EMMessage message, Object change);
}
