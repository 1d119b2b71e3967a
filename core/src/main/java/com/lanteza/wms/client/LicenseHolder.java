/*
 * Offers a validity check whose isValid, as written, always returns false.
 */
package com.lanteza.wms.client;

public class LicenseHolder
{
	public boolean isValid()
	{
		return false;
	}
}
