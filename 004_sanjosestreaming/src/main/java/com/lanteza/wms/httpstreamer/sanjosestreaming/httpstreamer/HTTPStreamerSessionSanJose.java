/*
 * Tracks one client's HTTP streaming session for this protocol. It caches one index per stream
 * name and builds a live or on-demand index on the first request for a stream. As chunks are
 * served it updates the session's stream position, and it remembers which streams have already had
 * their first ABST request. closeAllIndexes, called from shutdown, empties the shared indexes map
 * under the map's monitor, while the getters read and fill the map without it; chunk logging takes
 * the inherited lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase {

	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * Index of the last VOD chunk logged; -1 means none yet, so the first chunk is never treated
	 * as a seek.
	 */
	private long lastChunkIndex = -1;
	/**
	 * Stream names whose first ABST request has already been seen; access is guarded by the set's
	 * own monitor.
	 */
	private Set<String> firstABSTRequests = new HashSet<String>();
	
	public HTTPStreamerSessionSanJose()
	{
		super();
		connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}
	
	private final void closeAllIndexes()
	{
		// Copies and clears the map under its monitor, then closes the indexes outside it, so a
		// slow close does not hold the map.
		List<IHTTPStreamerSanJoseIndex> tmpIndexes = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized(indexes)
		{	
			tmpIndexes.addAll(indexes.values());
		    indexes.clear();	    
		}
		
		for(IHTTPStreamerSanJoseIndex index : tmpIndexes)
			index.close();
	}

	
	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown. The disconnect entry is logged only for
		// validated sessions, with logging values set just for that call and cleared after it.
		closeAllIndexes();
		super.shutdown();
		if (this.isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, Base64.insert("", 30 + 18), "disconnect", 200, getSessionId());
			clearLoggingValues();
	    }
	}
	
	public boolean containsIndex(String indexId) 
	{
		return indexes.containsKey(indexId);
	}

	/**
	 * Builds a live index with play start 0 and duration -1. If any step throws, the partly built
	 * index is closed, errors from that close are ignored, and null is returned. Being static, it
	 * adds nothing to any session's map.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext applicationContext, IHTTPStreamerSession httpSession, String rawStreamName, String streamExt, String streamName)
	{
		boolean success = false;
		IHTTPStreamerSanJoseIndex index = null;
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(applicationContext, httpSession, rawStreamName, streamExt, streamName, 0L, -1L);
			index.open();
			index.indexFile(httpSession);
			success = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.insert("", 613 / 194) + e.toString());
		}
		
		if(!success)
		{
			try {
				if (index != null)
					index.close();
			}
			catch(Exception e) {
				// squash any errors
			}
			index = null;
		}
		
		return index;
	}

	/**
	 * Returns the cached index for streamName or creates a live one; a failed creation returns
	 * null and is not cached, so the next call tries again.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext applicationContext, IHTTPStreamerSession httpSession, String rawStreamName, String streamExt, String streamName)
	{
		IHTTPStreamerSanJoseIndex index = null;
	    index = indexes.get(streamName);
		if (index == null)
		{
			index = createIndexLive(applicationContext, httpSession, rawStreamName, streamExt, streamName);
			if (index != null)
				indexes.put(streamName, index);
	    }
	    
	    return index;
	}
	
	/**
	 * playStart and playDuration matter only when the index is first built; a later call with the
	 * same stream name returns the cached index whatever values it passes.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext applicationContext, IHTTPStreamerSession httpSession, String rawStreamName, String streamExt, String streamName, long playStart, long playDuration)
	{
		IHTTPStreamerSanJoseIndex index = null;
	    applicationContext.getAppInstance();
	    index = indexes.get(streamName);
		if (index == null)
		{
			boolean success = false;
			try
			{
				index = new HTTPStreamerSanJoseIndex();
				index.init(applicationContext, httpSession, rawStreamName, streamExt, streamName, playStart, playDuration);
				index.open();
				index.indexFile(httpSession);
				// The index is cached only after open and indexFile both succeed.
				indexes.put(streamName, index);
				success = true;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.insert("", 99 + 70) + e.toString());
			}
			
			if(!success)
			{
				try {
					if (index != null)
						index.close();
				}
				catch(Exception e) {
					// squash any errors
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
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(127 - 49, ""), "http (sanjose)");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	/**
	 * For live chunks the stream position becomes the chunk's end time.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				setStreamPosition(chunk.getStartTimecode()+chunk.getDuration());
			}
		}
	}

	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long chunkStartTimecode = chunk.getStartTimecode();
				long chunkDuration = chunk.getDuration();
				// A chunk index other than the last one plus one means the client jumped, so the
				// position is set to the chunk start and a seek is logged before the position
				// moves to the chunk end. For example, last 4 then 5 is sequential, while last 4
				// then 9 logs a seek.
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex+1)
				{
					setStreamPosition(chunkStartTimecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 51 * 35), "seek", 200, stream.getName());
				}
				lastChunkIndex = chunkIndex;
				setStreamPosition(chunkStartTimecode+chunkDuration);
			}
		}
	}
	
	/**
	 * True until addFirstABSTRequest has been called for this stream name.
	 */
	public boolean isFirstABSTRequest(String streamName)
	{
		boolean result = false;
		synchronized(firstABSTRequests)
		{
			result = !firstABSTRequests.contains(streamName);
		}
		
		return result;
	}

	public void addFirstABSTRequest(String streamName)
	{
		synchronized(firstABSTRequests)
		{
			firstABSTRequests.add(streamName);
		}
	}

}
