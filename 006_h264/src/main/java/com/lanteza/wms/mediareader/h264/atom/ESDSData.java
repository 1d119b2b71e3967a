package com.lanteza.wms.mediareader.h264.atom;

/**
 * The esds box of an audio sample entry: the decoder specific info (for AAC the AudioSpecificConfig).
 */
public class ESDSData
{
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}
}
