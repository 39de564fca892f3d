// Stand-in for the Hyphenate IM SDK: a chat room of the in-process IM server, with its members.
package com.hyphenate.chat;

import java.util.LinkedHashSet;
import java.util.Set;

public class EMChatRoom {
    final Set<String> members = new LinkedHashSet<String>();
}
