/*
 * Special destination types keyed by int code. getByCode falls back to NO for any unknown code, so
 * 7 gives NO, never null.
 */
package com.alravia.android.enu;

public enum ServiceSpecialDestination{
	NO(0),
	TRAIN_STATION(1),
	AIRPORT(2),
	PORT(3);

	private int code;

	private ServiceSpecialDestination(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static ServiceSpecialDestination getByCode(int code){
		return NO.getCode() == code ?  NO
			   : TRAIN_STATION.getCode() == code ?  TRAIN_STATION
			   : AIRPORT.getCode() == code ?  AIRPORT
			   : PORT.getCode() == code ?  PORT
			   : NO;
	}
}
