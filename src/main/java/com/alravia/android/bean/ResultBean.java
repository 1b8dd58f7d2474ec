/*
 * Holds one integer code, set through its setter and not read here.
 */
package com.alravia.android.bean;

public class ResultBean
{
	private int code;

	public void setCode( int code )
	{
		this.code = code;
	}
}
