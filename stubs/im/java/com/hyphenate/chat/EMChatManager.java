// Stand-in for the Hyphenate IM SDK: sending messages and the app's message listeners.
package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;

public class EMChatManager {
    private final EMClient client;

    EMChatManager(EMClient client) {
        this.client = client;
    }

    public void addMessageListener(EMMessageListener listener) {
        client.messageListeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        client.messageListeners.remove(listener);
    }

    public void sendMessage(EMMessage message) {
        client.send(message);
    }

    /** The SDK reads its stored conversations into memory here; this client stores none. */
    public void loadAllConversations() {
    }
}
