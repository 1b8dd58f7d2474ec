package com.alravia.android.bean;

import java.util.ArrayList;

/**
 * A zone of the business: a polygon of vertexes. The taxis list is the zone's queue as the last
 * check-in or refresh returned it, in queue order; it is null until then.
 */
public class ZoneBean
{
	private int id;
	private String name;
	/**
	 * Number of taxis in the zone, as the zone list reports it.
	 */
	private int num;
	/**
	 * A colour string that Color.parseColor reads, e.g. "#FF0000".
	 */
	private String color;
	/**
	 * Null when the zone list was asked for without vertexes.
	 */
	private ArrayList<VertexBean> vertexList;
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

	public int getNum()
	{
		return num;
	}

	public void setNum( int num )
	{
		this.num = num;
	}

	public String getColor()
	{
		return color;
	}

	public void setColor( String color )
	{
		this.color = color;
	}

	public ArrayList<VertexBean> getVertexList()
	{
		return vertexList;
	}

	public void setVertexList( ArrayList<VertexBean> vertexList )
	{
		this.vertexList = vertexList;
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
