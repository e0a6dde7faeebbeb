/*
 * Holds the chat id from a client login, and the nested log entry that turns itself into JSON
 * text. The entry has public fields and setters for state, text, method, description and chat id.
 */
package com.velvavan.tec.model.data.base;

import com.alibaba.fastjson.JSON;

/**
 * The user's chat on the server, and the log entry a client login carries.
 */
public class ClientLoginData {
    public long chat_id;

    public long getChatId() {
        return chat_id;
    }

    /** What happened in the chat page: its state, the text, where and why. */
    public static class LogContent {
        public String state;
        public String text;
        public String method;
        public String description;
        public long chatId;

        public void setState(String state) {
            this.state = state;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setChatId(long chatId) {
            this.chatId = chatId;
        }

        @Override
        public String toString() {
            // Uses fastjson, so the public fields come out as one JSON object string wherever the
            // entry is printed or joined into text.
            return JSON.toJSONString(this);
        }
    }
}
