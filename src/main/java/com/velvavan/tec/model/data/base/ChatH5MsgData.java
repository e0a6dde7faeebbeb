/*
 * Body posted for each synced message. ChatService fills in user_id and chat_id just before
 * sending.
 */
package com.velvavan.tec.model.data.base;

/**
 * A chat message waiting to be synced to the server.
 */
public class ChatH5MsgData {
    public long user_id;
    public long chat_id;
    public long msg_user_id;
    public long msgid;
    public String msg;

    public String getMsg() {
        return msg;
    }
}
