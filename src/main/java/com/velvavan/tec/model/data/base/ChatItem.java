/*
 * Parcelable chat row that carries a selected flag. writeToParcel and the Parcel constructor must
 * handle the fields in exactly the same order, and the flag travels as an int, 1 for true.
 */
package com.velvavan.tec.model.data.base;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chat handed to the screen that deletes chats; selected when the user picked it.
 */
public class ChatItem implements Parcelable {
    private long id;
    private long created_at;
    private int doctor_msgcnt;
    private int user_msgcnt;
    private String last_message;
    private String last_sender;
    private long lastmsg_at;
    private int message_count;
    private String lastmsg_time;
    private boolean selected;

    public ChatItem() {
    }

    protected ChatItem(Parcel in) {
        id = in.readLong();
        created_at = in.readLong();
        doctor_msgcnt = in.readInt();
        user_msgcnt = in.readInt();
        last_message = in.readString();
        last_sender = in.readString();
        lastmsg_at = in.readLong();
        message_count = in.readInt();
        lastmsg_time = in.readString();
        // Any value other than 1 reads back as false.
        selected = in.readInt() == 1;
    }

    /**
     * CREATOR is the field Android's Parcelable machinery looks up to rebuild instances and arrays
     * of this type.
     */
    public static final Creator<ChatItem> CREATOR = new Creator<ChatItem>() {
        @Override
        public ChatItem createFromParcel(Parcel in) {
            return new ChatItem(in);
        }

        @Override
        public ChatItem[] newArray(int size) {
            return new ChatItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(created_at);
        dest.writeInt(doctor_msgcnt);
        dest.writeInt(user_msgcnt);
        dest.writeString(last_message);
        dest.writeString(last_sender);
        dest.writeLong(lastmsg_at);
        dest.writeInt(message_count);
        dest.writeString(lastmsg_time);
        // This must mirror the read order in ChatItem(Parcel). A new field has to be added at the
        // same position in both places, or every later field reads the wrong bytes.
        dest.writeInt(selected ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // 0 because nothing written here is a file descriptor.
        return 0;
    }

    public long getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCreated_at(long created_at) {
        this.created_at = created_at;
    }

    public void setDoctor_msgcnt(int doctor_msgcnt) {
        this.doctor_msgcnt = doctor_msgcnt;
    }

    public void setUser_msgcnt(int user_msgcnt) {
        this.user_msgcnt = user_msgcnt;
    }

    public void setLast_message(String last_message) {
        this.last_message = last_message;
    }

    public void setLast_sender(String last_sender) {
        this.last_sender = last_sender;
    }

    public void setLastmsg_at(long lastmsg_at) {
        this.lastmsg_at = lastmsg_at;
    }

    public void setMessage_count(int message_count) {
        this.message_count = message_count;
    }

    public void setLastmsg_time(String lastmsg_time) {
        this.lastmsg_time = lastmsg_time;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // Null parts print as empty. With a null message and a time of 10:00, the result is a
        // newline followed by 10:00.
        return (last_message == null ? "" : last_message) + "\n" + (lastmsg_time == null ? "" : lastmsg_time);
    }
}
