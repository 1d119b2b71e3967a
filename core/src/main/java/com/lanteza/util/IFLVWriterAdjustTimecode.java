package com.lanteza.util;

import java.nio.ByteBuffer;

// Lets an FLV writer rewrite a data message for the timecode it is written at.
public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer buffer, int type, long timecode);
}
