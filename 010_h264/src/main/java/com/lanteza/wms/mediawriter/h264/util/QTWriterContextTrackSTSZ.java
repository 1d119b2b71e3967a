/*
 * Builds a sample size table as 4-byte rows and also tracks whether every size added so far is
 * equal. Rows are kept even when all sizes match, so callers can pick either form at the end. The
 * append fields are only stored and returned.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "";

	private boolean allSameSize = true;
	/**
	 * -1 means no size has been added yet.
	 */
	private long fixedSize = -1;
	
	private long appendSampleSize = 0; 
	private boolean appendNeedToExpand = false;

	public QTWriterContextTrackSTSZ(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public boolean isAllSameSize()
	{
		// False until at least one size is added. After sizes 100, 100, 120, fixedSize is 100 but
		// the result is false.
		return allSameSize && fixedSize != -1;
	}
	
	public long getFixedSize()
	{
		return fixedSize;
	}

	public void addSize(long value)
	{
		// The first value becomes the reference, and any later mismatch clears allSameSize for
		// good unless setIsAllSameSize resets it.
		if(fixedSize == -1)
			fixedSize = value;
		else if(fixedSize != value)
			allSameSize = false;
			
		BufferUtils.longToByteArray(value, block, currRow*bytesPerRow, bytesPerRow);
		currRow++;
		count++;
		
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.insert("", 23 - -18), currRow * bytesPerRow);
			currRow = 0;
		}
	}

	public void setIsAllSameSize(boolean allSameSize)
	{
		this.allSameSize = allSameSize;
	}

	public long getAppendSampleSize()
	{
		return appendSampleSize;
	}

	public void setAppendSampleSize(long appendSampleSize)
	{
		this.appendSampleSize = appendSampleSize;
	}

	public boolean isAppendNeedToExpand()
	{
		return appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean appendNeedToExpand)
	{
		this.appendNeedToExpand = appendNeedToExpand;
	}
}
