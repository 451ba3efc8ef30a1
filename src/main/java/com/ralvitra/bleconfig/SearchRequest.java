package com.ralvitra.bleconfig;

public class SearchRequest
{
	private String	deviceModel;
	private int		timestamp;
	private short	flags	= 0;

	public String getDeviceModel()
	{
		return deviceModel;
	}

	public short getFlags()
	{
		return flags;
	}

	/**
	 * Only deviceModel and timestamp are cleared; flags keep their last value across a reset.
	 */
	public void reset()
	{
		deviceModel = null;
		timestamp = 0;
	}

	public int getTimestamp()
	{
		return timestamp;
	}

	public void setDeviceModel(String deviceModel)
	{
		this.deviceModel = deviceModel;
	}

	public void setFlags(short flags)
	{
		this.flags = flags;
	}

	public void setTimestamp(int timestamp)
	{
		this.timestamp = timestamp;
	}
}
