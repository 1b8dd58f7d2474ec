/*
 * Filled through setters with no checks; msisdn and name have getters, while id and karma can only
 * be set, yet both are still written out when the bean is serialized.
 */
package com.alravia.android.bean;

import java.io.Serializable;

/**
 * The customer of a service. Travels inside ServiceBean, so it is Serializable.
 */
public class UserBean implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String id;
	private String msisdn;
	private String name;
	private int karma;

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

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public void setKarma( int karma )
	{
		this.karma = karma;
	}
}
