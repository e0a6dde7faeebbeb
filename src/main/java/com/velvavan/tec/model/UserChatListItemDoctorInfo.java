/*
 * Carries the doctor details that a chat list item holds, as a serializable bean. Its getters and
 * setters read and write the fields directly with no checks, and the String fields stay null until
 * set.
 */
package com.velvavan.tec.model;

import java.io.Serializable;

public class UserChatListItemDoctorInfo implements Serializable {
	/**
	 * Fixed so that stored instances still deserialize when fields are added, with the new fields
	 * left at their defaults.
	 */
	private static final long serialVersionUID = 1L;
	private int did;
	private String dname;
	private String dpic;
	private String dtitle;
	private int hid;
	private String hname;
	private String hpic;
	
	public int getDid() {
		return did;
	}
	public String getDname() {
		return dname;
	}
	public String getDpic() {
		return dpic;
	}
	public String getDtitle() {
		return dtitle;
	}
	public int getHid() {
		return hid;
	}
	public String getHname() {
		return hname;
	}

	public String getHpic() {
		return hpic;
	}


	public void setDid(int did) {
		this.did = did;
	}
	public void setDname(String dname) {
		this.dname = dname;
	}
	public void setDpic(String dpic) {
		this.dpic = dpic;
	}
	public void setDtitle(String dtitle) {
		this.dtitle = dtitle;
	}
	public void setHid(int hid) {
		this.hid = hid;
	}
	public void setHname(String hname) {
		this.hname = hname;
	}
	public void setHpic(String hpic) {
		this.hpic = hpic;
	}
}
