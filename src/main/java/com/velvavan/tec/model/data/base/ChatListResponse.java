/*
 * Answer listing the user's chats. Each chat is parsed from JSON into ChatItemInfo's public fields
 * and read through its getters.
 */
package com.velvavan.tec.model.data.base;

import java.util.List;

/**
 * The user's chats on the server.
 */
public class ChatListResponse extends BaseResponse {
    /**
     * Stays null when the answer's JSON has no data field.
     */
    public List<ChatItemInfo> data;

    /** One chat: its counts and its last message. */
    public static class ChatItemInfo {
        public long id;
        public long created_at;
        public int doctor_msgcnt;
        public int user_msgcnt;
        public String last_message;
        public String last_sender;
        public long lastmsg_at;
        public int message_count;
        public String lastmsg_time;

        public long getId() {
            return id;
        }

        public long getCreated_at() {
            return created_at;
        }

        public int getDoctor_msgcnt() {
            return doctor_msgcnt;
        }

        public int getUser_msgcnt() {
            return user_msgcnt;
        }

        public String getLast_message() {
            return last_message;
        }

        public String getLast_sender() {
            return last_sender;
        }

        public long getLastmsg_at() {
            return lastmsg_at;
        }

        public int getMessage_count() {
            return message_count;
        }

        public String getLastmsg_time() {
            return lastmsg_time;
        }

        @Override
        public String toString() {
            // Same text as ChatItem.toString: the last message, a newline, then the time, with
            // null parts left empty.
            return (last_message == null ? "" : last_message) + "\n" + (lastmsg_time == null ? "" : lastmsg_time);
        }
    }
}
