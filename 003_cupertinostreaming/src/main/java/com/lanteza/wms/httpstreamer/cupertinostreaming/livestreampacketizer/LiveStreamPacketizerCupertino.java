/*
 * Turns one live media stream into numbered, short segments and the playlist text that lists them,
 * for a main rendition and, optionally, a separate audio-only rendition. Incoming packets go to a
 * CupertinoPacketHandler, which calls back into startChunk, addToChunk and endChunk on the chunk
 * writer. Converted blocks pass through sortTS/sortAudioTS, which interleave audio and video by
 * timecode. They then go through encryptTS/encryptAudioTS, which hold one block back so the
 * encryptor can tell the final block of a chunk. Finished chunks are kept in sorted maps, trimmed
 * to a cap, and turned into playlist strings. Every step is also appended to a sequence-numbered
 * repeater list that other readers can fetch from a given sequence id. Three locks split the
 * shared state: chunkLock for the maps, repeater list and bitrate windows, playlistLock for the
 * published strings, and encLock for the key info and encryptors.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Also implements ICupertinoChunkWriter, and by default the instance is its own chunk writer, so
 * the packet handler's chunk callbacks land on the methods below.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Output formats for a chunk. They are chosen per chunk in startChunk, stored on each chunk,
	 * and decide how addToChunk packages audio and data packets.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	public static final String STREAMMODE_TS_FILEEXTENSION = "";
	public static final String STREAMMODE_MP3_FILEEXTENSION = "";
	public static final String STREAMMODE_AAC_FILEEXTENSION = "";

	/**
	 * Defaults that init may override. Chunk maps keep at most MAXCHUNKCOUNT chunks, playlists
	 * list the newest PLAYLISTCHUNKCOUNT of them, and repeater entries are kept for
	 * REPEATERCHUNKCOUNT chunks behind the newest one.
	 */
	public static final int MAXCHUNKCOUNT = 10;
	public static final int MAXCHUNKLOGCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int REPEATERCHUNKCOUNT = 3;

	/**
	 * Target chunk length and tolerance, in milliseconds. The target also seeds the playlist's
	 * maximum-duration value and is the divisor for the metadata overhead in the bitrate getters.
	 */
	public static final int CHUNKDURATIONTARGET = 10000;
	public static final int CHUNKDURATIONTOLERANCE = 500;

	public static final int PLAYSTARTTOLERANCE = 500;

	public static final int AUDIOGROUPCOUNT = 3;

	/**
	 * Milliseconds handed to the packet handler as its codec wait time; this class does not use it
	 * directly.
	 */
	public static final int WAITFORCODECTIME = 8000;

	private int maxChunkCount = MAXCHUNKCOUNT;
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;

	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;

	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;

	private boolean forceH264Baseline = false;
	private boolean audioOnly = false;

	/**
	 * A negative value means no AAC profile is forced; init logs the profile only when the value
	 * is zero or more.
	 */
	private int forceAACProfile = -1;

	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;

	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;

	private String encKeyUrlPrefix = null;
	private boolean encryptionEnabled = false;

	private String repeaterKey = null;

	private boolean useChunkUriPrefix = true;
	private boolean logDataOverhead = false;

	private String titleStr = "";
	private boolean cacheable = false;
	private boolean enableDataEvents = true;
	private boolean assumeStreamHasVideo = false;
	private boolean onChunkStartResetCounter = false;

	/**
	 * Guards videoChunkMap, audioChunkMap, repeaterItems and both bitrate calculators. The
	 * playlist builders are only called while this lock is held.
	 */
	private Object chunkLock = new Object();
	/**
	 * Keyed by chunk index. Because the map is sorted, firstKey() is the oldest chunk kept, which
	 * trimming removes first and the playlist builders use as their base index.
	 */
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunkMap = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunkMap = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	/**
	 * Incremented at the start of every chunk, so the first chunk gets index 1. The same value is
	 * used as the key rotation point and the encryptor seed.
	 */
	private int chunkSequence = 0;
	private int chunkEndCount = 0;

	String playlistStr = FileChunk.getChars(1018 / 200, "");
	String codecsStr = null;
	String resolutionStr = null;

	String playlistAudioStr = FileChunk.getChars(85 + 70, "");
	String codecsAudioStr = null;

	/**
	 * Guards the published playlist, codecs and resolution strings. getPlaylistLock exposes it so
	 * a caller can read several of them as one consistent set.
	 */
	private Object playlistLock = new Object();

	/**
	 * Makes the key restore in startChunkTS/startChunkAudioTS with reset true run only once for
	 * the life of this instance.
	 */
	private boolean encKeyInitialized = false;

	/**
	 * Does the actual packaging of packets into segment bytes. It is configured once in init, so
	 * later setter calls on this class do not reach it.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();

	/**
	 * Replaced with a fresh, reconfigured instance by internalResetStream.
	 */
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	/**
	 * Next sequence number for a repeater entry. Every add to repeaterItems takes the current
	 * value and then increments it, so the list holds consecutive numbers and getRepeaterItems can
	 * index into it by subtraction.
	 */
	private long repeaterSequence = 0L;
	/**
	 * Ordered log of chunk starts, blocks, ends, codec changes and resets. Only trimVideoChunks
	 * removes entries, and only from the front.
	 */
	private List<CupertinoRepeaterHolder> repeaterItems = new ArrayList<CupertinoRepeaterHolder>();

	/**
	 * Stay -1 until the first startChunk. sortTS only interleaves audio and video once both
	 * videoTrackIndex and trackType are set.
	 */
	private int videoStreamMode = -1;
	private int audioStreamMode = -1;
	private int videoTrackIndex = -1;
	private int trackType = -1;

	/**
	 * The chunks being filled right now. They are null between endChunk and the next startChunk,
	 * and after resetStream.
	 */
	private LiveStreamPacketizerCupertinoChunk currentVideoChunk = null;
	private LiveStreamPacketizerCupertinoChunk currentAudioChunk = null;

	private MediaCodecInfoVideo lastCodecInfoVideo = null;
	private MediaCodecInfoAudio lastCodecInfoAudio = null;
	/**
	 * Codec info of the last finished audio-only chunk. It is compared against the next one so
	 * that chunk is flagged when the audio codec changes.
	 */
	private MediaCodecInfoAudio lastAudioChunkCodecInfoAudio = null;

	/**
	 * Guards encryptionInfo and both encryptors. Java locks are reentrant, so methods that already
	 * hold it can still call applyEncRepeaterKey.
	 */
	private Object encLock = new Object();
	private CupertinoEncInfo encryptionInfo = null;
	private CupertinoEncryptor videoEncryptor = null;
	private CupertinoEncryptor audioEncryptor = null;
	/**
	 * Each holds the one block that has been received but not yet written. It waits so the next
	 * call to the encrypt method can tell whether it is the final block of the chunk.
	 */
	private CupertinoTSHolder pendingVideoTS = null;
	private CupertinoTSHolder pendingAudioTS = null;
	/**
	 * Per-kind queues that sortTS drains in timecode order. They are cleared on reset.
	 */
	private List<CupertinoTSHolder> pendingVideoHolders = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> pendingAudioHolders = new ArrayList<CupertinoTSHolder>();

	/**
	 * Sliding-window byte-rate estimates, fed once per finished chunk under chunkLock.
	 */
	private BitrateCalculator videoBitrateCalc = new BitrateCalculator();
	private BitrateCalculator audioBitrateCalc = new BitrateCalculator();

	/**
	 * Metadata frames written at the start (header) and end (footer) of each main or audio-only
	 * chunk when data events are on. They are returned live by the getters at the bottom of the
	 * class.
	 */
	private ID3Frames id3Header = new ID3Frames();
	private ID3Frames id3Footer = new ID3Frames();
	private ID3Frames id3HeaderAudio = new ID3Frames();
	private ID3Frames id3FooterAudio = new ID3Frames();

	/**
	 * Handed to the packet handler in configurePacketHandler. Replacing it with setChunkWriter
	 * only takes effect at the next configurePacketHandler call, which happens in
	 * internalResetStream.
	 */
	private ICupertinoChunkWriter chunkWriter = this; 
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;

	/**
	 * Largest chunk duration in milliseconds seen by each playlist builder. It persists between
	 * builds, and -1 means not yet set.
	 */
	private long maxVideoChunkDuration = -1;
	private long maxAudioChunkDuration = -1;

	private IHTTPStreamerApplicationContext httpStreamerContext = null;
	
	/**
	 * Inserted into every chunk URI the playlists emit. init replaces it with a random 8-character
	 * value when that option is set.
	 */
	private String randomSuffix = FileChunk.getChars(51 - 5, "");

	/**
	 * Resolves the chunk target without an instance. It starts at CHUNKDURATIONTARGET and then
	 * checks four property lookups in turn, each using the value so far as its default, so the
	 * last lookup that finds its key wins. For example, if the stream sets 6000 and the
	 * application sets 4000 under the third key, the result is 4000. Assumes appInstance and its
	 * application properties are non-null; stream properties are optional.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
	{
		WMSProperties appProperties = appInstance.getLiveStreamPacketizerProperties();
		WMSProperties streamProperties = null;
		LiveStreamPacketizerItem streamItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
		if (streamItem != null)
			streamProperties = streamItem.getProperties();

		int chunkDurationTarget = CHUNKDURATIONTARGET;
		if (streamProperties != null)
			chunkDurationTarget = streamProperties.getPropertyInt(FileChunk.getChars(1151 / 207, ""), chunkDurationTarget);
		chunkDurationTarget = appProperties.getPropertyInt(FileChunk.getChars(11 - 47, ""), chunkDurationTarget);
		if (streamProperties != null)
			chunkDurationTarget = streamProperties.getPropertyInt(FileChunk.getChars(23 * 3, ""), chunkDurationTarget);
		chunkDurationTarget = appProperties.getPropertyInt(Base64.insert("", 799 / 168), chunkDurationTarget);

		return chunkDurationTarget;
	}

	@Override
	public void init(String uniqueId, String instanceName, IApplicationInstance appInstance, LiveStreamPacketizerItem streamDef)
	{
		// The base class must be initialized first, because getProperties, getContextStr and
		// appInstance below depend on it.
		super.init(uniqueId, instanceName, appInstance, streamDef);

		// Stored so both playlist builders can read the target version from it; if it is not the
		// expected context type, they fall back to the default version.
		httpStreamerContext = appInstance.getHTTPStreamerApplicationContext(FileChunk.getChars(125 - 96, ""), true);

		WMSProperties liveStreamPacketizerProperties = getProperties();
		WMSProperties appInstanceProperties = appInstance.getProperties();
		WMSProperties httpStreamerProperties = appInstance.getHTTPStreamerProperties();

		// Each option is read from up to two keys and sometimes from two property sets. Each call
		// passes the current value as its default, so the later lookup overrides the earlier one
		// only when its key is present.
		titleStr = liveStreamPacketizerProperties.getPropertyStr(Base64.insert("", 18 - 58), titleStr);
		useChunkUriPrefix = liveStreamPacketizerProperties.getPropertyBoolean(FileChunk.getChars(527 / 139, ""), useChunkUriPrefix);
		useChunkUriPrefix = liveStreamPacketizerProperties.getPropertyBoolean(Base64.insert("", 123 + 108), useChunkUriPrefix);
		useChunkUriPrefix = appInstanceProperties.getPropertyBoolean(Base64.insert("", -71 + 80), useChunkUriPrefix);
		useChunkUriPrefix = appInstanceProperties.getPropertyBoolean(Base64.insert("", 118 + 82), useChunkUriPrefix);

		maxChunkCount = liveStreamPacketizerProperties.getPropertyInt(Base64.insert("", 761 / 135), maxChunkCount);
		maxChunkCount = liveStreamPacketizerProperties.getPropertyInt(Base64.insert("", 344 / 76), maxChunkCount);
		maxChunkLogCount = liveStreamPacketizerProperties.getPropertyInt(FileChunk.getChars(11 * 3, ""), maxChunkLogCount);
		maxChunkLogCount = liveStreamPacketizerProperties.getPropertyInt(Base64.insert("", -59 - -11), maxChunkLogCount);
		playlistChunkCount = liveStreamPacketizerProperties.getPropertyInt(FileChunk.getChars(7 * 55, ""), playlistChunkCount);
		playlistChunkCount = liveStreamPacketizerProperties.getPropertyInt(FileChunk.getChars(63 * 41, ""), playlistChunkCount);
		repeaterChunkCount = liveStreamPacketizerProperties.getPropertyInt(Base64.insert("", -19 - -64), repeaterChunkCount);
		repeaterChunkCount = liveStreamPacketizerProperties.getPropertyInt(FileChunk.getChars(4 + 98, ""), repeaterChunkCount);
		chunkDurationTarget = liveStreamPacketizerProperties.getPropertyInt(FileChunk.getChars(47 * 55, ""), chunkDurationTarget);
		chunkDurationTarget = liveStreamPacketizerProperties.getPropertyInt(FileChunk.getChars(1277 / 221, ""), chunkDurationTarget);
		chunkDurationTolerance = liveStreamPacketizerProperties.getPropertyInt(Base64.insert("", 123 + 55), chunkDurationTolerance);
		chunkDurationTolerance = liveStreamPacketizerProperties.getPropertyInt(Base64.insert("", 780 / 157), chunkDurationTolerance);
		waitForCodecTime = liveStreamPacketizerProperties.getPropertyInt(FileChunk.getChars(61 * 39, ""), waitForCodecTime);
		waitForCodecTime = liveStreamPacketizerProperties.getPropertyInt(FileChunk.getChars(105 - 98, ""), waitForCodecTime);
		maxSaveHolderSize = liveStreamPacketizerProperties.getPropertyInt(Base64.insert("", 59 * 53), maxSaveHolderSize);
		maxSaveHolderSize = liveStreamPacketizerProperties.getPropertyInt(FileChunk.getChars(-33 - 56, ""), maxSaveHolderSize);
		maxChunkKeyCount = liveStreamPacketizerProperties.getPropertyInt(FileChunk.getChars(119 - 91, ""), maxChunkKeyCount);
		maxChunkKeyCount = liveStreamPacketizerProperties.getPropertyInt(Base64.insert("", -38 - -14), maxChunkKeyCount);
		chunkBreakOnPTS = liveStreamPacketizerProperties.getPropertyBoolean(FileChunk.getChars(978 / 143, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = liveStreamPacketizerProperties.getPropertyBoolean(Base64.insert("", 33 * 55), chunkBreakOnPTS);
		assumeStreamHasVideo = liveStreamPacketizerProperties.getPropertyBoolean(FileChunk.getChars(110 + 56, ""), assumeStreamHasVideo);
		packetSortTime = liveStreamPacketizerProperties.getPropertyInt(Base64.insert("", 3 * 39), packetSortTime);
		packetSortTime = liveStreamPacketizerProperties.getPropertyInt(Base64.insert("", 41 * 15), packetSortTime);

		// The HTTP-streamer properties are read last, so they override the packetizer-level choice
		// when set.
		forceH264Baseline = liveStreamPacketizerProperties.getPropertyBoolean(FileChunk.getChars(-55 - 15, ""), forceH264Baseline);
		forceH264Baseline = liveStreamPacketizerProperties.getPropertyBoolean(FileChunk.getChars(-42 - 48, ""), forceH264Baseline);
		forceH264Baseline = httpStreamerProperties.getPropertyBoolean(Base64.insert("", 1371 / 199), forceH264Baseline);
		forceH264Baseline = httpStreamerProperties.getPropertyBoolean(Base64.insert("", 3 * 9), forceH264Baseline);

		audioOnly = liveStreamPacketizerProperties.getPropertyBoolean(FileChunk.getChars(-42 - 37, ""), audioOnly);
		audioOnly = httpStreamerProperties.getPropertyBoolean(FileChunk.getChars(1063 / 232, ""), audioOnly);

		forceAACProfile = liveStreamPacketizerProperties.getPropertyInt(FileChunk.getChars(46 - -48, ""), forceAACProfile);
		forceAACProfile = liveStreamPacketizerProperties.getPropertyInt(FileChunk.getChars(540 / 97, ""), forceAACProfile);

		debugAACTimecodes = liveStreamPacketizerProperties.getPropertyBoolean(FileChunk.getChars(33 * 51, ""), debugAACTimecodes);
		debugAACTimecodes = liveStreamPacketizerProperties.getPropertyBoolean(Base64.insert("", -7 - 18), debugAACTimecodes);
		debugMP3Timecodes = liveStreamPacketizerProperties.getPropertyBoolean(Base64.insert("", 57 * 27), debugMP3Timecodes);
		debugMP3Timecodes = liveStreamPacketizerProperties.getPropertyBoolean(FileChunk.getChars(19 + 113, ""), debugMP3Timecodes);

		logDataOverhead = liveStreamPacketizerProperties.getPropertyBoolean(FileChunk.getChars(384 / 108, ""), logDataOverhead);

		cacheable = liveStreamPacketizerProperties.getPropertyBoolean(Base64.insert("", 24 + 27), cacheable);
		cacheable = liveStreamPacketizerProperties.getPropertyBoolean(Base64.insert("", 49 * 61), cacheable);

		audioGroupCount = liveStreamPacketizerProperties.getPropertyInt(FileChunk.getChars(1664 / 243, ""), audioGroupCount);
		audioGroupCount = liveStreamPacketizerProperties.getPropertyInt(FileChunk.getChars(-31 - 25, ""), audioGroupCount);

		encKeyUrlPrefix = liveStreamPacketizerProperties.getPropertyStr(FileChunk.getChars(405 / 113, ""), encKeyUrlPrefix);
		encKeyUrlPrefix = appInstanceProperties.getPropertyStr(Base64.insert("", 11 * 9), encKeyUrlPrefix);
		encryptionEnabled = liveStreamPacketizerProperties.getPropertyBoolean(Base64.insert("", -44 - 56), encryptionEnabled);
		encryptionEnabled = appInstanceProperties.getPropertyBoolean(FileChunk.getChars(-66 - -8, ""), encryptionEnabled);
		repeaterKey = liveStreamPacketizerProperties.getPropertyStr(FileChunk.getChars(21 * 53, ""), repeaterKey);
		repeaterKey = appInstanceProperties.getPropertyStr(Base64.insert("", 39 * 19), repeaterKey);

		enableDataEvents = liveStreamPacketizerProperties.getPropertyBoolean(FileChunk.getChars(436 / 65, ""), enableDataEvents);
		enableDataEvents = appInstanceProperties.getPropertyBoolean(Base64.insert("", 13 * 21), enableDataEvents);
		onChunkStartResetCounter = liveStreamPacketizerProperties.getPropertyBoolean(FileChunk.getChars(631 / 102, ""), onChunkStartResetCounter);
		onChunkStartResetCounter = appInstanceProperties.getPropertyBoolean(FileChunk.getChars(633 / 103, ""), onChunkStartResetCounter);

		// When set, the random suffix is a fixed prefix plus HTTPStreamerUtils.getRandomString(8),
		// so chunk URIs differ between instances of the same stream.
		boolean randomizePlaylistSuffix = liveStreamPacketizerProperties.getPropertyBoolean(FileChunk.getChars(63 - -57, ""), false);
		if (randomizePlaylistSuffix)
			randomSuffix = Base64.insert("", 921 / 251) + HTTPStreamerUtils.getRandomString(8);

		// Must come after all the property reads so the handler gets the final values;
		// tsPacketizer is configured just after for the same reason.
		configurePacketHandler();

		tsPacketizer.setForceH264BaselineProfile(forceH264Baseline);
		tsPacketizer.setForceAACProfile(forceAACProfile);
		tsPacketizer.setEnableDataEvents(enableDataEvents);

		String contextStr = this.getContextStr();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(58 - 2, "") + contextStr + Base64.insert("", 97 + 114) + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(231 / 75, "") + contextStr + Base64.insert("", 36 + 99) + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 5 * 7) + contextStr + FileChunk.getChars(8 - -42, "") + audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 29 * 35) + contextStr + FileChunk.getChars(960 / 224, "") + playlistChunkCount);
		if (forceH264Baseline)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 489 / 106) + contextStr + Base64.insert("", 1190 / 184));
		if (forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 119 - 77) + contextStr + FileChunk.getChars(55 * 31, "") + AACUtils.profileObjectTypeToString(forceAACProfile));
		if (randomizePlaylistSuffix)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(63 - 18, "") + contextStr + Base64.insert("", 43 * 19) + randomSuffix);

		// Key info comes from exactly one source. If encryption is enabled, a module callback
		// fills a new info object and it is kept only if valid. Otherwise, if a key URL prefix is
		// set, a key is taken from the host context. Otherwise, a lookup utility is used. In each
		// case encryptionInfo stays null when the source yields nothing.
		if (encryptionEnabled)
		{
			CupertinoEncInfo newEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, uniqueId, newEncInfo, -1L, 1);
			if (newEncInfo.isValid())
			{
				synchronized (encLock)
				{
					encryptionInfo = newEncInfo;
				}
			}
		}
		else if (encKeyUrlPrefix != null)
		{
			// A null result leaves encryptionInfo null, so chunks are written unencrypted.
			byte[] bytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, uniqueId);
			if (bytes != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, uniqueId, bytes);

				String encUrl = encKeyUrlPrefix;
				if (!encUrl.endsWith(""))
					encUrl += "";

				// The key URL is the prefix followed by the application name, instance name and
				// the URL-encoded unique id, with the fixed strings shown between them.
				encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(uniqueId) + FileChunk.getChars(-43 - 24, "");

				synchronized (encLock)
				{
					// The hex form and the raw bytes are stored together. The info is marked
					// internal so it can be told apart from info supplied by a module.
					encryptionInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(bytes), bytes, encUrl);
					encryptionInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo newEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, uniqueId);
			if (newEncInfo != null)
			{
				synchronized (encLock)
				{
					encryptionInfo = newEncInfo;
				}
			}
		}

		// Read under the lock into a local so the checks and logging below see one value, even if
		// another thread swaps the info.
		CupertinoEncInfo tmpEncInfo = null;
		synchronized(encLock)
		{
			tmpEncInfo = encryptionInfo;
		}
		
		if(tmpEncInfo != null)
		{
			// Only reached with non-null info, which applyEncRepeaterKey needs because it
			// dereferences encryptionInfo.
			applyEncRepeaterKey();
			
			if (tmpEncInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 78 + 22) + contextStr + FileChunk.getChars(83 - 27, "") + tmpEncInfo.getEncKey().substring(28));
			if (tmpEncInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(-48 - 13, "") + contextStr + Base64.insert("", 1014 / 202) + tmpEncInfo.getEncUrl());
		}
	}

	/**
	 * When a repeater key is configured, derives the repeater form of the current key and stores
	 * it on the info, so repeater entries can carry it. It does nothing when there is no repeater
	 * key or the derivation returns null. Callers must ensure encryptionInfo is non-null.
	 */
	private final void applyEncRepeaterKey()
	{
		synchronized(encLock)
		{
			byte[] repeaterBytes = null;
			if(repeaterKey != null)
				repeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encryptionInfo.getEncKeyBytes(), repeaterKey);
			if(repeaterBytes != null)
				encryptionInfo.setEncRepeaterBytes(repeaterBytes);
		}
	}

	/**
	 * Closes and drops both encryptors under encLock. It runs at every chunk end and on reset, so
	 * a new chunk always starts with new encryptors from initEncryptors.
	 */
	private final void closeEncryptors()
	{
		synchronized (encLock)
		{
			if (videoEncryptor != null)
				videoEncryptor.close();
			videoEncryptor = null;

			if (audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}
	}

	/**
	 * Creates encryptors only when the info is present and valid, so invalid info yields plain
	 * chunks. The audio encryptor exists only in audio-only mode. startChunk passes the chunk
	 * sequence number here, not a media timecode, and it is narrowed to int.
	 */
	private final void initEncryptors(long timecode)
	{
		synchronized (encLock)
		{
			if (encryptionInfo != null && encryptionInfo.isValid())
			{
				videoEncryptor = new CupertinoEncryptor();
				videoEncryptor.init(encryptionInfo, (int)timecode);

				if (audioOnly)
				{
					audioEncryptor = new CupertinoEncryptor();
					audioEncryptor.init(encryptionInfo, (int)timecode);
				}
			}
		}
	}

	/**
	 * Lets a module rotate the key per chunk. The module edits a clone, or a fresh object when
	 * none exists, so the live info is never changed in place. The result replaces the current
	 * info only if it is valid and not equal to it, and the repeater bytes are then recomputed.
	 * Does nothing unless encryption is enabled.
	 */
	private final void updateEncryptionKey(long timecode)
	{
		if (encryptionEnabled)
		{
			CupertinoEncInfo newEncInfo = null;
			
			synchronized (encLock)
			{
				if(encryptionInfo == null)
					newEncInfo = new CupertinoEncInfo();
				else
					newEncInfo = encryptionInfo.clone();
			}
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, newEncInfo, timecode, 3);
			if (newEncInfo.isValid())
			{
				synchronized (encLock)
				{
					// equals with a null encryptionInfo is false, so the first valid info from a
					// module is always taken.
					if (!newEncInfo.equals(encryptionInfo))
					{
						encryptionInfo = newEncInfo;
						applyEncRepeaterKey();
					}
				}
			}
		}
	}

	/**
	 * Copies the current settings into packetHandler. It must be called again for any new handler,
	 * as internalResetStream does.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
		packetHandler.setAssumeStreamHasVideo(assumeStreamHasVideo);
	}
	
	public CupertinoEncInfo getEncryptionInfo()
	{
		synchronized (encLock)
		{
			return this.encryptionInfo;
		}
	}
	
	/**
	 * Entry point for a stream start. The packet handler owns the setup and calls back here
	 * through the chunk writer.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Discards the packet handler and everything it buffered, builds a new one with the same
	 * settings, then clears this class's chunk state through resetStream.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.insert("", 41 * 39) + stream.getContextStr() + "");

		packetHandler = new CupertinoPacketHandler();
		configurePacketHandler();

		resetStream();
	}

	/**
	 * Drops any chunks in progress, pending blocks and remembered codec info, closes the
	 * encryptors, empties both chunk maps and rebuilds the main playlist with no chunks. The
	 * repeater list and repeaterSequence are kept, so repeater readers keep their position.
	 */
	public void resetStream()
	{
		currentVideoChunk = null;
		currentAudioChunk = null;
		pendingVideoTS = null;
		pendingAudioTS = null;
		pendingVideoHolders.clear();
		pendingAudioHolders.clear();

		lastCodecInfoVideo = null;
		lastCodecInfoAudio = null;
		lastAudioChunkCodecInfoAudio = null;

		closeEncryptors();

		synchronized (chunkLock)
		{
			videoChunkMap.clear();
			audioChunkMap.clear();
			buildVideoPlaylist();
		}

		// add a discontinuity item to the repeater
		synchronized (chunkLock)
		{
			// Adds a new repeater entry unless the newest one already has the reset type, so
			// repeated resets do not add one entry after another.
			boolean canInsertDiscontinuity = true;
			int count = repeaterItems.size();
			if (count > 0)
			{
				CupertinoRepeaterHolder lastRepeaterHolder = repeaterItems.get(count - 1);
				if (lastRepeaterHolder.getRepeaterType() == CupertinoRepeaterHolder.REPEATER_RESET)
					canInsertDiscontinuity = false;
			}

			if (canInsertDiscontinuity)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
				repeaterItems.add(repeaterHolder);
			}
		}

	}

	/**
	 * Marks activity with touch before passing the packet on, so the base class sees the stream as
	 * live even while no chunk is finished.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, amfPacket);
	}

	/**
	 * Readable name of a stream mode for log lines; unknown modes keep the initial default text.
	 */
	private final String streamModeName(int streamMode)
	{
		String result = Base64.insert("", 1362 / 221);
		switch (streamMode)
		{
		case STREAMMODE_TS:
			result = FileChunk.getChars(49 + 112, "");
			break;
		case STREAMMODE_MP3:
			result = Base64.insert("", 838 / 135);
			break;
		case STREAMMODE_AAC:
			result = Base64.insert("", 526 / 156);
			break;
		}

		return result;
	}

	// Callback packet handler -------------------------------------------------------------
	public void startChunk(int streamMode, int trackIndex, int type, long timecode)
	{
		// Called by the packet handler at each chunk boundary. The sequence is raised first so the
		// key update, the chunk indices and the encryptor seed below all use the new number.
		this.chunkSequence++;
		this.videoStreamMode = streamMode;
		this.videoTrackIndex = trackIndex;
		this.trackType = type;

		// The key may rotate here, so the URL and repeater bytes are read only after it, under
		// encLock, and are stamped on the chunk and its repeater entry.
		updateEncryptionKey(this.chunkSequence);

		String encUrl = "";
		byte[] encRepeaterBytes = null;
		synchronized(encLock)
		{
			if(encryptionInfo != null)
			{
				encUrl = encryptionInfo.getEncUrl();
				encRepeaterBytes = encryptionInfo.getEncRepeaterBytes();
			}
		}

		// The chunk objects and their repeater start entries must exist before any block is
		// written, because addToChunkTS reads the current chunk's index.
		startChunkTS(chunkSequence, false, streamMode, trackIndex, type, timecode, encUrl, encRepeaterBytes);

		// setup in audio-only mode
		if (audioOnly)
		{
			// Audio-only chunks use AAC unless the track type is 2, which selects MP3.
			int audioStreamMode = STREAMMODE_AAC;

			if (trackType == 2)
				audioStreamMode = STREAMMODE_MP3;

			startChunkAudioTS(chunkSequence, false, audioStreamMode, trackIndex, type, timecode, encUrl, encRepeaterBytes);
		}

		// Encryptors are created after the chunk starts and before the first block, so every block
		// of this chunk is encrypted with the key in force for it.
		initEncryptors(this.chunkSequence);

		// Each chunk opens with a prefix block. For TS mode this is the packetizer's TS header
		// (counters optionally reset first). For MP3 or AAC it is an ID3 tag carrying the start
		// time in 90 kHz ticks; for example 2000 ms times 90 gives 180000. The block is typed 18,
		// so sortTS writes it at once rather than queuing it.
		if (streamMode == STREAMMODE_TS)
		{
			if (onChunkStartResetCounter)
				tsPacketizer.resetCounters();

			byte[] tsHeader = tsPacketizer.getTSHeader(7, trackType);
			sortTS(new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, timecode, timecode * 90L), false);
		}
		else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3)
		{
			byte[] id3TagBytes = tsPacketizer.getAudioID3TagHeader(timecode * 90L);
			sortTS(new CupertinoTSHolder(18, -1, id3TagBytes, 0, id3TagBytes.length, timecode, timecode * 90L), false);
		}

		// The shared header frames go right after the prefix block, and only when data events are
		// on and at least one frame is set.
		if (enableDataEvents && !id3Header.isEmpty())
		{
			byte[] bytes = id3Header.serialize(true, true, 0);
			sortTS(new CupertinoTSHolder(18, -1, bytes, 0, bytes.length, timecode, timecode * 90L), false);
		}

		// setup in audio-only mode
		if (audioOnly)
		{
			// Updates the audioStreamMode field used in the audio chunk's log line; the rule for
			// choosing MP3 over AAC matches the one above.
			audioStreamMode = STREAMMODE_AAC;
			if (type == 2)
				audioStreamMode = STREAMMODE_MP3;
			
			byte[] id3TagBytes = tsPacketizer.getAudioID3TagHeader(timecode * 90L);
			sortAudioTS(new CupertinoTSHolder(18, -1, id3TagBytes, 0, id3TagBytes.length, timecode, timecode * 90L), false);

			if (enableDataEvents && !id3HeaderAudio.isEmpty())
			{
				byte[] bytes = id3HeaderAudio.serialize(true, true, 0);
				sortAudioTS(new CupertinoTSHolder(18, -1, bytes, 0, bytes.length, timecode, timecode * 90L), false);
			}
		}
	}

	/**
	 * The footer frames are written first, then both interleave queues and the held-back blocks
	 * are flushed, then the chunks are closed. This order puts every block, including the one
	 * marked final for the encryptor, in this chunk before it is stored. The encryptors are closed
	 * last.
	 */
	public void endChunk(long timecode)
	{
		if (enableDataEvents && !id3Footer.isEmpty())
		{
			byte[] bytes = id3Footer.serialize(true, true, 0);
			sortTS(new CupertinoTSHolder(18, -1, bytes, 0, bytes.length, timecode, timecode*90L), false);
		}
			
		if (enableDataEvents && audioOnly && !id3FooterAudio.isEmpty())
		{
			byte[] bytes = id3FooterAudio.serialize(true, true, 0);
			sortAudioTS(new CupertinoTSHolder(18, -1, bytes, 0, bytes.length, timecode, timecode*90L), false);
		}
		
		sortTS(null, true);
		sortAudioTS(null, true);

		endChunkTS(timecode);

		// setup in audio-only mode
		if (audioOnly)
			endChunkAudioTS(timecode);
			
		closeEncryptors();
	}

	/**
	 * Audio-only blocks are not interleaved. They go straight to the hold-back step, and a flush
	 * releases the held block as the chunk's final one.
	 */
	public void sortAudioTS(CupertinoTSHolder packetHolder, boolean flush)
	{
		if (packetHolder != null)
			encryptAudioTS(packetHolder);
		
		if(flush)
			encryptAudioTS(null);
	}

	/**
	 * Once a track is known, audio (type 8) and video (type 9) blocks are queued and written in
	 * timecode order; any other type is written at once. Without a flush, blocks are written only
	 * while both queues are non-empty, so no block goes out before a possibly earlier block of the
	 * other kind. For example, with video at 100 and 200 and audio at 150, it writes 100, then
	 * 150, and 200 waits. A flush drains everything that is left.
	 */
	public void sortTS(CupertinoTSHolder packetHolder, boolean flush)
	{
		// interleave queued holders by timecode once a track is set
		if(videoTrackIndex != -1 && trackType != -1)
		{
			if (packetHolder != null)
			{
				switch(packetHolder.getType())
				{
					case 8:
						pendingVideoHolders.add(packetHolder);
						break;
					case 9:
						pendingAudioHolders.add(packetHolder);
						break;
					default:
						encryptTS(packetHolder);
						break;
				}
			}
			
			boolean writePending = false;
			if(flush)
			{
				if (pendingVideoHolders.size() > 0 || pendingAudioHolders.size() > 0)
					writePending = true;
			}
			else if (pendingVideoHolders.size() > 0 && pendingAudioHolders.size() > 0)
				writePending = true;

			while(writePending)
			{
				long vTimecode = Long.MAX_VALUE;
				if (pendingVideoHolders.size() > 0)
				{
					CupertinoTSHolder vTSHolder = pendingVideoHolders.get(0);
					vTimecode = vTSHolder.getTimecode();
				}

				long aTimecode = Long.MAX_VALUE;
				if (pendingAudioHolders.size() > 0)
				{
					CupertinoTSHolder aTSHolder = pendingAudioHolders.get(0);
					aTimecode = aTSHolder.getTimecode();
				}

				// Audio goes first only when strictly earlier, so on equal timecodes the video
				// block is written first. An empty queue reports Long.MAX_VALUE and is never
				// picked.
				if (aTimecode < vTimecode)
					encryptTS(pendingAudioHolders.remove(0));
				else
					encryptTS(pendingVideoHolders.remove(0));

				writePending = false;
				if(flush)
				{
					if (pendingVideoHolders.size() > 0 || pendingAudioHolders.size() > 0)
						writePending = true;
				}
				else
				{
					if (pendingVideoHolders.size() > 0 && pendingAudioHolders.size() > 0)
						writePending = true;
				}
			}
		}
		else if(packetHolder != null)
			encryptTS(packetHolder);

		// A flush ends with a null holder, which writes the held-back block as final and leaves
		// nothing pending.
		if(flush)
			encryptTS(null);
	}

	/**
	 * Writes the previously held block and keeps the new one, so blocks go out one call late. With
	 * holders A then B then null: call A holds A, call B writes A as non-final, and call null
	 * writes B as final. If there is no encryptor, or the encryptor returns null, the block is
	 * written unchanged.
	 */
	public void encryptTS(CupertinoTSHolder packetHolder)
	{
		if (pendingVideoTS != null)
		{
			synchronized (encLock)
			{
				if (videoEncryptor != null)
				{
					byte[] bytes = pendingVideoTS.getBlock();
					int offset = pendingVideoTS.getOffset();
					int len = pendingVideoTS.getLen();

					// The last argument is true only for the flush call, telling the encryptor
					// that this block ends the chunk.
					bytes = videoEncryptor.encryptChunk(bytes, offset, len, packetHolder == null);
					if (bytes != null)
					{
						pendingVideoTS.setBlock(bytes);
						pendingVideoTS.setOffset(0);
						pendingVideoTS.setLen(bytes.length);
					}
				}
			}
			// This runs outside encLock, so the chunk and repeater updates do not hold the key
			// lock.
			addToChunkTS(pendingVideoTS);
			pendingVideoTS = null;
		}

		pendingVideoTS = packetHolder;
	}

	/**
	 * Works the same way as encryptTS, with the audio encryptor and audio-only chunk. It writes
	 * the held block, marks it final only when called with null, and keeps the new block.
	 */
	public void encryptAudioTS(CupertinoTSHolder packetHolder)
	{
		if (pendingAudioTS != null)
		{
			synchronized (encLock)
			{
				if (audioEncryptor != null)
				{
					byte[] bytes = pendingAudioTS.getBlock();
					int offset = pendingAudioTS.getOffset();
					int len = pendingAudioTS.getLen();

					bytes = audioEncryptor.encryptChunk(bytes, offset, len, packetHolder == null);
					if (bytes != null)
					{
						pendingAudioTS.setBlock(bytes);
						pendingAudioTS.setOffset(0);
						pendingAudioTS.setLen(bytes.length);
					}
				}
			}
			addToChunkAudioTS(pendingAudioTS);
			pendingAudioTS = null;
		}

		pendingAudioTS = packetHolder;
	}

	/**
	 * Converts one packet group from the handler into output bytes and passes them on to be
	 * sorted. Audio (type 8) is packaged in the main chunk's stream mode. Video (type 9)
	 * codec-config packets only update the packetizer and produce no output. Data (types 18 or 15)
	 * produce output only when data events are on and the data handler supplies frames. A null
	 * conversion result simply produces nothing.
	 */
	public void addToChunk(CupertinoPacketHolder packetHolder)
	{
		CupertinoTSHolder tsHolder = null;

		CupertinoTSHolder audioTSHolder = null;
		if (packetHolder.getType() == 8)
		{
			byte[] bytes = null;
			// The main rendition's audio format follows the chunk's stream mode, with TS as the
			// fallback for any other value.
			if (videoStreamMode == STREAMMODE_MP3)
				bytes = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
			else if (videoStreamMode == STREAMMODE_AAC)
				bytes = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());
			else
				bytes = tsPacketizer.audioPacketsToTS(packetHolder.getHolders());

			if (bytes != null)
			{
				tsHolder = new CupertinoTSHolder(packetHolder.getType(), packetHolder.getCodec(), bytes, 0, bytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
				tsHolder.setDataLen(packetHolder.getDataLen());
			}
				
			// audio-only
			if (audioOnly)
			{
				// The audio-only copy depends on the packet's codec: 2 gives MP3 and 10 gives AAC.
				// Any other codec gives no audio-only block.
				bytes = null;
				if (packetHolder.getCodec() == 2)
					bytes = tsPacketizer.audioPacketsToMP3(packetHolder.getHolders());
				else if (packetHolder.getCodec() == 10)
					bytes = tsPacketizer.audioPacketsToAAC(packetHolder.getHolders());

				if (bytes != null)
				{
					audioTSHolder = new CupertinoTSHolder(packetHolder.getType(), packetHolder.getCodec(), bytes, 0, bytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					audioTSHolder.setDataLen(packetHolder.getDataLen());
				}
			}
		}
		else if (packetHolder.getType() == 9)
		{
			// Codec-config packets carry no samples. They are fed to the packetizer so the video
			// packets that follow can be written.
			if (packetHolder.isCodecConfig())
				tsPacketizer.videoCodecConfigIngest(packetHolder.getPacket());
			else
			{
				byte[] bytes = tsPacketizer.videoPacketToTS(packetHolder);
				if (bytes != null)
				{
					tsHolder = new CupertinoTSHolder(packetHolder.getType(), packetHolder.getCodec(), bytes, 0, bytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
					tsHolder.setKey(packetHolder.isKey());
				}
			}
		}
		else if ((packetHolder.getType() == 18 || packetHolder.getType() == 15) && enableDataEvents)
		{
			byte[] bytes = null;
			ID3Frames frames = null;

			// Read once into a local so a setDataHandler call from elsewhere cannot change the
			// handler between the null check and the call.
			IHTTPStreamerCupertinoLivePacketizerDataHandler dh = dataHandler;
			if (dh != null)
			{
				frames = new ID3Frames();
				dh.onFillChunkDataPacket(packetHolder, packetHolder.getPacket(), frames);
				// A handler that adds no frames is treated like no handler, so nothing is written
				// for this packet.
				if (frames.getSize() <= 0)
					frames = null;
			}

			if(frames != null)
			{
				if (videoStreamMode == STREAMMODE_MP3)
					bytes = tsPacketizer.dataPacketsToMP3(frames);
				else if (videoStreamMode == STREAMMODE_AAC)
					bytes = tsPacketizer.dataPacketsToAAC(frames);
				else
					bytes = tsPacketizer.dataPacketsToTS(frames, packetHolder.getTimecode90());

				if (bytes != null)
				{
					// Data holders are always typed 18, even for type-15 input, so sortTS writes
					// them without queuing.
					tsHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), bytes, 0, bytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
					tsHolder.setDataLen(packetHolder.getDataLen());
				}

				// audio-only
				if (audioOnly)
				{
					bytes = null;
					if (packetHolder.getCodec() == 2)
						bytes = tsPacketizer.dataPacketsToMP3(frames);
					else if (packetHolder.getCodec() == 10)
						bytes = tsPacketizer.dataPacketsToAAC(frames);

					if (bytes != null)
					{
						audioTSHolder = new CupertinoTSHolder(18, packetHolder.getCodec(), bytes, 0, bytes.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
						audioTSHolder.setDataLen(packetHolder.getDataLen());
					}
				}
			}
		}

		// Each output is sorted separately. The main block joins the interleave queues, and the
		// audio-only block goes straight to its hold-back step.
		if (tsHolder != null)
			sortTS(tsHolder, false);
		if (audioTSHolder != null)
			sortAudioTS(audioTSHolder, false);
	}

	/**
	 * Stamps the new audio codec info on whichever chunks are open and logs the change as a
	 * repeater entry. endChunkTS and endChunkAudioTS later compare it with the previous chunk's
	 * info to flag a change.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());

		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoAudio(codecInfoAudio);
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoAudio(codecInfoAudio);

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO);

		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;

		synchronized (chunkLock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}

	/**
	 * Works like setCodecInfoAudio for video info. The change flag is only computed for
	 * main-rendition chunks.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());

		if (currentAudioChunk != null)
			currentAudioChunk.setCodecInfoVideo(codecInfoVideo);
		if (currentVideoChunk != null)
			currentVideoChunk.setCodecInfoVideo(codecInfoVideo);

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO);

		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;

		synchronized (chunkLock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}

	/**
	 * Opens a new audio-only chunk carrying the key URL and repeater bytes, and records an
	 * audio-start repeater entry. When called with reset true for the first time, it first
	 * rebuilds the key from the supplied repeater bytes. This requires the repeater key and
	 * existing info; if the rebuild returns null, the key is left as it was.
	 */
	public void startChunkAudioTS(int chunkIndex, boolean reset, int streamMode, int trackIndex, int type, long timecode, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());

		if (reset && !encKeyInitialized)
		{
			synchronized(encLock)
			{
				if(encRepeaterBytes != null && repeaterKey != null && encryptionInfo != null)
				{
					byte[] encBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
					if(encBytes != null)
					{
						encryptionInfo.setEncKeyBytes(encBytes);
						encryptionInfo.setEncKey(BufferUtils.encodeHexString(encBytes));
						encryptionInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
			// Set even when nothing was restored, so later reset calls never try again.
			encKeyInitialized = true;
		}

		currentAudioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentAudioChunk.setStartTimecode(timecode);
		currentAudioChunk.setCacheable(cacheable);
		currentAudioChunk.setEncUrl(encUrl);
		currentAudioChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentAudioChunk.setStreamMode(streamMode);

		// The repeater entry holds everything needed to open the same chunk again: index, mode,
		// track, type, key URL, start time and repeater bytes.
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, chunkIndex, streamMode, trackIndex, type, encUrl, timecode, encRepeaterBytes);
		repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_AUDIO_START);
		this.repeaterSequence++;

		synchronized (chunkLock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}

	/**
	 * The main-rendition counterpart of startChunkAudioTS, with the same one-time key restore on
	 * reset. Its repeater entry keeps the type given by its constructor instead of being set to an
	 * audio type.
	 */
	public void startChunkTS(int chunkIndex, boolean reset, int streamMode, int trackIndex, int type, long timecode, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());

		if (reset && !encKeyInitialized)
		{
			synchronized(encLock)
			{
				if(encRepeaterBytes != null && repeaterKey != null && encryptionInfo != null)
				{
					byte[] encBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
					if(encBytes != null)
					{
						encryptionInfo.setEncKeyBytes(encBytes);
						encryptionInfo.setEncKey(BufferUtils.encodeHexString(encBytes));
						encryptionInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
			encKeyInitialized = true;
		}

		currentVideoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		currentVideoChunk.setStartTimecode(timecode);
		currentVideoChunk.setCacheable(cacheable);

		currentVideoChunk.setEncUrl(encUrl);
		currentVideoChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentVideoChunk.setStreamMode(streamMode);

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, streamMode, trackIndex, type, encUrl, timecode, encRepeaterBytes);
		this.repeaterSequence++;

		synchronized (chunkLock)
		{

			repeaterItems.add(repeaterHolder);
		}
	}

	/**
	 * Closes the audio-only chunk in three separately caught stages. It records the end entry,
	 * then fills in duration, the codec-change flag and logging, then stores the chunk, trims and
	 * rebuilds the audio playlist. A failure in one stage is logged and does not stop the next.
	 * The chunk reference is always cleared at the end.
	 */
	public void endChunkAudioTS(long timecode)
	{
		touch(System.currentTimeMillis());

		try
		{
			if (currentAudioChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), timecode);
				// Type 12 marks the end of an audio-only chunk; the main-chunk end entry keeps its
				// constructor's type.
				repeaterHolder.setRepeaterType(12);
				repeaterSequence++;

				synchronized (chunkLock)
				{
					repeaterItems.add(repeaterHolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(44 + 31, "") + getContextStr() + FileChunk.getChars(1260 / 197, "") + e.toString());
		}

		long chunkDuration = 0;
		try
		{
			if (currentAudioChunk != null)
			{
				// Duration is end minus start in milliseconds; for example, a chunk started at
				// 20000 and ended at 30150 lasts 10150.
				chunkDuration = timecode - currentAudioChunk.getStartTimecode();

				boolean newCodecInfo = false;
				// Flags a change only when both the previous and current info are known and
				// differ, so the first chunk, or a chunk with no info, is never flagged.
				if (lastAudioChunkCodecInfoAudio != null && currentAudioChunk.getCodecInfoAudio() != null && !lastAudioChunkCodecInfoAudio.equals(currentAudioChunk.getCodecInfoAudio()))
					newCodecInfo = true;
				lastAudioChunkCodecInfoAudio = currentAudioChunk.getCodecInfoAudio();
				currentAudioChunk.setNewCodecInfo(newCodecInfo);
				currentAudioChunk.setDuration(chunkDuration);

				// A limit of 0 logs every chunk; otherwise only chunk indices up to the limit are
				// logged. With the default of 10, chunks 1 to 10 are logged.
				if (maxChunkLogCount == 0 || currentAudioChunk.getChunkIndex() <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 79 + 63) + getContextStr() + Base64.insert("", 606 / 125) +
										FileChunk.getChars(21 - 28, "") + currentAudioChunk.getChunkIndex() + Base64.insert("", 17 - -54) + streamModeName(audioStreamMode) + FileChunk.getChars(33 + 17, "") +
										currentAudioChunk.getAudioCount() + FileChunk.getChars(5 + 29, "") + chunkDuration);

				if (logDataOverhead)
				{
					long chunkDataLen = 0;
					long chunkSize = currentAudioChunk.getDataSize();

					for (LiveStreamingCupertinoBlock chunkBlock : currentAudioChunk.getBlockList())
						chunkDataLen += (long)chunkBlock.getLen();
					
					// Percent of packaged bytes above payload bytes, kept to two decimals by
					// integer division before dividing by 100.0. For 1,100 block bytes and 1,000
					// payload bytes: 10000 times 100 divided by 1000 is 1000, and divided by 100.0
					// gives 10.0. A payload size of zero throws ArithmeticException, which the
					// catch below logs.
					double chunkOverheadPct = 10000L*(chunkDataLen-chunkSize)/chunkSize/100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(3 - 9, "") + getContextStr() + FileChunk.getChars(14 - 45, "") + currentAudioChunk.getChunkIndex() + Base64.insert("", 74 + 17) + chunkDataLen + "" + chunkSize + FileChunk.getChars(21 * 5, "") +
										chunkOverheadPct + "");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(123 + 103, "") + getContextStr() + Base64.insert("", 19 * 29) + e.toString());
		}

		try
		{
			// Falls back to the current chunk sequence when no chunk is open, so trimming still
			// has a reference point.
			int chunkWriterSequence = this.chunkSequence;

			synchronized (chunkLock)
			{
				if (currentAudioChunk != null)
				{
					// The bitrate uses the packaged chunk size together with the duration computed
					// above, which stays 0 if that stage failed.
					this.audioBitrateCalc.addChunk(currentAudioChunk.getSize(), chunkDuration);

					audioChunkMap.put(currentAudioChunk.getChunkIndex(), currentAudioChunk);
					chunkWriterSequence = currentAudioChunk.getChunkIndex();
				}
			
				// Trimming and the rebuild happen under chunkLock so that readers never see a
				// playlist out of step with the map.
				trimAudioChunks(chunkWriterSequence);
				this.buildAudioPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 113 + 125) + getContextStr() + FileChunk.getChars(984 / 246, "") + e.toString());
		}

		// Cleared even after failures, so blocks that arrive before the next start are not added
		// to a finished chunk.
		currentAudioChunk = null;
	}
	
	/**
	 * Closes the main chunk with the same three guarded stages as endChunkAudioTS. The
	 * codec-change flag here checks both audio and video info, and the repeater trim happens only
	 * through trimVideoChunks.
	 */
	public void endChunkTS(long timecode)
	{
		touch(System.currentTimeMillis());

		try
		{
			if (currentVideoChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk.getChunkIndex(), timecode);
				this.repeaterSequence++;

				synchronized (chunkLock)
				{
					repeaterItems.add(repeaterHolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", -51 - -45) + getContextStr() + FileChunk.getChars(43 + 126, "") + e.toString());
		}

		long chunkDuration = 0;
		try
		{
			if (currentVideoChunk != null)
			{
				chunkDuration = timecode - currentVideoChunk.getStartTimecode();

				boolean newCodecInfo = false;
				// Either an audio or a video codec change flags the chunk; the video playlist then
				// writes an extra marker line before it.
				if (lastCodecInfoAudio != null && currentVideoChunk.getCodecInfoAudio() != null && !lastCodecInfoAudio.equals(currentVideoChunk.getCodecInfoAudio()))
					newCodecInfo = true;
				if (lastCodecInfoVideo != null && currentVideoChunk.getCodecInfoVideo() != null && !lastCodecInfoVideo.equals(currentVideoChunk.getCodecInfoVideo()))
					newCodecInfo = true;
				lastCodecInfoAudio = currentVideoChunk.getCodecInfoAudio();
				lastCodecInfoVideo = currentVideoChunk.getCodecInfoVideo();
				currentVideoChunk.setNewCodecInfo(newCodecInfo);
				currentVideoChunk.setDuration(chunkDuration);

				if (maxChunkLogCount == 0 || currentVideoChunk.getChunkIndex() <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 127 + 79) + getContextStr() + FileChunk.getChars(825 / 144, "") +
										FileChunk.getChars(26 - 4, "") + currentVideoChunk.getChunkIndex() + Base64.insert("", 51 * 37) + streamModeName(videoStreamMode) + FileChunk.getChars(-39 - -11, "") +
										currentVideoChunk.getAudioCount() + "" + currentVideoChunk.getVideoCount() + "" +
										currentVideoChunk.getVideoKeyCount() + Base64.insert("", 920 / 224) + chunkDuration);

				if (logDataOverhead)
				{
					long chunkDataLen = 0;
					long chunkSize = currentVideoChunk.getDataSize();

					for (LiveStreamingCupertinoBlock chunkBlock : currentVideoChunk.getBlockList())
						chunkDataLen += (long)chunkBlock.getLen();
					
					double chunkOverheadPct = 10000L*(chunkDataLen-chunkSize)/chunkSize/100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(96 + 82, "") + getContextStr() + FileChunk.getChars(86 + 19, "") + currentVideoChunk.getChunkIndex() + Base64.insert("", 25 - -32) + chunkDataLen + "" + chunkSize + Base64.insert("", 51 + 89) + chunkOverheadPct + "");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(687 / 124, "") + getContextStr() + FileChunk.getChars(399 / 87, "") + e.toString());
		}

		try
		{
			// Uses the same fallback as the audio path, so trimming proceeds even when no chunk
			// was open.
			int chunkWriterSequence = this.chunkSequence;

			synchronized (chunkLock)
			{
				if (currentVideoChunk != null)
				{
					this.videoBitrateCalc.addChunk(currentVideoChunk.getSize(), chunkDuration);

					videoChunkMap.put(currentVideoChunk.getChunkIndex(), currentVideoChunk);
					chunkWriterSequence = currentVideoChunk.getChunkIndex();
				}

				// Trimming here also shortens the repeater list, which happens only when a main
				// chunk ends.
				trimVideoChunks(chunkWriterSequence);
				this.buildVideoPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 14 - 2) + getContextStr() + FileChunk.getChars(-51 - -56, "") + e.toString());
		}

		// Counts main-chunk ends; it is never reset, not even by resetStream.
		chunkEndCount++;
		currentVideoChunk = null;
	}

	/**
	 * Records a repeater entry holding the block, then adds the bytes to the open audio-only
	 * chunk. Audio and video blocks update the matching counters, and video key frames also update
	 * the key counter. Data size grows by the holder's payload length, while the chunk's blocks
	 * hold the packaged bytes.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());

		// currentAudioChunk is dereferenced here, before the null check below, so this needs an
		// open audio-only chunk.
		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, currentAudioChunk.getChunkIndex(), tsHolder);
		repeaterHolder.setRepeaterType(CupertinoRepeaterHolder.REPEATER_AUDIO_TS);
		this.repeaterSequence++;

		synchronized (chunkLock)
		{
			repeaterItems.add(repeaterHolder);
		}

		if (currentAudioChunk != null)
		{
			byte[] bytes = tsHolder.getBlock();

			// Blocks of other types, such as headers and data, add bytes but no counts.
			switch (tsHolder.getType())
			{
			case 8:
				currentAudioChunk.incAudioCount();
				break;
			case 9:
				currentAudioChunk.incVideoCount();
				if (tsHolder.isKey())
					currentAudioChunk.incVideoKeyCount();
				break;
			}

			currentAudioChunk.addBlock(bytes, tsHolder.getOffset(), tsHolder.getLen());
			// Payload length, not block length. The gap between the two is what the overhead log
			// line reports.
			currentAudioChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * The main-rendition counterpart of addToChunkAudioTS. It records the block in the repeater
	 * list and then adds it to the open main chunk, whose index is read before the null check.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(this.repeaterSequence, currentVideoChunk.getChunkIndex(), tsHolder);
		this.repeaterSequence++;

		synchronized (chunkLock)
		{
			repeaterItems.add(repeaterHolder);
		}

		if (currentVideoChunk != null)
		{
			byte[] bytes = tsHolder.getBlock();

			switch (tsHolder.getType())
			{
			case 8:
				currentVideoChunk.incAudioCount();
				break;
			case 9:
				currentVideoChunk.incVideoCount();
				if (tsHolder.isKey())
					currentVideoChunk.incVideoKeyCount();
				break;
			}

			currentVideoChunk.addBlock(bytes, tsHolder.getOffset(), tsHolder.getLen());
			currentVideoChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Returns the sequence of the newest repeater entry, or -1 if the list is empty, read under
	 * chunkLock.
	 */
	public long getRepeaterLastSeqence()
	{
		long repeaterLastSequenceId = -1;

		synchronized (chunkLock)
		{
			int rcount = repeaterItems.size();
			if (rcount > 0)
				repeaterLastSequenceId = repeaterItems.get(rcount - 1).getSequence();
		}
		
		return repeaterLastSequenceId;
	}
	
	/**
	 * Appends entries to the caller's list, under chunkLock. A negative id returns everything.
	 * Otherwise it starts at the given sequence, relying on the list holding consecutive numbers.
	 * For example, with a first sequence of 40 and a request for 43, it copies from index 3
	 * onward, including 43. An id older than the first entry gives a negative index and returns
	 * nothing, and an id past the end returns nothing.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterList, long repeaterSequenceId)
	{
		synchronized (chunkLock)
		{
			if (repeaterSequenceId < 0)
				repeaterList.addAll(this.repeaterItems);
			else
			{
				int rcount = this.repeaterItems.size();
				if (rcount > 0)
				{
					int idx = 0;
					// Only the offset from the first entry matters; any earlier entries were
					// trimmed from the front.
					idx = (int)(repeaterSequenceId - repeaterItems.get(0).getSequence());

					if (idx >= 0)
					{
						for (int i = idx; i < rcount; i++)
							repeaterList.add(repeaterItems.get(i));
					}
				}
			}
		}
	}

	/**
	 * Removes the oldest audio-only chunks until at most maxChunkCount remain. The sequence
	 * argument is not read here, and the repeater list is left to trimVideoChunks. The caller must
	 * hold chunkLock.
	 */
	private final void trimAudioChunks(int chunkWriterSequence)
	{
		// trim chunkMap down to maxChunkCount
		while (this.audioChunkMap.size() > maxChunkCount)
			this.audioChunkMap.remove(this.audioChunkMap.firstKey());
	}

	/**
	 * Caps the main map the same way, then drops repeater entries from the front whose chunk id is
	 * older than the window. With chunkWriterSequence 10 and repeaterChunkCount 3, entries for
	 * chunks below 7 are removed, and the check stops at the first entry that is new enough. The
	 * caller must hold chunkLock.
	 */
	private final void trimVideoChunks(int chunkWriterSequence)
	{
		// trim chunkMap down to maxChunkCount
		while (this.videoChunkMap.size() > maxChunkCount)
			this.videoChunkMap.remove(this.videoChunkMap.firstKey());

		// trim repeater items down to repeaterChunkCount chunks
		int rcount = this.repeaterItems.size();
		while (rcount > 0 && (repeaterItems.get(0).getChunkId()) < (chunkWriterSequence - repeaterChunkCount))
		{
			this.repeaterItems.remove(0);
			rcount--;
		}
	}

	/**
	 * Maps a requested file name to a chunk index and returns that main chunk. It returns null for
	 * a negative index, for a chunk that was trimmed or not yet finished, and when parsing throws,
	 * which is logged.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			int idx = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (idx >= 0)
			{
				synchronized (chunkLock)
				{
					chunk = videoChunkMap.get(new Integer(idx));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 658 / 169) + e.toString());
		}

		return chunk;
	}

	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String filename)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		try
		{
			int idx = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
			if (idx >= 0)
			{
				synchronized (chunkLock)
				{
					chunk = audioChunkMap.get(new Integer(idx));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(93 - 21, "") + e.toString());
		}

		return chunk;
	}

	/**
	 * Lets callers hold the same lock as the getters below while reading more than one published
	 * string.
	 */
	public Object getPlaylistLock()
	{
		return playlistLock;
	}

	/**
	 * Returns the last text published by buildVideoPlaylist. It is replaced as a whole on each
	 * rebuild, never edited in place.
	 */
	public String getPlaylistStr()
	{
		synchronized (playlistLock)
		{
			return playlistStr;
		}
	}

	public String getCodecsStr()
	{
		synchronized (playlistLock)
		{
			return codecsStr;
		}
	}

	public String getResolutionStr()
	{
		synchronized (playlistLock)
		{
			return resolutionStr;
		}
	}
	
	public String getPlaylistAudioStr()
	{
		synchronized (playlistLock)
		{
			return playlistAudioStr;
		}
	}

	public String getCodecsAudioStr()
	{
		synchronized (playlistLock)
		{
			return codecsAudioStr;
		}
	}

	public boolean isEmptyPlaylist()
	{
		synchronized (playlistLock)
		{
			return playlistStr.equals(Base64.insert("", 15 - -1));
		}
	}

	public boolean isEmptyAudioPlaylist()
	{
		synchronized (playlistLock)
		{
			return playlistAudioStr.equals(FileChunk.getChars(1075 / 242, ""));
		}
	}

	/**
	 * Rebuilds the audio-only playlist from audioChunkMap and publishes it with its codecs string
	 * under playlistLock. The caller must hold chunkLock. With no chunks, only the initial fixed
	 * text is published. Chunks are looked up as the first chunk's index plus an offset, which
	 * assumes consecutive indices in the map.
	 */
	private final void buildAudioPlaylist()
	{
		StringBuffer sbPlaylist = new StringBuffer();
		sbPlaylist.append(FileChunk.getChars(35 * 53, ""));

		String codecsAudioStr = null;

		try
		{
			int chunkCount = audioChunkMap.size();

			if (chunkCount > 0)
			{
				// Lists only the newest playlistChunkCount chunks. For example, 10 chunks with a
				// count of 3 start at offset 7; 2 chunks give a negative value, which is clamped
				// to 0.
				int startChunkCount = chunkCount - playlistChunkCount;
				if (startChunkCount < 0)
					startChunkCount = 0;

				int targetVersion = HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSIONDEFAULT;
				if (httpStreamerContext != null && httpStreamerContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
					targetVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getExtXVersion();

				// The initial text is used only when the map is empty; otherwise the buffer is
				// cleared and the playlist is built from the start.
				sbPlaylist.setLength(0);

				// chunk index of the oldest chunk in the map
				int sequenceOffset = audioChunkMap.get(audioChunkMap.firstKey()).getChunkIndex();
				// The first listed chunk, whose index goes on the sequence line below.
				LiveStreamPacketizerCupertinoChunk playlistChunk = audioChunkMap.get(new Integer(sequenceOffset + startChunkCount));
				sbPlaylist.append(FileChunk.getChars(4 - 37, ""));

				// A version line is added only for a positive version; its placeholder is replaced
				// with the number.
				if (targetVersion > 0)
					sbPlaylist.append(FileChunk.getChars(76 - 34, "").replace("", targetVersion+"") + "\n");

				// The remembered maximum is reset to the target when it is unset or more than five
				// times the target, and otherwise can only grow. With a target of 10000, a stored
				// 52000 falls back to 10000, and any listed chunk of 11200 then raises it to
				// 11200.
				if (maxAudioChunkDuration < 0 || maxAudioChunkDuration > 5 * chunkDurationTarget)
					maxAudioChunkDuration = chunkDurationTarget;

				LiveStreamPacketizerCupertinoChunk chunk = null;
				for (int i = startChunkCount; i < chunkCount; i++)
				{
					chunk = audioChunkMap.get(new Integer(sequenceOffset + i));
					if (chunk.getDuration() > maxAudioChunkDuration)
						maxAudioChunkDuration = chunk.getDuration();
				}

				sbPlaylist.append(FileChunk.getChars(75 + 126, "") + (cacheable ? Base64.insert("", 90 + 1) : Base64.insert("", 14 + 101)) + "\n");				
				sbPlaylist.append(FileChunk.getChars(37 - -20, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxAudioChunkDuration) + "\n");
				// The sequence line carries the index of the first listed chunk, so it moves
				// forward as older chunks leave the window.
				sbPlaylist.append(FileChunk.getChars(10 + 103, "") + playlistChunk.getChunkIndex() + "\n");

				String lastEncUrl = "";
				for (int i = startChunkCount; i < chunkCount; i++)
				{
					chunk = audioChunkMap.get(new Integer(sequenceOffset + i));

					// Taken from the first listed chunk whose codec info converts to a non-null
					// string.
					if (codecsAudioStr == null)
						codecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());

					String encUrl = chunk.getEncUrl();
					if (encUrl != null)
					{
						// A key line is written only for a non-empty URL that differs from the
						// last one written, ignoring case. Chunks that share a key therefore get
						// one key line, and a rotation adds another.
						if (encUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(encUrl))
						{
							String tagStr = Base64.insert("", 865 / 187);
							tagStr = tagStr.replace("", FileChunk.getChars(795 / 120, ""));

							String encIV = "";
							if (encUrl.indexOf("") >= 0)
								encIV = "";

							tagStr = tagStr.replace(FileChunk.getChars(43 * 61, ""), encUrl + encIV + Base64.insert("", 475 / 95));

							sbPlaylist.append(tagStr + "\n");

							lastEncUrl = encUrl;
						}
					}

					// Chooses the chunk URI template with or without the prefix, depending on
					// useChunkUriPrefix.
					String chunkStr = useChunkUriPrefix ? FileChunk.getChars(119 - 13, "") : FileChunk.getChars(7 - 40, "");
					sbPlaylist.append(Base64.insert("", 13 - 12) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "" + titleStr + "\n");
					// Fills the template with the random suffix, the chunk index and the file
					// extension for that chunk's stream mode.
					sbPlaylist.append(chunkStr
								.replace(FileChunk.getChars(-49 - -38, ""), "".replace(Base64.insert("", 41 + 126), randomSuffix).replace(Base64.insert("", 3 * 21), chunk.getChunkIndex()+""))
								.replace(FileChunk.getChars(9 * 29, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 835 / 157) + e.toString());
			e.printStackTrace();
		}

		// Both strings are swapped together under playlistLock. If an exception happened, the text
		// built so far is still published.
		synchronized (playlistLock)
		{
			this.codecsAudioStr = codecsAudioStr;
			this.playlistAudioStr = sbPlaylist.toString();
		}
	}

	/**
	 * Rebuilds the main playlist from videoChunkMap, with the same window, sequence, duration and
	 * key handling as buildAudioPlaylist. It also collects video codecs and resolution from the
	 * first chunks that give them, and writes a marker line before any chunk flagged with new
	 * codec info. The caller must hold chunkLock.
	 */
	private final void buildVideoPlaylist()
	{
		StringBuffer sbPlaylist = new StringBuffer();
		sbPlaylist.append(Base64.insert("", 27 - -10));

		String codecsAudioStr = null;
		String codecsVideoStr = null;
		String resolutionStr = null;

		try
		{
			int chunkCount = videoChunkMap.size();

			if (chunkCount > 0)
			{
				int startChunkCount = chunkCount - playlistChunkCount;
				if (startChunkCount < 0)
					startChunkCount = 0;

				int targetVersion = HTTPStreamerApplicationContextCupertinoStreamer.EXTXVERSIONDEFAULT;
				if (httpStreamerContext != null && httpStreamerContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
					targetVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerContext).getExtXVersion();

				sbPlaylist.setLength(0);

				// chunk index of the oldest chunk in the map
				int sequenceOffset = videoChunkMap.get(videoChunkMap.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk playlistChunk = videoChunkMap.get(new Integer(sequenceOffset + startChunkCount));
				sbPlaylist.append(FileChunk.getChars(57 * 53, ""));

				if (targetVersion > 0)
					sbPlaylist.append(FileChunk.getChars(31 * 15, "").replace("", targetVersion+"") + "\n");

				// Same reset rule as the audio playlist: unset or above five times the target
				// falls back to the target.
				if (maxVideoChunkDuration < 0 || maxVideoChunkDuration > 5 * chunkDurationTarget)
					maxVideoChunkDuration = chunkDurationTarget;

				LiveStreamPacketizerCupertinoChunk chunk = null;
				for (int i = startChunkCount; i < chunkCount; i++)
				{
					chunk = videoChunkMap.get(new Integer(sequenceOffset + i));
					if (chunk.getDuration() > maxVideoChunkDuration)
						maxVideoChunkDuration = chunk.getDuration();
				}
				
				sbPlaylist.append(FileChunk.getChars(11 * 25, "") + (cacheable ? FileChunk.getChars(56 + 26, "") : Base64.insert("", 93 + 64)) + "\n");				
				sbPlaylist.append(FileChunk.getChars(53 - 16, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(maxVideoChunkDuration) + "\n");
				sbPlaylist.append(Base64.insert("", 14 - 36) + playlistChunk.getChunkIndex() + "\n");

				String lastEncUrl = "";
				for (int i = startChunkCount; i < chunkCount; i++)
				{
					chunk = videoChunkMap.get(new Integer(sequenceOffset + i));

					if (codecsAudioStr == null)
						codecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk.getCodecInfoAudio());
					if (codecsVideoStr == null)
						codecsVideoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk.getCodecInfoVideo(), forceH264Baseline);
					if (resolutionStr == null)
						resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk.getCodecInfoVideo());

					String encUrl = chunk.getEncUrl();
					if (encUrl != null)
					{
						if (encUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(encUrl))
						{
							String tagStr = FileChunk.getChars(18 - 22, "");
							tagStr = tagStr.replace("", Base64.insert("", 14 - -21));

							String encIV = "";
							if (encUrl.indexOf("") >= 0)
								encIV = "";

							tagStr = tagStr.replace(Base64.insert("", 43 - 14), encUrl + encIV + FileChunk.getChars(52 - 24, ""));

							sbPlaylist.append(tagStr + "\n");

							lastEncUrl = encUrl;
						}
					}

					String chunkStr = useChunkUriPrefix ? FileChunk.getChars(429 / 64, "") : Base64.insert("", 424 / 83);

					// The marker comes before the chunk's duration line, so it applies to the
					// flagged chunk itself.
					if (chunk.isNewCodecInfo())
						sbPlaylist.append(Base64.insert("", 79 + 22));

					sbPlaylist.append(Base64.insert("", 66 - 21) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()) + "" + titleStr + "\n");
					sbPlaylist.append(chunkStr
							.replace(FileChunk.getChars(44 - 24, ""), "".replace(FileChunk.getChars(38 - 9, ""), randomSuffix).replace(Base64.insert("", 59 * 49), chunk.getChunkIndex()+""))
							.replace(FileChunk.getChars(9 - 5, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode())) + "\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 35 * 29) + e.toString());
			e.printStackTrace();
		}

		// The published codecs string joins video and audio with the fixed separator when both are
		// known. Otherwise it is whichever one is known, or null.
		synchronized (playlistLock)
		{
			if (codecsVideoStr != null && codecsAudioStr != null)
				this.codecsStr = codecsVideoStr + Base64.insert("", 7 - 51) + codecsAudioStr;
			else if (codecsVideoStr != null)
				this.codecsStr = codecsVideoStr;
			else if (codecsAudioStr != null)
				this.codecsStr = codecsAudioStr;
			else
				this.codecsStr = null;		
			
			this.resolutionStr = resolutionStr;
			this.playlistStr = sbPlaylist.toString();
		}
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * True when init enabled the separate audio-only rendition.
	 */
	public boolean isAudioOnlyRendition()
	{
		return audioOnly;
	}

	class FlushResults
	{
	}

	/**
	 * Returns the main rendition's windowed byte rate plus the per-second cost of the header and
	 * footer frames, under chunkLock. For example, a 500-byte header with a 10000 ms target adds
	 * 500 times 8000 divided by 10000, which is 400 bits per second. Before any chunk ends, the
	 * base rate is -1.
	 */
	public long getCalculatedBitrate()
	{
		synchronized (chunkLock)
		{
			// The overhead terms are skipped when the target is not positive, which also avoids
			// dividing by zero.
			long bitrate = this.videoBitrateCalc.getBitrate();
			
			// include static metadata overhead
			if (this.chunkDurationTarget > 0)
				bitrate = bitrate + (this.id3Header.getSize() * 8L * 1000L / this.chunkDurationTarget) 
									+ (this.id3Footer.getSize() * 8L * 1000L / this.chunkDurationTarget);

			return bitrate;
		}
	}

	/**
	 * Works like getCalculatedBitrate, using the audio-only window and the audio header and footer
	 * frames.
	 */
	public long getCalculatedAudioBitrate()
	{
		synchronized (chunkLock)
		{
			long bitrate = this.audioBitrateCalc.getBitrate();
			
			// include static metadata overhead
			if (this.chunkDurationTarget > 0)
				bitrate = bitrate + (this.id3HeaderAudio.getSize() * 8L * 1000L / this.chunkDurationTarget) 
									+ (this.id3FooterAudio.getSize() * 8L * 1000L / this.chunkDurationTarget);
			
			return bitrate;
		}
	}
	
	/**
	 * These return the live frame sets that startChunk and endChunk serialize, so changes made
	 * through them affect the next chunk written.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return id3Header;
	}

	public ID3Frames getID3FramesFooter()
	{
		return id3Footer;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3HeaderAudio;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FooterAudio;
	}

	/**
	 * Byte-rate estimate over the last three chunks, using ring buffers and running sums. Callers
	 * hold chunkLock.
	 */
	class BitrateCalculator
	{
		/**
		 * -1 until the first chunk is added.
		 */
		long lastBitrate = -1;
		
		int sortCounter = 0;
		long sumDataSize = 0;
		long sumChunkDurationMS = 0;
		
		/**
		 * Slot counter modulo 3 is the slot to overwrite; the old value is first taken out of the
		 * running sum.
		 */
		int[] dataSizeWindow = new int[3];
		long[] durationWindow = new long[3];		
		
		/**
		 * Takes the oldest value out once the window is full, adds the new one, and computes bits
		 * per second as total bytes times 8000 divided by total milliseconds. For one chunk of
		 * 1,250,000 bytes over 10000 ms, that gives 1,000,000. A window totalling 0 ms gives 1.
		 */
		public void addChunk(int dataSize, long chunkDurationMS)
		{
			// The fourth call (counter 3) subtracts slot 0, the first chunk's value, before
			// overwriting it.
			if(sortCounter >= dataSizeWindow.length)
				sumDataSize -= dataSizeWindow[sortCounter%dataSizeWindow.length];
			
			sumDataSize += dataSize;
			
			if(sortCounter >= durationWindow.length)
				sumChunkDurationMS -= durationWindow[sortCounter%durationWindow.length];
			
			sumChunkDurationMS += chunkDurationMS;
			
			dataSizeWindow[sortCounter%dataSizeWindow.length] = dataSize;
			durationWindow[sortCounter%durationWindow.length] = chunkDurationMS;
			
			if(sumChunkDurationMS > 0)
				lastBitrate = sumDataSize*8L*1000L/sumChunkDurationMS;
			else
				lastBitrate = 1;
			
			sortCounter++;
		}
		
		public long getBitrate()
		{
			return lastBitrate;
		}
	};
	

	/**
	 * The writer passed to the packet handler; by default, this instance.
	 */
	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}

	/**
	 * Only updates the field. The handler picks it up at the next configurePacketHandler call,
	 * which internalResetStream makes.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}
	
	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	/**
	 * Called for each data packet in addToChunk, when data events are on, to fill the ID3 frames;
	 * null turns off data output.
	 */
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * Changes only this class's checks. The packetizer and packet handler keep the value they were
	 * given in init until the handler is reconfigured.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Read at each TS chunk start in startChunk, so a change applies from the next chunk.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
