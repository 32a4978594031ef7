package com.teltario.utils;

/**
 * Only PIPE_OUT_READ (1) is encoded as a read by RequestForm. Any other typeRW, including the
 * default 0, is sent as a write.
 */
public class PipeOutWork extends WorkBase {

	// Request layout, as a hex string:
	// typeRW:		1byte '01' (read) or '02' (write)
	// group id:	1byte
	// item id:		1byte
	// zero padding up to 7byte in total
	// data size:	1byte
	// data value:	strValue appended as is

	public static int	WORK_ID_WRITE	= 2;

	public static int	PIPE_OUT_WRITE	= 2;	// Pipe out send data at write
	public static int	PIPE_OUT_READ	= 1;	// Pipe out send data at read

	// Parameters
	private int			typeRW			= 0;
	private int			GroupId			= 0;
	private int			SubItemId		= 0;
	private int			DataSize		= 1;
	private String		strValue		= "";

	public PipeOutWork()
	{
		super();
		// The work ID stays WORK_ID_WRITE even when typeRW selects a read.
		SetWorkID(WORK_ID_WRITE);
	}

	public int getGroupId()
	{
		return GroupId;
	}

	public void setGroupId(int groupid)
	{
		GroupId = groupid;
	}

	public int getSubItemId()
	{
		return SubItemId;
	}

	public void setSubItemId(int subitemid)
	{
		SubItemId = subitemid;
	}

	public int getTypeRW()
	{
		return typeRW;
	}

	public void setTypeRW(int type)
	{
		typeRW = type;
	}

	public int getDataSize()
	{
		return DataSize;
	}

	public void setDataSize(int size)
	{
		DataSize = size;
	}

	public String getValue()
	{
		return strValue;
	}

	public void setValue(String output)
	{
		strValue = output;
	}

	/**
	 * Example: type 1, group 3, item 5, size 1 and value "FF" give "010305", padded to 14 digits,
	 * then "01FF", which is 9 bytes. Ids above 255 print extra digits and shift every later field.
	 */
	public byte[] RequestForm()
	{
		String requestFormat = "";

		// Set request type (read or write)
		requestFormat += (typeRW == PIPE_OUT_READ ? "01" : "02");

		// Set request group id
		requestFormat += String.format("%02X", GroupId);

		// Set request sub item id
		requestFormat += String.format("%02X", SubItemId);

		// Pad with zeros
		while (requestFormat.length() < 14)
		{
			requestFormat += "0";
		}

		// Set request data size
		requestFormat += String.format("%02X", DataSize);

		// Set request value to output
		requestFormat += strValue;

		return FormatConverter.getInstance().hexStringToByteArray(requestFormat);
	}

}
