/*
 * Turns a live media stream into numbered chunks, an XML playlist, a fragment for multi-bitrate
 * playlists and a binary ABST bootstrap box, while logging every step as repeater items so another
 * server can replay it. Packets go from internalHandlePacket into SanJosePacketHandler, which
 * calls back through the ISanJoseChunkWriter methods in the order startChunk, addToChunk and
 * setMetaData or codec calls, then endChunk. Audio and video pass through sortTS for timecode
 * interleaving and encryptTS for per-chunk encryption before addToChunkTS stores them. endChunkTS
 * publishes the finished chunk, trims old chunks and repeater items, and rebuilds the playlist and
 * ABST. The chunk map, the playlist strings, the ABST data and the repeater list are shared with
 * reader threads under one lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	public static final int STREAMMODE_TS = 1;		// TS transport stream
	public static final int STREAMMODE_MP3 = 2;		// MP3 audio stream
	public static final int STREAMMODE_AAC = 3;		// AAC audio stream
	
	/**
	 * Enforced in trimChunks, which drops the lowest chunk index while the map holds more than
	 * this many chunks.
	 */
	private int maxChunkCount = 10;				// max chunks to keep
	private int minReadyChunks = 1;				// min chunks before we can show a playlist
	private int logChunkLimit = 10;				// max number of chunks to log
	/**
	 * Also sets the fragment run table size in buildAbstData: with 10 stored chunks and a window
	 * of 4, the full box lists the newest 5 and the start box the newest 4.
	 */
	private int abstChunkWindow = 4;				// max chunks to include in abst
	/**
	 * A repeater item is dropped once its chunk id falls below the newest chunk id minus this
	 * value.
	 */
	private int repeaterChunkWindow = 4;			// chunk depth for repeater	
	private int chunkDurationTarget = 10000;		// duration of chunk in ms
	private int chunkDurationTolerance = 500;		// chunk duration tolerance
	private int waitForCodecTime = 8000;			// time to wait for codec info 
	private boolean debugEnabled = false;					// extra debugging info
	private boolean debugAACTimecodes = false;				// AAC timecode debugging in the packet handler
	private int maxSaveHolderSize = 500;			// max size of saved holder lists 	
	private int maxChunkKeyCount = 50;			// max key count in a chunk  	
	private boolean chunkBreakOnPTS = true;		// TS - enable splitting chunks on PTS
	private int packetSortTime = 0;				// TS - packet sort time
	private String encryptionKeySeed = null;		// TS - base of the encryption key url
	private String repeaterKeyString = null;		// TS - secret value used to derive the repeater key 
	private boolean playlistEnabled = true;		// TS - playlist enabled flag
	private boolean logOverheadStats = false;
	private String title = null;					// manifest title 	
	private boolean cacheable = false;			// chunk cacheable flag  
	
	// stream data
	private Object lock = new Object();
	/**
	 * Keyed by chunk index; the TreeMap ordering lets firstKey give the oldest stored chunk and
	 * lastKey the newest.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunks = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented once per startChunk, so chunk ids start at 1 and also seed each chunk's
	 * encryptor.
	 */
	private int chunkCounter = 0;
	private String playlist = "";
	private String playlistFragment = "";
	private ABSTData abstFullData = new ABSTData();
	private ABSTData abstStartData = new ABSTData();
	/**
	 * When true, getABSTStartData returns the full box instead of the one built with the smaller
	 * window.
	 */
	private boolean useFullAbstAsStart = true;
	private int abstBootstrapVersion = -1;
	private SanJoseEncInfo encInfo = null;
	private boolean encKeyFromRepeater = false;
	
	// packet handling
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	/**
	 * Strictly increasing number given to each repeater item; getRepeaterItemsSanJose relies on
	 * consecutive items having consecutive values.
	 */
	private long repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaterItems = new ArrayList<SanJoseRepeaterHolder>();
	
	// chunk interface internal vars
	private int streamMode = -1;						// TS - stream mode of the current chunk
	private int audioTrackIndex = -1;					// TS - audio track id
	private int videoTrackIndex = -1;					// TS - video track id
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;	// TS - current chunk
	/**
	 * Holds back one holder so the encryptor can be told which block is the last of the chunk.
	 */
	private SanJoseTSHolder pendingTSHolder = null;		// TS - current tsholder pending to be added to chunk 		
	private SanJoseEncryptor encryptor = null;			// TS - encryptor instance
	/**
	 * Audio holders (type 8) waiting in sortTS for a video holder to compare timecodes against.
	 */
	private List<SanJoseTSHolder> audioQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoQueue = new ArrayList<SanJoseTSHolder>();
	private String streamName = null; 
	private int abstSequence = 0;
	/**
	 * Largest size repeaterItems has reached after trimming, reported by
	 * getDebugRepeaterItemsSize.
	 */
	private int maxRepeaterItems = 0;	
	private int measuredBitrate = 0;
	/**
	 * Set only when a random suffix is requested; then it is a fixed prefix plus an 8-character
	 * random string.
	 */
	private String randomSuffix = "";
		
	@Override
	public void init(String streamName, String title, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerListItem)
	{
		// The base class must initialise first because getProperties and getContextStr below
		// depend on it.
		super.init(streamName, title, appInstance, packetizerListItem);
		
		// Each setting is read from one or two keys in turn, the second read using the first
		// result as its default, so a later key overrides an earlier one and a missing key keeps
		// the field initialiser.
		WMSProperties properties = getProperties();
		WMSProperties appProperties = appInstance.getProperties();

		this.streamName = streamName;
		
		// With no configured title the stream name is used, so buildAbstData always has a non-null
		// title to write.
		this.title = properties.getPropertyStr(FileChunk.getChars(41 * 53, ""), this.title);
		if (this.title == null)
			this.title = streamName;
				
		playlistEnabled = properties.getPropertyBoolean(FileChunk.getChars(39 * 15, ""), playlistEnabled);
		playlistEnabled = properties.getPropertyBoolean(Base64.insert("", 886 / 199), playlistEnabled);
		playlistEnabled = appProperties.getPropertyBoolean(FileChunk.getChars(-38 - -7, ""), playlistEnabled);
		playlistEnabled = appProperties.getPropertyBoolean(FileChunk.getChars(18 - 53, ""), playlistEnabled);

		useFullAbstAsStart = appProperties.getPropertyBoolean(Base64.insert("", 59 * 61), useFullAbstAsStart);

		maxChunkCount = properties.getPropertyInt(Base64.insert("", 7 - 21), maxChunkCount);
		maxChunkCount = properties.getPropertyInt(FileChunk.getChars(464 / 85, ""), maxChunkCount);

		minReadyChunks = properties.getPropertyInt(Base64.insert("", 260 / 57), minReadyChunks);
		minReadyChunks = properties.getPropertyInt(FileChunk.getChars(-46 - -1, ""), minReadyChunks);

		logChunkLimit = properties.getPropertyInt(FileChunk.getChars(118 + 119, ""), logChunkLimit);
		logChunkLimit = properties.getPropertyInt(Base64.insert("", 41 * 9), logChunkLimit);

		abstChunkWindow = properties.getPropertyInt(Base64.insert("", 482 / 71), abstChunkWindow);
		abstChunkWindow = properties.getPropertyInt(FileChunk.getChars(5 * 9, ""), abstChunkWindow);

		repeaterChunkWindow = properties.getPropertyInt(Base64.insert("", 53 * 33), repeaterChunkWindow);
		repeaterChunkWindow = properties.getPropertyInt(Base64.insert("", 27 * 59), repeaterChunkWindow);

		chunkDurationTarget = properties.getPropertyInt(FileChunk.getChars(116 + 34, ""), chunkDurationTarget);
		chunkDurationTarget = properties.getPropertyInt(FileChunk.getChars(19 * 57, ""), chunkDurationTarget);

		chunkDurationTolerance = properties.getPropertyInt(FileChunk.getChars(1544 / 226, ""), chunkDurationTolerance);
		chunkDurationTolerance = properties.getPropertyInt(Base64.insert("", 76 + 18), chunkDurationTolerance);

		waitForCodecTime = properties.getPropertyInt(FileChunk.getChars(-1 - -21, ""), waitForCodecTime);
		waitForCodecTime = properties.getPropertyInt(Base64.insert("", 356 / 102), waitForCodecTime);

		maxSaveHolderSize = properties.getPropertyInt(FileChunk.getChars(-44 - 54, ""), maxSaveHolderSize);
		maxSaveHolderSize = properties.getPropertyInt(FileChunk.getChars(59 * 29, ""), maxSaveHolderSize);

		maxChunkKeyCount = properties.getPropertyInt(Base64.insert("", 13 + 112), maxChunkKeyCount);
		maxChunkKeyCount = properties.getPropertyInt(FileChunk.getChars(63 + 8, ""), maxChunkKeyCount);

		chunkBreakOnPTS = properties.getPropertyBoolean(FileChunk.getChars(873 / 145, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = properties.getPropertyBoolean(FileChunk.getChars(92 - 9, ""), chunkBreakOnPTS);

		packetSortTime = properties.getPropertyInt(Base64.insert("", 41 * 33), packetSortTime);
		packetSortTime = properties.getPropertyInt(FileChunk.getChars(23 - 24, ""), packetSortTime);

		debugEnabled = properties.getPropertyBoolean(Base64.insert("", 47 - 7), debugEnabled);
		debugEnabled = properties.getPropertyBoolean(Base64.insert("", 8 - 50), debugEnabled);

		debugAACTimecodes = properties.getPropertyBoolean(FileChunk.getChars(13 * 55, ""), debugAACTimecodes);
		debugAACTimecodes = properties.getPropertyBoolean(Base64.insert("", -17 - -32), debugAACTimecodes);

		logOverheadStats = properties.getPropertyBoolean(Base64.insert("", 17 - 14), logOverheadStats);
		
		cacheable = properties.getPropertyBoolean(FileChunk.getChars(680 / 108, ""), cacheable);
		cacheable = properties.getPropertyBoolean(Base64.insert("", 21 + 60), cacheable);
		
		// application level overrides
		encryptionKeySeed = properties.getPropertyStr(Base64.insert("", 119 + 51), encryptionKeySeed);
		encryptionKeySeed = appProperties.getPropertyStr(Base64.insert("", 11 * 53), encryptionKeySeed);

		repeaterKeyString = properties.getPropertyStr(FileChunk.getChars(109 - 101, ""), repeaterKeyString);
		repeaterKeyString = appProperties.getPropertyStr(Base64.insert("", 110 - 89), repeaterKeyString);
		
		boolean requestRandomSuffix = properties.getPropertyBoolean(FileChunk.getChars(-56 - -12, ""), false);
		requestRandomSuffix = appProperties.getPropertyBoolean(Base64.insert("", 75 + 104), requestRandomSuffix); 
		if( requestRandomSuffix )
			randomSuffix = FileChunk.getChars(-56 - 16, "") + HTTPStreamerUtils.getRandomString(8);

		// reset chunk packet handling parameters
		configurePacketHandler();

		String ctxStr = getContextStr();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(-57 - 55, "") + ctxStr + Base64.insert("", 1320 / 202) + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 431 / 67) + ctxStr + Base64.insert("", 22 + 116) + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 100 - 3) + ctxStr + Base64.insert("", 49 + 75) + abstChunkWindow);
		if (debugEnabled)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(37 + 105, "") + ctxStr + Base64.insert("", -64 - 11));
		
		// initialize stream encryption
		if (this.encryptionKeySeed != null)
		{
			byte encKey[] = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if( encKey!=null )
			{
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKey);

				String keySeed = this.encryptionKeySeed;
				if (!keySeed.endsWith(""))
					keySeed += "";
				
				String uniqueId = keySeed + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + FileChunk.getChars(123 + 120, "");
				
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, uniqueId);
				encInfo.setInternal(true);
			}
		}
		else
		{
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
		}
		
		// A repeater key is derived from the encryption key only when a repeater key string is
		// configured, so it can travel with the chunks in place of the key itself.
		if (encInfo != null)
		{
			byte repeaterKey[] = null;
			if (repeaterKeyString != null)
				repeaterKey = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyString);
			
			if (repeaterKey != null)
				encInfo.setEncRepeaterBytes(repeaterKey);

			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(1281 / 216, "") + ctxStr + Base64.insert("", -41 - -52) + encInfo.getEncKey().substring(28));
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(35 - -62, "") + ctxStr + Base64.insert("", -43 - -40) + encInfo.getEncUrl());
		}
	}
	
	/**
	 * Also re-run after internalResetStream replaces the handler, so a new handler gets the same
	 * settings and again writes back into this object.
	 */
	private final void configurePacketHandler()
	{
		// reset chunk packet handling parameters
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setChunkWriter(this);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}
	
	public byte[] getEncryptionKeyBytes()
	{
		return encInfo==null?null:encInfo.getEncKeyBytes();
	}
	
	public String getEncryptionURL()
	{
		return encInfo==null?null:encInfo.getEncUrl();
	}
	
	public SanJoseEncInfo getEncryptionInfo()
	{
		return this.encInfo;
	}

	// centralized stream start processing
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	// centralized stream reset processing
	public void internalResetStream(IMediaStream stream)
	{
		String ctxStr = stream.getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("", 27 * 37) + ctxStr + "");
		packetHandler = new SanJosePacketHandler();
		configurePacketHandler();
		resetStream();
	}

	// cleanup chunk cache when stream stops
	public void resetStream()
	{
		currentChunk = null;
		pendingTSHolder = null;
		audioQueue.clear();
		videoQueue.clear();
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
		synchronized (lock)
		{
			chunks.clear();
			updateAbstAndPlaylist();
		}
		// add repeater marker
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);  
		// One marker holder is appended, but not if the last repeater item already has the same
		// type, so back-to-back resets leave a single marker; the sequence only advances when it
		// is added.
		synchronized (lock)
		{
			boolean addSegment = true;
			int size = repeaterItems.size();
			if (size > 0)
			{
				if (repeaterItems.get(size - 1).getRepeaterType() == repeaterHolder.getRepeaterType())
					addSegment = false;
			}	
			if (addSegment)
			{
				repeaterSequence++;
				repeaterItems.add(repeaterHolder);
			}
		}
	}

	/**
	 * Records activity time before handing the packet on, so the base class can see the stream as
	 * active.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch(System.currentTimeMillis());		// set latest activity
		packetHandler.handlePacket(stream, amfPacket);
	}

	/**
	 * Converts the packet holder to a block first; if conversion gives null the metadata is
	 * dropped.
	 */
	public void setMetaData(SanJosePacketHolder holder)
	{
		byte buff[] = SanJoseUtilities.holderToRTMPBlock(holder);
		if (buff != null)
			setMetaData(new SanJoseTSHolder(holder.getType(), holder.getCodec(), buff, 0, buff.length, holder.getTimecode()));
	}

	/**
	 * The metadata goes on the chunk in progress, if any, and is always logged as a repeater item
	 * so a replaying server sees it too.
	 */
	public void setMetaData(SanJoseTSHolder holder)
	{
		touch(System.currentTimeMillis());		// set latest activity
		
		// set metadata in the current chunk
		if (currentChunk != null)
			currentChunk.setMetaDataHolder(holder);
		
		// add a repeater item
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, holder);  
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_METADATA);
		repeaterSequence++;			
		synchronized (lock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}

	/**
	 * Codec info goes on the current chunk so buildPlaylistStrings and getProfileIDC can later
	 * read dimensions and profile from stored chunks.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo) 
	{
		touch(System.currentTimeMillis());		// set latest activity

		// set into the current chunk
		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(codecInfo);

		// add a repeater item
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);  
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
		repeaterHolder.setCodecInfoAudio(codecInfo);
		repeaterSequence++;
		synchronized (lock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo)
	{
		touch(System.currentTimeMillis());		// set latest activity

		// set into the current chunk
		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(codecInfo);			
		
		// add a repeater item 
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);  
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
		repeaterHolder.setCodecInfoVideo(codecInfo);
		repeaterSequence++;			
		synchronized (lock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}

	/**
	 * Prints the repeater type sequence without taking the lock, collapsing runs of equal types
	 * into one line.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(FileChunk.getChars(72 + 79, ""));
		int lastType = -1;
		for (SanJoseRepeaterHolder repeaterItem : repeaterItems)
		{
			if (repeaterItem.getRepeaterType() == lastType)
				continue;
			
			lastType = repeaterItem.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastType));
		}
	}
	
	// ISanJoseChunkWriter interface methods
	
	public void startChunk(int streamMode, int audioTrackIndex, int videoTrackIndex, long timecode)
	{
		// set current chunk parameters
		this.chunkCounter++;
		this.streamMode = streamMode;
		this.audioTrackIndex = audioTrackIndex;
		this.videoTrackIndex = videoTrackIndex;
	
		// setup metadata 
		byte[] metaData = new byte[8];
		byte[] name = FileChunk.getChars(29 * 53, "").getBytes();
		System.arraycopy(name, 0, metaData, 4, 4);	// empty metadata block

		String encUrl = "";
		byte encRepeaterBytes[] = null;
		// Each chunk gets a new encryptor started with its chunk counter, so every chunk is
		// encrypted independently.
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			encRepeaterBytes = encInfo.getEncRepeaterBytes();
			this.encryptor = new SanJoseEncryptor();
			this.encryptor.init(encInfo, chunkCounter);
		}
		
		// start the chunk
		this.startChunkTS(chunkCounter, false, streamMode, audioTrackIndex, videoTrackIndex, timecode, encUrl, encRepeaterBytes);

		// add metadata as a flv script tag
		SanJoseTSHolder metaDataHolder = new SanJoseTSHolder(18, -1, metaData, 0, metaData.length, timecode);		
		this.sortTS(metaDataHolder, false);
	}

	/**
	 * Must follow a startChunk, since it reads currentChunk without a null check.
	 */
	public void endChunk(long timecode)
	{
		// flush any pending holders
		this.sortTS(null, true);
		 
		// update the flv script tag
		if (currentChunk.getBlockList().size() > 0)
		{
			// update chunk header
			LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
			// update the size of the chunk
			BufferUtils.longToByteArray(currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}
		this.endChunkTS(timecode);

		// close the encryptor
		if (this.encryptor != null)
			this.encryptor.close();
		this.encryptor = null;
	}
	
	class FlushResults
	{
	}
	
	/**
	 * Interleaves audio and video by timecode before encryption. Without both an audio and a video
	 * track there is nothing to compare against, so holders pass straight through.
	 */
	public void sortTS(SanJoseTSHolder holder, boolean flush)
	{
		// can't sort if missing a stream
		if (audioTrackIndex == -1 || videoTrackIndex == -1)
		{
			if (holder != null)
				encryptTS(holder);
			if (flush)
				encryptTS(null);
			return;
		}

		if (holder != null)
		{
			// Only types 8 (audio) and 9 (video) are queued; any other type goes out right away,
			// possibly ahead of queued media.
			switch (holder.getType())
			{
				case 8:
					audioQueue.add(holder);
					break;
				case 9:
					videoQueue.add(holder);
					break;
				default:
					encryptTS(holder);
					break;
			}
		}

		// Normally a holder leaves only when both queues hold one, because the earliest of the two
		// heads can then be known; when flushing, one non-empty queue is enough.
		boolean pop;
		if (flush)
			pop = audioQueue.size() > 0 || videoQueue.size() > 0;
		else
			pop = audioQueue.size() > 0 && videoQueue.size() > 0;
		while (pop)
		{
			long aTC = Long.MAX_VALUE;
			if (audioQueue.size() > 0)
				aTC = audioQueue.get(0).getTimecode();
			long vTC = Long.MAX_VALUE;
			if (videoQueue.size() > 0)
				vTC = videoQueue.get(0).getTimecode();
			// A tie goes to audio: with audio and video heads both at 4000 the audio holder is
			// sent first.
			if (vTC < aTC)
				encryptTS(videoQueue.remove(0));
			else
				encryptTS(audioQueue.remove(0));
			
			if (flush)
				pop = audioQueue.size() > 0 || videoQueue.size() > 0;
			else
				pop = audioQueue.size() > 0 && videoQueue.size() > 0;
		}
		// when flushing we need to flush the default tag also
		if (flush)
			encryptTS(null);
	}

	/**
	 * Works one holder behind: each call encrypts and stores the previously pending holder, then
	 * keeps the new one. A null argument means no more data, so the held block is encrypted as the
	 * last one.
	 */
	public void encryptTS(SanJoseTSHolder holder)
	{
		// Do we have a pending holder? 
		if (pendingTSHolder != null)
		{
			// if encryption enabled, modify media data
			if (this.encryptor != null)
			{
				byte[] block = pendingTSHolder.getBlock();
				int offset = pendingTSHolder.getOffset();
				int len = pendingTSHolder.getLen();
				// A null result leaves the holder as it was; otherwise the holder is pointed at
				// the whole returned array from offset 0.
				block = this.encryptor.encryptChunk(block, offset, len, holder == null);
				if (block != null)
				{
					pendingTSHolder.setBlock(block);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(block.length);
				}
			}
			
			// add the holder to the chunk
			this.addToChunkTS(pendingTSHolder);

			// reset pending holder
			pendingTSHolder = null;
		}

		// set new pending holder
		pendingTSHolder = holder;
	}

	/**
	 * Codec config packets for audio and video are not written to the chunk; a packet that
	 * converts to a null block is dropped.
	 */
	public void addToChunk(SanJosePacketHolder holder) 
	{
		SanJoseTSHolder tsHolder = null;

		// convert the holder and pass it to the sort queue
		if (holder.getType() == 8)
 		{
			// don't write audio config
			if (!holder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					this.sortTS(tsHolder, false);
				}
			}
		}
		else if (holder.getType() == 9)
		{
			// don't write video config
			if (!holder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					tsHolder.setDataLen(holder.getDataLen());
					if (holder.getType() == 9)
						tsHolder.setKey(holder.isKey());
					this.sortTS(tsHolder, false);
				}
			}
		}
		else
		{
			// other packet types are always converted
			byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block != null)
			{
				tsHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
				tsHolder.setDataLen(holder.getDataLen());
				this.sortTS(tsHolder, false);
			}
		}
	}	
	
	/**
	 * Also called when replaying repeater items, with fromRepeater true.
	 */
	public void startChunkTS(int chunkId, boolean fromRepeater, int streamMode, int audioTid, int videoTid, long timecode, String encUrl, byte[] encRepeaterBytes)
	{
		// set last packet time
		touch(System.currentTimeMillis());
		
		// if the stream was encrypted by the repeater origin then derive its key here
		if (fromRepeater && !encKeyFromRepeater)
		{
			if ( encRepeaterBytes!=null && this.repeaterKeyString!=null && this.encInfo!=null)
			{
				byte encKeyBytes[] = SanJoseEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, this.repeaterKeyString);
				if (encKeyBytes != null)
				{
					this.encInfo.setEncKeyBytes(encKeyBytes);
					this.encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					this.encInfo.setEncRepeaterBytes(encRepeaterBytes);
				}
			}
			encKeyFromRepeater = true;
		}
		
		// Create a new dynamic chunk
		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkId);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(cacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentChunk.setStreamMode(streamMode);

		// generate repeater items
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, chunkId, streamMode, audioTid, videoTid, encUrl, timecode, encRepeaterBytes);  
		repeaterSequence++;			
		synchronized (lock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}

	/**
	 * Closes the current chunk: logs its end as a repeater item, sets its duration, logs stats,
	 * then publishes it and rebuilds the playlist and ABST under the lock. Each stage has its own
	 * catch, so a failure in logging does not stop publication.
	 */
	public void endChunkTS(long endTimecode) 
	{
		// set last packet time
		touch(System.currentTimeMillis());
		
		// generate post chunk repeater items
		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), endTimecode);  
				repeaterSequence++;
				synchronized (lock)
				{
					repeaterItems.add(repeaterHolder);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 244 / 73) + getContextStr() + FileChunk.getChars(25 * 19, "") + e.toString());
			}
		}
		
		long duration = 0;
		
		// update chunk duration and log chunk info
		if (currentChunk != null)
		{
			try 
			{
				// Duration is end minus start timecode, for example 130000 - 120000 = 10000 ms.
				duration = endTimecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(duration);
				
				// log the chunk counts and duration
				if (logChunkLimit == 0 || currentChunk.getChunkIndex() <= logChunkLimit)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 15 * 27) + getContextStr() + Base64.insert("", 49 - 35) + currentChunk.getChunkIndex() + 
													FileChunk.getChars(514 / 123, "") + currentChunk.getAudioCount() + "" + currentChunk.getVideoCount() + 
													"" + currentChunk.getVideoKeyCount() + FileChunk.getChars(377 / 116, "") + duration);
				}
				
				// get stats
				if (logOverheadStats)
				{		
					long flvSize = 0;
					long dataSize = currentChunk.getDataSize();
					for(LiveStreamingSanJoseBlock item : currentChunk.getBlockList())
					{
						flvSize = flvSize + item.getLen(); 
					}

					// Overhead is a percentage truncated to two decimals by the integer steps:
					// 1050000 stored bytes over 1000000 data bytes gives 50000*10000/1000000 =
					// 500, then 5.0; zero data size throws, and the catch below logs it.
					double percentOverhead = (flvSize - dataSize) * 10000/dataSize/100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(15 * 9, "") + getContextStr() + Base64.insert("", 29 * 47) + currentChunk.getChunkIndex() + Base64.insert("", 17 - -28) + flvSize + "" + dataSize + Base64.insert("", 99 - 88) + percentOverhead + "");
				}
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(730 / 174, "") + getContextStr() + Base64.insert("", 41 - 25) + e.toString());
			}
		}

		// prevent ABST changing while we update it
		try 
		{
			// If there is no current chunk, trimming uses the last counter value as the newest
			// chunk id.
			int chunkId = this.chunkCounter;

			// update list of chunks, playlist and abst
			synchronized (lock) 
			{
				if (currentChunk != null)
				{
					chunks.put(currentChunk.getChunkIndex(), currentChunk);
					chunkId = currentChunk.getChunkIndex();
				}

				// clean up the list of chunks 
				trimChunks(chunkId);
				
				// update playlist and abst
				updateAbstAndPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 50 - -51) + getContextStr() + Base64.insert("", 27 * 27) + e.toString());
		} 

		// clear the current chunk
		currentChunk = null;
	}

	/**
	 * Every stored holder also becomes a repeater item carrying its chunk index, so the full chunk
	 * can be rebuilt from the repeater list.
	 */
	public void addToChunkTS(SanJoseTSHolder holder) 
	{		
		// set last packet time
		touch(System.currentTimeMillis());
		
		// generate repeater items
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), holder);  
		repeaterSequence++;			
		synchronized (lock)
		{
			repeaterItems.add(repeaterHolder);
		}
		
		if (currentChunk != null)
		{
			byte[] block = holder.getBlock();

			// increment audio/video frame counts
			switch (holder.getType())
			{
				case 8:
					currentChunk.incAudioCount();
					break;
				case 9:
					currentChunk.incVideoCount();
					if (holder.isKey())
						currentChunk.incVideoKeyCount();
					break;
			}
	
			// The block is stored with the holder's offset and length; incDataSize adds the media
			// payload length, which the overhead stats compare with the stored size.
			currentChunk.addBlock(block, holder.getOffset(), holder.getLen());
	
			// add to the data size
			currentChunk.incDataSize(holder.getDataLen());
		}
	}

	/**
	 * Returns -1 while the repeater list is empty.
	 */
	public long getRepeaterLastSeqence() 
	{
		long sequence = -1;
		synchronized (lock)
		{
			int size = repeaterItems.size();
			if (size > 0)
			{
				SanJoseRepeaterHolder item = repeaterItems.get(size - 1);
				sequence =  item.getSequence();
			}	
		}
		return sequence;
	}

	/**
	 * A negative start copies everything. Otherwise the start index is the difference from the
	 * oldest held sequence: with the oldest at 100 and a start of 105, copying begins at index 5.
	 * A start older than the oldest held item copies nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> dst, long startSequence) 
	{
		synchronized (lock)
		{
			if (startSequence < 0)
			{
				dst.addAll(repeaterItems);
			}
			else
			{
				int size = repeaterItems.size();
				if (size > 0)
				{
					int startIndex = (int)(startSequence - repeaterItems.get(0).getSequence());
					if (startIndex >= 0)
					{
						for(int i = startIndex; i < size; i++)
							dst.add(repeaterItems.get(i));
					}
				}	
			}
		}
	}

	/**
	 * Called under the lock from endChunkTS.
	 */
	private final void trimChunks(int chunkId)
	{
		// keep a maximum number of chunks
		while (this.chunks.size() > this.maxChunkCount)
			this.chunks.remove(this.chunks.firstKey());

		// trim repeaterItems by repeaterChunkWindow based on chunkId
		int size = repeaterItems.size();
		// Removes items from the front only while they belong to old chunks. With chunkId 20 and a
		// window of 4, items with chunk id below 16 go, and removal stops at the first item that
		// is kept.
		while (size > 0)
		{
			SanJoseRepeaterHolder item = repeaterItems.get(0); 
			if (item.getChunkId() < (chunkId - repeaterChunkWindow))
				repeaterItems.remove(0);
			else 
				break;
			size--;
		}
		
		if (repeaterItems.size() > maxRepeaterItems)
			maxRepeaterItems = repeaterItems.size();
	}

	/**
	 * Returns null when the file name gives a negative index, the chunk is no longer stored, or
	 * parsing throws.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (chunkIndex >= 0)
			{
				synchronized (this.lock)
				{
					chunk = this.chunks.get(new Integer(chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 402 / 83) + e.toString());
		}
		return chunk;
	}

	/**
	 * With no chunks, firstKey throws; the exception is logged and {0, 0} is returned.
	 */
	public long[] getChunkRange()
	{
		long[] chunkRange = new long[2];
		try
		{
			synchronized (this.lock)
			{
	            chunkRange[0] = this.chunks.firstKey();
	            chunkRange[1] = this.chunks.lastKey();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 1229 / 243) + e.toString());
		}
		return chunkRange;
	}

	/**
	 * The long index is cast to int to match the map keys.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if (chunkIndex >= 0)
			{
				synchronized (this.lock)
				{
					chunk = this.chunks.get(new Integer((int)chunkIndex));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(-43 - 63, "") + e.toString());
		}
		return chunk;
	}
	
	/**
	 * Compares only the number of stored chunks; with the default minimum of 1, one finished chunk
	 * is enough.
	 */
	public boolean isPlaylistReady()
	{
		boolean playlistReady = false;
		synchronized (this.lock)
		{
			playlistReady = this.chunks.size() >= this.minReadyChunks;
		}
		return playlistReady;
	}

	public String getPlaylistStr()
	{
		String playlist = null;
		synchronized (this.lock)
		{
			playlist = this.playlist;
		}
		return playlist;
	}

	public String getPlaylistFragmentStr()
	{
		String playlistFragment = null;
		synchronized (this.lock)
		{
			playlistFragment = this.playlistFragment;
		}
		return playlistFragment;
	}

	/**
	 * Readers get the array built by the last rebuild; each rebuild replaces the object rather
	 * than changing it.
	 */
	public byte[] getABSTFullData()
	{
		byte[] abstData = null;
		synchronized (this.lock)
		{
			abstData = abstFullData.bytes;
		}
		return abstData;
	}

	public byte[] getABSTStartData()
	{
		byte[] abstData = null;
		synchronized (this.lock)
		{
			if (useFullAbstAsStart)
				abstData = abstFullData.bytes;
			else
				abstData = abstStartData.bytes;
		}
		return abstData;
	}
	
	public int getABSTBoostrapVersion()
	{
		int abstBootStrapVersion = -1;
		synchronized (this.lock)
		{
			abstBootStrapVersion = this.abstBootstrapVersion;
		}
		return abstBootStrapVersion;
	}
	
	public Object getLock()
	{
		return lock;
	}

	// create titled playlists
	public String getTitleStr()
	{
		return title;
	}
	
	public void setTitleStr(String s)
	{
		this.title = s;
	}
	
	/**
	 * Callers hold the lock. With no chunks nothing is rebuilt. Each rebuild advances
	 * abstSequence, which becomes the bootstrap version written into both boxes.
	 */
	private final void updateAbstAndPlaylist()
	{
		try
		{
			if (chunks.size() > 0)
			{
				// Bitrate is measured once, from the oldest stored chunk: 1250000 data bytes over
				// 10000 ms give 1250000*8*1000/10000 = 1000000 bits per second.
				if (this.measuredBitrate <= 0)
				{
					// measure bitrate - based on first chunk
					int chunkKey = this.chunks.firstKey();
					LiveStreamPacketizerSanJoseChunk firstChunk = this.chunks.get(chunkKey);
					long size = firstChunk.getDataSize(); 
					long duration = firstChunk.getDuration(); 
					if (size > 0 && duration > 0)
					{
						long bitrate = size * 8 * 1000 / duration;
						this.measuredBitrate = (int)bitrate;
					}
				}
					
				// build the playlist strings for this stream
				buildPlaylistStrings();
				
				// build ABST 
				abstSequence++;
				abstBootstrapVersion = abstSequence;
				abstFullData = buildAbstData(true, abstSequence);
				abstStartData = buildAbstData(false, abstSequence);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(894 / 242, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public static String xmlCleanStr(String s)
	{
		return s;
	}
	
	/**
	 * Builds one combined manifest from several packetizers. The bitrate list from the index is
	 * matched to streamNames by position, so their order and length must agree; on an exception
	 * the partial text built so far is returned.
	 */
	public static String getMultibitratePlaylistF4M(String title, IHTTPStreamerSanJoseIndex sanjoseIndex, List<String> streamNames, Map<String, LiveStreamPacketizerSanJose> livePacketizers)
	{
		String playlistStr = null;

		StringBuffer playlistBuff = new StringBuffer();
		try
		{
			int maxWidth = 0;
			int maxHeight = 0;
			int bitrateIndex = 0; 
			
			// get bitrate list
			List<Long> bitrates = sanjoseIndex.getBitrates();

			// get the max video dimensions 
	        for (String streamName: livePacketizers.keySet()) 
	        {
	        	LiveStreamPacketizerSanJose lp = livePacketizers.get(streamName);
				LiveStreamPacketizerSanJoseChunk latestChunk = null;
				MediaCodecInfoVideo vci = null;
				// Reads the newest chunk under that packetizer's own lock; packetizers with no
				// chunks or no video codec info are skipped.
				synchronized (lp.lock)
				{
					latestChunk = lp.chunks.isEmpty() ? null : lp.chunks.get(lp.chunks.lastKey());
					if (latestChunk == null)
						continue;
					vci = latestChunk.getCodecInfoVideo();
					if (vci == null)
						continue;
				}
				
				int width = 0;
				int height = 0;
				if (vci != null)
				{
					width = vci.getDisplayWidth();
					height = vci.getDisplayHeight();				
				}
				// Height is taken together with the widest stream, not as a separate maximum.
				if (width > maxWidth)
				{
					maxWidth = width;
					maxHeight = height;
				}
	        }
	    
	    	// start F4M
	        playlistBuff.append(Base64.insert("", 5 - -18));
	        playlistBuff.append(Base64.insert("", 40 - 6));
	        
	        // set info
			if (title != null)
				playlistBuff.append(Base64.insert("", 71 - 29) + xmlCleanStr(title) + Base64.insert("", 39 + 34) + "\n");
			if (maxWidth > 0 && maxHeight > 0)
			{
				playlistBuff.append(Base64.insert("", 577 / 167) + maxWidth + Base64.insert("", 102 + 51) + "\n");
				playlistBuff.append(Base64.insert("", 38 - -34) + maxHeight + Base64.insert("", 33 - -7) + "\n");
			}
					
			// add streams
			playlistBuff.append(FileChunk.getChars(11 * 23, ""));
			playlistBuff.append(FileChunk.getChars(5 * 23, ""));
			playlistBuff.append(Base64.insert("", 33 + 61));

			
			// iterate through the stream names
			int streamNameCount = streamNames.size();
			for(int i = 0; i < streamNameCount; i++)
			{
				String streamName = streamNames.get(i);
				LiveStreamPacketizerSanJose lp = livePacketizers.get(streamName);
				String f4mCatalogFrag = lp.getPlaylistFragmentStr();
				// append the fragment for this stream

				// add bitrate and bandwidth for template replacement
				long currentBitrate = bitrates.get(bitrateIndex);
				// Bandwidth is the bitrate divided by 1024 with a floor of 1: 1000000 gives 976.
				long currentBandwidth = currentBitrate/1024;
				if (currentBandwidth <= 0)
					currentBandwidth = 1;
				String strBitrate = currentBitrate + "";
				String strBandwidth = currentBandwidth + "";
				
				f4mCatalogFrag = f4mCatalogFrag.replace(FileChunk.getChars(48 - 59, ""), strBitrate);
				f4mCatalogFrag = f4mCatalogFrag.replace(FileChunk.getChars(30 + 17, ""), strBandwidth);
				f4mCatalogFrag = f4mCatalogFrag.replace(FileChunk.getChars(612 / 137, ""), strBitrate);
				
				playlistBuff.append(f4mCatalogFrag);							
				bitrateIndex++;
			}
			
			// close F4M
			playlistBuff.append(FileChunk.getChars(50 - 2, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(7 + 63, "") + e.toString());
			e.printStackTrace();
		}

		// get the playlist string
		playlistStr = playlistBuff.toString();
		
		return playlistStr;
	}
	
	// build the playlist and playlist fragment strings
	private final void buildPlaylistStrings()
	{
		StringBuffer playlistBuff = new StringBuffer();
		StringBuffer playlistFragmentBuff = new StringBuffer();
		
		try
		{
			byte metaData[] = null; 
			int metaDataStart = 0;
			int metaDataLen = 0;
			int width = 0;
			int height = 0;
			
			// get the metadata block of the first chunk
			SanJoseTSHolder metaDataHolder = getMetaDataChunk();
			if (metaDataHolder != null)
			{
				metaData = metaDataHolder.getBlock();
				// Drops the first 11 bytes and the last 4 bytes of the metadata block: a 100-byte
				// block at offset 0 gives bytes 11 to 95, which are Base64-encoded below.
				metaDataStart = metaDataHolder.getOffset() + 11;
				metaDataLen = metaDataHolder.getLen() - 15;
				
				int place = 0;
				if (metaData[metaDataStart + place] == 0) 
					place++;
			}						
			// find the video dimensions of the latest chunk
			{
				LiveStreamPacketizerSanJoseChunk latestChunk = this.chunks.get(this.chunks.lastKey());
				if (latestChunk != null)
				{
					MediaCodecInfoVideo vci = latestChunk.getCodecInfoVideo();
					if (vci != null)
					{
						width = vci.getDisplayWidth();
						height = vci.getDisplayHeight();				
					}
				}
			}

			String strHVCBase64 = null;
			if (metaData != null)
				strHVCBase64 = Base64.encodeBytes(metaData, metaDataStart, metaDataLen, Base64.DONT_BREAK_LINES); 

			String tokenStr = Base64.insert("", 49 - 10);
			
			// build the manifest
	        playlistBuff.append(FileChunk.getChars(51 * 49, ""));
	        playlistBuff.append(Base64.insert("", 223 / 35));
	        
	        // set info
			if (streamName != null)
			{
				playlistBuff.append(Base64.insert("", 21 * 31) + xmlCleanStr(streamName) + FileChunk.getChars(-29 - -25, "") + "\n");
			}
			if (width > 0 && height > 0)
			{
				playlistBuff.append(FileChunk.getChars(1717 / 252, "") + width + Base64.insert("", 59 * 53) + "\n");
				playlistBuff.append(Base64.insert("", 34 + 77) + height + FileChunk.getChars(53 * 17, "") + "\n");				
			}
					
			// add streams
			playlistBuff.append(FileChunk.getChars(53 * 3, ""));
			playlistBuff.append(Base64.insert("", 478 / 146));
			playlistBuff.append(FileChunk.getChars(860 / 154, ""));
			// Used where a bitrate is needed before any chunk has been measured.
			int defaultBitrate = 125000;
			if (measuredBitrate > 0)
				defaultBitrate = measuredBitrate;
			String dimensions = "";
			if (width > 0 && height > 0)
				dimensions = FileChunk.getChars(29 * 61, "") + width + FileChunk.getChars(-3 - -9, "") + height + Base64.insert("", 19 * 27);
			String bitrate = "";
			// The bitrate attribute is written in units of 1024 bits per second and only once a
			// bitrate has been measured.
			if (measuredBitrate > 0)
				bitrate = Base64.insert("", 446 / 92) + (measuredBitrate / 1024) + Base64.insert("", 22 + 23);
			
			playlistBuff.append(Base64.insert("", 27 * 23) + dimensions + bitrate + Base64.insert("", 381 / 65)
					+ Base64.insert("", 144 / 40).replace("", randomSuffix).replace(FileChunk.getChars(39 * 35, ""), defaultBitrate + "")
					+ Base64.insert("", 1449 / 238) + "\n");

			// add media codec data
			if (strHVCBase64 != null)
				playlistBuff.append(FileChunk.getChars(25 * 61, "") + strHVCBase64 + FileChunk.getChars(73 + 78, "") + "\n");
						
			playlistBuff.append(Base64.insert("", 53 * 25));
			playlistBuff.append(FileChunk.getChars(306 / 98, "") + tokenStr + Base64.insert("", 68 - 4)
					+ Base64.insert("", 117 - 93).replace("", defaultBitrate + "") + Base64.insert("", 381 / 118) + "\n");
			playlistBuff.append(Base64.insert("", 21 - 44));
			
			// Add fragment - this is used for multi-bitrate playlists
			playlistFragmentBuff.append(Base64.insert("", 4 + 63) + tokenStr + FileChunk.getChars(20 + 17, "")
					+ Base64.insert("", 76 + 61).replace("", "") + Base64.insert("", 41 * 49) + "\n");
			
			// set media element
			StringBuilder fragmentBuilder = new StringBuilder()
					.append(FileChunk.getChars(37 * 51, ""))
					.append(dimensions).append(Base64.insert("", 35 * 39))
					.append(FileChunk.getChars(11 * 51, "")).append(FileChunk.getChars(17 * 33, ""));
			String fragmentTail = FileChunk.getChars(71 + 108, "").replace("", randomSuffix);
			String token = FileChunk.getChars(41 * 3, "");
			playlistFragmentBuff.append(fragmentBuilder.append(fragmentTail.replace(token, token)).append(Base64.insert("", 18 + 104)).append("\n").toString());

			if (strHVCBase64 != null)
				playlistFragmentBuff.append(FileChunk.getChars(37 * 29, "") + strHVCBase64 + Base64.insert("", 27 * 17) + "\n");
			playlistFragmentBuff.append(Base64.insert("", 61 * 5));
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 11 - 34) + e.toString());
			e.printStackTrace();
		}

		synchronized (lock)
		{
			this.playlist = playlistBuff.toString();
			this.playlistFragment = playlistFragmentBuff.toString();
		}
	}
	
	/**
	 * Writes an ABST box containing one ASRT and one AFRT box. Each box starts with a 4-byte size
	 * placeholder that writeAtomSize fills in once its content is written, inner boxes first.
	 * firstNext widens the fragment window by one chunk. Chunk keys are taken to run without gaps
	 * from the oldest key.
	 */
	private final ABSTData buildAbstData(boolean firstNext, int abstSequence)
	{
		ABSTData abstData = null;
		SanJoseRandomAccessBuffer abstBuffer = null;

		long firstChunkIndex = -1;
		long lastChunkIndex = -1;

		try
		{
			// add only if we have at least one item
			int chunkCount = this.chunks.size();
			if (chunkCount > 0)
			{
				// ABST/ASRT/AFRT config data 
				int quality = 1;
				String title = this.title;
				String abstQualityEntry = Base64.insert("", -26 - 15);
				String drmData = "";
				String metaData = "";
				String segRunFragName = "";
				String qualityEntry = "";

				// Position of the first listed chunk within the stored ones: 10 chunks and a
				// window of 4 give position 6, or 5 when firstNext is set, never below 0.
				int firstChunk = chunkCount - this.abstChunkWindow;
				if (firstNext)
					firstChunk = chunkCount - (this.abstChunkWindow + 1);
				if (firstChunk < 0)
					firstChunk = 0;

				LiveStreamPacketizerSanJoseChunk firstChunkData = this.chunks.get(this.chunks.firstKey());

				int firstChunkStartIndex = firstChunkData.getChunkIndex();
				int frtLength = chunkCount - firstChunk; 

				// calculate ABST box size
				int abstLength = 0;
				abstLength += 8;		// box header
				abstLength += 4;		// version/flags
				abstLength += 4;		// bootstrapInfo version 
				abstLength += 1;		// profile/live/update flags
				abstLength += 4;		// time scale
				abstLength += 8;		// CurrentMediaTime
				abstLength += 8;		// SmpteTimeCodeOffset
				abstLength += SanJoseUtilities.getABSTStringLength(title);
				abstLength += 1;
				abstLength += 1;
				abstLength += 1;
				abstLength += SanJoseUtilities.getABSTStringLength(abstQualityEntry) + SanJoseUtilities.getABSTStringLength(drmData)
						+ SanJoseUtilities.getABSTStringLength(metaData);
				abstLength += 1;

				// calculate ASRT box size
				abstLength += 8;
				abstLength += 4;
				abstLength += 1;
				abstLength += SanJoseUtilities.getABSTStringLength(segRunFragName);
				abstLength += 4;
				abstLength += quality * 8;
				abstLength += 1;

				// calculate AFRT box size
				abstLength += 8;
				abstLength += 4;
				abstLength += 4;
				abstLength += 1;
				abstLength += SanJoseUtilities.getABSTStringLength(qualityEntry);
				abstLength += 4;
                // Each fragment run entry is 16 bytes: a 4-byte index, an 8-byte timestamp and a
                // 4-byte duration.
                abstLength += 16 * frtLength;
				
				abstBuffer = new SanJoseRandomAccessBuffer(abstLength);
								
				byte[] byte1 = new byte[4];
				byte[] byte8 = new byte[8];

				// write abst start
				long sABST = abstBuffer.getFilePointer();
				abstBuffer.write(byte1);
				abstBuffer.write(FileChunk.getChars(673 / 131, "").getBytes());
				
				// set version/flags 
				BufferUtils.longToByteArray(1, byte1, 0, 1);
				abstBuffer.write(byte1, 0, 1);
				BufferUtils.longToByteArray(0, byte1, 0, 3);
				abstBuffer.write(byte1, 0, 3);
				
				// write bootstrapInfo version 
				BufferUtils.intToByteArray(abstSequence, byte1, 0, 4);
				abstBuffer.write(byte1);

	            // write bootstrapInfoProfile : profileFlags(2 bits), live(1 bit), update(1 bit), reserved(4bits)
				int profileFlags = 0;
				int live = (1 << 5);
				int update = (1 << 0);
				// With profile 0, the live bit (32) and the update bit (1), this byte is 33.
				BufferUtils.intToByteArray((profileFlags << 6) + live + update, byte1, 0, 1);
				abstBuffer.write(byte1, 0, 1);

				// write time scale
				int timeScale = 1000;
				BufferUtils.longToByteArray(timeScale, byte8, 0, 4);
				abstBuffer.write(byte8, 0, 4);

				// write CurrentMediaTime
				long CurrentMediaTime = 5000;
				LiveStreamPacketizerSanJoseChunk firstChunkInfo = this.chunks.get(new Integer(firstChunkStartIndex + firstChunk));
				if (firstChunkInfo != null)
					CurrentMediaTime = firstChunkInfo.getStartTimecode();
				BufferUtils.longToByteArray(CurrentMediaTime, byte8, 0, 8);
				abstBuffer.write(byte8);

				// write SmpteTimeCodeOffset 			
				BufferUtils.longToByteArray(0, byte8, 0, 8);
				abstBuffer.write(byte8);

				// movie identifier 
				abstBuffer.write(title.getBytes());
				abstBuffer.write(0);
				
				// server entries
				abstBuffer.write(1);
				abstBuffer.write(0);

				// quality entries
				abstBuffer.write(1);
				abstBuffer.write(abstQualityEntry.getBytes());
				abstBuffer.write(0);

				// drm data and meta data
				abstBuffer.write(drmData.getBytes());
				abstBuffer.write(0);
				abstBuffer.write(metaData.getBytes());
				abstBuffer.write(0);

				// asrt count
				abstBuffer.write(1);

				// write the ASRT box
				long sASRT = abstBuffer.getFilePointer();
				abstBuffer.write(byte1);
				abstBuffer.write(Base64.insert("", 19 * 5).getBytes());

				// set version/flags 
				BufferUtils.longToByteArray(1, byte1, 0, 1);
				abstBuffer.write(byte1, 0, 1);
				BufferUtils.longToByteArray(update != 0 ? 1 : 0, byte1, 0, 3);
				abstBuffer.write(byte1, 0, 3);

				// set the ASRT quality segment runs
				abstBuffer.write(1);
				abstBuffer.write(segRunFragName.getBytes());
				abstBuffer.write(0);
				BufferUtils.longToByteArray(quality, byte1, 0, 4);
				abstBuffer.write(byte1);
				int segmentNumber = 1;
				// With quality fixed at 1, a single segment run is written: segment 1 with
				// 0xFFFFFFFF fragments per segment.
				for (int i = 0; i < quality; i++)
				{
					BufferUtils.longToByteArray(segmentNumber, byte1, 0, 4);
					abstBuffer.write(byte1);
					BufferUtils.longToByteArray(0xFFFFFFFFl, byte1, 0, 4);
					abstBuffer.write(byte1);
					segmentNumber++;
				}
								
				// update ASRT length
				abstBuffer.writeAtomSize(sASRT);

				// afrt count
				abstBuffer.write(1);

				//-----
				// Done with the ASRT - write the AFRT Box
				long sAFRT = abstBuffer.getFilePointer();
				abstBuffer.write(byte1);
				abstBuffer.write(Base64.insert("", 1 + 69).getBytes());

				// set version/flags 
				BufferUtils.longToByteArray(1, byte1, 0, 1);
				abstBuffer.write(byte1, 0, 1);
				BufferUtils.longToByteArray(update != 0 ? 1 : 0, byte1, 0, 3);
				abstBuffer.write(byte1, 0, 3);
				
				// afrt timescale
				BufferUtils.longToByteArray(timeScale, byte1, 0, 4);		// timeScale
				abstBuffer.write(byte1, 0, 4);

				// quality list 
				abstBuffer.write(quality);
				abstBuffer.write(qualityEntry.getBytes());
				abstBuffer.write(0);

				//Fragment Run Table Entry Count
				BufferUtils.longToByteArray(frtLength, byte1, 0, 4);
				abstBuffer.write(byte1);

            	// get the fragment run table entries 
            	for(int chunkId = firstChunk; chunkId < chunkCount; chunkId++)
            	{
	            	// Map key of the entry: if the oldest key is 21 and the position is 6, the
	            	// entry is for chunk 27.
	            	int chunkIndex = firstChunkStartIndex + chunkId;

					//track the first and last chunkId as reported 
					if (firstChunkIndex < 0)
						firstChunkIndex = chunkIndex;
					lastChunkIndex = chunkIndex;

					LiveStreamPacketizerSanJoseChunk chunkInfo = this.chunks.get(new Integer(chunkIndex));
					long duration = chunkInfo.getDuration();
					long timestamp = chunkInfo.getStartTimecode();
					
					BufferUtils.longToByteArray(chunkIndex, byte1, 0, 4);
					abstBuffer.write(byte1);
					BufferUtils.longToByteArray(timestamp, byte8, 0, 8);
					abstBuffer.write(byte8);
					BufferUtils.longToByteArray(duration, byte1, 0, 4);
					abstBuffer.write(byte1);
					
					// update pointers to current chunk
					timestamp = timestamp + duration;
            	}
			
				// update AFRT length
				abstBuffer.writeAtomSize(sAFRT);
			
				//-----
				// Done with the AFRT - update the ABST Box length
				abstBuffer.writeAtomSize(sABST);
				
				// close the buffer
				abstBuffer.close();				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 323 / 87) + e.toString());
			e.printStackTrace();
		}
		
		// A null result can only occur when no buffer was created, either because there were no
		// chunks or because the code threw before allocating it.
		if (abstBuffer != null)
		{
			abstData = new ABSTData();
			abstData.bytes = abstBuffer.toArray();
			abstData.firstChunkIndex = firstChunkIndex;
			abstData.lastChunkIndex = lastChunkIndex;
		}
		return abstData;
	}
	
	/**
	 * The encoded box bytes plus the first and last chunk indexes written into its fragment table,
	 * both -1 when none were written.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}

	/**
	 * Returns the metadata holder of the oldest stored chunk, or null when there are no chunks or
	 * that chunk has no metadata.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder metaDataHolder = null;
		synchronized (this.lock) 
		{
			if (this.chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = this.chunks.get(this.chunks.firstKey());
				if (chunk != null)
				{
					SanJoseTSHolder cmetaDataHolder = chunk.getMetaDataHolder();
					if (cmetaDataHolder != null)
						metaDataHolder = cmetaDataHolder;
				}
			}
		}
		return metaDataHolder;
	}
	
	/**
	 * Video profile from the oldest stored chunk's codec info, or 0 when it is not available.
	 */
	public int getProfileIDC()
	{
		int proifleIDC = 0;
		synchronized (this.lock) 
		{
			if (this.chunks.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = this.chunks.get(this.chunks.firstKey());
				if (chunk != null)
				{
					MediaCodecInfoVideo vInfo = chunk.getCodecInfoVideo();
					if (vInfo != null)
						proifleIDC = vInfo.getVideoProfile();
				}
			}
		}
		return proifleIDC;
	}
	
	public int getDebugRepeaterItemsSize()
	{
		return maxRepeaterItems;
	}
}
