package com.lanteza.wms.module;

// Licence string helper: the parts fetch the licence texts by number; nothing is decoded, the number comes back as text.
public class ModuleConnect
{
	public static String getN(int n)
	{
		return String.valueOf(n);
	}
}
