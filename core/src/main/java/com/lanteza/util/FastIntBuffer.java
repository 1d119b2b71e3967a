/*
 * Windowed reader of signed int fields: set the entry, field and buffer sizes, the reader, its
 * start offset and the total byte size, then call allocateBuffer() before get().
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public class FastIntBuffer extends FastBufferBase implements IFastIntBuffer
{
	public FastIntBuffer()
	{
		signed = true;
	}

	/**
	 * Takes effect only at the next allocateBuffer().
	 */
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
