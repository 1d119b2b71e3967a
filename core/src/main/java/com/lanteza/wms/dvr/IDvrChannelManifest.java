/*
 * The entries of one manifest channel, reachable by index and by time; DvrStreamStoreBase uses
 * getLastEntry to find the next index and the end of the time line, and getEntryForTime and
 * getEntries for reads.
 */
package com.lanteza.wms.dvr;

import java.util.List;
import java.util.SortedMap;

public interface IDvrChannelManifest
{
	public SortedMap<Integer, DvrManifestEntry> getIndexMap();

	public void addEntry(DvrManifestEntry entry);

	public DvrManifestEntry getEntryByIndex(int index);

	public DvrManifestEntry getEntryByStartTime(long startTimecode);

	public DvrManifestEntry getEntryForTime(long timecode);

	public List<DvrManifestEntry> getEntries(long start, long end);

	public DvrManifestEntry getFirstEntry();

	public DvrManifestEntry getLastEntry();

	public long getRecordedDuration();

	public int size();
}
