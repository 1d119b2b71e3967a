/*
 * Null-tolerant string helpers, plus left padding of numbers to a minimum width.
 */
package com.lanteza.util;

public class StringUtils
{
	public static boolean isEmpty(String str)
	{
		return str == null || str.length() == 0;
	}

	public static int length(String str)
	{
		return str == null ? 0 : str.length();
	}

	public static String valueOf(Object value)
	{
		return value == null ? "" : value.toString();
	}

	// hex digits, zero padded on the left to at least width characters
	public static String intToHexStr(int value, int width)
	{
		return padLeft(Integer.toHexString(value), width, '0');
	}

	// decimal digits, space padded on the left to at least width characters
	public static String intToStr(int value, int width)
	{
		return padLeft(Integer.toString(value), width, ' ');
	}

	private static String padLeft(String str, int width, char pad)
	{
		StringBuilder sb = new StringBuilder();
		// Never truncates: intToStr(12345, 3) stays "12345" and intToHexStr(255, 4) gives "00ff".
		// Negative values print as full two's-complement hex, so -1 gives "ffffffff".
		for (int i = str.length(); i < width; i++)
			sb.append(pad);
		return sb.append(str).toString();
	}
}
