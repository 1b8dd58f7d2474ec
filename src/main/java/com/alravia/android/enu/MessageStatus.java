/*
 * Message states with their wire codes. getByCode needs an exact, case-sensitive match, so "del",
 * "DELETE" or null all give null.
 */
package com.alravia.android.enu;

public enum MessageStatus{
	UNREAD("UNREAD"),
	READ("READ"),
	DELETE("DEL");

	private String code;

	private MessageStatus(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
	
	public static MessageStatus getByCode(String code){
		return UNREAD.getCode().equals(code) ? UNREAD
			   : READ.getCode().equals(code) ? READ
			   : DELETE.getCode().equals(code) ? DELETE
			   : null;
	}
	
}
