/*
 * Carries the push login values through setters with no checks: the strings stay null and port
 * stays 0 until set, and the bean is not Serializable.
 */
package com.alravia.android.bean;

/**
 * Where and with which credentials the push connection logs in.
 */
public class LoginPushBean
{
	private String id;
	private String token;
	private String host;
	private int port;

	public String getId()
	{
		return id;
	}

	public void setId( String id )
	{
		this.id = id;
	}

	public String getToken()
	{
		return token;
	}

	public void setToken( String token )
	{
		this.token = token;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost( String host )
	{
		this.host = host;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort( int port )
	{
		this.port = port;
	}
}
