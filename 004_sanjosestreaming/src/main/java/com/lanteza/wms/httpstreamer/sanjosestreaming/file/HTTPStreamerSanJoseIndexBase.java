/*
 * Holds the shared state of one stream index for an HTTP streaming request. The seven-argument
 * init stores the application context, its application instance, the session, the stream name and
 * extension, and the play window. The no-argument init then reads the chunk duration target from
 * properties, once per object. adjustStreamName maps a stored rendition name to the name handed
 * back to callers, using the application's play-alias resolution. Subclasses supply the media
 * stream and the index entries that these members serve.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Stays true until the no-argument init finishes, so the property lookups run only once per
	 * object.
	 */
	protected boolean init = true;
	
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Default used when none of the four property lookups in init finds a value.
	 */
	protected int chunkDurationTarget = 10000;	
	/**
	 * Returned by getMaxSMILFileSize and replaced only through setMaxSMILFileSize.
	 */
	protected long maxFileSize = 66560;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected TranscoderVODSession transcoderSession = null;
		
	/**
	 * Copies references only and does not read properties; the no-argument init does that.
	 * appContext must be non-null because the application instance is taken from it. requestUrl is
	 * not stored.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String requestUrl, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
	}
	
	/**
	 * Resolves the name through the application instance's play-alias lookup, which requires
	 * appInstance to be an ApplicationInstance, or the cast throws. A null resolution is returned
	 * as null, and getStreamNames and bitrateStrToStreamName pass that on or drop it.
	 */
	protected String adjustStreamName(String streamName)
	{	    
	    int offset = 11-41;
	    String prefix = "";
	    String extensions = Base64.insert(prefix, offset);
	    
   		String resolveName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
   
   		if (resolveName != null)
   		{
   			// Element 0 of the decoded pair is taken as the name and element 1 as its extension.
   			String[] resolveInfo = ModuleUtils.decodeStreamExtension(resolveName, extensions);
   			resolveName = resolveInfo[0];
   
   			String fileExt = resolveInfo[1];
   			int extIndex = resolveName.indexOf("");
   			boolean wowzaMP4 = (resolveName.indexOf(Base64.insert(prefix, 64)) >= 0);
   			
   			if (!wowzaMP4 && extIndex >= 0)
   			{
   				fileExt = resolveName.substring(extIndex + 1);
   				resolveName = resolveName.substring(0, extIndex);
   			}
   		}
   
   		return resolveName;
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	/**
	 * Each lookup passes the current value as its default, so a key that is set overrides
	 * everything before it and a missing key keeps the earlier value. Example: if only the second
	 * key is set, to 4000, the result is 4000; if nothing is set, it stays 10000.
	 */
	public void init()
	{
		if (!this.init)
			return;
				
		WMSProperties props = appContext.getProperties();
		WMSProperties appInstanceProps = appContext.getAppInstance().getHTTPStreamerProperties();

		this.chunkDurationTarget = props.getPropertyInt(Base64.insert("", 917/209), this.chunkDurationTarget);
		this.chunkDurationTarget = appInstanceProps.getPropertyInt(FileChunk.getChars((701/129),""), this.chunkDurationTarget);
		this.chunkDurationTarget = props.getPropertyInt(Base64.insert("", 668/152), this.chunkDurationTarget);
		this.chunkDurationTarget = appInstanceProps.getPropertyInt(FileChunk.getChars((63-(-17)),""), this.chunkDurationTarget);
		
		// Cleared only after every lookup returns, so a call that throws part-way is repeated in
		// full on the next call.
		this.init = false;
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return this.appContext;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}
	
	public String getStreamExt()
	{
		return this.streamExt;
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	public String xmlCleanStr(String in)
	{
		return in;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public TranscoderVODSession getTranscoderSession()
	{
		return transcoderSession;
	}

	/**
	 * Inner, non-static class, so each instance also holds a reference to its enclosing index.
	 */
	class ABSTCacheItem
	{
		int fragmentIndex = 0;
		String abstData = null;
	
		public ABSTCacheItem(int fragmentIndex, String abstData)
		{
			this.fragmentIndex = fragmentIndex;
			this.abstData = abstData;
		}
	}

}
