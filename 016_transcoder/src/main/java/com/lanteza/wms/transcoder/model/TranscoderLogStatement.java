package com.lanteza.wms.transcoder.model;

// A log line of the native transcoder: level 1 debug .. 5 fatal; contextType < 0 means no context
public class TranscoderLogStatement
{
	public int level = 0;
	public int contextType = -1;
	public int contextIndex = 0;
	public String statement = null;
}
