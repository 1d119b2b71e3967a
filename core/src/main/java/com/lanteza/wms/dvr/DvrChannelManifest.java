/*
 * Indexes one channel's manifest entries by entry index and by start timecode, keeping both maps
 * in step under the object lock. The time map serves range queries, first and last lookups and
 * trimming from the front. The index map is also handed out directly through getIndexMap and is
 * itself synchronized.
 */
package com.lanteza.wms.dvr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest
{
	private SortedMap<Integer, DvrManifestEntry> indexMap = Collections.synchronizedSortedMap(new TreeMap<Integer, DvrManifestEntry>());
	private TreeMap<Long, DvrManifestEntry> timeMap = new TreeMap<Long, DvrManifestEntry>();

	public SortedMap<Integer, DvrManifestEntry> getIndexMap()
	{
		return indexMap;
	}

	public synchronized void addEntry(DvrManifestEntry entry)
	{
		indexMap.put(entry.getIndex(), entry);
		// An entry with the same start time as an earlier one replaces it in the time map.
		timeMap.put(entry.getStartTimecode(), entry);
	}

	public synchronized DvrManifestEntry getEntryByIndex(int index)
	{
		return indexMap.get(index);
	}

	public synchronized DvrManifestEntry getEntryByStartTime(long startTimecode)
	{
		return timeMap.get(startTimecode);
	}

	// the entry that covers the time: the last one starting at or before it
	public synchronized DvrManifestEntry getEntryForTime(long timecode)
	{
		java.util.Map.Entry<Long, DvrManifestEntry> entry = timeMap.floorEntry(timecode);
		// With starts 0, 2000 and 4000, time 3000 gives the 2000 entry, -5 gives the 0 entry, and
		// 9000 gives the 4000 entry even past its stop; an empty map gives null.
		if (entry == null && !timeMap.isEmpty())
			return timeMap.firstEntry().getValue();
		return entry == null ? null : entry.getValue();
	}

	// entries overlapping [start, end] (end < 0: to the last)
	public synchronized List<DvrManifestEntry> getEntries(long start, long end)
	{
		List<DvrManifestEntry> result = new ArrayList<DvrManifestEntry>();
		for (DvrManifestEntry entry : timeMap.values())
		{
			// An entry stopping exactly at start is left out: with [0,2000), [2000,4000),
			// [4000,6000) and range 2000-4000 only the middle entry is returned.
			if (entry.getStopTimecode() <= start)
				continue;
			// Entries come in start order, so the first one starting at or after end stops the
			// scan.
			if (end >= 0 && entry.getStartTimecode() >= end)
				break;
			result.add(entry);
		}
		return result;
	}

	public synchronized DvrManifestEntry getFirstEntry()
	{
		return timeMap.isEmpty() ? null : timeMap.firstEntry().getValue();
	}

	public synchronized DvrManifestEntry getLastEntry()
	{
		return timeMap.isEmpty() ? null : timeMap.lastEntry().getValue();
	}

	// removes the entries that end before the time and hands them back
	public synchronized List<DvrManifestEntry> removeEntriesBefore(long timecode)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		// Only leading entries are taken; the loop stops at the first entry that still runs past
		// timecode.
		while (!timeMap.isEmpty() && timeMap.firstEntry().getValue().getStopTimecode() <= timecode)
		{
			DvrManifestEntry entry = timeMap.pollFirstEntry().getValue();
			// Keeps the index map in step with the time map.
			indexMap.remove(entry.getIndex());
			removed.add(entry);
		}
		return removed;
	}

	public synchronized long getRecordedDuration()
	{
		if (timeMap.isEmpty())
			return 0;
		// Gaps between entries count in the span.
		return timeMap.lastEntry().getValue().getStopTimecode() - timeMap.firstEntry().getValue().getStartTimecode();
	}

	public synchronized int size()
	{
		return indexMap.size();
	}
}
