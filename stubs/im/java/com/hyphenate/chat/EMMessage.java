// Stand-in for the Hyphenate IM SDK: a message, made here to be sent or handed to the listeners.
package com.hyphenate.chat;

public class EMMessage {
    public enum ChatType { Chat, GroupChat, ChatRoom }

    public enum Type { TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD }

    private final Type type;
    private ChatType chatType = ChatType.Chat;
    private final String from;
    private String to;
    private EMMessageBody body;
    private final long msgTime;

    private EMMessage(Type type, String from) {
        this.type = type;
        this.from = from;
        this.msgTime = System.currentTimeMillis();
    }

    /** A message from the signed-in account; give it a body and a receiver before sending it */
    public static EMMessage createSendMessage(Type type) {
        return new EMMessage(type, EMClient.getInstance().getCurrentUser());
    }

    /** A text message from the signed-in account to an account (or, with ChatType.ChatRoom, a room) */
    public static EMMessage createTxtSendMessage(String content, String to) {
        EMMessage message = createSendMessage(Type.TXT);
        message.addBody(new EMTextMessageBody(content));
        message.setTo(to);
        return message;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public long getMsgTime() {
        return msgTime;
    }
}
