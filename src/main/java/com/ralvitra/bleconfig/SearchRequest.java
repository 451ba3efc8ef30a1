package com.ralvitra.bleconfig;

public class SearchRequest
{
	private String	label;
	private int		code;
	private short	flags	= 0;

	public String getLabel()
	{
		return label;
	}

	public short getFlags()
	{
		return flags;
	}

	/**
	 * Only label and code are cleared; flags keep their last value across a reset.
	 */
	public void reset()
	{
		label = null;
		code = 0;
	}

	public int getCode()
	{
		return code;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setFlags(short flags)
	{
		this.flags = flags;
	}

	public void setCode(int code)
	{
		this.code = code;
	}
}
