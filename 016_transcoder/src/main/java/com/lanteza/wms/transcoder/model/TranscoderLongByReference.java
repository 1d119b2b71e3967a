package com.lanteza.wms.transcoder.model;

// A long the native transcoder fills in
public class TranscoderLongByReference
{
	public long value = 0;
}
