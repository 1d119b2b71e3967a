/*
 * Record of one decoded frame. Both next-frame numbers start at -1, the same value the sessions
 * use for no free slot.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderDecodedFrame
{
	public long timecode = 0;
	public long frameType = 0;
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
}
