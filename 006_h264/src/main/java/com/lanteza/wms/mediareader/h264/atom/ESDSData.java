/*
 * Holds specData, which is public and also returned by getSpecData.
 */
package com.lanteza.wms.mediareader.h264.atom;

public class ESDSData
{
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}
}
