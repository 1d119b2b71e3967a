/*
 * Formats bytes as lowercase hex for logs. It produces either a single space-separated line, or a
 * dump of 16 bytes per row with each row prefixed by its offset from the start.
 */
package com.lanteza.util;

public class DebugUtils
{
	public static String formatBytesShort(byte[] data)
	{
		if (data == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++)
		{
			if (i > 0)
				sb.append(' ');
			sb.append(String.format("%02x", data[i] & 0xFF));
		}
		return sb.toString();
	}

	public static String formatBytes(byte[] data, int offset, int len)
	{
		StringBuilder sb = new StringBuilder();
		// The range stops at the array's end, so len may run past it.
		int end = Math.min(data.length, offset + len);
		for (int i = offset; i < end; i += 16)
		{
			sb.append(String.format("%08x:", i - offset));
			for (int j = i; j < Math.min(end, i + 16); j++)
				sb.append(String.format(" %02x", data[j] & 0xFF));
			sb.append('\n');
		}
		return sb.toString();
	}
}
