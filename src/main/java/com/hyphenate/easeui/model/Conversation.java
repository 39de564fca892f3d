/*
 * Serializable holder for one row of the conversation table. The database helper creates it with
 * the no-argument constructor and fills it field by field through the setters, and on insert and
 * update it writes each getter's value into its own column. No serialVersionUID is declared, so
 * Java serialization uses the computed default.
 */
package com.hyphenate.easeui.model;

import java.io.Serializable;

public class Conversation implements Serializable {
    /**
     * Key the helper uses to find, update and delete the row; an update also rewrites this column
     * with the same value.
     */
    private String ConversationId;
    private int ChatType;
    private String UserName;
    private String Content;
    private String ThumbnailUrl;
    /**
     * Kept as text. The paged list sorts rows by this column in descending order, so its string
     * format decides which conversation comes first.
     */
    private String ChatTime;
    private String UserNickName;
    private int isFriend;
    private String FriendThumbnailUrl;
    private int unReadCount;
    private String TransferServiceUUID;

    public String getTransferServiceUUID() {
        return TransferServiceUUID;
    }
    public void setTransferServiceUUID(String TransferServiceUUID) {
        this.TransferServiceUUID = TransferServiceUUID;
    }
    public String getChatTime() {
        return ChatTime;
    }
    public void setChatTime(String chatTime) {
        ChatTime = chatTime;
    }
    public String getConversationId() {
        return ConversationId;
    }
    public void setConversationId(String conversationId) {
        ConversationId = conversationId;
    }
    public int getChatType() {
        return ChatType;
    }
    public void setChatType(int chatType) {
        ChatType = chatType;
    }
    public String getUserName() {
        return UserName;
    }
    public void setUserName(String userName) {
        UserName = userName;
    }
    public String getContent() {
        return Content;
    }
    public void setContent(String content) {
        Content = content;
    }
    public String getThumbnailUrl() {
        return ThumbnailUrl;
    }
    public void setThumbnailUrl(String thumbnailUrl) {
        ThumbnailUrl = thumbnailUrl;
    }
    public String getUserNickName() {
        return UserNickName;
    }
    public void setUserNickName(String userNickName) {
        UserNickName = userNickName;
    }
    public int getIsFriend() {
        return isFriend;
    }
    public void setIsFriend(int isFriend) {
        this.isFriend = isFriend;
    }
    public String getFriendThumbnailUrl() {
        return FriendThumbnailUrl;
    }
    public void setFriendThumbnailUrl(String friendThumbnailUrl) {
        FriendThumbnailUrl = friendThumbnailUrl;
    }
    public int getUnReadCount() {
        return unReadCount;
    }
    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }
    /**
     * The helper relies on this empty constructor and then calls each setter with a cursor value.
     */
    public Conversation(){

    }
}
