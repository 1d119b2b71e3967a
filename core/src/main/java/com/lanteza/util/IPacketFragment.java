package com.lanteza.util;

// A slice of a byte array: buffer, offset and length
public interface IPacketFragment
{
	public byte[] getBuffer();

	public int getOffset();

	public int getLen();
}
