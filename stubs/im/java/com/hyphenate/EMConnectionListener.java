// Stand-in for the Hyphenate IM SDK: what the client tells the app about its connection.
package com.hyphenate;

public interface EMConnectionListener {
    void onConnected();

    /** The connection is gone; error says why (EMError) */
    void onDisconnected(int error);
}
