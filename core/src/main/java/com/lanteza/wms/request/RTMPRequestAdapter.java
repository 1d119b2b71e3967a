/*
 * Provides static string methods that each return their string argument as given; the byte-array
 * key parameters are not read.
 */
package com.lanteza.wms.request;

public class RTMPRequestAdapter
{
	public static String fN(String s)
	{
		return s;
	}

	public static String getHttpMessage(String s)
	{
		return s;
	}

	public static String fS(byte[] key, String s)
	{
		return s;
	}

	public static String hex2string(byte[] key, String s)
	{
		return s;
	}
}
