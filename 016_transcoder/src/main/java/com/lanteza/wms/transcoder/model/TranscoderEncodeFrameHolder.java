/*
 * Holds one unit of encoder work, built by one of three constructors. One takes an AMFPacket, one
 * a decoded frame, and one a metadata packet with its timecode and a setDataFrame flag. Fields a
 * constructor leaves alone stay null, 0 or false, so the non-null field shows which kind a holder
 * is.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

public class TranscoderEncodeFrameHolder
{
	public AMFPacket packet = null;
	public TranscoderDecodedFrame encoderNextFrame = null;
	public AMFPacket onMetadataPacket = null;
	public long timecode = 0;
	public boolean isSetDataFrame = false;

	public TranscoderEncodeFrameHolder(AMFPacket packet)
	{
		this.packet = packet;
	}

	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame encoderNextFrame)
	{
		this.encoderNextFrame = encoderNextFrame;
	}

	public TranscoderEncodeFrameHolder(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		this.onMetadataPacket = onMetadataPacket;
		this.timecode = timecode;
		this.isSetDataFrame = isSetDataFrame;
	}
}
