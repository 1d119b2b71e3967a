/*
 * Keeps a DVR manifest in memory as one DvrChannelManifest per channel number, created the first
 * time that channel is asked for, and passes each new batch of entries to an optional persister.
 * Each added entry goes to the channel given by its type. Lookups by index, start time or covering
 * time are routed to the matching channel. Trimming touches only the video, audio and data
 * channels. The time map links each media entry's UTC start to its DVR timecode.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrPersistedManifest implements IDvrManifest
{
	protected IDvrManifestPersister persister = null;
	/**
	 * Guarded by its own monitor in getManifestChannel; the channel objects themselves are used
	 * outside that lock.
	 */
	private Map<Integer, DvrChannelManifest> channels = new HashMap<Integer, DvrChannelManifest>();

	/**
	 * The store argument is not kept, and a null persister turns persistence off.
	 */
	public DvrPersistedManifest(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		this.persister = persister;
	}

	public void initialize()
	{
		// Skipped when there is no persister, as is the case for a repeater manifest.
		if (persister != null)
			persister.persistMainManifest();
	}

	public IDvrChannelManifest getManifestChannel(int channel)
	{
		synchronized (channels)
		{
			DvrChannelManifest manifest = channels.get(channel);
			if (manifest == null)
			{
				manifest = new DvrChannelManifest();
				channels.put(channel, manifest);
			}
			return manifest;
		}
	}

	public void addEntries(List<DvrManifestEntry> entries)
	{
		// Entries go to memory first, then the whole batch is persisted as one record; an empty
		// list still reaches the persister.
		for (DvrManifestEntry entry : entries)
			getManifestChannel(entry.getType()).addEntry(entry);
		if (persister != null)
			persister.persistManifestRecord(entries);
	}

	// media entries that end before the time go; codec and metadata entries stay
	public List<DvrManifestEntry> removeEntriesBefore(long timecode)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		int[] media = {IDvrConstants.CHANNEL_VIDEO, IDvrConstants.CHANNEL_AUDIO, IDvrConstants.CHANNEL_DATA};
		// The cast holds because getManifestChannel only ever creates DvrChannelManifest objects.
		for (int channel : media)
			removed.addAll(((DvrChannelManifest)getManifestChannel(channel)).removeEntriesBefore(timecode));
		return removed;
	}

	public long getRecordedDuration(int type)
	{
		return getManifestChannel(type).getRecordedDuration();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		return getManifestChannel(type).getEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timecode)
	{
		return getManifestChannel(type).getEntryByStartTime(timecode);
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long timecode)
	{
		DvrManifestEntry entry = getManifestChannel(IDvrConstants.CHANNEL_CODEC).getEntryForTime(timecode);
		// Yields null when there is no entry or when the entry is not a codec entry.
		return entry instanceof DvrManifestCodecEntry ? (DvrManifestCodecEntry)entry : null;
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long timecode)
	{
		DvrManifestEntry entry = getManifestChannel(IDvrConstants.CHANNEL_ONMETADATA).getEntryForTime(timecode);
		return entry instanceof DvrManifestOnMetadataEntry ? (DvrManifestOnMetadataEntry)entry : null;
	}

	// wall clock start of each media chunk -> its DVR time
	public SortedMap<Long, Long> getTimeMap()
	{
		IDvrChannelManifest channel = getManifestChannel(IDvrConstants.CHANNEL_VIDEO);
		// In an audio-only recording the video channel is empty, so the audio channel supplies the
		// times.
		if (channel.size() == 0)
			channel = getManifestChannel(IDvrConstants.CHANNEL_AUDIO);
		SortedMap<Long, Long> timeMap = new TreeMap<Long, Long>();
		for (DvrManifestEntry entry : channel.getEntries(0, -1))
		{
			// Entries whose UTC start is zero or less are skipped; when two entries share a UTC
			// start, the later entry's timecode wins.
			if (entry.getUtcStart() > 0)
				timeMap.put(entry.getUtcStart(), entry.getStartTimecode());
		}
		return timeMap;
	}
}
