/*
 * A stream store's manifest: one channel manifest per channel number, entry adds in batches,
 * removal of entries before a DVR time, and lookups by index or time. DvrStreamStoreBase adds each
 * stored set as one batch and deletes the files of the entries that removeEntriesBefore returns.
 */
package com.lanteza.wms.dvr;

import java.util.List;
import java.util.SortedMap;

public interface IDvrManifest
{
	public void initialize();

	public IDvrChannelManifest getManifestChannel(int channel);

	public void addEntries(List<DvrManifestEntry> entries);

	/**
	 * Returns the removed entries, so the caller can delete their files.
	 */
	public List<DvrManifestEntry> removeEntriesBefore(long timecode);

	public long getRecordedDuration(int type);

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timecode);

	public DvrManifestCodecEntry getCodecEntryForTime(long timecode);

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long timecode);

	// wall clock start of each chunk -> its DVR time
	public SortedMap<Long, Long> getTimeMap();
}
