/*
 * A growable in-memory byte sink. It appends at a write position and keeps the furthest byte
 * written as the size. It can also patch a 4-byte box size in at an earlier offset. toArray copies
 * out exactly size bytes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int pos = 0;
	private int size = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		// At least 16 bytes, so a zero or negative initial size still gives a buffer that ensure
		// can double.
		buffer = new byte[Math.max(initialSize, 16)];
	}

	public long getFilePointer()
	{
		return pos;
	}

	private void ensure(int len)
	{
		if (pos + len > buffer.length)
		{
			// Grows to whichever is larger, double the capacity or just enough. Example: a 16-byte
			// buffer at pos 10 that must take 20 bytes needs 30 and becomes 32.
			byte[] newBuffer = new byte[Math.max(buffer.length * 2, pos + len)];
			// Only the first size bytes have been written, so only those are carried over.
			System.arraycopy(buffer, 0, newBuffer, 0, size);
			buffer = newBuffer;
		}
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensure(len);
		System.arraycopy(data, offset, buffer, pos, len);
		pos += len;
		if (pos > size)
			size = pos;
	}

	public void write(int b)
	{
		ensure(1);
		buffer[pos++] = (byte)b;
		if (pos > size)
			size = pos;
	}

	// the box that starts at boxStart ends here: its 4-byte big-endian size goes to its start
	public void writeAtomSize(long boxStart)
	{
		BufferUtils.intToByteArray((int)(pos - boxStart), buffer, (int)boxStart, 4);
	}

	public void close()
	{
	}

	public byte[] toArray()
	{
		byte[] ret = new byte[size];
		System.arraycopy(buffer, 0, ret, 0, size);
		return ret;
	}
}
