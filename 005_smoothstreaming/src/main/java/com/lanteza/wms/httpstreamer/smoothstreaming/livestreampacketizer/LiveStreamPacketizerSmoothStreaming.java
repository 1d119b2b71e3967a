/*
 * Turns one live stream into Smooth Streaming fragments for audio, video and data, keeps the text
 * of the matching client manifest, and records every fragment step in audio and video repeater
 * lists. Incoming packets go through the packet handler. A track's fragment is opened by start,
 * filled by add, timed by end and committed by the header call. Committing moves it into its
 * SmoothStreamingFragments set, trims that set and rebuilds the manifest. The manifest strings are
 * guarded by ismcXMLLock. The repeater lists, their shared sequence counter and the PlayReady key
 * and encryptors are guarded by reapeaterItemsLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment timecodes, durations and manifest times are in 100-nanosecond units; configured
 * durations are in milliseconds and are multiplied by MILLISTOSILVERLIGHT where the manifest needs
 * them.
 */
public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
    public static final int 		MILLISTOSILVERLIGHT = 10000; // 100-nanosecond units per millisecond

    /**
     * Committed video fragments, served by getVideoPacket; the constructor code 9 is the same code
     * the video repeater list and video repeater items use.
     */
    protected SmoothStreamingFragments        				videoFragments = new SmoothStreamingFragments(9);

    /**
     * Committed audio fragments, served by getAudioPacket; code 8 matches the audio repeater list
     * and audio repeater items.
     */
    protected SmoothStreamingFragments        				audioFragments = new SmoothStreamingFragments(8);

    /**
     * Open video fragments keyed by start timecode; start, add, end and header calls must use the
     * same start time to reach one entry, and a second start with an equal time replaces the
     * earlier entry.
     */
    protected Map<Long,SmoothStreamingPendingFragment>      pendingVideoFragments = new HashMap<Long,SmoothStreamingPendingFragment>();
    
    /**
     * Open audio fragments, keyed and handled the same way as the video map.
     */
    protected Map<Long,SmoothStreamingPendingFragment>      pendingAudioFragments = new HashMap<Long,SmoothStreamingPendingFragment>();

    /**
     * Full manifest text, rebuilt by updateISMCXML and replaced as a whole while holding
     * ismcXMLLock.
     */
    protected String                                        xmlISMC = FileChunk.getChars(47 * 11, "");

    /**
     * Header element alone, kept so callers can assemble their own manifest from the parts below.
     */
    protected String                                        xmlSmoothStreamingMedia = "";

    /**
     * Per-track manifest parts and presence flags; each is overwritten on every successful rebuild
     * that finds at least one fragment.
     */
    protected boolean                                       xmlIsVideo = false;
    protected String                                        xmlStreamIndexVideo = "";
    protected String                                        xmlQualityLevelVideo = "";
    protected String                                        xmlSamplesVideo = "";

    protected boolean                                       xmlIsAudio = false;
    protected String                                        xmlStreamIndexAudio = "";
    protected String                                        xmlQualityLevelAudio = "";
    protected String                                        xmlSamplesAudio = "";

    /**
     * Only read by its getters in this class; updateISMCXML never assigns it.
     */
    protected boolean                                       xmlIsData = false;
    protected String                                        xmlData = "";
    
    protected boolean                                       xmlIsProtection = false;
    protected String                                        xmlProtection = "";


    /**
     * Guards every xml field; it is also passed to dataTracks and returned by getManifestLock so
     * other code can lock the same object.
     */
    protected Object                                        ismcXMLLock = new Object();

    /**
     * Receives every packet; replaced by a new, freshly initialised instance on stream reset.
     */
    protected SmoothStreamingPacketHandler                  packetHandler = new SmoothStreamingPacketHandler();

    /**
     * Spliced into the manifest header next to the major and minor version numbers.
     */
    protected int readAheadSize = 2;

    protected int smoothStreamingMediaMajorVersion = 2;
    protected int smoothStreamingMediaMinorVersion = 1;

    /**
     * Defaults below are kept when init finds no matching property; the buffer and manifest values
     * are copied into all three fragment sets.
     */
    protected int smoothBufferTargetDuration = 50000;
    protected int smoothMinimumVideoFragmentDuration = 0;
    protected int smoothBufferMinFragmentCount = 4;
    /**
     * Manifest window length in milliseconds; updateISMCXML scales it by 10000, so the default
     * 24000 becomes a window of 240,000,000 units.
     */
    protected int smoothManifestTargetDuration = 24000;
    protected int smoothManifestMinFragmentCount = 4;
    /**
     * Repeater trim limits, applied only when an end-of-fragment item is added.
     */
    protected int smoothRepeaterTargetDuration = 24000;
    protected int smoothRepeaterMinFragmentCount = 4;
    protected int smoothPlayReadyH264ClearSize = 5;

    /**
     * Read in init; no method shown here uses the two audio duration values.
     */
    protected int smoothFragmentTargetAudioDuration = 2000;
    protected int smoothFragmentMaximumAudioDuration = 20000;

    /**
     * Ids start at 0 and go up by one per started fragment; they tag repeater items and limit the
     * fragment logging.
     */
    protected long nextFragmentIdVideo = 0;
    protected long nextFragmentIdAudio = 0;
    
    /**
     * Zero logs every committed fragment; otherwise ids 0 through this value are logged, so the
     * default 10 logs eleven fragments per track.
     */
    protected int maxChunkLogCount = 10;

    protected int packetSortTime = 0;

    protected boolean alignAudioWithVideo = false;

    /**
     * Shared by both repeater lists, repeaterSeq and the PlayReady fields, so a reader sees a list
     * and the counter in step.
     */
    protected Object                                        reapeaterItemsLock = new Object();
    /**
     * Counts items added to either repeater list since construction; getRepeaterLastSeqence reads
     * it under the lock.
     */
    protected long                                          repeaterSeq = 0;
    protected SmoothStreamingRepeaterList                   repeaterListAudio = null;
    protected SmoothStreamingRepeaterList                   repeaterListVideo = null;

    protected SmoothStreamingDataTracks						dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);

    /**
     * Null when the stream is not protected; while set, updateISMCXML adds a protection block to
     * the manifest.
     */
    protected PlayReadyKeyInfo								playReadyKeyInfo = null;
    protected PlayReadyEncryptor							playReadyEncryptorAudio = null;
    protected PlayReadyEncryptor							playReadyEncryptorVideo = null;
    
    protected String contextStr = "";
    
	/**
	 * Used in the manifest build to swap the video fourCC; it is cast to the Smooth Streaming
	 * context class there.
	 */
	protected IHTTPStreamerApplicationContext               appContext = null;
   
    /**
     * Committed data fragments, filled only by addDataFragment and served by getDataPacket.
     */
    protected SmoothStreamingFragments                      dataFragments = new SmoothStreamingFragments(18);
    protected long              	                        nextFragmentIdData = 0;
    protected boolean                                       xmlIsLiveData = false;
    
    protected boolean enableDataEvents = false;
    protected int dataEventFrequency = 2000;
    
    // allow push data via API
    private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
    private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
    
    /**
     * Empty unless the option read near the end of init is on; it is spliced into the audio, video
     * and data stream index elements.
     */
    private String uniqueId = "";
    
    /**
     * Both repeater lists get the same lock object, which lets the two add methods bump the shared
     * counter consistently.
     */
    public LiveStreamPacketizerSmoothStreaming()
    {
    	super();
    	repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
    	repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
    }

    /**
     * Gives other code the lock that guards the manifest strings, so it can read several parts as
     * one consistent set.
     */
    public Object getManifestLock()
    {
    	return ismcXMLLock;
    }

	/**
	 * Must run before packets arrive. It calls the base init, reads the settings from the
	 * packetizer and application properties, pushes the limits into the fragment sets, sets up
	 * PlayReady and initialises the packet handler last, once every field it may read holds its
	 * final value.
	 */
	@Override
	public void init(String streamName, String streamNameExt, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
    	super.init(streamName, streamNameExt, appInstance, item);
		
		appContext = appInstance.getHTTPStreamerApplicationContext(FileChunk.getChars(1414 / 226, ""), true);

		// Prefix for log lines; the fragment sets get it too.
		contextStr = appInstance.getContextStr()+""+streamName;
            	
    	WMSProperties props = getProperties();
    	WMSProperties instanceProps = appInstance.getProperties();
    	
    	// Each lookup passes the field's current value as the fallback, so a missing key keeps the
    	// default declared above.
    	readAheadSize = props.getPropertyInt(Base64.insert("", -4 - -57), readAheadSize);

    	smoothBufferTargetDuration = props.getPropertyInt(FileChunk.getChars(514 / 103, ""), smoothBufferTargetDuration);
    	smoothMinimumVideoFragmentDuration = props.getPropertyInt(FileChunk.getChars(12 + 68, ""), smoothMinimumVideoFragmentDuration);
    	smoothManifestTargetDuration = props.getPropertyInt(FileChunk.getChars(48 + 98, ""), smoothManifestTargetDuration);
    	smoothRepeaterTargetDuration = props.getPropertyInt(Base64.insert("", 1224 / 233), smoothRepeaterTargetDuration);

    	smoothBufferMinFragmentCount = props.getPropertyInt(FileChunk.getChars(64 + 48, ""), smoothBufferMinFragmentCount);
    	smoothManifestMinFragmentCount = props.getPropertyInt(FileChunk.getChars(1041 / 247, ""), smoothManifestMinFragmentCount);
    	smoothRepeaterMinFragmentCount = props.getPropertyInt(Base64.insert("", 54 - -5), smoothRepeaterMinFragmentCount);
    	smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.insert("", 55 * 29), smoothPlayReadyH264ClearSize);
    	
    	smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.insert("", 18 - 13), smoothFragmentTargetAudioDuration);
    	smoothFragmentMaximumAudioDuration = props.getPropertyInt(FileChunk.getChars(252 / 75, ""), smoothFragmentMaximumAudioDuration);
    	alignAudioWithVideo = props.getPropertyBoolean(Base64.insert("", 198 / 33), alignAudioWithVideo);

    	// Two keys are read for this setting and for packetSortTime; the second lookup takes the
    	// first result as its fallback, so it wins only when its own key is set.
    	maxChunkLogCount = props.getPropertyInt(FileChunk.getChars(1465 / 216, ""), maxChunkLogCount);
    	maxChunkLogCount = props.getPropertyInt(FileChunk.getChars(7 * 15, ""), maxChunkLogCount);
    	packetSortTime = props.getPropertyInt(FileChunk.getChars(59 * 51, ""), packetSortTime);
    	packetSortTime = props.getPropertyInt(FileChunk.getChars(57 * 25, ""), packetSortTime);

    	enableDataEvents = props.getPropertyBoolean(FileChunk.getChars(63 * 27, ""), enableDataEvents);
    	// Application instance properties are read after the packetizer properties and take the
    	// first result as fallback, so an instance value overrides the packetizer value.
    	enableDataEvents = instanceProps.getPropertyBoolean(FileChunk.getChars(-57 - 37, ""), enableDataEvents);

    	dataEventFrequency = props.getPropertyInt(FileChunk.getChars(-5 + 116, ""), dataEventFrequency);
    	dataEventFrequency = instanceProps.getPropertyInt(Base64.insert("", 241 / 69), dataEventFrequency);
    	
        // All three fragment sets get the same buffer and manifest limits, so audio, video and
        // data trim alike.
        videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
        videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
        videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
        videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
        videoFragments.setContextStr(contextStr);

        audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
        audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
        audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
        audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
        audioFragments.setContextStr(contextStr);
        
        dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
        dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
        dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
        dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
        dataFragments.setContextStr(contextStr);

        smoothStreamingMediaMajorVersion = props.getPropertyInt(FileChunk.getChars(57 * 27, ""), smoothStreamingMediaMajorVersion);
        smoothStreamingMediaMinorVersion = props.getPropertyInt(Base64.insert("", 113 + 58), smoothStreamingMediaMinorVersion);

        // Instance-level version overrides, read last, replace the packetizer-level values when
        // present.
        smoothStreamingMediaMajorVersion = instanceProps.getPropertyInt(FileChunk.getChars(31 * 49, ""), smoothStreamingMediaMajorVersion);
        smoothStreamingMediaMinorVersion = instanceProps.getPropertyInt(FileChunk.getChars(1508 / 226, ""), smoothStreamingMediaMinorVersion);

        // When on, uniqueId becomes a fixed prefix plus eight random characters, making the stream
        // index names in this packetizer's manifest differ from other runs.
        boolean doChange = props.getPropertyBoolean(Base64.insert("", 119 + 109), false);
        doChange = instanceProps.getPropertyBoolean(FileChunk.getChars(55 + 12, ""), doChange);
        if (doChange)
        {
        	uniqueId = FileChunk.getChars(61 * 9, "")+HTTPStreamerUtils.getRandomString(8)+"";
        }
        
        // Starts from the stored encryption info or from an empty key info. The module hook may
        // fill it in, and a key info that is still incomplete is dropped, which leaves the stream
        // unencrypted.
        PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
        if (playReadyKeyInfo == null)
        	playReadyKeyInfo = new PlayReadyKeyInfo();
        
    	appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);
    	if (!playReadyKeyInfo.isComplete())
    		playReadyKeyInfo = null;
        if (playReadyKeyInfo != null)
        	setPlayReadKeyInfo(playReadyKeyInfo);
        
        packetHandler.init(this);
    }
    
    /**
     * Creates separate audio and video encryptors from the same key, or clears both when given
     * null. The swap happens under the repeater lock so repeaters never see a key without its
     * encryptors; the log line is written outside the lock.
     */
    public void setPlayReadKeyInfo(PlayReadyKeyInfo inKeyInfo)
    {
		synchronized(reapeaterItemsLock)
		{
			playReadyKeyInfo = inKeyInfo;
	    	if (inKeyInfo != null)
	    	{
	    		playReadyEncryptorAudio = new PlayReadyEncryptor();
	    		playReadyEncryptorAudio.init(inKeyInfo);
	    		playReadyEncryptorVideo = new PlayReadyEncryptor();
	    		playReadyEncryptorVideo.init(inKeyInfo);
	    	}
	    	else
	    	{
	    		playReadyEncryptorAudio = null;
	    		playReadyEncryptorVideo = null;
	    	}
		}
		
    	if (inKeyInfo != null)
    	{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 118 / 37)+contextStr+FileChunk.getChars(599 / 137, "")+PlayReadyUtils.algorithmIdToString(inKeyInfo.getAlgorithmId())
					+FileChunk.getChars(27 - 1, "")+inKeyInfo.getKeyIdAsString());
    	}
		
    }
    
    /**
     * Read under the same lock as setPlayReadKeyInfo, so a caller never gets a key that is half
     * replaced.
     */
    public PlayReadyKeyInfo getPlayReadKeyInfo()
    {
    	synchronized(reapeaterItemsLock)
    	{
    		return playReadyKeyInfo;
    	}
    }

    public void internalStartStream(IMediaStream stream)
    {
    	packetHandler.startStream(stream);
    }

	/**
	 * Drops the current packet handler state by building a new one, then clears audio and video
	 * fragments. Data fragments are kept. Each clear also pushes a reset item to its repeater
	 * list.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("", 42 + 37)+stream.getContextStr()+"");
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);
		clearFragmentAudio();
		clearFragmentVideo();
	}

	/**
	 * Marks the packetizer as touched with the current wall-clock time before handing the packet
	 * on; that same time is passed to the handler.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfpkt)
	{
        long nowTime=System.currentTimeMillis();
        touch(nowTime);
        packetHandler.handlePacket(nowTime, stream, amfpkt);
	}

	public long getRepeaterAudioLastSeqence()
	{
		return repeaterListAudio.getRepeaterLastSeqence();
	}
	
	/**
	 * Copies into outItems the audio repeater items from startSeq onward, as selected by the
	 * repeater list.
	 */
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> outItems, long startSeq)
	{
		repeaterListAudio.getRepeaterItems(outItems, startSeq);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return repeaterListVideo.getRepeaterLastSeqence();
	}
	
	/**
	 * Returns the counter shared by both lists, unlike the per-list methods, which read each
	 * list's own last sequence; it is -1 only if the lock block somehow did not run.
	 */
	public long getRepeaterLastSeqence()
	{
		long repeaterSeqResult = -1;
		synchronized(reapeaterItemsLock)
		{
			repeaterSeqResult = repeaterSeq;
		}
		return repeaterSeqResult;
	}
	
	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> outItems, long startSeq)
	{
		repeaterListVideo.getRepeaterItems(outItems, startSeq);
	}

	/*
	 * audio fragments
	 */
    
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder item, boolean doTrim)
	{
		// The add and the counter increment happen under one lock, so a reader of repeaterSeq
		// never runs ahead of the list. Trimming uses the earlier of the latest audio and video
		// start times, which keeps the two lists aligned.
		synchronized(reapeaterItemsLock)
		{
    		repeaterListAudio.addRepeaterItem(item);
    		repeaterSeq++;
        	if (doTrim)
        	{
        		repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
        	}
		}
	}

    private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder item, boolean doTrim)
	{
		synchronized(reapeaterItemsLock)
		{
    		repeaterListVideo.addRepeaterItem(item);
    		repeaterSeq++;
        	if (doTrim)
        	{
        		repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLastFragmentStartTimecode());
        	}
		}
	}

	/**
	 * Builds the final fragment from the pending one: stop is start plus duration, and the byte
	 * list is the header first, then each frame's fragments in arrival order. It stores the
	 * fragment by start timecode, trims the set against lastFragmentStart and rebuilds the
	 * manifest. Any manifest rebuild happens on the calling thread.
	 */
	private final void commitPendingFragment(SmoothStreamingFragments frags, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader header, long lastFragmentStart)
	{
        SmoothStreamingFragment smoothFragment = new SmoothStreamingFragment();
        smoothFragment.setStartTimecode(pendingFragment.startTime);
        smoothFragment.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);
        smoothFragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
        smoothFragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
        smoothFragment.setDuration(pendingFragment.duration);
        
        PacketFragmentList pfl = smoothFragment.getFragmentList();
        pfl.addPacketFragment(header.getHeaderData());
        for (IMP4MediaPacket frame : pendingFragment.frames)
        {
			pfl.addPacketFragments(frame.getFragmentList());
        }
		
		frags.addFragment(smoothFragment.getStartTimecode(), smoothFragment);
	    
    	frags.trim(lastFragmentStart);

		updateISMCXML();
	}

	/**
	 * Empties the pending and committed audio, rebuilds the manifest, then adds a type-5 item
	 * without trimming, so repeaters learn of the reset after the local state is gone.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();
    	SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
    	repeaterItem.setType(8);
    	repeaterItem.setRepeaterType(5);
    	addAudioRepeaterItem(repeaterItem, false);
	}
    
	/**
	 * Opens an audio fragment and announces it to repeaters as a type-1 item carrying the new id
	 * and start time.
	 */
	public void startFragmentAudio(long startTime)
	{
        SmoothStreamingPendingFragment newFragment = new SmoothStreamingPendingFragment();
        newFragment.startTime = startTime;
        newFragment.fragmentId = nextFragmentIdAudio++;
        pendingAudioFragments.put(new Long(startTime), newFragment);
		
    	SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
    	repeaterItem.setFragmentId(newFragment.fragmentId);
    	repeaterItem.setType(8);
    	repeaterItem.setRepeaterType(1);
    	repeaterItem.setStartTime(startTime);
    	addAudioRepeaterItem(repeaterItem, false);
	}

	/**
	 * Null packets are ignored. A packet whose start time has no open fragment is logged and
	 * dropped without a repeater item; otherwise it is kept in the fragment and mirrored as a
	 * type-2 item that holds the packet itself.
	 */
	public void addFragmentAudioMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
			if (pendingFragment == null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(35 - 50, "")+getContextStr()+Base64.insert("", 33 - 19)+startTime);
				return;
			}
			pendingFragment.frames.add(mediaPacket);
			
        	SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
        	repeaterItem.setFragmentId(pendingFragment.fragmentId);
        	repeaterItem.setType(8);
        	repeaterItem.setRepeaterType(2);
        	repeaterItem.setStartTime(startTime);
        	repeaterItem.setMediaPacket(mediaPacket);
        	addAudioRepeaterItem(repeaterItem, false);

		}
	}
	
	/**
	 * A track whose latest start is zero or negative counts as absent. With both tracks present
	 * the earlier start is used; with neither the result is -1. Example: audio 50, video 40 gives
	 * 40; audio 0, video 40 gives 40.
	 */
	private final long getLastFragmentStartTimecode()
	{
		long lastFragmentStartTimecodeAudio = audioFragments.getLastStartTimecode();
		long lastFragmentStartTimecodeVideo = videoFragments.getLastStartTimecode();

		if (lastFragmentStartTimecodeAudio > 0 && lastFragmentStartTimecodeVideo > 0)
		{
			return Math.min(lastFragmentStartTimecodeAudio, lastFragmentStartTimecodeVideo);
		}

		if (lastFragmentStartTimecodeAudio > 0)
			return lastFragmentStartTimecodeAudio;

		if (lastFragmentStartTimecodeVideo > 0)
			return lastFragmentStartTimecodeVideo;
		
		return -1;
	}

	/**
	 * Commits the open audio fragment for startTime: it removes the fragment from the pending map,
	 * attaches the media info and stores it with the header. The trim point is computed before
	 * this fragment is added. Only then does it send the type-3 repeater item with the header. An
	 * unknown start time does nothing.
	 */
	public void setFragmentAudioHeader(long startTime, SmoothStreamingFragmentHeader header, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfoAudio;
			
			commitPendingFragment(audioFragments, pendingFragment, header, getLastFragmentStartTimecode());
			
        	SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
        	repeaterItem.setFragmentId(pendingFragment.fragmentId);
        	repeaterItem.setType(8);
        	repeaterItem.setRepeaterType(3);
        	repeaterItem.setStartTime(startTime);
        	repeaterItem.setFragmentHeader(header);
        	repeaterItem.setMediaInfoAudio(mediaInfoAudio);
        	addAudioRepeaterItem(repeaterItem, false);
        	
			// The logged duration is divided by MILLISTOSILVERLIGHT, so it appears in
			// milliseconds.
			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(16 - 59, "")+getContextStr()+FileChunk.getChars(761 / 169, "")+pendingFragment.fragmentId+FileChunk.getChars(116 - 42, "")+pendingFragment.frames.size()+FileChunk.getChars(55 * 13, "")+pendingFragment.duration/MILLISTOSILVERLIGHT);
			}
		}
	}

	/**
	 * Rebuilds a duration from the frame timecodes when end minus start is negative. The gaps
	 * between frames are summed, and a negative gap reuses the last non-negative gap. The same
	 * rule covers the gap from the last frame to endTime. Example: frames 0, 400, 300, 700 with
	 * endTime 500 give 400+400+400, then 400 for the end, which is 1600. With no frames the result
	 * is 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long endTime)
	{
        long recalcDuration = 0;
        long lastTime = -1;
        long intervalTime = 0;
        for (IMP4MediaPacket mediaPacket : pendingFragment.frames)
        {
        	long packetTime = mediaPacket.getTimecode();
        	if (lastTime >= 0)
	        {
            	long packetInterval = packetTime - lastTime;
               // out-of-order timecode: reuse the previous interval
               if (packetInterval < 0)
               {
            	   packetInterval = intervalTime;
               }
               else
               {
            	   intervalTime = packetInterval;
               }
               recalcDuration += packetInterval;
	        }
            lastTime = packetTime;
        }
        
        if (lastTime >= 0)
        {
        	long packetInterval = endTime - lastTime;
            if (packetInterval < 0)
            {
         	   packetInterval = intervalTime;
            }
            recalcDuration += packetInterval;
        }
        
        return recalcDuration;
	}
	
    /**
     * Sets the duration but keeps the fragment in the pending map; the later header call removes
     * and commits it. This is the only audio step that trims the repeater list.
     */
    public void endFragmentAudio(long startTime, long endTime)
    {
    	SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
    	if (pendingFragment != null)
    	{
            // A negative span, such as a timecode that moved backwards, falls back to the duration
            // rebuilt from the frames.
            pendingFragment.duration = endTime - startTime;
            if (pendingFragment.duration < 0)
            {
            	pendingFragment.duration = recalculateDuration(pendingFragment, endTime);
            }
            
        	SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
        	repeaterItem.setFragmentId(pendingFragment.fragmentId);
        	repeaterItem.setType(8);
        	repeaterItem.setRepeaterType(4);
        	repeaterItem.setStartTime(startTime);
        	repeaterItem.setEndTime(endTime);
        	addAudioRepeaterItem(repeaterItem, true);
    	}
    	else
    	{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", 6 + 125)+getContextStr()+FileChunk.getChars(70 - 45, "")+startTime);
    	}
    }

	/*
	 * video fragments 
	 */
    
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();
    	SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
    	repeaterItem.setType(9);
    	repeaterItem.setRepeaterType(5);
    	addVideoRepeaterItem(repeaterItem, false);
	}

	/**
	 * Opens a video fragment with the next video id and announces it as a type-1 video repeater
	 * item.
	 */
	public void startFragmentVideo(long startTime)
	{
        SmoothStreamingPendingFragment newFragment = new SmoothStreamingPendingFragment();
        newFragment.startTime = startTime;
        newFragment.fragmentId = nextFragmentIdVideo++;
        pendingVideoFragments.put(new Long(startTime), newFragment);
		
    	SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
    	repeaterItem.setFragmentId(newFragment.fragmentId);
    	repeaterItem.setType(9);
    	repeaterItem.setRepeaterType(1);
    	repeaterItem.setStartTime(startTime);
    	addVideoRepeaterItem(repeaterItem, false);
	}
	
	/**
	 * Same rules as the audio add: null is ignored, and an unknown start time is logged and the
	 * packet dropped.
	 */
	public void addFragmentVideoMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
			if (pendingFragment == null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(12 + 33, "")+getContextStr()+Base64.insert("", 49 - 38)+startTime);
				return;
			}
			pendingFragment.frames.add(mediaPacket);
			
        	SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
        	repeaterItem.setFragmentId(pendingFragment.fragmentId);
        	repeaterItem.setType(9);
        	repeaterItem.setRepeaterType(2);
        	repeaterItem.setStartTime(startTime);
        	repeaterItem.setMediaPacket(mediaPacket);
        	addVideoRepeaterItem(repeaterItem, false);
		}
	}

	/**
	 * Commits the open video fragment for startTime in the same order as the audio version. The
	 * trim point is taken before this fragment joins the set.
	 */
	public void setFragmentVideoHeader(long startTime, SmoothStreamingFragmentHeader header, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTime));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfoVideo;

			commitPendingFragment(videoFragments, pendingFragment, header, getLastFragmentStartTimecode());
			
        	SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
        	repeaterItem.setFragmentId(pendingFragment.fragmentId);
        	repeaterItem.setType(9);
        	repeaterItem.setRepeaterType(3);
        	repeaterItem.setStartTime(startTime);
        	repeaterItem.setFragmentHeader(header);
        	repeaterItem.setMediaInfoVideo(mediaInfoVideo);
        	addVideoRepeaterItem(repeaterItem, false);
        	
        	if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
        	{
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("", 325 / 102)+getContextStr()+FileChunk.getChars(18 + 80, "")+pendingFragment.fragmentId+FileChunk.getChars(41 * 29, "")+pendingFragment.frames.size()+FileChunk.getChars(54 - -44, "")+pendingFragment.duration/MILLISTOSILVERLIGHT);
        	}
		}
	}

    /**
     * Sets the video duration, rebuilding it from the frames when negative, and adds the trimming
     * type-4 item; the fragment waits in the pending map for its header.
     */
    public void endFragmentVideo(long startTime, long stopTime)
    {
    	SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
    	if (pendingFragment != null)
    	{
            pendingFragment.duration = stopTime - startTime;
            if (pendingFragment.duration < 0)
            {
            	pendingFragment.duration = recalculateDuration(pendingFragment, stopTime);
            }
            
        	SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
        	repeaterItem.setFragmentId(pendingFragment.fragmentId);
        	repeaterItem.setType(9);
        	repeaterItem.setRepeaterType(4);
        	repeaterItem.setStartTime(startTime);
        	repeaterItem.setEndTime(stopTime);
        	addVideoRepeaterItem(repeaterItem, true);
    	}
    	else
    	{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(9 - -19, "")+getContextStr()+FileChunk.getChars(76 + 60, "")+startTime);
    	}
    }
    
	/**
	 * Builds every manifest part in local buffers first, then publishes them all while holding
	 * ismcXMLLock, so readers see either the old or the new set. When no track has fragments
	 * nothing is rebuilt and the previous strings stay. Any exception is logged and also leaves
	 * the previous manifest in place.
	 */
	public void updateISMCXML()
	{
		try
		{
			String StreamIndexVideo = "";
			String QualityLevelVideo = "";
			StringBuffer VideoSamples = new StringBuffer("");
			String StreamIndexAudio = "";
			String QualityLevelAudio = "";
			StringBuffer AudioSamples = new StringBuffer("");
			StringBuffer DataStuff = new StringBuffer("");
			StringBuffer ProtectionStuff = new StringBuffer("");
			
			int audioCount = audioFragments.size();
			int videoCount = videoFragments.size();
			int dataCount = dataFragments.size();

			if (videoCount > 0 || audioCount > 0 || dataCount > 0)
			{
				// Each result is either null or an array whose first two values are taken as start
				// and stop, and whose third value can widen the window.
				long[] sampleTimeAudio = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] sampleTimeVideo = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				
				long smoothManifestTargetDurationLong = smoothManifestTargetDuration*MILLISTOSILVERLIGHT;
				
				// Window length: the larger of the configured manifest duration and each track's
				// third value. Example: 24000 ms gives 240,000,000, which a track value of
				// 300,000,000 would raise.
				long bandWidth = smoothManifestTargetDurationLong;
				if (sampleTimeAudio != null)
					bandWidth = Math.max(bandWidth, sampleTimeAudio[2]);
				if (sampleTimeVideo != null)
					bandWidth = Math.max(bandWidth, sampleTimeVideo[2]);
								
				long startTimecode = -1;
				long stopTimecode = -1;
				long totalTimecode = -1;
				// With both tracks, the window starts on their overlap. Example with window 240M:
				// audio [0,300M] and video [10M,290M] give an overlap of [10M,290M], 280M long, so
				// the window becomes [50M,290M]. Audio [0,200M] and video [20M,180M] overlap for
				// 160M; the end 260M passes 200M, so it is set to 200M and the start to -40M, then
				// clamped to [0,240M].
				if (sampleTimeAudio != null && sampleTimeVideo != null)
				{
					startTimecode = Math.max(sampleTimeAudio[0], sampleTimeVideo[0]);
					stopTimecode = Math.min(sampleTimeAudio[1], sampleTimeVideo[1]);
					totalTimecode = stopTimecode - startTimecode;
					if (totalTimecode >= bandWidth)
					{
						stopTimecode = stopTimecode;
						startTimecode = stopTimecode - bandWidth;
						if (startTimecode < 0)
						{
							startTimecode = 0;
							stopTimecode = startTimecode + bandWidth;
						}
					}
					else
					{
						if (totalTimecode > 0)
						{
							startTimecode = startTimecode;
							stopTimecode = startTimecode + bandWidth;
							if (stopTimecode > Math.max(sampleTimeAudio[1], sampleTimeVideo[1]))
							{
								stopTimecode = Math.max(sampleTimeAudio[1], sampleTimeVideo[1]);
								startTimecode = stopTimecode - bandWidth;
								if (startTimecode < 0)
								{
									startTimecode = 0;
									stopTimecode = startTimecode + bandWidth;
								}
							}
						}
						else
						{
							stopTimecode = Math.max(sampleTimeAudio[1], sampleTimeVideo[1]);
							startTimecode = stopTimecode - bandWidth;
							if (startTimecode < 0)
							{
								startTimecode = 0;
								stopTimecode = startTimecode + bandWidth;
							}
						}
					}
				}
				else if (sampleTimeAudio != null)
				{
					stopTimecode = sampleTimeAudio[1];
					startTimecode = stopTimecode - bandWidth;
					if (startTimecode < 0)
					{
						startTimecode = 0;
						stopTimecode = startTimecode + bandWidth;
					}
				}
				else if (sampleTimeVideo != null)
				{
					stopTimecode = sampleTimeVideo[1];
					startTimecode = stopTimecode - bandWidth;
					if (startTimecode < 0)
					{
						startTimecode = 0;
						stopTimecode = startTimecode + bandWidth;
					}
				}

			    String ismHeader = FileChunk.getChars(93 - 42, "")
			    		+ smoothStreamingMediaMajorVersion + Base64.insert("", 228 / 50)
			    		+ smoothStreamingMediaMinorVersion
			    		+ Base64.insert("", 41 + 25) + readAheadSize + FileChunk.getChars(126 - 46, "")
			    		+ "\n";

				if (audioCount > 0)
				{					
			        // Locked on the fragment set so its media info and time list come from one
			        // state.
			        synchronized (audioFragments.getLock())
					{
	    				SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
						StreamIndexAudio = FileChunk.getChars(45 * 55, "")
								+ uniqueId + FileChunk.getChars(547 / 121, "")
								+ Base64.insert("", 76 - 61) + Base64.insert("", 89 - 42)
								+ Base64.insert("", 1314 / 198) + FileChunk.getChars(31 + 67, "") + "\n";
						
	    				String codecPrivate = "";
	    				// Codec private data, when present, is added as a hex string of the audio
	    				// format bytes.
	    				if (mediaInfoAudio.getAudioWaveFormatEx() != null)
	    				{
	    					codecPrivate = Base64.insert("", -37 - 15) + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + "";
	    				}
	    				
	    				String fourCC = mediaInfoAudio.getAudioFourCC();
				        QualityLevelAudio = Base64.insert("", 13 * 31) + fourCC
				        		+ FileChunk.getChars(652 / 111, "") + mediaInfoAudio.getAudioSamplingRate()
				        		+ FileChunk.getChars(36 + 20, "") + mediaInfoAudio.getAudioChannels()
				        		+ Base64.insert("", 9 * 33) + mediaInfoAudio.getAudioBitsPerSample()
				        		+ Base64.insert("", 153 / 35) + mediaInfoAudio.getAudioPacketSize()
				        		+ FileChunk.getChars(515 / 129, "") + mediaInfoAudio.getAudioTag() + ""
				        		+ codecPrivate + FileChunk.getChars(39 * 19, "") + "\n";

				        // Lists the sample times inside the window; the set may return more than
				        // the window holds to meet the minimum fragment count. Each sample entry
				        // carries its start, and only the last entry adds its stop minus start.
				        List<long[]> timeInfo = audioFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);
    					int timeCount = 0;
    					for (long[] timeSample : timeInfo)
    					{
    						String lastStr = "";
    						timeCount++;
    						if (timeCount == timeInfo.size())
    							lastStr = Base64.insert("", -36 - 52) + (timeSample[1]-timeSample[0]) + "";
    				        AudioSamples.append(Base64.insert("", 55 * 33) + timeSample[0] + "" + lastStr + FileChunk.getChars(61 * 11, "") + "\n");
    					}
					}
				}

				if (videoCount > 0)
				{			        
			        synchronized (videoFragments.getLock())
					{
				        SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();		
					    StreamIndexVideo = FileChunk.getChars(1615 / 250, "")
					    		+ mediaInfoVideo.getVideoWidth() + Base64.insert("", 51 * 57)
					    		+ mediaInfoVideo.getVideoHeight() + Base64.insert("", 181 / 40)
					    		+ mediaInfoVideo.getDisplayWidth()
					    		+ Base64.insert("", 104 + 10)
					    		+ mediaInfoVideo.getDisplayHeight() + FileChunk.getChars(887 / 148, "") + uniqueId
					    		+ FileChunk.getChars(39 * 11, "")
					    		+ Base64.insert("", -27 - 9) + Base64.insert("", 687 / 211)
					    		+ Base64.insert("", -2 - -56) + FileChunk.getChars(42 - 40, "") + "\n";

						String codecPrivate = "";
	    				if (mediaInfoVideo.getVideoCodecPrivateData() != null)
	    				{
	    					codecPrivate = Base64.insert("", 576 / 179) + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";
	    				}
    					String videoFourCC = mediaInfoVideo.getVideoFourCC();

    					// When the video fourCC equals one fixed code and an application context
    					// exists, the fourCC is replaced by the codec id that context supplies.
    					if (appContext != null && Base64.insert("", -38 - -4).equals(videoFourCC))
    						videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
    				        
				        QualityLevelVideo = Base64.insert("", 374 / 75)
				        		+ videoFourCC + Base64.insert("", 760 / 126)
				        		+ mediaInfoVideo.getVideoWidth() + FileChunk.getChars(997 / 148, "")
				        		+ mediaInfoVideo.getVideoHeight() + "" + codecPrivate + FileChunk.getChars(950 / 161, "")
				        		+ "\n";
				        
				        List<long[]> timeInfo = videoFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);
    					int timeCount = 0;
    					for (long[] timeSample : timeInfo)
    					{
    						String lastStr = "";
    						timeCount++;
    						if (timeCount == timeInfo.size())
    							lastStr = FileChunk.getChars(-62 - 62, "") + (timeSample[1]-timeSample[0]) + "";
    				        VideoSamples.append(FileChunk.getChars(97 + 124, "") + timeSample[0] + "" + lastStr + Base64.insert("", -62 - 1) + "\n");
    					}
					}
				}
				
				// Data XML is added only when data fragments exist and a data track handler has
				// been set.
				if (dataCount > 0)
				{
					appendDataTrackXML(DataStuff, startTimecode, stopTimecode, dataTrackHandler);
				}
				
				// The protection header bytes are Base64 encoded on one line; without header bytes
				// the block is still written with an empty value.
				if (playReadyKeyInfo != null)
				{
					String ProtectionHeader = "";
					byte[] header = playReadyKeyInfo.getProtectionHeaderBytes();
					if (header != null)
						ProtectionHeader = Base64.encodeBytes(header, Base64.DONT_BREAK_LINES);
		    				
					ProtectionStuff.append(Base64.insert("", 33 * 63));
					ProtectionStuff.append(FileChunk.getChars(92 + 67, "") + ProtectionHeader + FileChunk.getChars(1117 / 196, "") + "\n");
					ProtectionStuff.append(Base64.insert("", 383 / 97));
				}
				
				StringBuffer xmlISMCTmp = new StringBuffer();

				synchronized (ismcXMLLock)
				{
					xmlISMCTmp.append(FileChunk.getChars(-24 - 21, ""));
					xmlISMCTmp.append(ismHeader);
					// The header part is stored alone for callers that assemble their own
					// manifest.
					xmlSmoothStreamingMedia = ismHeader.toString();

					xmlIsAudio = (audioCount > 0);
					if (xmlIsAudio)
					{
						xmlISMCTmp.append(StreamIndexAudio);
						xmlISMCTmp.append(QualityLevelAudio);
						xmlISMCTmp.append(AudioSamples);
						xmlISMCTmp.append(Base64.insert("", 15 * 33));
					}

					xmlIsVideo = (videoCount > 0);
					if (xmlIsVideo)
					{
						// The full manifest gets the video stream index with one fixed substring
						// removed, while xmlStreamIndexVideo below keeps the text unchanged.
						xmlISMCTmp.append(StreamIndexVideo.toString().replace(FileChunk.getChars(1271 / 185, ""), ""));
						xmlISMCTmp.append(QualityLevelVideo);
						xmlISMCTmp.append(VideoSamples);
						xmlISMCTmp.append(FileChunk.getChars(428 / 78, ""));
					}
					
					xmlStreamIndexVideo = StreamIndexVideo.toString();
					xmlQualityLevelVideo = QualityLevelVideo.toString();
					xmlSamplesVideo = VideoSamples.toString();
					
					xmlStreamIndexAudio = StreamIndexAudio.toString();
					xmlQualityLevelAudio = QualityLevelAudio.toString();
					xmlSamplesAudio = AudioSamples.toString();

					// The data flag is set here, not xmlIsData, which isXMLIsData returns.
					xmlIsLiveData = (dataCount > 0);
					if (xmlIsLiveData)
					{
						xmlISMCTmp.append(DataStuff);
					}
					
					xmlIsProtection = (ProtectionStuff.length() > 0);
					if (xmlIsProtection)
					{
						xmlISMCTmp.append(ProtectionStuff);
					}
					xmlProtection = ProtectionStuff.toString();
					
					xmlISMCTmp.append(Base64.insert("", 7 * 39));
					xmlISMC = xmlISMCTmp.toString();
				}
			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.getChars(516 / 104, "")+e.toString());
			e.printStackTrace();
		}
	}
   
	/**
	 * Returns 0 when no video media info has been committed yet; the value is read under the video
	 * set's lock.
	 */
	public int getVideoBitrate()
	{
		int bitrate = 0;
		synchronized (videoFragments.getLock())
		{
	        SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
	        if (mediaInfoVideo != null)
	        	bitrate = mediaInfoVideo.getVideoBitrate();
		}
		return bitrate;
	}

	public int getAudioBitrate()
	{
		int bitrate = 0;
		synchronized (audioFragments.getLock())
		{
	        SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
	        if (mediaInfoAudio != null)
	        	bitrate = mediaInfoAudio.getAudioBitrate();
		}
		return bitrate;
	}
	
	/**
	 * Fetches the audio fragment bytes for a start timecode; doWait is passed to the fragment set
	 * unchanged.
	 */
	public PacketFragmentList getAudioPacket(long fragmentTime, boolean doWait)
	{
		return audioFragments.getFragmentBytes(fragmentTime, doWait);
	}

	/**
	 * Uses key level 0; the three-argument form passes any other level to the fragment set.
	 */
	public PacketFragmentList getVideoPacket(long fragmentTime, boolean doWait)
	{
		return getVideoPacket(fragmentTime, doWait, 0);
	}

	public PacketFragmentList getVideoPacket(long fragmentTime, boolean doWait, int keylevel)
	{
		return videoFragments.getFragmentBytes(fragmentTime, doWait, keylevel);
	}
	
	/**
	 * Each getter below reads one manifest part under ismcXMLLock. Separate calls can straddle a
	 * rebuild, so callers needing several parts together should hold getManifestLock themselves.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
	}
	
	public boolean isXMLIsVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsVideo;
		}
	}
	
	public String getXMLStreamIndexVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
	}
	
	public String getXMLQualityLevelVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
	}
	
	public String getXMLSamplesVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
	}

	public boolean isXMLIsAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsAudio;
		}
	}
	
	
	public boolean isXMLIsData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsData;
		}
	}

	public boolean isXMLIsProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsProtection;
		}
	}
	
	public String getXMLStreamIndexAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
	}
	
	public String getXMLQualityLevelAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
	}
	
	public String getXMLSamplesAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
	}

	public String getXMLData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlData;
		}
	}

	public String getXMLProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlProtection;
		}
	}
	
	public String getXMLISMC()
	{
		synchronized (ismcXMLLock)
		{
			return xmlISMC;
		}
	}

	/**
	 * Longer of the video and audio durations, converted to milliseconds.
	 */
	public long getPlaylistDuration()
	{
		long playlistVideoDuration = videoFragments.getDuration();
		long playlistAudioDuration = audioFragments.getDuration();
    	long playlistDuration = Math.max(playlistVideoDuration, playlistAudioDuration)/MILLISTOSILVERLIGHT;
		return playlistDuration;
	}
	
    /**
     * A required duration of zero always passes; otherwise the current playlist must be at least
     * that long in milliseconds.
     */
    public boolean testPlaylistDuration(long playlistDuration)
    {
    	long playlistCurrentDuration = getPlaylistDuration();
    	return (playlistDuration == 0 || playlistCurrentDuration >= playlistDuration);
    }

    public SmoothStreamingDataTracks getDataTracks()
    {
    	return dataTracks;
    }
    
	/*
	 * API support for data tracks
	 */  
    
	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	/**
	 * No lock is taken here; updateISMCXML reads the track handler field directly when it rebuilds
	 * the manifest.
	 */
	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		this.dataTrackHandler = dataTrackHandler;
	}

	/**
	 * Empties the data fragments only; unlike the audio and video clears, no repeater item is
	 * sent.
	 */
	public void clearFragmentData()
	{
		dataFragments.clear();
		updateISMCXML();		
	}
	
	/**
	 * Data fragments arrive complete, so this builds a pending fragment with a known duration and
	 * commits it at once. No frames are added, so the fragment bytes are just the header data.
	 */
	public void addDataFragment(long startTimecode, long duration, SmoothStreamingFragmentHeader header)
	{
        SmoothStreamingPendingFragment newFragment = new SmoothStreamingPendingFragment();
        newFragment.startTime = startTimecode;
        newFragment.duration = duration;
        newFragment.fragmentId = nextFragmentIdData++;
        
        commitPendingFragment(dataFragments, newFragment, header, getLastFragmentStartTimecode());
	}

	/**
	 * Writes the data track stream index, its quality levels and sample times into the buffer. It
	 * returns without writing when there is no handler, no track, or no quality level. Exceptions
	 * are printed and the buffer may keep a partial block.
	 */
	private final void appendDataTrackXML(StringBuffer buffer, long startTimecode, long endTimecode, IHTTPStreamerSmoothLivePacketizerDataTrackHandler trackHandler)
	{
		try
		{
			if (trackHandler == null)
				return;
			
			SmoothStreamingDataTrack track = trackHandler.getTrackInfo();
			if (track == null)
				return;

			List<SmoothStreamingDataTrackQualityLevel> trackQualityLevels = track.getQualityLevels();
			if (CollectionUtils.isEmpty(trackQualityLevels))
				return;
			
			// Empty type and bitrate values get fixed defaults. Empty name, subtype, language and
			// fourCC values leave their attribute out by using an empty string.
			String trackType = track.getType();
			if (StringUtils.isEmpty(trackType))
				trackType = Base64.insert("", 90 - 48);
			
			String trackName = track.getName();
			if (StringUtils.isEmpty(trackName))
				trackName = "";
			else
				trackName = String.format(Base64.insert("", 29 * 39), trackName);

			String trackSubType = track.getSubType();
			if (StringUtils.isEmpty(trackSubType))
				trackSubType = "";
			else
				trackSubType = String.format(Base64.insert("", 137 / 44), trackSubType);

			String trackLanguage = track.getLanguage();
			if (StringUtils.isEmpty(trackLanguage))
				trackLanguage = "";
			else
				trackLanguage = String.format(Base64.insert("", 55 - 61), trackLanguage);

			// The number passed to the stream index is the count of quality levels.
			int numberOfChunks = trackQualityLevels.size();

			String streamIndex = String.format(Base64.insert("", 49 - -12), 
					trackType, trackSubType, trackName, trackLanguage, numberOfChunks);
			buffer.append(streamIndex);
			buffer.append("\n");
			
			buffer.append(String.format(FileChunk.getChars(3 - -1, "") + uniqueId + FileChunk.getChars(36 + 77, ""),
					FileChunk.getChars(75 + 31, ""), FileChunk.getChars(197 / 52, "")));
			buffer.append("\n");
			
			// Quality level ids count from 0 in list order.
			int qualityLevelId = 0;
			for (SmoothStreamingDataTrackQualityLevel q : trackQualityLevels)
			{
				String fourCC = q.getFourCC();
				if (StringUtils.isEmpty(fourCC))
					fourCC = "";
				else
					fourCC = String.format(FileChunk.getChars(657 / 123, ""), fourCC);

				String bitrate = q.getBitrate();
				if (StringUtils.isEmpty(bitrate))
					bitrate = Base64.insert("", -39 - -53);
				
				buffer.append(String.format(FileChunk.getChars(113 + 4, ""), qualityLevelId, bitrate, fourCC));
				buffer.append("\n");

				qualityLevelId++;
			}
			
			// Uses the same window and minimum count as audio and video, and again only the last
			// sample carries its duration.
			List<long[]> timeInfo = dataFragments.getTimeInfo(startTimecode, endTimecode, smoothManifestMinFragmentCount);
			int timeCount = 0;
			for (long[] timeSample : timeInfo)
			{
				String lastStr = "";
				timeCount++;
				if (timeCount == timeInfo.size())
					lastStr = Base64.insert("", 79 + 21) + (timeSample[1]-timeSample[0]) + "";
				
				buffer.append(FileChunk.getChars(79 + 107, "") + timeSample[0] + "" + lastStr + Base64.insert("", 43 + 20) + "\n");
			}

			buffer.append(FileChunk.getChars(-36 - -39, ""));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the buffer of only the first packet fragment stored for the timecode, or null when
	 * there is no fragment list or it holds no fragments.
	 */
	public byte[] getDataPacket(long fragmentTime, boolean doWait)
	{
		if (this.dataFragments == null)
			return null;
		
		PacketFragmentList packetFragmentList = dataFragments.getFragmentBytes(fragmentTime, doWait);
		if (packetFragmentList == null)
			return null;
		
		List<IPacketFragment> fragments = packetFragmentList.getFragments();
		if (CollectionUtils.isEmpty(fragments))
			return null;
		
		for (IPacketFragment fragment : fragments)
		{
			return fragment.getBuffer();
		}
		return null;
	}
}
