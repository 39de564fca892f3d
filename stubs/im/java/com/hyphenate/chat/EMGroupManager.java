// Stand-in for the Hyphenate IM SDK: groups. The app makes no IM groups.
package com.hyphenate.chat;

public class EMGroupManager {
    /** The SDK reads its stored groups into memory here; this client stores none. */
    public void loadAllGroups() {
    }
}
