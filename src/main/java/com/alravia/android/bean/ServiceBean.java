/*
 * Describes one taxi service: who asked for it, which business and taxi handle it, where it picks
 * up and goes, when, and its status and options. It is a Serializable holder with a getter and
 * setter per field and no logic. Several links appear twice, once as a nested object and once as
 * an id, and nothing here keeps the pair in step.
 */
package com.alravia.android.bean;

import com.alravia.android.enu.ServiceSpecialDestination;
import com.alravia.android.enu.ServiceStatus;

import java.io.Serializable;
import java.util.Date;

public class ServiceBean implements Serializable
{
	private String serviceId;
	/**
	 * Both user and userId are kept; setting one leaves the other as it was.
	 */
	private UserBean user;
	private String userId;
	private BusinessBean business;
	/**
	 * An int id, alongside the business object above.
	 */
	private int businessId;
	/**
	 * An int here, while BusinessBean keeps its parentBusiness as a String, so moving the value
	 * between them needs a conversion.
	 */
	private int parentBusiness;
	private LocationBean pickup;
	private LocationBean destination;
	private int distance;
	private TaxiBean taxi;
	/**
	 * A String id, alongside the taxi object above; setTaxi does not update it.
	 */
	private String taxiId;
	private boolean scheduled;
	/**
	 * A mutable Date stored by reference, so changes made through getDate or to the object passed
	 * to setDate show up in this bean.
	 */
	private Date date;
	/**
	 * Stays null until set, so readers must handle a service with no status.
	 */
	private ServiceStatus status;
	private String details;
	private String device;
	/**
	 * Null until set, as is the case for every object field here.
	 */
	private ServiceSpecialDestination specialDestination;
	/**
	 * Unset boolean flags read false and unset int fields read 0.
	 */
	private boolean pool;
	private boolean eurotaxi;
	private boolean creditCard;
	private int fleet;
	private int parentUser;
	private int stopId;

	public String getServiceId()
	{
		return serviceId;
	}

	public void setServiceId( String serviceId )
	{
		this.serviceId = serviceId;
	}

	/**
	 * @return the taxi
	 */
	public TaxiBean getTaxi()
	{
		return taxi;
	}

	/**
	 * @param taxi the taxi to set
	 */
	public void setTaxi( TaxiBean taxi )
	{
		this.taxi = taxi;
	}

	public UserBean getUser()
	{
		return user;
	}

	public void setUser( UserBean user )
	{
		this.user = user;
	}

	/**
	 * @return the businessId
	 */
	public int getBusinessId()
	{
		return businessId;
	}

	/**
	 * @param businessId the businessId to set
	 */
	public void setBusinessId( int businessId )
	{
		this.businessId = businessId;
	}

	public BusinessBean getBusiness()
	{
		return business;
	}

	public void setBusiness( BusinessBean business )
	{
		this.business = business;
	}

	public LocationBean getPickup()
	{
		return pickup;
	}

	public void setPickup( LocationBean pickup )
	{
		this.pickup = pickup;
	}

	public ServiceStatus getStatus()
	{
		return status;
	}

	public void setStatus( ServiceStatus status )
	{
		this.status = status;
	}

	public Date getDate()
	{
		return date;
	}

	public void setDate( Date date )
	{
		// Keeps the caller's Date object itself, not a copy.
		this.date = date;
	}

	public String getTaxiId()
	{
		return taxiId;
	}

	public void setTaxiId( String taxiId )
	{
		this.taxiId = taxiId;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId( String userId )
	{
		this.userId = userId;
	}

	public int getDistance()
	{
		return distance;
	}

	public void setDistance( int distance )
	{
		this.distance = distance;
	}

	public String getDetails()
	{
		return details;
	}

	public void setDetails( String details )
	{
		this.details = details;
	}

	public String getDevice()
	{
		return device;
	}

	public void setDevice( String device )
	{
		this.device = device;
	}

	public int getParentBusiness()
	{
		return parentBusiness;
	}

	public void setParentBusiness( int parentBusiness )
	{
		this.parentBusiness = parentBusiness;
	}

	public int getParentUser()
	{
		return parentUser;
	}

	public void setParentUser( int parentUser )
	{
		this.parentUser = parentUser;
	}

	/**
	 * @return the scheduled
	 */
	public boolean isScheduled()
	{
		return scheduled;
	}

	/**
	 * @param scheduled the scheduled to set
	 */
	public void setScheduled( boolean scheduled )
	{
		this.scheduled = scheduled;
	}

	public int getStopId()
	{
		return stopId;
	}

	public void setStopId( int stopId )
	{
		this.stopId = stopId;
	}

	/**
	 * @return the creditCard
	 */
	public boolean isCreditCard()
	{
		return creditCard;
	}

	/**
	 * @param creditCard the creditCard to set
	 */
	public void setCreditCard( boolean creditCard )
	{
		this.creditCard = creditCard;
	}

	/**
	 * @return the eurotaxi
	 */
	public boolean isEurotaxi()
	{
		return eurotaxi;
	}

	/**
	 * @param eurotaxi the eurotaxi to set
	 */
	public void setEurotaxi( boolean eurotaxi )
	{
		this.eurotaxi = eurotaxi;
	}

	/**
	 * @return the fleet
	 */
	public int getFleet()
	{
		return fleet;
	}

	/**
	 * @param fleet the fleet to set
	 */
	public void setFleet( int fleet )
	{
		this.fleet = fleet;
	}

	/**
	 * @return the destination
	 */
	public LocationBean getDestination()
	{
		return destination;
	}

	/**
	 * @param destination the destination to set
	 */
	public void setDestination( LocationBean destination )
	{
		this.destination = destination;
	}

	/**
	 * @return the pool
	 */
	public boolean isPool()
	{
		return pool;
	}

	/**
	 * @param pool the pool to set
	 */
	public void setPool( boolean pool )
	{
		this.pool = pool;
	}

	/**
	 * @return the specialDestination
	 */
	public ServiceSpecialDestination getSpecialDestination()
	{
		return specialDestination;
	}

	/**
	 * @param specialDestination the specialDestination to set
	 */
	public void setSpecialDestination( ServiceSpecialDestination specialDestination )
	{
		// Stores the value as given; passing null clears it.
		this.specialDestination = specialDestination;
	}
}
