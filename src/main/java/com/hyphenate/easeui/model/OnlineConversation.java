/*
 * Plain Serializable holder with a getter and setter pair per field. Nothing is checked or
 * derived, so each value stays whatever a setter or a deserialised stream put in. Being
 * Serializable, a whole message can go through Java serialization, for example BytesUtil's
 * toByteArray and toObject.
 */
package com.hyphenate.easeui.model;

import java.io.Serializable;

/**
 * One message of an online-service conversation: a row of the online_conversation table that
 * EaseUISqliteDatabaseHelper writes and reads, one field per column.
 */
public class OnlineConversation implements Serializable {
    private String conversationId;
    private String content;
    private String from;
    /**
     * direction and category are bare ints; any value is accepted and kept, with no range check
     * here.
     */
    private int direction;
    private int category;
    /**
     * Kept as text; nothing here parses it or checks its format.
     */
    private String timeStamp;
    private String msgId;
    private String em_is_big_expression;
    private String em_is_big_expressionname;
    /**
     * The image and voice paths are stored exactly as given; nothing checks that the files exist.
     */
    private String image_path;
    private String voice_path;
    /**
     * Set and read as a plain int, with no unit or range enforced here.
     */
    private int voice_length;
    /**
     * Until set, the Strings are null and the ints 0, and the coordinates read 0.0, so an unset
     * location cannot be told apart from one at latitude 0, longitude 0.
     */
    private double conversation_latitude;
    private double conversation_longitude;
    private String conversation_locationAddress;

    public String getConversationId() {
        return conversationId;
    }
    /**
     * Setters accept null and overwrite without comparing to the old value.
     */
    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }

    public String getFrom() {
        return from;
    }
    public void setFrom(String from) {
        this.from = from;
    }

    public int getDirection() {
        return direction;
    }
    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getCategory() {
        return category;
    }
    public void setCategory(int category) {
        this.category = category;
    }

    public String getTimeStamp() {
        return timeStamp;
    }
    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getMsgId() {
        return msgId;
    }
    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getEm_is_big_expression() {
        return em_is_big_expression;
    }
    public void setEm_is_big_expression(String em_is_big_expression) {
        this.em_is_big_expression = em_is_big_expression;
    }

    public String getEm_is_big_expressionname() {
        return em_is_big_expressionname;
    }
    public void setEm_is_big_expressionname(String em_is_big_expressionname) {
        this.em_is_big_expressionname = em_is_big_expressionname;
    }

    public String getImage_path() {
        return image_path;
    }
    public void setImage_path(String image_path) {
        this.image_path = image_path;
    }

    public String getVoice_path() {
        return voice_path;
    }
    public void setVoice_path(String voice_path) {
        this.voice_path = voice_path;
    }

    public int getVoice_length() {
        return voice_length;
    }
    public void setVoice_length(int voice_length) {
        this.voice_length = voice_length;
    }

    public double getConversation_latitude() {
        return conversation_latitude;
    }
    public void setConversation_latitude(double conversation_latitude) {
        this.conversation_latitude = conversation_latitude;
    }

    public double getConversation_longitude() {
        return conversation_longitude;
    }
    public void setConversation_longitude(double conversation_longitude) {
        this.conversation_longitude = conversation_longitude;
    }

    public String getConversation_locationAddress() {
        return conversation_locationAddress;
    }
    public void setConversation_locationAddress(String conversation_locationAddress) {
        this.conversation_locationAddress = conversation_locationAddress;
    }
}
