/*
 * Holds a car's plate, model and brand plus feature flags and a passenger limit, as plain
 * Serializable fields with a getter and setter each and no checks on the values.
 */
package com.alravia.android.bean;

import java.io.Serializable;

public class CarBean implements Serializable
{
	/**
	 * A fixed version number lets serialized cars load after compatible changes to the class,
	 * instead of failing on a recomputed one.
	 */
	private static final long serialVersionUID = 1L;
	private String plate;
	private String model;
	private String brand;
	/**
	 * All feature flags default to false, and maxPassengers to 0, when the server sends nothing.
	 */
	private boolean airConditioned;
	private boolean leather;
	private boolean ecologic;
	private boolean creditcard;
	private boolean eurotaxi;
	private int maxPassengers;

	public String getPlate()
	{
		return plate;
	}

	public void setPlate( String plate )
	{
		this.plate = plate;
	}

	public String getModel()
	{
		return model;
	}

	public void setModel( String model )
	{
		this.model = model;
	}

	public boolean isLeather()
	{
		return leather;
	}

	public void setLeather( boolean leather )
	{
		this.leather = leather;
	}

	public boolean isEcologic()
	{
		return ecologic;
	}

	public void setEcologic( boolean ecologic )
	{
		this.ecologic = ecologic;
	}

	public int getMaxPassengers()
	{
		return maxPassengers;
	}

	/**
	 * Any int is stored as given, including zero or negative values.
	 */
	public void setMaxPassengers( int maxPassengers )
	{
		this.maxPassengers = maxPassengers;
	}

	public boolean isEurotaxi()
	{
		return eurotaxi;
	}

	public void setEurotaxi( boolean eurotaxi )
	{
		this.eurotaxi = eurotaxi;
	}

	public String getBrand()
	{
		return brand;
	}

	public void setBrand( String brand )
	{
		this.brand = brand;
	}

	public boolean isAirConditioned()
	{
		return airConditioned;
	}

	public void setAirConditioned( boolean airConditioned )
	{
		this.airConditioned = airConditioned;
	}

	public boolean isCreditcard()
	{
		return creditcard;
	}

	public void setCreditcard( boolean creditcard )
	{
		this.creditcard = creditcard;
	}
}
