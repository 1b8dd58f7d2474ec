package com.alravia.android.bean;

import java.io.Serializable;

/**
 * Postal address of the taxi driver. Travels inside TaxiBean, so it is Serializable.
 */
public class AddressBean implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String street;
	private String city;
	private String postalCode;

	public String getStreet()
	{
		return street;
	}

	public void setStreet( String street )
	{
		this.street = street;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity( String city )
	{
		this.city = city;
	}

	public String getPostalCode()
	{
		return postalCode;
	}

	public void setPostalCode( String postalCode )
	{
		this.postalCode = postalCode;
	}
}
