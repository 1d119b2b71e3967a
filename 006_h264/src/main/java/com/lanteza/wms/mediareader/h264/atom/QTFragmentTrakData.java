/*
 * Collects one track's samples from its fragments as flat per-sample and per-chunk lists, then
 * turns them into run-length sample tables on a track's stbl. Durations, sizes, composition
 * offsets and sync sample indexes are added one sample at a time. Each chunk is added with
 * addChunk after its samples' sizes. File offsets are added per chunk, or all at once with
 * resolveChunkOffsets. applyTo writes the tables in the row layout the cursor reads, with 4-byte
 * values and 8-byte chunk offsets.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;

public class QTFragmentTrakData
{
	/**
	 * A running count that callers advance through incCurrentSample; nothing in this class reads
	 * it.
	 */
	private long currentSample = 0;
	private Longs durations = new Longs();
	private Longs sizes = new Longs();
	private Longs syncSamples = new Longs();
	private Longs cttsOffsets = new Longs();
	/**
	 * Set once any composition offset is non-zero; without it applyTo writes no ctts.
	 */
	private boolean hasCtts = false;
	private Longs chunkSamples = new Longs();
	private Longs chunkDescs = new Longs();
	private Longs chunkBytes = new Longs();
	private Longs chunkOffsets = new Longs();

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		// Masked so the 32-bit value counts as unsigned: -1 becomes 4294967295.
		durations.add(duration & 0xFFFFFFFFL);
	}

	public void addSampleSize(int size)
	{
		sizes.add(size & 0xFFFFFFFFL);
	}

	public void addSyncSample(long sampleIndex)
	{
		syncSamples.add(sampleIndex);
	}

	public void addCTTS(int offset)
	{
		// Kept signed, unlike durations and sizes.
		cttsOffsets.add(offset);
		hasCtts |= offset != 0;
	}

	public void addChunk(int sampleCount, int sampleDescIndex)
	{
		// Sums the sizes of the last sampleCount samples, so the chunk's sample sizes must be
		// added before the chunk. Sizes 100, 200, 300 with sampleCount 2 give 500.
		long bytes = 0;
		for (int i = sizes.count - sampleCount; i < sizes.count; i++)
			bytes += sizes.values[i];
		chunkSamples.add(sampleCount);
		// A description index of zero or less is stored as 1.
		chunkDescs.add(sampleDescIndex > 0 ? sampleDescIndex : 1);
		chunkBytes.add(bytes);
	}

	public void addChunkFileOffset(long offset)
	{
		chunkOffsets.add(offset);
	}

	/**
	 * Gives the chunks still without a file offset consecutive offsets from offset on; returns the offset after them.
	 */
	long resolveChunkOffsets(long offset)
	{
		// Assumes there are no more offsets than chunks. Two unplaced chunks of 100 and 200 bytes
		// starting from 1000 get 1000 and 1100, and 1300 is returned.
		while (chunkOffsets.count < chunkSamples.count)
		{
			chunkOffsets.add(offset);
			// count - 1 is the chunk that has just been given its offset.
			offset += chunkBytes.values[chunkOffsets.count - 1];
		}
		return offset;
	}

	/**
	 * Sets the track's sample tables to the gathered samples, in the layout the file parser gives them.
	 */
	void applyTo(QTAtomstbl stbl)
	{
		// With no samples the stbl keeps its own tables.
		if (sizes.count == 0)
			return;

		// stts rows are (count, duration) pairs, and equal consecutive durations widen the last
		// row. Durations 10, 10, 20 give (2, 10) and (1, 20).
		Longs stts = new Longs();
		for (int i = 0; i < durations.count; i++)
		{
			if (stts.count > 0 && stts.values[stts.count - 1] == durations.values[i])
				stts.values[stts.count - 2]++;
			else
			{
				stts.add(1);
				stts.add(durations.values[i]);
			}
		}
		// The entry size is in bytes: each row holds two 4-byte values.
		stbl.setTimeToSample(intTable(stts, 8));
		stbl.setSampleSizes(intTable(sizes, 4));
		// A sample size of 0 marks the sizes as per-sample rather than uniform.
		stbl.setSampleSize(0);

		// stsc rows are (1-based first chunk, samples per chunk, description). A new row starts
		// only when one of the last two values changes, so chunks of 5, 5 and 3 samples give (1,
		// 5, 1) and (3, 3, 1).
		Longs stsc = new Longs();
		for (int i = 0; i < chunkSamples.count; i++)
		{
			if (stsc.count == 0 || stsc.values[stsc.count - 2] != chunkSamples.values[i] || stsc.values[stsc.count - 1] != chunkDescs.values[i])
			{
				stsc.add(i + 1);
				stsc.add(chunkSamples.values[i]);
				stsc.add(chunkDescs.values[i]);
			}
		}
		stbl.setSampleToChunk(intTable(stsc, 12));

		// Chunk offsets are stored as 8-byte values, so offsets past 4 GB fit.
		FastLongDirect stco = new FastLongDirect();
		stco.setEntrySize(8);
		stco.setDataSize(8);
		stco.setData(bytes(chunkOffsets, 8));
		stbl.setChunkOffsets(stco);

		if (syncSamples.count > 0)
		{
			// The sync table holds 1-based sample numbers, while the added indexes are 0-based.
			Longs numbers = new Longs();
			for (int i = 0; i < syncSamples.count; i++)
				numbers.add(syncSamples.values[i] + 1);
			FastLongDirect stss = new FastLongDirect();
			stss.setEntrySize(4);
			stss.setDataSize(4);
			stss.setData(bytes(numbers, 4));
			stbl.setSyncSamples(stss);
		}

		if (hasCtts)
		{
			// row 0: version/flags and entry count, as the parser stores the box
			Longs rows = new Longs();
			rows.add(0);
			rows.add(0);
			for (int i = 0; i < cttsOffsets.count; i++)
			{
				// rows.count > 2 keeps an offset of 0 from merging into the header row. Offsets 0,
				// 0, 512 give rows (2, 0) and (1, 512).
				if (rows.count > 2 && rows.values[rows.count - 1] == cttsOffsets.values[i])
					rows.values[rows.count - 2]++;
				else
				{
					rows.add(1);
					rows.add(cttsOffsets.values[i]);
				}
			}
			// The entry count leaves out the header row: six values make three rows, two of them
			// entries.
			rows.values[1] = rows.count / 2 - 1;
			stbl.setCttsValues(intTable(rows, 8));
		}
	}

	/**
	 * Each value is written as 4 bytes; entrySize is the width of a row in bytes.
	 */
	private static FastIntDirect intTable(Longs values, int entrySize)
	{
		FastIntDirect table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(4);
		table.setData(bytes(values, 4));
		return table;
	}

	private static byte[] bytes(Longs values, int dataSize)
	{
		// Each value takes dataSize bytes, written row after row through
		// BufferUtils.longToByteArray.
		byte[] b = new byte[values.count * dataSize];
		for (int i = 0; i < values.count; i++)
			BufferUtils.longToByteArray(values.values[i], b, i * dataSize, dataSize);
		return b;
	}

	/**
	 * Growable long array that starts with 64 slots and doubles when full; count is the number of
	 * slots in use.
	 */
	private static class Longs
	{
		long[] values = new long[64];
		int count = 0;

		void add(long v)
		{
			if (count == values.length)
				values = java.util.Arrays.copyOf(values, count * 2);
			values[count++] = v;
		}
	}
}
