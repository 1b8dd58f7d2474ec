package com.alravia.android.bean;

import java.io.Serializable;

/**
 * There is no serialVersionUID, so the default one is computed from the class. Changing fields can
 * stop older serialized copies from reading back.
 */
public class BusinessBean implements Serializable
{
	/**
	 * Identificador de la empresa
	 */
	private int id;
	/**
	 * Nombre de la empresa
	 */
	private String name;
	/**
	 * Nombre de la imagen de la empresa
	 */
	private String photo;
	/**
	 * Empresa Padre
	 */
	private String parentBusiness;
	/**
	 * Número de taxis que posee.
	 */
	private int fleet;
	/**
	 * Teléfono de la empresa
	 */
	private String msisdn;
	/**
	 * Pool de la empresa
	 */
	private boolean pool;
	/**
	 * Zona de la empresa
	 */
	private boolean zone;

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

	public String getPhoto()
	{
		return photo;
	}

	public void setPhoto( String photo )
	{
		this.photo = photo;
	}

	public String getParentBusiness()
	{
		return parentBusiness;
	}

	public void setParentBusiness( String parentBusiness )
	{
		this.parentBusiness = parentBusiness;
	}

	public int getFleet()
	{
		return fleet;
	}

	public void setFleet( int fleet )
	{
		this.fleet = fleet;
	}

	public String getMsisdn()
	{
		return msisdn;
	}

	public void setMsisdn( String msisdn )
	{
		this.msisdn = msisdn;
	}

	public boolean isPool()
	{
		return pool;
	}

	public void setPool( boolean pool )
	{
		this.pool = pool;
	}

	public boolean isZone()
	{
		return zone;
	}

	public void setZone( boolean zone )
	{
		this.zone = zone;
	}
}
