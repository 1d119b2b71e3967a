/*
 * Index for a stream described by a media list. The rendition entries it exposes come from parsing
 * that list and are never read from a media file. init creates a disconnected media stream
 * carrying the name, extension and session. When the extension's content type is 2, init also
 * parses the media list and records one entry per qualifying rendition. The name and bitrate
 * queries read those entries, and the file and chunk operations here are empty or return null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the bitrate's decimal text, so 800000 becomes "800000". A later rendition with the
	 * same bitrate replaces the map entry, but both stay in order.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Media-list order; every list-returning query iterates this rather than the map.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	public HTTPStreamerSanJoseLiveIndex()
	{
		super();
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String requestUrl, String streamExt, String streamName, long playStart, long playDuration)
	{
		// Must run first, so appInstance, streamName and streamExt are set before they are used
		// below.
		super.init(appContext, httpStreamerSession, requestUrl, streamExt, streamName, playStart, playDuration);

		MediaStreamMap streamMap = appInstance.getStreams();

		// Each index gets its own disconnected stream, returned by getStream and tagged with this
		// request's name, extension and session.
		stream = new MediaStreamDisconnected();
		stream.init(streamMap, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		// Other content types skip indexing, so the name and bitrate lists come back empty.
		if (appInstance.getMediaReaderContentType(streamExt) == 2)
			indexPlaylist();
	}

	@Override
	public void indexFile(IHTTPStreamerSession session)
	{

	}

	public void close()
	{
	}

	public void open()
	{
	}

	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long chunkNumber)
	{
		return null;
	}

	public String getPlaylistStr()
	{
		return null;
	}

	public byte[] getABSTData(String queryStr)
	{
		return null;
	}

	public void indexPlaylist()
	{
		// Used only in log messages; the parts are joined with nothing between them.
		String filePath = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			// A null list, a list with no first segment, or a segment with no renditions is logged
			// as a warning and leaves the index empty.
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.insert("", 29 * 13) + filePath + FileChunk.getChars(427 / 67, ""));
				return;
			}

			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.getChars(105 - 55, "") + filePath + FileChunk.getChars(53 - 42, ""));
				return;
			}

			List<MediaListRendition> renditions = segment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.getChars(-30 - 10, "") + filePath + FileChunk.getChars((665 / 159), ""));
				return;
			}

			for (MediaListRendition renditionInfo : renditions)
			{
				// Only type-9 renditions that are not audio-only become entries.
				if (renditionInfo.getType() == 9 && !renditionInfo.isAudioOnly())
				{
					String rStreamName = renditionInfo.getName();
					long rBitrate = renditionInfo.getBitrateTotal();

					HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
					item.setStreamName(rStreamName);
					item.setBitrate(rBitrate);

					// The map and the list are updated together under this lock; the readers below
					// iterate order without taking it.
					synchronized (items)
					{
						items.put(rBitrate + "", item);
						order.add(item);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Entries added before the exception stay in place.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.insert("", 204 / 52) + filePath + Base64.insert("", 29 * 31) + e.toString());
		}
	}

	public List<String> getStreamNamesRaw()
	{
		List<String> result = new ArrayList<String>();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
			result.add(item.getStreamName());
		return result;
	}

	/**
	 * Names that adjustStreamName maps to null are dropped, so this list can be shorter than
	 * getStreamNamesRaw or getBitrates.
	 */
	public List<String> getStreamNames()
	{
		List<String> result = new ArrayList<String>();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
		{
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				result.add(streamName);
		}

		return result;
	}

	public List<Long> getBitrates()
	{
		List<Long> result = new ArrayList<Long>();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
			result.add(new Long(item.getBitrate()));
		return result;
	}

	/**
	 * Needs the exact key text used in items; an unknown bitrate gives null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		HTTPStreamerSanJoseLiveIndexItem item = items.get(bitrateStr);
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		return streamName;
	}
}
