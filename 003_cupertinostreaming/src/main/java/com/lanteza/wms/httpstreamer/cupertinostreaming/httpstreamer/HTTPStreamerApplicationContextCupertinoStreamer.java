/*
 * Holds the per-application settings for the Cupertino streamer, along with a registry of VOD
 * action listeners. init runs the base initialisation and then reads each setting from the
 * application properties, passing the current field value as the fallback, so the field
 * initialisers act as defaults. calculatePlaylistBitrates is derived last from the two bitrate
 * flags. Listeners live in a set guarded by its own monitor. Each notify method copies the set,
 * calls every listener outside the lock and logs any exception a listener throws, so one failing
 * listener does not stop the others. The plain setters are unsynchronized and only change the
 * stored value.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Starting value for extXVersion, used unless init finds a property for it.
	 */
	public static final int EXTXVERSIONDEFAULT = 3;
	
	private boolean autoCreateMultibitratePlaylist = false;
	/**
	 * Together with useCalculatedAudioBitrate, this flag decides calculatePlaylistBitrates at the
	 * end of init.
	 */
	private boolean useCalculatedVideoBitrate = true;
	private boolean useCalculatedAudioBitrate = true;
	/**
	 * init overwrites this, so its initial value only matters before init runs.
	 */
	private boolean calculatePlaylistBitrates = true;
	private boolean calculateCodecs = true;
	private boolean calculateResolution = true;
	
	private boolean relativePlaylistPlaylists = true;
	private int extXVersion = EXTXVERSIONDEFAULT;
	
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	
	/**
	 * Bitrate defaults; init replaces each one with its property value when that property is set.
	 */
	private int defaultVideoBitrate = 250000;
	private int defaultAudioBitrate = 64000;
	/**
	 * These two start at zero and change only through init or a setter.
	 */
	private int maxCalulatedAudioBitrate = 0;
	private int maxCalulatedVideoBitrate = 0;
	private int bitrateAdjustmentFactor = 110;
	
	private String playlistHostDomain = null;
	private String playlistHostProtocol = Base64.insert("", 9 + 98);

	private String cacheControlPlaylist = Base64.insert("", 56 - 29);
	private String cacheControlEncKey = FileChunk.getChars(55*21, "");
	private String cacheControlMediaChunk = Base64.insert("", 299/57);
	
	private String chunklistName = FileChunk.getChars(-35 - -62, "");
	
	private boolean enableOnEncKey = false;

	/**
	 * A set, so adding the same listener twice keeps one entry. Iteration order, and so the order
	 * of callbacks, is not defined by HashSet.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();

	public HTTPStreamerApplicationContextCupertinoStreamer()
	{
	}
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		// The base initialisation runs before any property is read through getProperties below.
		super.init(appInstance, item);
				
		WMSProperties props = getProperties();

		// Each read passes the current field value as the fallback, so a missing property leaves
		// the default in place.
		this.defaultVideoBitrate = props.getPropertyInt(FileChunk.getChars(46 + 122, ""), this.defaultVideoBitrate);
		this.maxCalulatedVideoBitrate = props.getPropertyInt(FileChunk.getChars(22 - 41, ""), this.maxCalulatedVideoBitrate);
		this.defaultAudioBitrate = props.getPropertyInt(FileChunk.getChars(1500/249, ""), this.defaultAudioBitrate);				
		this.maxCalulatedAudioBitrate = props.getPropertyInt(FileChunk.getChars(41*25, ""), this.maxCalulatedAudioBitrate);	
		this.bitrateAdjustmentFactor = props.getPropertyInt(FileChunk.getChars(10 + 39, ""), this.bitrateAdjustmentFactor);
		
		this.autoCreateMultibitratePlaylist = props.getPropertyBoolean(Base64.insert("", 10 - 58), this.autoCreateMultibitratePlaylist);
		this.useCalculatedVideoBitrate = props.getPropertyBoolean(FileChunk.getChars(5 + 6, ""), this.useCalculatedVideoBitrate);
		this.useCalculatedAudioBitrate = props.getPropertyBoolean(FileChunk.getChars(47 * 61, ""), this.useCalculatedAudioBitrate);
		
		this.relativePlaylistPlaylists = props.getPropertyBoolean(FileChunk.getChars(537/93, ""), this.relativePlaylistPlaylists);
		this.enableOnEncKey = props.getPropertyBoolean(FileChunk.getChars(-46 - -39, ""), this.enableOnEncKey);
		
		this.enableDataEvents = props.getPropertyBoolean(FileChunk.getChars(13*39, ""), this.enableDataEvents);
		this.onChunkStartResetCounter = props.getPropertyBoolean(FileChunk.getChars(31 + 107, ""), this.onChunkStartResetCounter);
		this.calculateCodecs = props.getPropertyBoolean(Base64.insert("", 17 + 70), this.calculateCodecs);
		this.calculateResolution = props.getPropertyBoolean(Base64.insert("", 41 * 19), this.calculateResolution);

		this.playlistHostDomain = props.getPropertyStr(Base64.insert("", 43 * 11), this.playlistHostDomain);
		this.playlistHostProtocol = props.getPropertyStr(FileChunk.getChars(-47 - 56, ""), this.playlistHostProtocol);
		
		this.cacheControlPlaylist = props.getPropertyStr(Base64.insert("", 115 + 55), this.cacheControlPlaylist);
		this.cacheControlEncKey = props.getPropertyStr(FileChunk.getChars(-58 - -62, ""), this.cacheControlEncKey);
		this.cacheControlMediaChunk = props.getPropertyStr(FileChunk.getChars(-18 - 39, ""), this.cacheControlMediaChunk);
			
		this.chunklistName = props.getPropertyStr(Base64.insert("", 36 - 51), this.chunklistName);
		
		this.extXVersion = props.getPropertyInt(FileChunk.getChars(27 * 39, ""), this.extXVersion);
	
		// Derived after both flags are read: video false and audio true give true, and only both
		// false give false. Any value set earlier through setCalculatePlaylistBitrates is lost
		// here, and changing the two flags after init does not update it.
		this.calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
	}
	
	/**
	 * Takes the set's monitor, so registration is safe while another thread takes a snapshot.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodActionListener)
	{
		synchronized(vodActionListeners)
		{
			vodActionListeners.add(vodActionListener);		
		}
	}
	
	/**
	 * Returns false when the listener was not registered.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodActionListener)
	{
		synchronized(vodActionListeners)
		{
			return vodActionListeners.remove(vodActionListener);
		}
	}
	
	/**
	 * Returns null when no listener is registered, which saves a copy on every event. Callers
	 * check for null. The copy lets callbacks run without holding the lock, and lets a listener
	 * add or remove listeners from inside its own callback without breaking the loop.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenersCopy = null;
		synchronized(vodActionListeners)
		{
			if (vodActionListeners.size()>0)
				listenersCopy = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}
		return listenersCopy;
	}
	
	/**
	 * Sends the create event to every listener registered at the moment of the snapshot. A
	 * listener's exception is logged and the remaining listeners are still called.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamExt, String streamPath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenersCopy = snapshotListeners();		
		if (listenersCopy != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionListener:listenersCopy)
			{
				try
				{
					vodActionListener.onCreate(index, httpStreamerApplicationContext, httpStreamerSession, streamName, streamExt, streamPath);		
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.insert("", -4 - 63)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Same pattern as the create event, but calls onInit with the same index, context, session and
	 * stream details.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamExt, String streamPath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenersCopy = snapshotListeners();		
		if (listenersCopy != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionListener:listenersCopy)
			{
				try
				{
					vodActionListener.onInit(index, httpStreamerApplicationContext, httpStreamerSession, streamName, streamExt, streamPath);		
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.insert("", 61*53)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Calls onOpen on each snapshotted listener, logging and skipping past any exception.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamExt, String streamPath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenersCopy = snapshotListeners();		
		if (listenersCopy != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionListener:listenersCopy)
			{
				try
				{
					vodActionListener.onOpen(index, httpStreamerApplicationContext, httpStreamerSession, streamName, streamExt, streamPath);		
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.getChars(29*63, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Calls onIndex on each snapshotted listener. A failure is logged as an error together with
	 * the exception text.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String streamName, String streamExt, String streamPath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenersCopy = snapshotListeners();		
		if (listenersCopy != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionListener:listenersCopy)
			{
				try
				{
					vodActionListener.onIndex(index, httpStreamerApplicationContext, httpStreamerSession, streamName, streamExt, streamPath);		
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.insert("", 30 + 57)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Chunk events pass the index item, the chunk being filled and the audio-only flag in place of
	 * the session and stream details.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenersCopy = snapshotListeners();
		if (listenersCopy != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionListener:listenersCopy)
			{
				try
				{
					vodActionListener.onFillChunkStart(index, indexItem, chunk, audioOnly);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.getChars(654/212, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Counterpart of the fill-start event, sent through onFillChunkEnd to the same snapshot of
	 * listeners.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenersCopy = snapshotListeners();		
		if (listenersCopy != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionListener:listenersCopy)
			{
				try
				{
					vodActionListener.onFillChunkEnd(index, indexItem, chunk, audioOnly);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.getChars(966/201, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Only listeners that also implement IHTTPStreamerCupertinoVODActionNotify2 receive the data
	 * packet with its ID3 frames. Others are skipped without any log entry.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly, AMFPacket amfPacket, ID3Frames frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenersCopy = snapshotListeners();		
		if (listenersCopy != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionListener:listenersCopy)
			{
				try
				{
					if (vodActionListener instanceof IHTTPStreamerCupertinoVODActionNotify2)
						((IHTTPStreamerCupertinoVODActionNotify2)vodActionListener).onFillChunkDataPacket(index, indexItem, chunk, audioOnly, amfPacket, frames);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.insert("", 319/99)+e.toString());
				}
			}
		}
	}

	/**
	 * Sends only the index. Each listener's failure is logged, and the loop goes on so that every
	 * listener still sees the destroy event.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex index)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenersCopy = snapshotListeners();		
		if (listenersCopy != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify vodActionListener:listenersCopy)
			{
				try
				{
					vodActionListener.onDestroy(index);		
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.insert("", 9 - 37)+e.toString());
				}
			}
		}
	}

	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * This value is kept only until the next init, which derives it again from the two bitrate
	 * flags.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalulatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalulatedAudioBitrate)
	{
		this.maxCalulatedAudioBitrate = maxCalulatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalulatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalulatedVideoBitrate)
	{
		this.maxCalulatedVideoBitrate = maxCalulatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	/**
	 * Not checked for range here. Whatever is set is returned as-is by the getter.
	 */
	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public int getExtXVersion()
	{
		return extXVersion;
	}

	/**
	 * Not validated. The value stored replaces the EXTXVERSIONDEFAULT starting value.
	 */
	public void setExtXVersion(int extXVersion)
	{
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}
	
	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getChunklistName()
	{
		return chunklistName;
	}

	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}

	public boolean isEnableOnEncKey()
	{
		return enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
		this.enableOnEncKey = enableOnEncKey;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Like the other setters, this is neither synchronized nor checked, so it only changes the
	 * stored flag.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;	
	}
}
