/*
 * Base for delegates that turn a playlist query into a DvrPlaylistRequest for one or several
 * stores. Subclasses parse the query. This class supplies the DVR properties and default requests
 * spanning what has been recorded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

public abstract class DvrBasePlaylistRequestDelegate
{
	public DvrBasePlaylistRequestDelegate()
	{
	}

	public abstract DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, Map<String, String> query);

	public abstract DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> stores, Map<String, String> query);

	public WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		return DvrPlayerAdapterBase.dvrProperties(appContext);
	}

	// the whole recorded window of the store; no end while the store is live
	public DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		// The video channel is used whenever the store has video, otherwise the audio channel.
		IDvrChannelManifest channel = store.getManifest().getManifestChannel(store.hasVideo() ? IDvrConstants.CHANNEL_VIDEO : IDvrConstants.CHANNEL_AUDIO);
		DvrManifestEntry first = channel.getFirstEntry();
		DvrManifestEntry last = channel.getLastEntry();
		if (first == null)
			return null;
		boolean utc = timeScale == IDvrConstants.DvrTimeScale.UTC_TIME;
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		request.setTimeScale(timeScale);
		// UTC requests use the entries' UTC start and UTC start plus duration; other time scales
		// use the entries' start and stop timecodes.
		request.setPlaylistStart(utc ? first.getUtcStart() : first.getStartTimecode());
		if (!store.isLive())
			request.setPlaylistEnd(utc ? last.getUtcStart() + last.getDuration() : last.getStopTimecode());
		return request;
	}

	// the window all the stores have
	public DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> stores)
	{
		// Intersects the windows: stores spanning 1000-5000 and 2000-4000 give 2000-4000, but if
		// the second is live the end becomes -1, since one open end leaves the result open. Stores
		// with no entries are skipped and none at all gives null. The first store's request object
		// is reused and updated in place.
		DvrPlaylistRequest result = null;
		for (IDvrStreamStore store : stores)
		{
			DvrPlaylistRequest request = getDefaultPlaylistRequest(timeScale, store);
			if (request == null)
				continue;
			if (result == null)
				result = request;
			else
			{
				result.setPlaylistStart(Math.max(result.getPlaylistStart(), request.getPlaylistStart()));
				if (result.hasSpecifiedEnd() && request.hasSpecifiedEnd())
					result.setPlaylistEnd(Math.min(result.getPlaylistEnd(), request.getPlaylistEnd()));
				else
					result.setPlaylistEnd(-1);
			}
		}
		return result;
	}
}
