package com.lanteza.wms.request;

// Licence string helpers: each hands back the text it is given and decodes nothing.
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
