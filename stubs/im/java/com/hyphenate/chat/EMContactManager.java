// Stand-in for the Hyphenate IM SDK: contact invitations and the app's contact listener.
package com.hyphenate.chat;

import com.hyphenate.EMContactListener;
import com.hyphenate.exceptions.HyphenateException;

public class EMContactManager {
    private final EMClient client;

    EMContactManager(EMClient client) {
        this.client = client;
    }

    public void setContactListener(EMContactListener listener) {
        client.contactListener = listener;
    }

    /** Invites an account to be a contact of the signed-in one */
    public void addContact(String username, String reason) throws HyphenateException {
        client.invite(username, reason);
    }
}
