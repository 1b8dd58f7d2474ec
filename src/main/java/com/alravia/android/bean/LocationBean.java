package com.alravia.android.bean;

import java.io.Serializable;

/**
 * A point with an optional address. Travels inside ServiceBean and TaxiBean, so it is
 * Serializable.
 */
public class LocationBean implements Serializable
{
	private static final long serialVersionUID = 1L;
	private double lat;
	private double lon;
	private String address;

	public LocationBean()
	{
	}

	public LocationBean( double lat, double lon )
	{
		this.lat = lat;
		this.lon = lon;
	}

	public double getLat()
	{
		return lat;
	}

	public void setLat( double lat )
	{
		this.lat = lat;
	}

	public double getLon()
	{
		return lon;
	}

	public void setLon( double lon )
	{
		this.lon = lon;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress( String address )
	{
		this.address = address;
	}
}
