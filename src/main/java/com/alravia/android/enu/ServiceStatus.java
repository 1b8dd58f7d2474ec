/*
 * Service request states, each with the string code used on the wire. Several codes differ from
 * the constant names, such as TAXI_NF and CANCEL_U.
 */
package com.alravia.android.enu;

public enum ServiceStatus{
	SEARCHING("SEARCHING"),
	TAXI_NOT_FOUND("TAXI_NF"),
	NOT_ACCEPTED("NOT_ACCEPT"),	
	ASSIGNED("ASSIGNED"),
	CANCEL_USER("CANCEL_U"),
	CANCEL_TAXI("CANCEL_T"),
	CANCEL_BUSINESS("CANCEL_B"),
	CLIENT_NOT_FOUND("CLIENT_NF"),
	PENDING("PENDING"),
	ONGOING("ONGOING"),
	FINISH("FINISH");
	
	private String code;
	
	private ServiceStatus(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Compares with case-sensitive equals in a fixed order. No two codes are equal, so the order
	 * does not change the result. "TAXI_NF" gives TAXI_NOT_FOUND, while "TAXI_NOT_FOUND" and null
	 * both give null.
	 */
	public static ServiceStatus getByCode(String code){
		return SEARCHING.getCode().equals(code) ?  SEARCHING
			   : TAXI_NOT_FOUND.getCode().equals(code) ?  TAXI_NOT_FOUND
			   : ASSIGNED.getCode().equals(code) ?  ASSIGNED
			   : CANCEL_USER.getCode().equals(code) ?  CANCEL_USER
			   : CANCEL_TAXI.getCode().equals(code) ?  CANCEL_TAXI
			   : CANCEL_BUSINESS.getCode().equals(code) ?  CANCEL_BUSINESS
			   : NOT_ACCEPTED.getCode().equals(code) ?  NOT_ACCEPTED
			   : CLIENT_NOT_FOUND.getCode().equals(code) ?  CLIENT_NOT_FOUND
			   : PENDING.getCode().equals(code) ?  PENDING
			   : ONGOING.getCode().equals(code) ?  ONGOING
			   : FINISH.getCode().equals(code) ?  FINISH
			   : null;
	}

}
