/*
 * Holds the outcome of one network action: an integer status code, compared against the constants
 * below, and an optional result object for the Message handler.
 */
package com.alravia.android.net;

public class NetResponse {
	
	/**
	 * A new response has status 0, which equals CODE_OK, so an action that never sets a status
	 * reports success.
	 */
	public static final int CODE_OK = 0;

	public static final int CODE_SESSION = 2;
	public static final int CODE_SEQUENCE = 3;
	public static final int CODE_PASSWORD = 5;

	public static final int CODE_SERVICE_NOT_FOUND = 10;
	public static final int CODE_SERVICE_ALREADY_ASIGNED = 11;
	public static final int CODE_TAXI_NOT_FOUND = 20;
	
	public static final int CODE_ALREADY_EXIST_USER_EXCEPTION = 30;
	public static final int CODE_ALREADY_EXIST_REGISTER_USER_EXCEPTION = 31;
	public static final int CODE_INVALID_TOKEN = 40;
	
	public static final int CODE_NO_SUCH_REGISTER_USER_EXCEPTION = 41;
	
	public static final int CODE_NO_SUCH_USER = 60;
	public static final int CODE_INVALID_VERSION = 70;
	
	public static final int CODE_CAPTCHA = 50;
	public static final int CODE_BANNED_USER = 666;
	
	
	//APPLICATION
	public static final int CODE_ERROR = 9999;
	/**
	 * Codes set on the app side: NetThread uses 9998 for a NetException and 9999 for a
	 * ServerException.
	 */
	public static final int CODE_NET_ERROR = 9998;

	private int status;
	private Object responseObject;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Object getResponseObject() {
		return responseObject;
	}

	public void setResponseObject(Object responseObject) {
		this.responseObject = responseObject;
	}

}
