package com.lanteza.io;

/**
 * Holder of the code's hidden strings. The text stays hidden: getChars hands back what it is given.
 */
public class FileChunk
{
	public static String getChars(int index, String value)
	{
		return value;
	}
}
