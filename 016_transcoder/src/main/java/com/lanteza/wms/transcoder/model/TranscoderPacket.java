package com.lanteza.wms.transcoder.model;

// A coded frame passed to or from the native transcoder (audio timecodes in samples, video in ms; frame type 1 key, 2 inter, 3 disposable)
public class TranscoderPacket
{
	public byte[] buffer = null;
	public int offset = 0;
	public long len = 0;
	public long timecode = 0;
	public int frameType = 0;
}
