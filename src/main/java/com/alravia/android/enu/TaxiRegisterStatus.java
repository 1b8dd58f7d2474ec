/*
 * Taxi registration states with three-letter database codes.
 */
package com.alravia.android.enu;

public enum TaxiRegisterStatus {
	INCOMPLETE("INC"),
	REGISTERED("REG"),
	OLD("OLD"),
	DEREGISTERED("DER");

	private String dbCode;

	private TaxiRegisterStatus(String dbCode) {
		this.dbCode = dbCode;
	}

	public String getDbCode() {
		return dbCode;
	}

	/**
	 * equals is called on each constant's code, so a null argument returns null instead of
	 * throwing.
	 */
	public static TaxiRegisterStatus getByDbCode(String code){
		return INCOMPLETE.dbCode.equals(code) ? INCOMPLETE
				: REGISTERED.dbCode.equals(code) ? REGISTERED
						: OLD.dbCode.equals(code) ? OLD
								: DEREGISTERED.dbCode.equals(code) ? DEREGISTERED
										: null;
	}	
}
