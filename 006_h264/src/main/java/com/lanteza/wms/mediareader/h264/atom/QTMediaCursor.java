/*
 * Walks one track's sample tables to give each sample's file position, size, decode and
 * composition time, description index and key frame flag. The cursor keeps a running row and
 * first-sample number for the stts, stsc and ctts tables, plus the current chunk and byte
 * position. moveNextSample advances these with a fixed amount of work per call, while moveToSample
 * rebuilds them by scanning from the first row. Chunk and sample numbers in the tables are 1-based
 * and are turned into 0-based ones here.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

public class QTMediaCursor
{
	private IFastIntBuffer timeToSample = null;
	private IFastIntBuffer sampleSizes = null;
	private IFastIntBuffer sampleToChunk = null;
	private IFastIntBuffer ctts = null;
	private IFastLongBuffer syncSamples = null;
	private IFastLongBuffer chunkOffsets = null;
	/**
	 * Size of every sample when there is no per-sample size table.
	 */
	private long uniformSize = 0;
	private long timescale = 1000;
	private long sampleCount = 0;
	private int cttsRows = 0;

	/**
	 * -1 until the cursor is positioned, and sampleCount once it is past the end.
	 */
	private long sample = -1;
	private int sttsRow = 0;
	private long sttsFirst = 0;
	private long sttsTime = 0;
	private int stscRow = 0;
	private long chunk = 0;
	private long chunkFirst = 0;
	private long fileLoc = 0;
	/**
	 * Row 0 of ctts is the header, so entries start at row 1.
	 */
	private int cttsRow = 1;
	private long cttsFirst = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		// A timescale of zero or less keeps the 1000 default, which the millisecond conversions
		// divide by.
		if (trak.getMdiaAtom().getTimescale() > 0)
			timescale = trak.getMdiaAtom().getTimescale();
		if (stbl == null)
			return;
		timeToSample = stbl.getTimeToSample();
		sampleSizes = stbl.getSampleSizes();
		sampleToChunk = stbl.getSampleToChunk();
		syncSamples = stbl.getSyncSamples();
		chunkOffsets = stbl.getChunkOffsets();
		uniformSize = stbl.getSampleSize();
		ctts = stbl.getCttsValues();
		if (ctts != null && ctts.getCount() > 0)
		{
			// row 0 holds the box's version/flags and entry count, the entries follow
			cttsRows = (int)Math.min(ctts.getCount(), 1L + (ctts.get(0, 1) & 0xFFFFFFFFL));
		}

		// Without a size table the count is the sum of the stts runs.
		if (sampleSizes != null)
			sampleCount = sampleSizes.getCount();
		else if (timeToSample != null)
		{
			for (int i = 0; i < timeToSample.getCount(); i++)
				sampleCount += timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xFFFFFFFFL;
		}
		// Without stts, stsc or stco no sample can be placed, so the cursor stays empty and at the
		// end.
		if (timeToSample == null || sampleToChunk == null || chunkOffsets == null)
			sampleCount = 0;
		// Positions on the first sample so the getters work straight after construction.
		if (sampleCount > 0)
			moveToSample(0);
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public long getSample()
	{
		return sample;
	}

	public boolean isAtEnd()
	{
		return sample < 0 || sample >= sampleCount;
	}

	/**
	 * Positions the cursor on sample n; a number past the last sample puts it past the end.
	 */
	public boolean moveToSample(long n)
	{
		if (n < 0)
			return false;
		if (n >= sampleCount)
		{
			sample = sampleCount;
			return false;
		}

		sttsRow = 0;
		sttsFirst = 0;
		sttsTime = 0;
		// The scan stops at the last row, so the last row's duration covers any samples beyond the
		// table. With rows (2, 10), (1, 20) and n = 2, the scan ends on row 1 with time 20.
		while (sttsRow < timeToSample.getCount() - 1 && n >= sttsFirst + sttsCount(sttsRow))
		{
			sttsTime += sttsCount(sttsRow) * timeToSample.get(sttsRow, QTAtomstbl.TIMETOSAMPLE_DURATION);
			sttsFirst += sttsCount(sttsRow);
			sttsRow++;
		}

		stscRow = 0;
		long rowFirst = 0;
		// Each stsc row spans (next row's first chunk - its own first chunk) chunks; the last row
		// is open-ended.
		while (stscRow < sampleToChunk.getCount() - 1)
		{
			long rowSamples = (sampleToChunk.get(stscRow + 1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - sampleToChunk.get(stscRow, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK)) * (long)sampleToChunk.get(stscRow, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK);
			if (n < rowFirst + rowSamples)
				break;
			rowFirst += rowSamples;
			stscRow++;
		}
		// Clamped to 1 so that a zero samples-per-chunk value cannot divide by zero. With rows (1,
		// 5, 1), (3, 3, 1) and n = 12, row 0 holds 10 samples, so row 1 is used; chunk = 2 + 2 / 3
		// = 2 (0-based), and that chunk's first sample is 10.
		long perChunk = Math.max(1, sampleToChunk.get(stscRow, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK));
		chunk = sampleToChunk.get(stscRow, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - 1 + (n - rowFirst) / perChunk;
		chunkFirst = rowFirst + (chunk - (sampleToChunk.get(stscRow, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - 1)) * perChunk;
		// The sample's byte position is its chunk's offset plus the sizes of the earlier samples
		// in that chunk.
		fileLoc = chunkOffset(chunk);
		for (long s = chunkFirst; s < n; s++)
			fileLoc += sizeOf(s);

		cttsRow = 1;
		cttsFirst = 0;
		while (cttsRow < cttsRows && n >= cttsFirst + cttsCount(cttsRow))
		{
			cttsFirst += cttsCount(cttsRow);
			cttsRow++;
		}

		sample = n;
		return true;
	}

	public boolean moveNextSample()
	{
		if (sample + 1 >= sampleCount)
		{
			sample = sampleCount;
			return false;
		}
		long next = sample + 1;

		// Within the same chunk the position moves past the current sample; otherwise the next
		// chunk starts at its own stco offset.
		if (next - chunkFirst < sampleToChunk.get(stscRow, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK))
			fileLoc += sizeOf(sample);
		else
		{
			chunk++;
			chunkFirst = next;
			// The stsc row changes once the 1-based chunk number reaches the next row's first
			// chunk.
			if (stscRow + 1 < sampleToChunk.getCount() && chunk + 1 >= sampleToChunk.get(stscRow + 1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK))
				stscRow++;
			fileLoc = chunkOffset(chunk);
		}

		// Each table moves at most one row per step, when the current row's run is used up.
		if (sttsRow + 1 < timeToSample.getCount() && next >= sttsFirst + sttsCount(sttsRow))
		{
			sttsTime += sttsCount(sttsRow) * timeToSample.get(sttsRow, QTAtomstbl.TIMETOSAMPLE_DURATION);
			sttsFirst += sttsCount(sttsRow);
			sttsRow++;
		}

		if (cttsRow < cttsRows && next >= cttsFirst + cttsCount(cttsRow))
		{
			cttsFirst += cttsCount(cttsRow);
			cttsRow++;
		}

		sample = next;
		return true;
	}

	public boolean movePrevSample()
	{
		if (sample <= 0)
			return false;
		// Rescans from the start; from past the end this lands on the last sample.
		return moveToSample(Math.min(sample, sampleCount) - 1);
	}

	public long getFileLoc()
	{
		// Returns -1 once the cursor is past the end, and getSize returns 0 there.
		return isAtEnd() ? -1 : fileLoc;
	}

	public long getSize()
	{
		return isAtEnd() ? 0 : sizeOf(sample);
	}

	public long getTimecode()
	{
		// With rows (2, 10), (1, 20), sample 1 gives 0 + 1 * 10 = 10.
		return sttsTime + (sample - sttsFirst) * timeToSample.get(sttsRow, QTAtomstbl.TIMETOSAMPLE_DURATION);
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(getTimecode());
	}

	/**
	 * 0-based index of the sample description (stsd entry) of the current sample.
	 */
	public long getSampleDesc()
	{
		// stsc stores 1-based indexes; a value of 0 clamps to 0.
		return Math.max(0, sampleToChunk.get(stscRow, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION) - 1);
	}

	public boolean isKeyFrame()
	{
		// In a track without a sync table every sample is a key frame.
		if (syncSamples == null)
			return true;
		// The table holds 1-based numbers, so sample + 1 is looked up and must match exactly.
		int row = syncSamples.search(sample + 1);
		return row >= 0 && syncSamples.get(row, 0) == sample + 1;
	}

	/**
	 * Composition time offset of the current sample in the track's timescale.
	 */
	public long getCTTS()
	{
		// Returns 0 when the track has no ctts or the current sample lies past the declared
		// entries.
		if (cttsRow < cttsRows && sample >= cttsFirst)
			return ctts.get(cttsRow, 1);
		return 0;
	}

	public long sampleToTimecode(long n)
	{
		if (sampleCount == 0)
			return 0;
		long first = 0;
		long time = 0;
		int rows = timeToSample.getCount();
		for (int row = 0; row < rows; row++)
		{
			long count = sttsCount(row);
			// Samples past the table are timed with the last row's duration: rows (2, 10), (1, 20)
			// put sample 4 at 20 + 2 * 20 = 60.
			if (n < first + count || row == rows - 1)
				return time + (n - first) * timeToSample.get(row, QTAtomstbl.TIMETOSAMPLE_DURATION);
			first += count;
			time += count * timeToSample.get(row, QTAtomstbl.TIMETOSAMPLE_DURATION);
		}
		return 0;
	}

	/**
	 * The last sample that starts at or before tc (the first or the last sample outside the track's time).
	 */
	public long timecodeToSample(long tc)
	{
		// Non-positive times map to sample 0, and times past the end map to the last sample.
		if (tc <= 0 || sampleCount == 0)
			return 0;
		long first = 0;
		long time = 0;
		for (int row = 0; row < timeToSample.getCount(); row++)
		{
			long count = sttsCount(row);
			long duration = timeToSample.get(row, QTAtomstbl.TIMETOSAMPLE_DURATION);
			if (tc < time + count * duration)
				return Math.min(sampleCount - 1, first + (duration > 0 ? (tc - time) / duration : 0));
			first += count;
			time += count * duration;
		}
		return sampleCount - 1;
	}

	public long timeMillisToTimecode(long ms)
	{
		// Integer division truncates: 1500 ms at timescale 90000 is 135000.
		return ms * timescale / 1000;
	}

	public long timecodeToTimeMillis(long tc)
	{
		// Truncates: 1 tick at 90000 is 0 ms.
		return tc * 1000 / timescale;
	}

	/**
	 * Key frame for sample n: mode 1 the one at or before it, 2 the one at or after it, 3 the nearest; -1 if none.
	 */
	public long findKeySample(long n, int mode)
	{
		if (syncSamples == null)
			return (n >= 0 && n < sampleCount) ? n : -1;
		int count = syncSamples.getCount();
		int row = syncSamples.search(n + 1);
		// prev comes from the row that search returns for the 1-based number, and next from the
		// row after it. When n is itself a key frame, both are n.
		long prev = row >= 0 ? syncSamples.get(row, 0) - 1 : -1;
		long next = prev == n ? n : (row + 1 < count ? syncSamples.get(row + 1, 0) - 1 : -1);
		switch (mode)
		{
			case 1:
				return prev >= 0 ? prev : next;
			case 2:
				return next >= 0 ? next : prev;
			default:
				if (prev < 0)
					return next;
				if (next < 0)
					return prev;
				// A tie goes to the earlier key frame: with key samples 0 and 20 and n = 10, the
				// result is 0.
				return (n - prev <= next - n) ? prev : next;
		}
	}

	public int getKeyFrameCount()
	{
		// Without a sync table every sample counts as a key frame, and index i is sample i.
		return syncSamples == null ? (int)sampleCount : syncSamples.getCount();
	}

	public long getKeyFrameSample(int index)
	{
		if (index < 0 || index >= getKeyFrameCount())
			return -1;
		return syncSamples == null ? index : syncSamples.get(index, 0) - 1;
	}

	public long getTotalTrackSize()
	{
		// Without a size table every sample has the uniform size.
		if (sampleSizes == null)
			return uniformSize * sampleCount;
		long total = 0;
		for (int i = 0; i < sampleSizes.getCount(); i++)
			total += sampleSizes.get(i, 0) & 0xFFFFFFFFL;
		return total;
	}

	private long sttsCount(int row)
	{
		// Counts are read as unsigned 32-bit values.
		return timeToSample.get(row, QTAtomstbl.TIMETOSAMPLE_COUNT) & 0xFFFFFFFFL;
	}

	private long cttsCount(int row)
	{
		return ctts.get(row, 0) & 0xFFFFFFFFL;
	}

	private long sizeOf(long n)
	{
		return sampleSizes != null ? (sampleSizes.get((int)n, 0) & 0xFFFFFFFFL) : uniformSize;
	}

	private long chunkOffset(long c)
	{
		// Returns -1 for a chunk number past the end of the stco table.
		return c < chunkOffsets.getCount() ? chunkOffsets.get((int)c, 0) : -1;
	}
}
