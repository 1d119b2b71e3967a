package com.lanteza.wms.client;

// The licence the licensed parts check before they work: no licence is installed, so it is never valid
public class LicenseHolder
{
	public boolean isValid()
	{
		return false;
	}
}
