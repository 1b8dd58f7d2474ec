/*
 * Request parameter names, each with optional length bounds. Entries built with only a name keep
 * the field defaults.
 */
package com.alravia.android.enu;

public enum RestParam {

	SIGNATURE("sig"),
	SEQUENCE("sequence"),
	SESSION_ID("sessionid"),
	ID("id",10,10),
	STATUS("status",1,4),
	LAT("lat"),
	LONG("long"),
	MSISDN("msisdn",9,11),
	PASSWORD("password",6,12),
	CARRIER("carrier",5,5),
	NAME("name",3,20),
	LICENSE("license"),
	CAR_PLATE("carplate"),
	METHOD("method",3,4),
	TOKEN("token",6,6),	
	MAX_PASSENGERS("maxpassengers",1,1),
	GENDER("gender",1,1),
	CAR_BRAND("carbrand",5,5),
	CAR_MODEL("carmodel",5,5),
	ACCEPTS_PETS("acceptspets",1,1),
	ACCEPTS_CARDS("acceptscards",1,1),
	IS_ECOLOGIC("isecologic",1,1),
	HAS_LEATHER("hasleather",1,1),
	HAS_AIR_CONDITIONED("hasairconditioned",1,1),
	LANGUAGES("languages"),
	AUTOLOGIN("autologin",2,3),
	EUROTAXI("eurotaxi",1,1),	
	REMEMBER("remember",1,1),
	ADDRESS("address");
	
	
	/**
	 * The name-only constructor leaves these defaults, so SIGNATURE reports min 0 and max -1.
	 */
	private int minLength = 0;
	private int maxLength = -1;
	private String name;
	
	/**
	 * The bounds are stored as given, with no check that minL is not above maxL. ID has 10 for
	 * both, so it needs exactly 10 characters.
	 */
	private RestParam(String name, int minL, int maxL) {
		this.name = name;
		this.minLength = minL;
		this.maxLength = maxL;
	}

	private RestParam(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}	
	
	public int getMinLength() {
		return minLength;
	}	
	
	public int getMaxLength() {
		return maxLength;
	}	
}
