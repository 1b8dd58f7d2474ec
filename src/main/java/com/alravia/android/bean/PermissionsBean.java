package com.alravia.android.bean;

/**
 * Four independent flags, each false until set. Unlike the other beans it is not Serializable, so
 * it cannot travel inside a serialized bean.
 */
public class PermissionsBean
{
	private boolean manageUsers;
	private boolean manageBusiness;
	private boolean manageTaxis;
	private boolean requestTaxis;

	/**
	 * @return the manageUsers
	 */
	public boolean isManageUsers()
	{
		return manageUsers;
	}

	/**
	 * @param manageUsers the manageUsers to set
	 */
	public void setManageUsers( boolean manageUsers )
	{
		this.manageUsers = manageUsers;
	}

	/**
	 * @return the manageBusiness
	 */
	public boolean isManageBusiness()
	{
		return manageBusiness;
	}

	/**
	 * @param manageTaxis the manageTaxis to set
	 */
	public void setManageTaxis( boolean manageTaxis )
	{
		this.manageTaxis = manageTaxis;
	}

	/**
	 * @return the manageTaxis
	 */
	public boolean isManageTaxis()
	{
		return manageTaxis;
	}

	/**
	 * @param manageBusiness the manageBusiness to set
	 */
	public void setManageBusiness( boolean manageBusiness )
	{
		this.manageBusiness = manageBusiness;
	}

	/**
	 * @return the requestTaxis
	 */
	public boolean isRequestTaxis()
	{
		return requestTaxis;
	}

	/**
	 * @param requestTaxis the requestTaxis to set
	 */
	public void setRequestTaxis( boolean requestTaxis )
	{
		this.requestTaxis = requestTaxis;
	}
}
