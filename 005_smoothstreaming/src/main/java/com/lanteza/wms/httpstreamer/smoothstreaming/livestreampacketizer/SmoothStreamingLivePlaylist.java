/*
 * Keeps a live playlist's renditions keyed by bitrate string in insertion order, and renumbers
 * every entry's index after each change so that each index equals the entry's position. put adds
 * or replaces an entry, and remapBitrates re-keys all entries in place; both finish by reindexing.
 * Lookups go by bitrate key or by position. The audio stream name and bitrate, and the bitrate
 * figures, are set from outside and read back unchanged.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingLivePlaylist
{
	/**
	 * Insertion-ordered map: putting an existing bitrate again replaces its entry but keeps its
	 * original slot, so the indexes of the other entries stay the same.
	 */
	private LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 9;

	public void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		entries.put(bitrate, entry);
		// Reindexing after every put keeps the indexes at 0..n-1 in map order, including when a
		// new key is appended at the end.
		reindex();
	}

	private void reindex()
	{
		int index = 0;
		// Walks values in map order, so the first-inserted entry gets index 0.
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
			entry.setIndex(index++);
	}

	public boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public SmoothStreamingLivePlaylistEntry get(int position)
	{
		// Out-of-range positions give null rather than an exception; with 3 entries, get(3) and
		// get(-1) both return null.
		if (position < 0 || position >= entries.size())
			return null;
		// Copies all values into a new list on every call, so each lookup costs time linear in the
		// entry count.
		return new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(position);
	}

	public List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	// the renditions' streams, then the audio stream when it is another one
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
			names.add(entry.getStreamName());
		// Added only when it is set and no rendition already uses that stream name, so the list
		// never holds it twice.
		if (audioStreamName != null && !names.contains(audioStreamName))
			names.add(audioStreamName);
		return names;
	}

	// re-keys the entries (old bitrate to new), keeping their order
	public void remapBitrates(Map<String, String> remap)
	{
		LinkedHashMap<String, SmoothStreamingLivePlaylistEntry> remapped = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> entry : entries.entrySet())
		{
			// Bitrates absent from remap keep their key; if two old keys map to the same new key,
			// the later entry takes the earlier one's slot and the earlier entry is dropped.
			String bitrate = remap.containsKey(entry.getKey()) ? remap.get(entry.getKey()) : entry.getKey();
			// The entry's own bitrate field is rewritten so it agrees with its new key.
			entry.getValue().setBitrate(bitrate);
			remapped.put(bitrate, entry.getValue());
		}
		entries = remapped;
		reindex();
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
