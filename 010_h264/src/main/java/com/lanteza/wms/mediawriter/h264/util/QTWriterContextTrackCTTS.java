/*
 * Run-length encodes composition offsets into 8-byte rows of sample count then offset, using the
 * row block and temporary file of its base class. addOffset extends the open run while the value
 * repeats and writes a row when the value changes, so the adds 0, 0, 2, 2, 2 write (2, 0) on the
 * third add and leave (3, 2) open. flush must be called after the last add, or the open run is
 * never written.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase
{
	/**
	 * 4096 rows of 8 bytes give a 32768-byte block before it is flushed to the temporary file.
	 */
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "";

	/**
	 * Stays true only while every value added has been zero.
	 */
	private boolean allZero = true;
	/**
	 * True when no run is open, at the start and after each flush.
	 */
	private boolean startNewRun = true;
	private long currentOffset = 0;
	private long runLength = 0;

	public QTWriterContextTrackCTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	public boolean isAllZero()
	{
		return allZero;
	}

	@Override
	public void flush()
	{
		// With no open run there is nothing to write, so repeated flushes add no rows.
		if (startNewRun)
			return;

		writeRun();
		startNewRun = true;
	}

	public void addOffset(long value)
	{
		if (value != 0)
			allZero = false;

		if (startNewRun)
		{
			currentOffset = value;
			runLength = 1;
			startNewRun = false;
		}
		else if (value != currentOffset)
		{
			writeRun();
			currentOffset = value;
			runLength = 1;
		}
		else
			runLength++;
	}

	/**
	 * Each row counts as one item; when row 4096 is written the full block is flushed and currRow
	 * returns to 0.
	 */
	private void writeRun()
	{
		BufferUtils.longToByteArray(runLength, block, currRow*bytesPerRow+0, 4);
		BufferUtils.longToByteArray(currentOffset, block, currRow*bytesPerRow+4, 4);
		currRow++;
		count++;

		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, TYPESTR, currRow * bytesPerRow);
			currRow = 0;
		}
	}
}
