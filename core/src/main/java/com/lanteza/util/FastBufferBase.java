/*
 * Reads fixed-size rows of numeric fields from a byte table that is either held whole in memory or
 * paged in from a reader one window at a time. In windowed mode, data holds windowRows rows and
 * window records which window is loaded; value() loads a missing window before it reads. Set the
 * sizes and the reader first, then call allocateWindow(), then buildIndex() if search() should
 * narrow each lookup to one window.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

abstract class FastBufferBase
{
	protected String name = "";
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected boolean signed = false;

	protected byte[] data = null;
	protected int totalSize = 0;

	protected IRandomAccessReader reader = null;
	protected long readerStartPos = 0;
	protected int bufferSize = 16384;
	protected int windowRows = 0;
	protected int window = -1;
	protected long[] index = null;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public int getCount()
	{
		return totalSize / entrySize;
	}

	protected void setDirectData(byte[] data)
	{
		this.data = data;
		this.totalSize = data.length;
		this.reader = null;
	}

	/**
	 * Field col of a row starts at col*dataSize within the row. For example, entrySize 8, dataSize
	 * 4 and bufferSize 16384 give windowRows 2048, so row 5000 is row 904 of window 2 and is read
	 * at byte 7232 plus col*4. The method is synchronized because the loaded window is shared
	 * state.
	 */
	protected synchronized long value(int row, int col)
	{
		int pos = col * dataSize;
		if (reader == null)
			pos += row * entrySize;
		else
		{
			int w = row / windowRows;
			if (w != window)
				loadWindow(w);
			pos += (row - w * windowRows) * entrySize;
		}
		long v = BufferUtils.byteArrayToLong(data, pos, dataSize);
		// Only 4-byte fields are sign-extended, through the int cast; fields of other widths keep
		// the value as read.
		if (signed && dataSize == 4)
			v = (int)v;
		return v;
	}

	private void loadWindow(int w)
	{
		int start = w * windowRows * entrySize;
		// The last window may be short because len stops at totalSize: with totalSize 20000 and
		// 16384-byte windows, window 1 starts at 16384 and reads 3616 bytes.
		int len = Math.min(windowRows * entrySize, totalSize - start);
		try
		{
			// The reader's file pointer is saved and restored under the reader's lock, so other
			// users of the same reader keep their position.
			synchronized(reader)
			{
				long fp = reader.getFilePointer();
				reader.seek(readerStartPos + start);
				int off = 0;
				while (off < len)
				{
					int n = reader.read(data, off, len - off);
					if (n <= 0)
						throw new java.io.EOFException(name + ": table ends at byte " + (start + off) + " of " + totalSize);
					off += n;
				}
				reader.seek(fp);
			}
			window = w;
		}
		catch (Exception e)
		{
			// A failed load leaves no window marked as loaded, so the next access reloads instead
			// of reading partial bytes.
			window = -1;
			throw new IllegalStateException(name + ": " + e.toString(), e);
		}
	}

	protected void allocateWindow()
	{
		windowRows = Math.max(1, bufferSize / entrySize);
		data = new byte[windowRows * entrySize];
		window = -1;
	}

	protected void buildIndex()
	{
		// The index has one entry per window, rounded up; allocateWindow() must run first because
		// windowRows is the divisor.
		int windows = (getCount() + windowRows - 1) / windowRows;
		index = new long[windows];
		for (int w = 0; w < windows; w++)
			index[w] = value(w * windowRows, 0);
	}

	public int search(long v)
	{
		int lo = 0;
		int hi = getCount() - 1;
		if (index != null)
		{
			int w = -1;
			for (int a = 0, b = index.length - 1; a <= b;)
			{
				int m = (a + b) >>> 1;
				if (index[m] <= v)
				{
					w = m;
					a = m + 1;
				}
				else
					b = m - 1;
			}
			if (w < 0)
				return -1;
			lo = w * windowRows;
			hi = Math.min(hi, lo + windowRows - 1);
		}
		int result = -1;
		// Finds the last row in range whose first field is at most v; with values 10, 20, 30, v 25
		// gives row 1 and v 5 gives -1.
		while (lo <= hi)
		{
			int m = (lo + hi) >>> 1;
			if (value(m, 0) <= v)
			{
				result = m;
				lo = m + 1;
			}
			else
				hi = m - 1;
		}
		return result;
	}
}
