package com.alravia.android.bean;

import com.alravia.android.enu.MessageStatus;

import java.io.Serializable;

/**
 * A message from the dispatch office. It travels to MessageDetailActivity as an intent extra, so
 * it is Serializable.
 */
public class MessageBean implements Serializable
{
	private static final long serialVersionUID = 1L;
	private int id;
	private String title;
	/**
	 * A URL, HTML or plain text; MessageDetailFragment decides how to show it.
	 */
	private String text;
	/**
	 * Null when the server sends an unknown status code.
	 */
	private MessageStatus status;

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getText()
	{
		return text;
	}

	public void setText( String text )
	{
		this.text = text;
	}

	public MessageStatus getStatus()
	{
		return status;
	}

	public void setStatus( MessageStatus status )
	{
		this.status = status;
	}
}
