package com.lanteza.wms.transcoder.model;

// A decoded frame: its timecode and frame type, and the decode and encode ring slots it holds
public class TranscoderDecodedFrame
{
	public long timecode = 0;
	public long frameType = 0;
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
}
