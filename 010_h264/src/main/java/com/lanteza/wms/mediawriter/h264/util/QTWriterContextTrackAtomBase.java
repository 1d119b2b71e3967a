/*
 * Keeps a track's table rows in a fixed-size byte block sized rowsPerBlock × bytesPerRow. Each
 * full block is appended to the end of the context's temporary file and remembered as an item
 * holding its type string, file offset and size. Rows past the last flush stay in memory, and
 * getBlock and getBlockCount treat them as one more block after the flushed ones. Subclasses fill
 * block, advance currRow and count, and call flushBlock when the block is full. insertBlock
 * records data already in the file without writing anything.
 */
package com.lanteza.wms.mediawriter.h264.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	/**
	 * Rows held in block since the last flush; each row is bytesPerRow bytes.
	 */
	protected QTWriterContextTrack track = null;
	protected byte[] block = null;
	protected int currRow = 0;
	protected int bytesPerRow = 0;
	protected int rowsPerBlock = 0;
	/**
	 * Number of rows written so far, flushed or not, kept up by subclasses.
	 */
	protected int count = 0;

	/**
	 * One item per flushed or inserted block, in index order, giving where its bytes sit in the
	 * temporary file.
	 */
	private List<QTWriterTmpItem> blocks = new ArrayList<QTWriterTmpItem>();
	private int appendCount = 0;
	private int appendBlockCount = 0;

	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		this.block = new byte[rowsPerBlock * bytesPerRow];
	}

	/**
	 * Seeks to the file's length before writing, so the block is always appended even when an
	 * earlier read left the file pointer elsewhere; only the first size bytes of block are
	 * written.
	 */
	protected void flushBlock(byte[] block, String typeStr, int size)
	{
		try
		{
			RandomAccessFile tmpOut = track.getContext().getTmpOut();
			long offset = tmpOut.length();
			tmpOut.seek(offset);
			tmpOut.write(block, 0, size);
			blocks.add(new QTWriterTmpItem(typeStr, offset, size));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	// rows are written as they are added; subclasses holding a pending row write it here
	public void flush()
	{
	}

	/**
	 * Adds an item for bytes already in the file without writing them; every later index moves up
	 * by one.
	 */
	public void insertBlock(int index, String typeStr, long fileOffset, int size)
	{
		blocks.add(index, new QTWriterTmpItem(typeStr, fileOffset, size));
	}

	/**
	 * Flushed blocks are read back from the temporary file into a new array. The index just past
	 * them returns a copy of the pending rows, e.g. currRow 3 with 8-byte rows gives 24 bytes. Any
	 * other index, or that index with no pending rows, gives null.
	 */
	public byte[] getBlock(int index)
	{
		if (index < blocks.size())
		{
			QTWriterTmpItem item = blocks.get(index);
			byte[] data = new byte[item.getSize()];
			try
			{
				RandomAccessFile tmpOut = track.getContext().getTmpOut();
				tmpOut.seek(item.getOffset());
				tmpOut.readFully(data);
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
			return data;
		}

		if (index == blocks.size() && currRow > 0)
		{
			byte[] data = new byte[currRow * bytesPerRow];
			System.arraycopy(block, 0, data, 0, data.length);
			return data;
		}
		return null;
	}

	public int getBlockCount()
	{
		// The in-memory rows count as a block only when there is at least one of them.
		return blocks.size() + (currRow > 0 ? 1 : 0);
	}

	public int getItemCount()
	{
		return count;
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}
}
