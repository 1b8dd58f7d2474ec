/*
 * Maps gender to one-letter database codes. getGender ignores case and returns FEMALE for anything
 * else, null included.
 */
package com.alravia.android.enu;

public enum Gender{
	MALE("M"),
	FEMALE("F");

	private String dbCode;

	private Gender(String dbCode) {
		this.dbCode = dbCode;
	}

	public String getDbCode() {
		return dbCode;
	}
	
	public static Gender getGender(String dbCode){

		return "M".equalsIgnoreCase(dbCode) ? MALE: FEMALE;
	}
}
