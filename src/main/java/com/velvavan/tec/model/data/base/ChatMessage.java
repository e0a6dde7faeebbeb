/*
 * Holds one chat message for the chat list: its text, its time and a msgType that ChatAdapter uses
 * as the view type to pick a layout. The type, userid and msgid values can only be set.
 */
package com.velvavan.tec.model.data.base;

/**
 * One message shown in the chat list: msgType 0 from the user, 1 from the doctor.
 */
public class ChatMessage {
    /**
     * ChatAdapter builds a link matcher from this text on every bind, so it must not be null once
     * the message is shown.
     */
    private String msg;
    private String time;
    private String type;
    private long userid;
    private long msgid;
    /**
     * Returned as the adapter view type: 0 inflates the user layout, and every other value
     * inflates the doctor layout.
     */
    private int msgType;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserid(long userid) {
        this.userid = userid;
    }

    public void setMsgid(long msgid) {
        this.msgid = msgid;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }
}
