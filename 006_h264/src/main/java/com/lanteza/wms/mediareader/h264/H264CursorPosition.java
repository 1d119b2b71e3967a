package com.lanteza.wms.mediareader.h264;

/**
 * A snapshot of an H264Cursor: each track's sample and whether it was set to its end.
 */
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
