/*
 * Builds a time-to-sample table by run-length encoding durations into 8-byte rows of count then
 * duration. addDuration only extends or closes the current run, and the last run is held in fields
 * until flush writes it. Full blocks of 4096 rows go to flushBlock.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "";

	/**
	 * When true, the next duration opens a fresh run instead of being compared with
	 * currentDuration.
	 */
	private boolean startNewRun = true;
	private long currentDuration = 0;
	private long runLength = 0;
	
	public QTWriterContextTrackSTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	@Override
	public void flush()
	{
		// Writes the pending run, even when runLength is 0, then sets startNewRun so the next
		// duration begins a new run.
		BufferUtils.longToByteArray(runLength, block, currRow*bytesPerRow+0, 4);
		BufferUtils.longToByteArray(currentDuration, block, currRow*bytesPerRow+4, 4);
		currRow++;
		count++;
		
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, FileChunk.getChars(180, "gabd"), currRow * bytesPerRow);
			currRow = 0;
		}
		
		startNewRun = true;
	}

	public void addDuration(long value)
	{
		// Durations 10, 10, 10 then 20 write the row (3, 10) when 20 arrives, and the run (1, 20)
		// waits for the next change or flush.
		if(startNewRun)
		{
			currentDuration = value;
			runLength = 1;
			startNewRun = false;
		}
		else if(value != currentDuration)
		{
			BufferUtils.longToByteArray(runLength, block, currRow*bytesPerRow+0, 4);
			BufferUtils.longToByteArray(currentDuration, block, currRow*bytesPerRow+4, 4);
			
			currRow++;
			count++;
			
			if (currRow >= rowsPerBlock)
			{
				flushBlock(block, Base64.insert("", 'm'), currRow * bytesPerRow);
				currRow = 0;
			}
			
			currentDuration = value;
			runLength = 1;
		}
		else
		{
			runLength++;
		}
	}
}
