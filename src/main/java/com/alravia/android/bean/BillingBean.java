/*
 * Holds four strings with plain getters and setters and no checks, so each field stays null until
 * its setter runs, and any value, empty included, is stored as given.
 */
package com.alravia.android.bean;

import java.io.Serializable;

/**
 * Billing data of the taxi driver. Travels inside TaxiBean, so it is Serializable.
 */
public class BillingBean implements Serializable
{
	/**
	 * Fixed at 1, so changes to the fields leave older serialized copies readable; changing this
	 * number makes them fail to load.
	 */
	private static final long serialVersionUID = 1L;
	private String billingName;
	private String billingAddress;
	private String cif;
	private String bankAccount;

	public String getBillingName()
	{
		return billingName;
	}

	public void setBillingName( String billingName )
	{
		this.billingName = billingName;
	}

	public String getBillingAddress()
	{
		return billingAddress;
	}

	public void setBillingAddress( String billingAddress )
	{
		this.billingAddress = billingAddress;
	}

	public String getCif()
	{
		return cif;
	}

	public void setCif( String cif )
	{
		this.cif = cif;
	}

	public String getBankAccount()
	{
		return bankAccount;
	}

	public void setBankAccount( String bankAccount )
	{
		this.bankAccount = bankAccount;
	}
}
