package com.lanteza.wms.module;

public class ModuleConnect
{
	public static String getN(int n)
	{
		return String.valueOf(n);
	}
}
