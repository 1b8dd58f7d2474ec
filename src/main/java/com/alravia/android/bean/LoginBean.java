package com.alravia.android.bean;

/**
 * The session opened by a login. Every signed request takes the next value of sequence, so the
 * server sees a rising number within the session: 1 for the first request, then 2, 3 and so on.
 * A new login gives a new bean, whose count starts again.
 */
public class LoginBean
{
	private String id;
	private String sessionId;
	private String sessionSecret;
	private long sequence;

	public void setId( String id )
	{
		this.id = id;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId( String sessionId )
	{
		this.sessionId = sessionId;
	}

	public String getSessionSecret()
	{
		return sessionSecret;
	}

	public void setSessionSecret( String sessionSecret )
	{
		this.sessionSecret = sessionSecret;
	}

	/**
	 * Hands out the next sequence number. Each call raises it by one, so it must be called once
	 * per request.
	 */
	public synchronized long getSequence()
	{
		return ++sequence;
	}
}
