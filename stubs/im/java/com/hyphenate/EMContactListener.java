// Stand-in for the Hyphenate IM SDK: what the client tells the app about contacts.
package com.hyphenate;

public interface EMContactListener {
    void onContactAgreed(String username);

    void onContactRefused(String username);

    /** Another account asks the signed-in one to become its contact */
    void onContactInvited(String username, String reason);

    void onContactDeleted(String username);

    void onContactAdded(String username);
}
