/*
 * Parses an HTTP Range header into a start and a length, with -1 marking an open side.
 */
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerByteRange
{
	private long rangeStart;
	private long rangeLen;

	public HTTPStreamerByteRange(long rangeStart, long rangeLen)
	{
		this.rangeStart = rangeStart;
		this.rangeLen = rangeLen;
	}

	/** Parses the first range of a Range header value; null if it is not a byte range. */
	public static HTTPStreamerByteRange parse(String value)
	{
		value = value.trim();
		if (!value.startsWith("bytes="))
			return null;
		String range = value.substring(6);
		int comma = range.indexOf(',');
		// Only the first range of a multi-range header is kept.
		if (comma >= 0)
			range = range.substring(0, comma);
		int dash = range.indexOf('-');
		if (dash < 0)
			return null;
		try
		{
			String startStr = range.substring(0, dash).trim();
			String endStr = range.substring(dash + 1).trim();
			if (startStr.length() == 0)
				return new HTTPStreamerByteRange(-1, Long.parseLong(endStr));
			long start = Long.parseLong(startStr);
			if (endStr.length() == 0)
				return new HTTPStreamerByteRange(start, -1);
			// Inclusive end: "bytes=0-499" gives start 0 and length 500.
			return new HTTPStreamerByteRange(start, Long.parseLong(endStr) - start + 1);
		}
		catch (NumberFormatException e)
		{
			// Non-numeric bounds give null, the same as a header that is not a byte range.
			return null;
		}
	}

	public long getRangeStart()
	{
		return rangeStart;
	}

	public long getRangeLen()
	{
		return rangeLen;
	}
}
