/*
 * Describes a slice of a byte array without copying it, so later changes to the array show
 * through.
 */
package com.lanteza.util;

public class PacketFragment implements IPacketFragment
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public PacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public PacketFragment(byte[] buffer)
	{
		// Covers the whole array; a null array fails here on buffer.length.
		this(buffer, 0, buffer.length);
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}
