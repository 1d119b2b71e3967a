/*
 * Declares one hook that takes a data buffer with its type and timecode and returns a buffer.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

public interface IFLVWriterAdjustTimecode
{
	public ByteBuffer adjustDataTimecode(ByteBuffer buffer, int type, long timecode);
}
