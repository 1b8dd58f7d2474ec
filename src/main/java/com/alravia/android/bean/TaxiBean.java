/*
 * Holds a taxi's identity, driver data, state and four nested beans, filled through setters with
 * no checks. Every field starts null until its setter runs. Getters return the stored objects
 * themselves, so changing a returned nested bean changes this taxi too.
 */
package com.alravia.android.bean;

import com.alravia.android.enu.TaxiRegisterStatus;
import com.alravia.android.enu.TaxiStatus;

import java.io.Serializable;

/**
 * A taxi and its driver. It travels inside ServiceBean and in saved instance state, so it and
 * every bean it holds are Serializable.
 */
public class TaxiBean implements Serializable
{
	/**
	 * Fixed ID: adding or removing fields keeps old serialized copies readable, with new fields
	 * left null; changing the number makes them fail to load.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String msisdn;
	private String email;
	private String name;
	private String license;
	private String licenseCity;
	/**
	 * Name of the driver's photo, or null when there is none.
	 */
	private String photo;
	/**
	 * Null until set, or when the server sends an unknown code.
	 */
	private TaxiStatus status;
	private TaxiRegisterStatus registerStatus;
	/**
	 * Billing, location and address are Serializable beans; writing this taxi out also writes
	 * them, and a null one is written as null.
	 */
	private BillingBean billing;
	private LocationBean location;
	private CarBean car;
	private AddressBean address;

	public String getId()
	{
		return id;
	}

	public void setId( String id )
	{
		this.id = id;
	}

	public String getMsisdn()
	{
		return msisdn;
	}

	public void setMsisdn( String msisdn )
	{
		this.msisdn = msisdn;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail( String email )
	{
		this.email = email;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getLicense()
	{
		return license;
	}

	public void setLicense( String license )
	{
		this.license = license;
	}

	public String getLicenseCity()
	{
		return licenseCity;
	}

	public void setLicenseCity( String licenseCity )
	{
		this.licenseCity = licenseCity;
	}

	public String getPhoto()
	{
		return photo;
	}

	public void setPhoto( String photo )
	{
		this.photo = photo;
	}

	/**
	 * A switch on the returned value throws NullPointerException when it is null, so check it
	 * before switching.
	 */
	public TaxiStatus getStatus()
	{
		return status;
	}

	public void setStatus( TaxiStatus status )
	{
		this.status = status;
	}

	public TaxiRegisterStatus getRegisterStatus()
	{
		return registerStatus;
	}

	public void setRegisterStatus( TaxiRegisterStatus registerStatus )
	{
		this.registerStatus = registerStatus;
	}

	public BillingBean getBilling()
	{
		return billing;
	}

	public void setBilling( BillingBean billing )
	{
		this.billing = billing;
	}

	public LocationBean getLocation()
	{
		return location;
	}

	public void setLocation( LocationBean location )
	{
		this.location = location;
	}

	public CarBean getCar()
	{
		return car;
	}

	public void setCar( CarBean car )
	{
		this.car = car;
	}

	public AddressBean getAddress()
	{
		return address;
	}

	public void setAddress( AddressBean address )
	{
		this.address = address;
	}
}
