package com.teltario.utils;

public class WorkBase {

	// WorkID
	public static final int	WORK_ID_NONE				= 0;

	// ------------------------Protected variables----------------------

	// Work ID
	protected int			iWorkID					= WORK_ID_NONE;

	/**
	 * A plain WorkBase reports WORK_ID_NONE, and subclass constructors overwrite it after super().
	 */
	public WorkBase()
	{
		SetWorkID(WORK_ID_NONE);
	}

	// Set work ID
	public void SetWorkID(int id)
	{
		iWorkID = id;
	}

	// Get work ID
	public int GetWorkID()
	{
		return iWorkID;
	}

}
