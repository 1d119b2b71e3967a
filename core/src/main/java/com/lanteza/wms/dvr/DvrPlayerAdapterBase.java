/*
 * Shared base for serving DVR playlists: it merges DVR settings, picks and caches a pluggable
 * delegate that turns query parameters into a DvrPlaylistRequest, and answers readiness, entry
 * lists, durations and bitrates from a store's manifest channel. Entry lists can be shifted onto a
 * multi-bitrate alignment, and one encryption delegate serves every encrypted store.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase
{
	public static final String DEFAULT_PLAYLIST_REQUEST_DELEGATE = "com.lanteza.wms.dvr.impl.DvrStartDurationPlaylistRequestDelegate";

	protected boolean debug = false;

	private Map<String, DvrBasePlaylistRequestDelegate> playlistRequestDelegates = new HashMap<String, DvrBasePlaylistRequestDelegate>();
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();

	// the application's DVR settings, then the HTTP streamer's settings
	static WMSProperties dvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		// A fresh object per call; the streamer's properties are merged last and so override
		// same-named DVR settings.
		WMSProperties properties = new WMSProperties();
		if (appContext == null)
			return properties;
		if (appContext.getAppInstance() != null)
			properties.putAll(appContext.getAppInstance().getDvrProperties());
		if (appContext.getProperties() != null)
			properties.putAll(appContext.getProperties());
		return properties;
	}

	public WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		return dvrProperties(appContext);
	}

	protected boolean isDebug(IHTTPStreamerApplicationContext appContext)
	{
		return debug || getDvrProperties(appContext).getPropertyBoolean("dvrDebug", false);
	}

	// the playlist request delegate named in the settings (an empty or unknown name: the start/duration delegate)
	protected synchronized DvrBasePlaylistRequestDelegate getPlaylistRequestDelegate(IHTTPStreamerApplicationContext appContext)
	{
		String className = getDvrProperties(appContext).getPropertyStr("playlistRequestDelegate", DEFAULT_PLAYLIST_REQUEST_DELEGATE);
		DvrBasePlaylistRequestDelegate delegate = playlistRequestDelegates.get(className);
		if (delegate == null)
		{
			// An unloadable name falls back to the default, which is then cached under the bad
			// name so the failure is logged once; a null result is cached too, and the next call
			// tries again.
			delegate = createDelegate(className);
			if (delegate == null)
				delegate = createDelegate(DEFAULT_PLAYLIST_REQUEST_DELEGATE);
			playlistRequestDelegates.put(className, delegate);
		}
		return delegate;
	}

	private static DvrBasePlaylistRequestDelegate createDelegate(String className)
	{
		try
		{
			// Needs an accessible no-argument constructor; a class not of the delegate type fails
			// the cast and is caught like a load error.
			return (DvrBasePlaylistRequestDelegate)Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPlayerAdapterBase.class).warn("DvrPlayerAdapterBase: playlist request delegate [" + className + "]: " + e.toString());
			return null;
		}
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, Map<String, String> queryParams)
	{
		DvrBasePlaylistRequestDelegate delegate = getPlaylistRequestDelegate(appContext);
		return delegate == null ? null : delegate.getDvrPlaylistRequest(appContext, store, queryParams);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> stores, Map<String, String> queryParams)
	{
		DvrBasePlaylistRequestDelegate delegate = getPlaylistRequestDelegate(appContext);
		return delegate == null ? null : delegate.getDvrPlaylistRequest(appContext, stores, queryParams);
	}

	static int mediaChannel(IDvrStreamStore store)
	{
		// Stores with video are listed by their video channel, audio-only stores by their audio
		// channel.
		return store.hasVideo() ? IDvrConstants.CHANNEL_VIDEO : IDvrConstants.CHANNEL_AUDIO;
	}

	// a playlist is ready when the window holds at least the stream manager's minimum number of chunks
	public boolean isPlaylistReady(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		if (store == null || request == null)
			return false;
		// Manifest timecodes are DVR time, so the request's bounds are converted first.
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store, request);
		// The full requested range counts, without the window trim; a minimum of 0 or less still
		// requires one entry.
		return getEntries(store, dvrRequest, false).size() >= Math.max(1, store.getDvrManager().getMinimumAvailableChunks());
	}

	public boolean isPlaylistReady(List<IDvrStreamStore> stores, DvrPlaylistRequest request)
	{
		if (stores == null || stores.isEmpty())
			return false;
		for (IDvrStreamStore store : stores)
		{
			if (!isPlaylistReady(store, request))
				return false;
		}
		return true;
	}

	public List<DvrManifestEntry> getEntries(IDvrStreamStore store, DvrPlaylistRequest request, boolean limitToWindow)
	{
		return getEntries(mediaChannel(store), store, request, limitToWindow);
	}

	// the entries of the channel in the request's window; limitToWindow keeps a live request to the store's DVR window
	public List<DvrManifestEntry> getEntries(int type, IDvrStreamStore store, DvrPlaylistRequest request, boolean limitToWindow)
	{
		IDvrChannelManifest channel = store.getManifest().getManifestChannel(type);
		// A null request means from 0 to the open end -1, i.e. everything in the channel.
		List<DvrManifestEntry> entries = channel.getEntries(request == null ? 0 : request.getPlaylistStart(), request == null ? -1 : request.getPlaylistEnd());
		int windowSeconds = store.getDvrStorageWindowSeconds();
		// Only live or null requests are trimmed; a request with a set end keeps all its entries,
		// as does a window of 0 or less.
		if (limitToWindow && (request == null || request.isLiveRequest()) && windowSeconds > 0 && !entries.isEmpty())
		{
			// The window is measured back from the last entry's stop, in long arithmetic so large
			// windows don't overflow int; e.g. last stop 600000 and 120 seconds give 480000,
			// dropping an entry ending at 480000 but keeping one ending at 480001 even if it
			// started earlier.
			long windowStart = entries.get(entries.size() - 1).getStopTimecode() - windowSeconds * 1000L;
			List<DvrManifestEntry> windowed = new ArrayList<DvrManifestEntry>();
			for (DvrManifestEntry entry : entries)
			{
				if (entry.getStopTimecode() > windowStart)
					windowed.add(entry);
			}
			entries = windowed;
		}
		return entries;
	}

	// the entries with their playlist index and times on the aligned time line of a multi-bitrate group
	public List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, List<DvrManifestEntry> entries, DvrPlaylistRequest request, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		List<DvrMbrShiftedEntry> result = new ArrayList<DvrMbrShiftedEntry>();
		if (entries == null)
			return result;
		// Without an alignment both shifts are 0 and entries keep their own index and times; e.g.
		// index 5, offset 3 and start 10000, delta -200 give index 8 and start 9800.
		long indexOffset = alignmentEntry == null ? 0 : alignmentEntry.getIndexOffset();
		long delta = alignmentEntry == null ? 0 : alignmentEntry.getDelta();
		for (DvrManifestEntry entry : entries)
			result.add(new DvrMbrShiftedEntry(entry.getIndex() + indexOffset, entry.getStartTimecode() + delta, entry.getStopTimecode() + delta, entry));
		return result;
	}

	public long calculateDuration(List<DvrMbrShiftedEntry> entries)
	{
		if (entries == null || entries.isEmpty())
			return 0;
		// Takes entries as time-ordered; gaps between them count, e.g. first start 2000 and last
		// stop 14000 give 12000.
		return entries.get(entries.size() - 1).stop - entries.get(0).start;
	}

	// bits per second over the entries, weighted by their durations
	public int calcBitrate(List<DvrManifestEntry> entries)
	{
		long bits = 0;
		long millis = 0;
		for (DvrManifestEntry entry : entries)
		{
			if (!(entry instanceof DvrManifestChunkEntry))
				continue;
			// The int bitrate times the long duration is computed as long; e.g. 2000000 over 2000
			// and 1000000 over 6000 give 10000000000 bits over 8000, averaging 1250000.
			bits += ((DvrManifestChunkEntry)entry).getBitrate() * entry.getDuration();
			millis += entry.getDuration();
		}
		// No chunk entries, or only zero-length ones, give 0.
		return millis <= 0 ? 0 : (int)(bits / millis);
	}

	public int calcBitrate(IDvrStreamStore store, int type, long start)
	{
		return calcBitrate(store.getManifest().getManifestChannel(type).getEntries(start, -1));
	}

	public DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore store)
	{
		// The same delegate instance serves every encrypted store; stores without encryption get
		// null.
		return store != null && store.hasEncryption() ? encryptionDelegate : null;
	}

	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)
	{
		DvrSessionInfo sessionInfo = httpSession == null ? null : httpSession.getDvrSessionInfo();
		if (sessionInfo == null || sessionInfo.getPlaylistAlignmentId() == null)
			return null;
		return DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(sessionInfo.getPlaylistAlignmentId());
	}

	public String determineStreamVersion(IDvrStreamManager streamManager, String streamName)
	{
		String version = streamManager.getCurrentVersion();
		// Falls back to the stream name when the manager has no current version.
		return version == null ? streamName : version;
	}

	public UUIDDvrHeaderData getChunkHeader(DvrChunk chunk)
	{
		UUIDDvrHeaderData header = new DvrChunkToAMFPacketParser().extractHeaderInfo(chunk);
		// Never null: a chunk without a readable header gets an empty header object.
		return header == null ? new UUIDDvrHeaderData() : header;
	}
}
