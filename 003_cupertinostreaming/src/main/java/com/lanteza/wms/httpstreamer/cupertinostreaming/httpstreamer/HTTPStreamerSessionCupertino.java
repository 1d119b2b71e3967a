package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class HTTPStreamerSessionCupertino.
 */
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
	
	/** The index map. */
	private Map<String, IHTTPStreamerCupertinoIndex> indexMap = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	
	/** The last chunk index. */
	private long lastChunkIndex = -1;
	
	/**
	 * Instantiates a new hTTP streamer session cupertino.
	 */
	public HTTPStreamerSessionCupertino()
	{
		super();
		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(20000);
	}

	/**
	 * Close all indexes.
	 */
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerCupertinoIndex> closeList = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized (indexMap)
		{
			closeList.addAll(indexMap.values());
			indexMap.clear();
		}

		IHTTPStreamerApplicationContext httpCtx = appInstance.getHTTPStreamerApplicationContext(getHTTPStreamerAdapter().getAdapterName(), true);
		for (IHTTPStreamerCupertinoIndex index : closeList)
		{
			index.close();
			if (httpCtx != null)
				((HTTPStreamerApplicationContextCupertinoStreamer) httpCtx).notifyVODListenerOnDestroy(index);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase#shutdown()
	 */
	@Override
	public void shutdown()
	{
		closeAllIndexes();
		super.shutdown();

		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.insert("", 48 + 73), "disconnect", 200, this.getSessionId());
			clearLoggingValues();
		}
	}

	/**
	 * Checks whether an index is held for the given file path.
	 * 
	 * @param filePath the file path
	 * @return True if an index is held for the file path, False otherwise.
	 */
	public boolean containsIndex(String filePath)
	{
		return indexMap.containsKey(filePath);
	}

	/**
	 * Test whether a specified filePath can be opened using this adapter.
	 * 
	 * @param httpStreamerAdapterCupertino the http streamer application context
	 * @param streamName the stream name
	 * @param extension the file extension
	 * @param filePath the file path
	 * @param httpSession the http session
	 * @return True if the filePath can be opened using this adapter, False otherwise.
	 */
	public static boolean doesFileExist(IHTTPStreamerApplicationContext httpStreamerAdapterCupertino, String streamName, String extension, String filePath, IHTTPStreamerSession httpSession)
	{
		boolean ok = false;
		IHTTPStreamerCupertinoIndex index = null;
		IApplicationInstance appInstance = httpStreamerAdapterCupertino.getAppInstance();

		try
		{
			// content type 2 is a playlist, everything else is read as a file
			if (appInstance.getMediaReaderContentType(extension) == 2)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();

			index.init(httpStreamerAdapterCupertino, httpSession, streamName, extension, filePath, 0,-1);
			index.open();
			index.close();
			index = null;
			ok = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(FileChunk.getChars(71 + 106, "") + e.toString());
		}

		if (index != null)
		{
			try
			{
				index.close();
			}
			catch (Exception e)
			{
			}
			index = null;
		}

		return ok;
	}

	/**
	 * Gets the index.
	 * 
	 * @param httpStreamerAdapterCupertino the http streamer application context
	 * @param httpSession the http session
	 * @param streamName the stream name
	 * @param extension the file extension
	 * @param filePath the file path
	 * @param playStart the play start
	 * @param playDuration the play duration
	 * @return the index
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext httpStreamerAdapterCupertino, IHTTPStreamerSession httpSession, String streamName, String extension, String filePath, long playStart, long playDuration)
	{
		IHTTPStreamerCupertinoIndex index = null;
		IApplicationInstance appInstance = httpStreamerAdapterCupertino.getAppInstance();

		index = indexMap.get(filePath);
		if (index == null)
		{
			boolean ok = false;
			try
			{
				if (appInstance.getMediaReaderContentType(extension) == 2)
					index = new HTTPStreamerCupertinoIndexPlaylist();
				else
					index = new HTTPStreamerCupertinoIndexFile();

				((HTTPStreamerApplicationContextCupertinoStreamer) httpStreamerAdapterCupertino).notifyVODListenerOnCreate(index, httpStreamerAdapterCupertino, httpSession, streamName, extension, filePath);

				index.init(httpStreamerAdapterCupertino, httpSession, streamName, extension, filePath, playStart, playDuration);
				((HTTPStreamerApplicationContextCupertinoStreamer) httpStreamerAdapterCupertino).notifyVODListenerOnInit(index, httpStreamerAdapterCupertino, httpSession, streamName, extension, filePath);
				
				index.open();
				((HTTPStreamerApplicationContextCupertinoStreamer) httpStreamerAdapterCupertino).notifyVODListenerOnOpen(index, httpStreamerAdapterCupertino, httpSession, streamName, extension, filePath);
				
				index.indexFile(httpSession);
				indexMap.put(filePath, index);
				
				((HTTPStreamerApplicationContextCupertinoStreamer) httpStreamerAdapterCupertino).notifyVODListenerOnIndex(index, httpStreamerAdapterCupertino, httpSession, streamName, extension, filePath);
				ok = true;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(FileChunk.getChars(49 * 11, "") + e.toString());
			}

			if (!ok)
			{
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
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase#updateLoggingValues()
	 */
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 72 + 16), "http (cupertino)");
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase#clearLoggingValues()
	 */
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	/**
	 * Log live chunk.
	 * 
	 * @param liveStreamPacketizerCupertinoChunk the live stream packetizer cupertino chunk
	 */
	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk)
	{
		if (liveStreamPacketizerCupertinoChunk != null)
		{
			synchronized (lock)
			{
				setStreamPosition(liveStreamPacketizerCupertinoChunk.getStartTimecode() + liveStreamPacketizerCupertinoChunk.getDuration());
			}
		}
	}

	/**
	 * Log vod chunk.
	 * 
	 * @param liveStreamPacketizerCupertinoChunk the live stream packetizer cupertino chunk
	 */
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk)
	{
		if (liveStreamPacketizerCupertinoChunk != null)
		{
			synchronized (lock)
			{
				long chunkIndex = liveStreamPacketizerCupertinoChunk.getChunkIndex();
				long startTimecode = liveStreamPacketizerCupertinoChunk.getStartTimecode();
				long duration = liveStreamPacketizerCupertinoChunk.getDuration();
				
				if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
				{
					setStreamPosition(startTimecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(173 / 37, ""), "seek", 200, stream.getName());
				}
				lastChunkIndex = chunkIndex;
				setStreamPosition(startTimecode + duration);
			}
		}
	}
}
