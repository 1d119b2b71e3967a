/*
 * Reads long fields from a byte array held whole in memory, with no sign extension of 4-byte
 * fields.
 */
package com.lanteza.util;

public class FastLongDirect extends FastBufferBase implements IFastLongBuffer
{
	public void setData(byte[] data)
	{
		setDirectData(data);
	}

	public long get(int row, int col)
	{
		return value(row, col);
	}
}
