/*
 * Holds one entry of a user's chat list as a mutable, serializable bean with no validation or
 * logic between its fields. Nested objects are held by reference, so a caller that changes the
 * object a getter returns changes this item too.
 */
package com.velvavan.tec.model;

import java.io.Serializable;

public class UserChatListItem implements Serializable {
	/**
	 * Kept fixed so that an item serialized earlier still reads back after fields are added, with
	 * each new field left at its default value.
	 */
	private static final long serialVersionUID = 1L;
	private int chatType = 0;
	private int chatid;	
	private int doctorid;
	private String lastmsg;
	private int lasttime;
	private int questionid;
	private int totalnum;
	private String type;
	private int unreadnum;
    /**
     * These three object fields stay null until set. Serializing an item throws
     * NotSerializableException if any non-null one is of a class that does not implement
     * Serializable.
     */
    private UserChatListItemDoctorInfo doctorinfo;
	private ChatItemSWT chatItemSWT;
	private ChatComment chatcomment;
    public ChatItemSWT getChatItemSWT() {
		return chatItemSWT;
	}
	
	public int getChatType() {
		return chatType;
	}

	public ChatComment getChatcomment() {
		return chatcomment;
	}

	public int getChatid() {
		return chatid;
	}
	public int getDoctorid() {
		return doctorid;
	}
	public UserChatListItemDoctorInfo getDoctorinfo() {
		return doctorinfo;
	}
	public String getLastmsg() {
		return lastmsg;
	}
	public int getLasttime() {
		return lasttime;
	}

	public int getQuestionid() {
		return questionid;
	}
	public int getTotalnum() {
		return totalnum;
	}
	public String getType() {
		return type;
	}
	public int getUnreadnum() {
		return unreadnum;
	}


	public void setChatItemSWT(ChatItemSWT chatItemSWT) {
		this.chatItemSWT = chatItemSWT;
	}
	public void setChatType(int chatType) {
		this.chatType = chatType;
	}
	public void setChatcomment(ChatComment chatcomment) {
		this.chatcomment = chatcomment;
	}
	public void setChatid(int chatid) {
		this.chatid = chatid;
	}
	public void setDoctorid(int doctorid) {
		this.doctorid = doctorid;
	}

	public void setDoctorinfo(UserChatListItemDoctorInfo doctorinfo) {
		this.doctorinfo = doctorinfo;
	}
	public void setLastmsg(String lastmsg) {
		this.lastmsg = lastmsg;
	}
	public void setLasttime(int lasttime) {
		this.lasttime = lasttime;
	}
	public void setQuestionid(int questionid) {
		this.questionid = questionid;
	}
	public void setTotalnum(int totalnum) {
		this.totalnum = totalnum;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUnreadnum(int unreadnum) {
		this.unreadnum = unreadnum;
	}
	
}
