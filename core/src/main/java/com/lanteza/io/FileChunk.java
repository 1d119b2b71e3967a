/*
 * getChars returns the given string unchanged and ignores the index.
 */
package com.lanteza.io;

public class FileChunk
{
	public static String getChars(int index, String value)
	{
		return value;
	}
}
