/*
 * One encoded packet: a slice of buffer starting at offset, with its length as a long, a timecode
 * and a frame type.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderPacket
{
	public byte[] buffer = null;
	public int offset = 0;
	public long len = 0;
	public long timecode = 0;
	public int frameType = 0;
}
