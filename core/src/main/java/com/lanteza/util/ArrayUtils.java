/*
 * Null-tolerant helpers: a null byte array counts as length 0 and as empty.
 */
package com.lanteza.util;

public class ArrayUtils
{
	public static int length(byte[] array)
	{
		return array == null ? 0 : array.length;
	}

	public static boolean isEmpty(byte[] array)
	{
		return array == null || array.length == 0;
	}
}
