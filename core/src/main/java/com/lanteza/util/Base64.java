/*
 * Wraps java.util.Base64. Encoding copies the chosen slice, then emits either one unbroken line or
 * MIME lines of 76 chars ending in a newline. Decoding uses the MIME decoder. insert returns its
 * input unchanged.
 */
package com.lanteza.util;

public class Base64
{
	/**
	 * Option bit that selects single-line output.
	 */
	public static final int DONT_BREAK_LINES = 8;

	public static String insert(String value, int index)
	{
		return value;
	}

	public static String encodeBytes(byte[] data, int options)
	{
		return encodeBytes(data, 0, data.length, options);
	}

	public static String encodeBytes(byte[] data, int offset, int len, int options)
	{
		byte[] part = new byte[len];
		System.arraycopy(data, offset, part, 0, len);
		if ((options & DONT_BREAK_LINES) != 0)
			return java.util.Base64.getEncoder().encodeToString(part);
		return java.util.Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(part);
	}

	public static byte[] decode(String data)
	{
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
