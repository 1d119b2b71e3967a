/*
 * Windowed reader of long fields with the same setup as FastIntBuffer: sizes, reader, start offset
 * and total size, then allocateBuffer(), then generateIndex() before search().
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public class FastLongBuffer extends FastBufferBase implements IFastLongBuffer
{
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
		// Must follow setEntrySize and setBufferSize, because the window size is computed from
		// both.
		allocateWindow();
	}

	/**
	 * Reads the table through once and keeps the first value of each window, so search() loads one window.
	 */
	public void generateIndex()
	{
		buildIndex();
	}

	public long get(int row, int col)
	{
		return value(row, col);
	}
}
