/*
 * Aligns the stores of several bitrates of one DVR stream so that one playlist index and timeline
 * serve them all. The highest-bitrate store is the reference. For every other store it finds the
 * entry covering the reference's first start timecode, then records the index offset and time
 * delta between them. Each alignment is cached in a static map under an id built from the stores'
 * context strings, so later requests find it by id. getAlignedEntryByIndex then turns a playlist
 * index back into an index in one store.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DvrMbrAlignmentManager
{
	/**
	 * Shared by every caller in the process; each read and write synchronizes on the map itself.
	 */
	private static final Map<String, IDvrMbrPlaylistAlignment> alignments = new HashMap<String, IDvrMbrPlaylistAlignment>();

	static class PlaylistAlignment implements IDvrMbrPlaylistAlignment
	{
		private String id = null;
		/**
		 * Keyed by stream name in insertion order, so a second store with the same stream name
		 * replaces the first.
		 */
		private Map<String, DvrPlaylistAlignmentEntry> entries = new LinkedHashMap<String, DvrPlaylistAlignmentEntry>();

		public String getId()
		{
			return id;
		}

		public int size()
		{
			return entries.size();
		}

		public DvrPlaylistAlignmentEntry get(String streamName)
		{
			return entries.get(streamName);
		}

		public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index)
		{
			DvrPlaylistAlignmentEntry entry = entries.get(store.getStreamName());
			if (entry == null)
				return null;
			// The playlist index minus the store's offset gives the store's own index; with offset
			// 3, playlist index 10 reads store index 7.
			long storeIndex = index - entry.getIndexOffset();
			// The store is reported only if it has a recorded entry at that index in its media
			// channel; the long index is cast to int for that lookup.
			IDvrStreamStore actualStore = entry.getStore().getRecordedEntryByIndex(mediaChannel(entry.getStore()), (int)storeIndex) == null ? null : entry.getStore();
			return new DvrMbrAlignedEntry(actualStore, storeIndex, entry.getDelta());
		}
	}

	/**
	 * Video when the store has video, else audio; alignment and lookup both use this, so they
	 * compare the same channel.
	 */
	static int mediaChannel(IDvrStreamStore store)
	{
		return store.hasVideo() ? IDvrConstants.CHANNEL_VIDEO : IDvrConstants.CHANNEL_AUDIO;
	}

	/**
	 * Joins the context strings in list order with '|', so stores a and b give "a|b"; the same
	 * stores in another order give another id.
	 */
	public static String determineId(List<IDvrStreamStore> stores)
	{
		StringBuilder id = new StringBuilder();
		for (IDvrStreamStore store : stores)
		{
			if (id.length() > 0)
				id.append('|');
			id.append(store.getContextStr());
		}
		return id.toString();
	}

	public static IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id)
	{
		synchronized (alignments)
		{
			return alignments.get(id);
		}
	}

	public static IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext appContext, List<Long> bitrates, List<IDvrStreamStore> stores)
	{
		// A new alignment is built on every call and replaces any cached one with the same id.
		PlaylistAlignment alignment = new PlaylistAlignment();
		alignment.id = determineId(stores);
		// An empty store list yields an alignment with an empty id and no entries, and it is not
		// cached.
		if (stores.isEmpty())
			return alignment;

		// The reference is the first store with the highest bitrate, and only stores that have a
		// bitrate in the list compete. With bitrates 300, 800, 800 it is index 1. With no bitrates
		// it is store 0.
		int refIdx = 0;
		for (int i = 1; i < stores.size() && bitrates != null && i < bitrates.size(); i++)
		{
			if (bitrates.get(i) > bitrates.get(refIdx))
				refIdx = i;
		}
		IDvrStreamStore ref = stores.get(refIdx);
		IDvrChannelManifest refChannel = ref.getManifest().getManifestChannel(mediaChannel(ref));
		DvrManifestEntry refFirst = refChannel.getFirstEntry();
		for (IDvrStreamStore store : stores)
		{
			long indexOffset = 0;
			long delta = 0;
			// The reference store, and any store when the reference has no first entry or no
			// matching entry is found, keeps offset 0 and delta 0.
			if (refFirst != null && store != ref)
			{
				IDvrChannelManifest channel = store.getManifest().getManifestChannel(mediaChannel(store));
				DvrManifestEntry match = channel.getEntryForTime(refFirst.getStartTimecode());
				if (match != null)
				{
					// Example: the reference's first entry has index 12 and start 60000, and the
					// matching entry has index 10 and start 59800. That gives offset 2 and delta
					// 200.
					indexOffset = refFirst.getIndex() - match.getIndex();
					delta = refFirst.getStartTimecode() - match.getStartTimecode();
				}
			}
			alignment.entries.put(store.getStreamName(), new DvrPlaylistAlignmentEntry(store, indexOffset, delta));
		}
		// The alignment is published only after all its entries are in place.
		synchronized (alignments)
		{
			alignments.put(alignment.id, alignment);
		}
		return alignment;
	}
}
