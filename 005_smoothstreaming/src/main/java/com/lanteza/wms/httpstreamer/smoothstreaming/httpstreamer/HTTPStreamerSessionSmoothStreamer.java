/*
 * Represents one HTTP smooth-streaming session and caches a stream index per index key, so
 * repeated requests reuse an index that was opened and indexed once. getIndex builds indexes on
 * demand. shutdown first closes and drops every cached index, then runs the base shutdown, and
 * then writes a disconnect log entry if the session was validated.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase
{
	/**
	 * Keyed by the indexKey passed to getIndex; containsIndex probes the same keys with the string
	 * it is given.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexMap = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();

	private SmoothStreamingLivePlaylist livePlaylist = null;

	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000); //50 seconds
	}

	/**
	 * Clearing the map means a later getIndex call builds fresh indexes instead of returning
	 * closed ones.
	 */
	private final void closeIndexes()
	{

		List<IHTTPStreamerSmoothStreamerIndex> values = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();

		synchronized (indexMap)
		{
			// take the indexes out under the lock, close them outside it
			values.addAll(this.indexMap.values());
			this.indexMap.clear();
		}

		Iterator<IHTTPStreamerSmoothStreamerIndex> iterator = values.iterator();
		while (iterator.hasNext())
		{
			IHTTPStreamerSmoothStreamerIndex index = iterator.next();
			index.close();
		}
	}

	@Override
	public void shutdown()
	{
		closeIndexes();

		super.shutdown();

		// Logging values are set just before the disconnect entry and cleared right after it.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.insert("", 53 * 59), "disconnect", 200, this.getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String streamName)
	{
		return indexMap.containsKey(streamName);
	}

	/**
	 * Returns the cached index for indexKey, or builds one when there is none. On any exception
	 * from construction, init, open or indexFile, the error is logged, the partly built index is
	 * closed and null is returned.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext applicationContext, String streamName, String indexKey, long startTime, long endTime)
	{
		IApplicationInstance appInstance = applicationContext.getAppInstance();

		boolean isValid = false;
		IHTTPStreamerSmoothStreamerIndex index = null;

		index = indexMap.get(indexKey);
		if (index == null)
		{
			try
			{
				// Content type 2 selects the playlist index; any other value selects the file
				// index.
				if (appInstance.getMediaReaderContentType(streamName) == 2)
					index = new HTTPStreamerSmoothStreamerIndexPlaylist();
				else
					index = new HTTPStreamerSmoothStreamerIndexFile();

				index.init(httpSession, applicationContext, streamName, indexKey, startTime, endTime);
				index.open();
				index.indexFile();

				// The index is cached only after init, open and indexFile all succeed, so a failed
				// build is not stored and the next call tries again.
				indexMap.put(indexKey, index);
				isValid = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.insert("", -13 - -16) + e.toString());
				e.printStackTrace();
			}

			if (!isValid)
			{
				// Errors while closing the failed index are ignored, so the caller gets null
				// rather than a second exception.
				try
				{
					if (index != null)
						index.close();
				}
				catch (Exception e)
				{
				}
				index = null;
			}

		}

		return index;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -50 - -9), "http (smooth)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragmentPacketList)
	{
	}

	public void logVODFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragmentPacketList)
	{
	}
}
