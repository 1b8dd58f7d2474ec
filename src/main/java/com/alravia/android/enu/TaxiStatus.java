/*
 * Taxi availability states with short database codes.
 */
package com.alravia.android.enu;

public enum TaxiStatus {
	OFFLINE("OFF"),
	ONLINE("ON"),
	BUSY("BUSY"),
	WAITING("WAIT"),
	INCOMING("INCO"),
	ONGOING("ONGO"),
	STOP("STOP");

	private String dbCode;

	private TaxiStatus(String dbCode) {
		this.dbCode = dbCode;
	}

	public String getDbCode() {
		return dbCode;
	}

	/**
	 * Needs an exact code match, so "ONGO" gives ONGOING while "ONGOING" and null both give null.
	 */
	public static TaxiStatus getByDbCode(String code){
		return OFFLINE.dbCode.equals(code) ? OFFLINE
				: ONLINE.dbCode.equals(code) ? ONLINE
						: BUSY.dbCode.equals(code) ? BUSY
								: WAITING.dbCode.equals(code) ? WAITING
										: INCOMING.dbCode.equals(code) ? INCOMING
												: ONGOING.dbCode.equals(code) ? ONGOING
														: STOP.dbCode.equals(code) ? STOP
																: null;
	}	
}
