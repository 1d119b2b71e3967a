/*
 * Reads signed int fields from a byte array held whole in memory; setData() replaces the table and
 * drops any reader.
 */
package com.lanteza.util;

public class FastIntDirect extends FastBufferBase implements IFastIntBuffer
{
	public FastIntDirect()
	{
		signed = true;
	}

	public void setData(byte[] data)
	{
		setDirectData(data);
	}

	public int get(int row, int col)
	{
		return (int)value(row, col);
	}
}
