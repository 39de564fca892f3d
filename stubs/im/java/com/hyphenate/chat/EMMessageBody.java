// Stand-in for the Hyphenate IM SDK: the body of a message (text, command ...).
package com.hyphenate.chat;

public abstract class EMMessageBody {
}
