/*
 * Snapshot of an H264Cursor's per-track sample numbers and end flags, with both arrays copied when
 * it is made.
 */
package com.lanteza.wms.mediareader.h264;

public class H264CursorPosition
{
	final long[] samples;
	final boolean[] atEnd;

	H264CursorPosition(long[] samples, boolean[] atEnd)
	{
		this.samples = samples.clone();
		this.atEnd = atEnd.clone();
	}
}
