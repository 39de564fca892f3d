/*
 * Plain holder for one locally stored chat message of an event. No field is annotated for Gson,
 * and every field has a getter and a setter.
 */
package calnorex.abeasy.model;

/**
 * 活动消息 (本地保存)
 */
public class EventMessage {
    /**
     * eventId is a long, the same type as Event's id.
     */
    private long eventId;
    private String createdTime;
    private String messageContent;
    // 0 收到, 1 发送
    private int isSend;
    private int msgType;
    private String sendUser;
    private String videoPicPath;
    private String timeStamp;

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public int getIsSend() {
        return isSend;
    }

    /**
     * Only 0 and 1 carry a meaning per the field comment, but the setter accepts any int without
     * checking.
     */
    public void setIsSend(int isSend) {
        this.isSend = isSend;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getSendUser() {
        return sendUser;
    }

    public void setSendUser(String sendUser) {
        this.sendUser = sendUser;
    }

    public String getVideoPicPath() {
        return videoPicPath;
    }

    public void setVideoPicPath(String videoPicPath) {
        this.videoPicPath = videoPicPath;
    }

    /**
     * timeStamp and createdTime are both plain strings, and nothing here parses or relates them.
     */
    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
