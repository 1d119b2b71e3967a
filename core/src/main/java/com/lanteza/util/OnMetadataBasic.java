package com.lanteza.util;

// The data rates (kbit/s) announced by a stream's onMetaData message.
public class OnMetadataBasic
{
	public double audiodatarate = 0;
	public double videodatarate = 0;
}
