package com.alravia.android.bean;

import java.util.ArrayList;

/**
 * A taxi stop. The taxis list is the stop's queue as the last check-in or refresh returned it,
 * in queue order; it is null until then.
 */
public class StopBean
{
	private int id;
	private String name;
	private LocationBean location;
	private int fleet;
	/**
	 * Radius of the stop in metres.
	 */
	private int range;
	/**
	 * Number of taxis at the stop, as the stop list reports it.
	 */
	private int num;
	private ArrayList<TaxiBean> taxis;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public LocationBean getLocation()
	{
		return location;
	}

	public void setLocation( LocationBean location )
	{
		this.location = location;
	}

	public void setFleet( int fleet )
	{
		this.fleet = fleet;
	}

	public int getRange()
	{
		return range;
	}

	public void setRange( int range )
	{
		this.range = range;
	}

	public int getNum()
	{
		return num;
	}

	public void setNum( int num )
	{
		this.num = num;
	}

	public ArrayList<TaxiBean> getTaxis()
	{
		return taxis;
	}

	public void setTaxis( ArrayList<TaxiBean> taxis )
	{
		this.taxis = taxis;
	}
}
