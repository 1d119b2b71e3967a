package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * An int table read from the file a window of bufferSize bytes at a time. 4-byte fields are signed.
 */
public class FastIntBuffer extends FastBufferBase implements IFastIntBuffer
{
	public FastIntBuffer()
	{
		signed = true;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long pos)
	{
		this.readerStartPos = pos;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public void allocateBuffer()
	{
		allocateWindow();
	}

	public int get(int row, int col)
	{
		return (int)value(row, col);
	}
}
