package com.teltario.utils;

/**
 * Converts hex text to numbers and bytes; one instance is shared by every caller.
 */
public class FormatConverter {

	private static FormatConverter mInstance = null;

	public static synchronized FormatConverter getInstance()
	{
		if (mInstance == null)
			mInstance = new FormatConverter();
		return mInstance;
	}

	// "a5" gives 165
	public int hexToInteger(String strHex)
	{
		return Integer.parseInt(strHex, 16);
	}

	// Two hex digits a byte: "01FF" gives {0x01, 0xFF}
	public byte[] hexStringToByteArray(String strHex)
	{
		byte[] data = new byte[strHex.length() / 2];
		for (int i = 0; i < data.length; i++)
		{
			data[i] = (byte) Integer.parseInt(strHex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

}
