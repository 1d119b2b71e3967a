package com.lanteza.util;

/**
 * An int table held whole in memory. 4-byte fields are signed.
 */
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
