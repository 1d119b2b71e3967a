/*
 * Builds Smooth Streaming manifests and media fragments from DVR stream stores.
 * getAbsolutePlaylist describes one store. getMultibitratePlaylist combines the stores of every
 * bitrate in a live playlist: one audio index plus one video index with a quality level per
 * bitrate. Both paths turn manifest entries into shifted entries, then pass them to the
 * stream-index, quality-level and chunk-list builders, which share one time convention: stored
 * times are multiplied by 10000 before they are written. The two fragment getters load a chunk by
 * aligned index or by time, PlayReady-encrypt it when its manifest entry carries key info, and
 * rebuild its atom tree with read-ahead timing before returning the bytes.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	/**
	 * Logger class used by every log call in this adapter.
	 */
	private static final Class<DvrPlayerAdapterSmoothStreaming> LOG_CLASS = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Prefix passed as the first format argument of every log message written here.
	 */
	private static final Object logTag = Base64.insert("", -30 - -46);

	/**
	 * Passed as the last argument of PlayReadyUtils.encryptVideo for every video sample in both
	 * fragment getters. It is protected, so a subclass can change it.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;
	
	/**
	 * Tolerance passed to getDvrChunkNearTime when a fragment is looked up by time.
	 */
	private long nearTimeTolerance = 50L;
	
	/**
	 * Debug logging is on if the base class says so; otherwise a boolean application property is
	 * read, with the base class debug flag as its default.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpStreamerCtx)
	{
		if (super.isDebug(httpStreamerCtx))
			return true;
		
		return httpStreamerCtx.getProperties().getPropertyBoolean(FileChunk.getChars(-56 - 58, ""),  super.debug);
	}

	
	
	/**
	 * Returns the manifest bytes for a single stream store. It returns null when the store is
	 * null, has no video, yields no video entries or shifted entries, or when any step throws. The
	 * audio index is added only when the store has audio.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStreamStore, DvrPlaylistRequest playlistRequest)
	{
		if (dvrStreamStore == null)
			return null;
		
		boolean debug=isDebug(httpStreamerCtx);
		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.insert("", 19 * 3), logTag, playlistRequest, dvrStreamStore.getContextStr()));
		
    	DvrPlayerAdapterContextSmooth ctx=getSmoothContext(httpStreamerCtx);
    	
		try
		{
			// Start of the requested playlist, converted to the DVR time scale; it selects the
			// codec entry used for every index. It stays 0 when there is no request or the
			// conversion returns null.
			long durationLimit=0;
			boolean isLive=true;
				
			if (playlistRequest != null)
			{
				DvrPlaylistRequest dvrTimeScaleRequest=DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, playlistRequest);
				if (dvrTimeScaleRequest != null)
					durationLimit=dvrTimeScaleRequest.getPlaylistStart();
				
				isLive=playlistRequest.isLiveRequest();
			}
    	
			// The live form of the header is used only when the request asks for live and the
			// store itself is still live.
			boolean isLiveStream = false;
			if (isLive)
				isLiveStream = dvrStreamStore.isLive();
			
	    	// Minimum number of chunks the DVR manager keeps available; the live header writes
	    	// this value minus one.
	    	int chunkCount=dvrStreamStore.getDvrManager().getMinimumAvailableChunks();
	    	
	        StringBuffer xmlDataSB = new StringBuffer();
	    	xmlDataSB.append(Base64.insert("", -13 - 41)).append("\n");
			
			if (!dvrStreamStore.hasVideo())
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.insert("", 19 - -30), logTag, dvrStreamStore));
				return null;
			}
					
			List<DvrManifestEntry> entryList=getEntries(IDvrConstants.CHANNEL_VIDEO, dvrStreamStore, playlistRequest, true);
			if (entryList != null && !entryList.isEmpty())
			{
				DvrManifestCodecEntry codecEntry=null;
				
				DvrManifestCodecEntry generalCodecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(durationLimit);
				if (generalCodecEntry != null && generalCodecEntry instanceof DvrManifestCodecEntry)
					codecEntry = generalCodecEntry;

				List<DvrMbrShiftedEntry> mbrEntryList=dvrEntriesToShiftedEntries(httpStreamerCtx, dvrStreamStore, entryList, playlistRequest, null);
								
				if (CollectionUtils.isEmpty(mbrEntryList))
					return null;
				
				// Durations are in milliseconds. Multiplying by 10000 gives ticks of 100 ns,
				// matching the timescale of 10000000 per second. For example, 45000 ms becomes
				// 450000000.
				long durationLimitMs=calculateDuration(mbrEntryList);
				long durationWindowMs=determineDvrWindowDuration(dvrStreamStore.getDvrStorageWindowSeconds(), durationLimitMs);
				
				long durationSecsF10=durationLimitMs*10000L;
				long durationWindowSecsF10=durationWindowMs*10000L;
				long timeScale=10000000L;
				
		    	if (isLiveStream)
		    	{
		    		// The live header carries the allowDvr and allowSeek flags from the context.
		    		// The header written after it holds the chunk count minus one and the DVR
		    		// window duration in ticks.
		    		String allowDVR=ctx.allowDvr?Base64.insert("", 9 * 7):Base64.insert("", 609 / 137);
		    		String allowSeek=ctx.allowSeek?FileChunk.getChars(-26 - -22, ""):Base64.insert("", 28 - 27);
		    		
		    		xmlDataSB.append(String.format(Base64.insert("", 57 + 14), ctx.majorVersion, ctx.minorVersion, timeScale, allowDVR, allowSeek));
		    		xmlDataSB.append(String.format(Base64.insert("", 27 * 7), chunkCount-1, durationWindowSecsF10));
		    	}
		    	else 
		    	{
		    		// The non-live header carries the allowLive and allowTimeShift flags. Its
		    		// duration value is the full duration in ticks when rewind is allowed, and 0
		    		// otherwise.
		    		String allowLive=ctx.allowLive?Base64.insert("", 51 - -57):Base64.insert("", 1289 / 236);
		    		String allowTimeShift=ctx.allowTimeShift?Base64.insert("", 9 * 27):Base64.insert("", -12 - -33);
		    	
		    		xmlDataSB.append(String.format(FileChunk.getChars(56 - -10, ""), ctx.majorVersion, ctx.minorVersion, timeScale, allowLive, allowTimeShift));
		    		xmlDataSB.append(String.format(FileChunk.getChars(1574 / 253, ""), ctx.allowRewind ? durationSecsF10 : 0L));
		    	}
	    		xmlDataSB.append("\n");
	    	    
	    		// A video bitrate that cannot be computed from the entries falls back to 400000.
	    		int bitrate=calcBitrate(entryList);
	    		if (bitrate <= 0)
	    			bitrate=400000;
	    		
	    		xmlDataSB.append(buildVideoStreamIndex(dvrStreamStore, ctx, mbrEntryList, codecEntry, bitrate, null));

	    		if (dvrStreamStore.hasAudio())
				{
		    		// The audio channel reuses the entry and shifted-entry variables. Its bitrate
		    		// falls back to 12500 when none can be computed.
		    		entryList=getEntries(IDvrConstants.CHANNEL_AUDIO, dvrStreamStore, playlistRequest, true);
		    		
		    		mbrEntryList=dvrEntriesToShiftedEntries(httpStreamerCtx, dvrStreamStore, entryList, playlistRequest, null);
		    		
		    		bitrate=calcBitrate(entryList);
		    		if (bitrate <= 0)
		    			bitrate=12500;
		    		
		    		xmlDataSB.append(buildAudioStreamIndex(dvrStreamStore, ctx, mbrEntryList, codecEntry, bitrate, null));
	    		}
	    		
	    		// The protection text is appended only when a PlayReady key info was found for the
	    		// first shifted entry.
	    		String drmInfo = buildProtectionHeader(httpStreamerCtx, dvrStreamStore, mbrEntryList);
	    		if (!StringUtils.isEmpty(drmInfo))
	    			xmlDataSB.append(drmInfo);
	    		
	    		xmlDataSB.append(FileChunk.getChars(42 + 84, ""));
	    	    
	    	    if (debug)
	    	    	WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.insert("", 105 - 85), logTag, dvrStreamStore.getContextStr(), xmlDataSB.toString()));
		    	
	    	    // The text is encoded with the platform default charset.
	    	    return xmlDataSB.toString().getBytes();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(Base64.insert("", 39 * 25), logTag, dvrStreamStore.getContextStr()), e);
			
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Builds the protection text for the first entry of a list. It asks the store's encryption
	 * delegate for the PlayReady info of that entry's index. It returns an empty string when there
	 * is no delegate, the list is empty, no info exists, or the info is not a PlayReadyKeyInfo;
	 * the last case is logged as a warning first.
	 */
	private final String buildProtectionHeader(IHTTPStreamerApplicationContext httpStrmCtx, IDvrStreamStore dvrStreamStore, List<DvrMbrShiftedEntry> entryList)
	{
		StringBuffer drmInfoSB=new StringBuffer();
		
		DvrBaseEncryptionInfoDelegate encryptionDelegate = this.getChunkEncryptionDelegate(dvrStreamStore);
		if (encryptionDelegate != null && !entryList.isEmpty())
		{
			DvrManifestEntry manifestEntry=entryList.get(0).entry;
			// 2 selects the PlayReady encryption info
			IDvrEncryptionInfo encryptionInfo=encryptionDelegate.getEncryptionInfo(2, (int)manifestEntry.getIndex(), manifestEntry, httpStrmCtx, dvrStreamStore);
			if (encryptionInfo != null && !(encryptionInfo instanceof PlayReadyKeyInfo))
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.getChars(7 * 21, ""), logTag, encryptionInfo));
				encryptionInfo=null;
			}
			
			if (encryptionInfo != null)
			{
				PlayReadyKeyInfo keyInfo=(PlayReadyKeyInfo)encryptionInfo;
				if (keyInfo != null)
				{
					String drmDataEnc = "";
					// The protection header bytes are Base64 encoded on one line. A null header
					// leaves an empty value between the fixed surrounding strings.
					byte[] drmData = keyInfo.getProtectionHeaderBytes();
					if (drmData != null)
						drmDataEnc=Base64.encodeBytes(drmData, Base64.DONT_BREAK_LINES);
					
					drmInfoSB.append(FileChunk.getChars(787 / 130, ""));

					drmInfoSB.append(Base64.insert("", 21 * 29) + drmDataEnc + FileChunk.getChars(1506 / 221, "") + "\n");
		
		    		drmInfoSB.append(Base64.insert("", -15 - -10));
				}
			}
		}
		   		    	
	    return drmInfoSB.toString();
	}
	
	
	/**
	 * Caps the DVR window at the actual content duration. For example, a 30 s window with 45000 ms
	 * of content gives min(45000, 30000) = 30000. A window of 0 or less gives 0.
	 */
	protected long determineDvrWindowDuration(int dvrWindowDuration, long durationLimitMs)
	{
		long durationWindowMs=0;
		
		if (dvrWindowDuration > 0)
			durationWindowMs=Math.min (durationLimitMs, dvrWindowDuration * 1000);
		
		return durationWindowMs;
	}

	
	/**
	 * Builds a combined manifest across all bitrates of a live playlist. It first picks a
	 * preferred stream for audio, then resolves one stream store per bitrate, then builds the
	 * audio index from the default store and the video index from every resolved store. It returns
	 * an empty string if anything throws.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext httpStreamerCtx, Map<String, String> headers, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String sessionId, boolean ismodeCT, SmoothStreamingLivePlaylist spl, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{
			StringBuffer xmlDataSB = new StringBuffer();
			
			boolean debug=isDebug(httpStreamerCtx);
			if (debug)
				WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.insert("", 78 + 23), logTag, playlistRequest, appInstance.getName(), sessionInfo, sessionId));

			String dvrStreamManagerId=sessionInfo.getDvrManagerId();
			
        	int allowedChunkCount=-1;
        	boolean isLive=true;
	        
        	DvrPlayerAdapterContextSmooth ctx=getSmoothContext(httpStreamerCtx);
        	
			// The first bitrate with a stream name supplies the default video details and bitrate.
			// A stream whose name equals the playlist's audio stream name becomes preferred
			// instead; the last such match wins.
			String preferredStreamName=null;
	
			String selectedVideoDetailsForSmil=null;
			int selectedMediaBitrateForSmil=12500;
			
			String audioStreamName=spl.getAudioStreamName();
	
			for(String bitrate : spl.getBitrates())
			{
				int mediaBitrate=Integer.parseInt(bitrate);
				
				SmoothStreamingLivePlaylistEntry playlistEntry=spl.get(bitrate);
				String streamName=playlistEntry.getStreamName();
				
				if (streamName == null)
				{
					continue;
				}
				
				if (selectedVideoDetailsForSmil  == null)
				{
					selectedVideoDetailsForSmil=streamName;
					selectedMediaBitrateForSmil=mediaBitrate;
				}
				
				if (streamName.equals(audioStreamName))
					preferredStreamName=streamName;
			}
			
                              
			if (preferredStreamName == null)
				preferredStreamName=selectedVideoDetailsForSmil;
			
			// Store that supplies the audio index. If the preferred stream cannot be resolved, the
			// first resolved store with audio is used later.
			IDvrStreamStore defaultStreamStore=null;
			IDvrStreamManager dsm=DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamManagerId, preferredStreamName, true);
			if (dsm == null)
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.insert("", 58 + 101), logTag, appInstance == null ? "" : appInstance.getContextStr(), preferredStreamName));
			else
			{
				String streamVersion=determineStreamVersion(dsm, preferredStreamName);
				defaultStreamStore=dsm.getStreamStore(streamVersion);
				if (defaultStreamStore == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.insert("", 18 - 3), logTag, appInstance == null ? "" : appInstance.getContextStr(), preferredStreamName, streamVersion));
				}
			}
			
			// Resolved store per bitrate string. Bitrates whose manager or store cannot be found
			// are logged and left out, so later loops skip them.
			Map<String, IDvrStreamStore> mediaStreams=new HashMap<String, IDvrStreamStore>();

			List<String> bitrateList=spl.getBitrates();
			for(String bitrate : bitrateList)
			{
				SmoothStreamingLivePlaylistEntry playlistEntry=spl.get(bitrate);
				IDvrStreamStore streamStore=null;
				
				String streamName=playlistEntry.getStreamName();
				
				dsm=DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamManagerId, streamName, true);
				if (dsm == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.insert("", 17 * 21), logTag, appInstance == null ? "" : appInstance.getContextStr(), streamName));
					continue;
				}
				
				String streamVersion=determineStreamVersion(dsm, streamName);
				streamStore=dsm.getStreamStore(streamVersion);
				if (streamStore == null)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.insert("", -2 - 52), logTag, appInstance == null ? "" : appInstance.getContextStr(), streamName, streamVersion));
					continue;
				}
				
				mediaStreams.put(bitrate, streamStore);

				// The manifest uses the live form only if every resolved store is live and the
				// request, when present, asks for live.
				if (streamStore.isLive() == false)
				{
					isLive=false;
				}
				
				if (defaultStreamStore == null && streamStore.hasAudio())
				{
					defaultStreamStore=streamStore;
				}
			}
			
			if (playlistRequest != null)
				isLive = isLive && playlistRequest.isLiveRequest();
			
			// Fills the same header slot that getAbsolutePlaylist fills with its timescale.
			long durationMaxLimit=10000000L;
			long durationWindowLimit=0;
			long duration=0;

			{
				String audioNode="";
				if (defaultStreamStore != null && defaultStreamStore.hasAudio())
				{
					IDvrManifest dvrManifest=defaultStreamStore.getManifest();
					DvrPlaylistRequest dvrTimeScaleRequest=DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);
					DvrManifestCodecEntry generalCodecEntry = dvrManifest.getCodecEntryForTime(dvrTimeScaleRequest.getPlaylistStart());
					DvrManifestCodecEntry codecEntry=null;
					if (generalCodecEntry != null && generalCodecEntry instanceof DvrManifestCodecEntry)
						codecEntry = generalCodecEntry;
					
					// The chunk count comes from the first store that reaches this point: the
					// audio default store, or else the first video store.
					if (allowedChunkCount == -1)
						allowedChunkCount=defaultStreamStore.getDvrManager().getMinimumAvailableChunks();
	
					List<DvrManifestEntry> defaultEntryList=getEntries(IDvrConstants.CHANNEL_AUDIO, defaultStreamStore, dvrTimeScaleRequest, false);
					if (defaultEntryList != null && !defaultEntryList.isEmpty())
					{
						// Outside CT mode, the audio bitrate comes from the playlist: its entry
						// audio bitrate if positive, else its audio bitrate string, else the
						// default video bitrate chosen above. In CT mode the bitrate is computed
						// from the entries and falls back to that same value.
						if (!ismodeCT)
						{
							if (spl.getEntryBitrateAudio() > 0)
								selectedMediaBitrateForSmil=spl.getEntryBitrateAudio();
							else if (spl.getAudioBitrate() != null)
								selectedMediaBitrateForSmil=Integer.parseInt(spl.getAudioBitrate());
						}
						
						DvrPlaylistAlignmentEntry alignmentEntry=null;
						// The alignment entry for a stream, when present, switches the index and
						// chunk list to the aligned, index-carrying form.
						if (playlistAlignment != null)
							alignmentEntry=playlistAlignment.get(defaultStreamStore.getStreamName());
							
						List<DvrMbrShiftedEntry> shiftedEntryList=dvrEntriesToShiftedEntries(httpStreamerCtx, defaultStreamStore, defaultEntryList, playlistRequest, alignmentEntry);
							
						int mediaBitrateToUse=selectedMediaBitrateForSmil;
						if (ismodeCT)
						{
							mediaBitrateToUse=calcBitrate(defaultEntryList);
							if (mediaBitrateToUse <= 0)
								mediaBitrateToUse=selectedMediaBitrateForSmil;
						}
						
						audioNode=buildAudioStreamIndex(defaultStreamStore, ctx, shiftedEntryList, codecEntry, mediaBitrateToUse, alignmentEntry);
					}
					else
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.insert("", 99 - 3), logTag, defaultStreamStore.getContextStr()));
					}
				}
			
				StringBuffer videoStreamSB=new StringBuffer();
				
				String drmInfo="";
				
				IDvrStreamStore streamStore=null;
				boolean startNodeSet=false;
				String fragments="";
				
				List<DvrManifestEntry> fragmentEntryList=null;
				
				long firstChunkIndex=-1;
				
				// Counts only streams that produced entries, so quality levels stay numbered 0, 1,
				// 2 and so on without gaps.
				int qualityLevel=0;
				
				for(String bitrate : bitrateList)
				{
					int mediaBitrate=Integer.parseInt(bitrate);
					
					streamStore=mediaStreams.get(bitrate);

					if (streamStore == null)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.getChars(59 * 59, ""), logTag, appInstance == null ? "" : appInstance.getContextStr(), bitrate));
						continue;
					}
					
					if (allowedChunkCount == -1)
						allowedChunkCount=streamStore.getDvrManager().getMinimumAvailableChunks();
					
    				IDvrManifest dvrManifest=streamStore.getManifest();
    				DvrPlaylistRequest dvrTimeScaleRequest=DvrTimeScaleUtils.convertToDvrTimeScale(dvrManifest.getTimeMap(), playlistRequest);
					fragmentEntryList=getEntries(IDvrConstants.CHANNEL_VIDEO, streamStore, dvrTimeScaleRequest, false);
					DvrManifestCodecEntry generalCodecEntry = dvrManifest.getCodecEntryForTime(dvrTimeScaleRequest.getPlaylistStart());
					DvrManifestCodecEntry codecEntry=null;
					if (generalCodecEntry != null && generalCodecEntry instanceof DvrManifestCodecEntry)
						codecEntry = generalCodecEntry;
					
					if (fragmentEntryList.size() > 0)
					{
						DvrPlaylistAlignmentEntry alignmentEntry=null;
						if (playlistAlignment != null)
							alignmentEntry=playlistAlignment.get(streamStore.getStreamName());
						
						List<DvrMbrShiftedEntry> shiftedEntryList=dvrEntriesToShiftedEntries(httpStreamerCtx, streamStore, fragmentEntryList, playlistRequest, alignmentEntry);

						// The first chunk index of the first stream with shifted entries is stored
						// on the session.
						if (firstChunkIndex == -1 && !CollectionUtils.isEmpty(shiftedEntryList))
						{
							firstChunkIndex=firstChunkIndex(shiftedEntryList);
							sessionInfo.setFirstChunkIndex(firstChunkIndex);
						}
							
						// header, protection info and chunk list come from the first usable stream
						if (!startNodeSet)
						{
							drmInfo=buildProtectionHeader(httpStreamerCtx, streamStore, shiftedEntryList);

							startNodeSet=true;
							
							boolean aligned=alignmentEntry != null;
							// The header's stream count is the number of resolved stores in
							// mediaStreams.
							videoStreamSB.append(buildVideoStreamHeader(streamStore, mediaStreams.size(), shiftedEntryList, codecEntry, aligned));
							videoStreamSB.append("\n");
							
							// The duration and DVR window are taken from the first usable stream
							// and written to the header below.
							duration=calculateDuration(shiftedEntryList);
							durationWindowLimit=determineDvrWindowDuration(streamStore.getDvrStorageWindowSeconds(), duration);
							
							fragments=buildChunkList(ctx, shiftedEntryList, aligned);
						}
		    			
		    			// Every usable bitrate adds a quality level that uses its own codec entry
		    			// and bitrate.
		    			videoStreamSB.append(buildVideoQualityLevel(ctx, qualityLevel, shiftedEntryList, codecEntry, mediaBitrate));
			    		videoStreamSB.append("\n");
			    		
			    		qualityLevel++;
					}
				}
				
	    		// The pieces are assembled in order: header, audio index, video index, then
	    		// protection text. The chunk list of the first stream closes the video index.
	    		videoStreamSB.append(fragments);
	    		videoStreamSB.append(FileChunk.getChars(-1 - -44, ""));
		    	videoStreamSB.append("\n");
		    	
		    	long durationSecsF10 = duration * 10000L;
		    	long durationWindowSecsF10 = durationWindowLimit * 10000L;
		    		    	
		    	if (isLive)
		    	{
		    		String allowDVR=ctx.allowDvr?Base64.insert("", 18 - -10):FileChunk.getChars(935 / 245, "");
		    		String allowSeek=ctx.allowSeek?FileChunk.getChars(7 + 62, ""):Base64.insert("", 692 / 170);

		    		xmlDataSB.append(String.format(Base64.insert("", 25 * 49), ctx.majorVersion, ctx.minorVersion, durationMaxLimit, allowDVR, allowSeek));
		    		xmlDataSB.append(String.format(FileChunk.getChars(617 / 97, ""), allowedChunkCount-1, durationWindowSecsF10));
		    	}
		    	else 
		    	{
		    		String allowLive=ctx.allowLive?FileChunk.getChars(96 + 13, ""):Base64.insert("", 8 + 41);
		    		String allowTimeShift=ctx.allowTimeShift?FileChunk.getChars(274 / 81, ""):Base64.insert("", -1 - -35);

		    		xmlDataSB.append(String.format(FileChunk.getChars(122 + 23, ""), ctx.majorVersion, ctx.minorVersion, durationMaxLimit, allowLive, allowTimeShift));
		    		xmlDataSB.append(String.format(Base64.insert("", 5 * 35), ctx.allowRewind ? durationSecsF10 : 0L));
		    	}
		    	xmlDataSB.append("\n");
		    	xmlDataSB.append(audioNode);
		    	xmlDataSB.append(videoStreamSB);
		    	if (!StringUtils.isEmpty(drmInfo))
		    		xmlDataSB.append(drmInfo);
		    	xmlDataSB.append(FileChunk.getChars(109 + 115, ""));
			}
	    	
    	    if (debug)
    	    	WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(55 * 35, ""), logTag, xmlDataSB.toString()));
	    	
    	    return xmlDataSB.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(String.format(FileChunk.getChars(103 - 80, ""), logTag, sessionId), e);
			
			e.printStackTrace();
		}

		return "";
		
	}
	
	
	/**
	 * Builds the audio stream index: a header with the chunk count and a URL built around the
	 * store's random token, then one quality level and the chunk list. An empty shifted list
	 * yields an empty string.
	 */
	private final String buildAudioStreamIndex(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth ctx, List<DvrMbrShiftedEntry> mbrEntryList, DvrManifestCodecEntry codecEntry, int bitrate, DvrPlaylistAlignmentEntry playlistAlignment)
	{
		StringBuffer audioNodeSB=new StringBuffer();
		int chunkCount=mbrEntryList.size();
		String randomToken=getRandomString(dvrStreamStore);

		if (chunkCount > 0)
		{	
			String url="";
			// When an alignment entry is given, the other URL form is used and chunk lines carry
			// their indexes.
			boolean liveSplit = playlistAlignment != null;	
			if (liveSplit)
				url=Base64.insert("", 96 - 89)+randomToken+Base64.insert("", 102 + 83);
			else
				url=Base64.insert("", -51 - 52)+randomToken+FileChunk.getChars(709 / 152, "");
			
			audioNodeSB.append(String.format(FileChunk.getChars(125 + 93, ""), chunkCount, 1, url)).append("\n");
			audioNodeSB.append(buildAudioQualityLevel(ctx, 0, mbrEntryList, codecEntry, bitrate));
			audioNodeSB.append("\n");
			audioNodeSB.append(buildChunkList(ctx, mbrEntryList, liveSplit));
			audioNodeSB.append(Base64.insert("", 107 - 12)).append("\n");
		}
		
		return audioNodeSB.toString();
	}
	
	/**
	 * Index of the first shifted entry; the list must not be empty.
	 */
	private final long firstChunkIndex(List<DvrMbrShiftedEntry> shiftedEntryList)
	{
		return shiftedEntryList.get(0).index;
	}

	
	/**
	 * Formats one audio quality level from the codec entry's audio codec, which must be present.
	 * The codec config is written as hex. Codec id 10 and codec id 2 each select their own fourCC
	 * and codec-specific values; any other id keeps the defaults.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth ctx, int qualityLevel, List<DvrMbrShiftedEntry> mbrEntryList, DvrManifestCodecEntry codecEntry, int bitrate)
	{
		String audioQualityLevel="";
		
		MediaCodecInfoAudio audioCodecInfo=codecEntry.getAudioCodec();
		int codecId=audioCodecInfo.getCodecId();
		int sampleRate=audioCodecInfo.getAudioSampleFrequency();
		String codecConfigHex=BufferUtils.encodeHexString(audioCodecInfo.getCodecConfig());
		
		String fourCC=FileChunk.getChars(-67 + 93, "");
		String csId=Base64.insert("", 556 / 122);
		if (codecId == 10)
		{
			fourCC=FileChunk.getChars(27 - 35, "");
			csId=FileChunk.getChars(33 * 59, "");
		}
		else if (codecId == 2)
		{
			fourCC=FileChunk.getChars(35 + 75, "");
			csId=Base64.insert("", 51 * 31);
		}
		
		audioQualityLevel=String.format(Base64.insert("", -53 - -56), qualityLevel, bitrate, fourCC, sampleRate, audioCodecInfo.getAudioChannels(), csId, codecConfigHex);
		
		audioQualityLevel=audioQualityLevel+Base64.insert("", 82 + 37);
		
		return audioQualityLevel;
	}


	/**
	 * Builds a single-bitrate video stream index. It reads the display width and height from the
	 * codec entry's video codec, writes a stream count of 1, then adds one quality level and the
	 * chunk list. An empty list yields an empty string.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore dvrStreamStore, DvrPlayerAdapterContextSmooth ctx, List<DvrMbrShiftedEntry> mbrEntryList, DvrManifestCodecEntry codecEntry, int bitrate, DvrPlaylistAlignmentEntry playlistAlignment)
	{
		StringBuffer videoStreamSB=new StringBuffer();
		
		int chunkCount=mbrEntryList.size();
		
		String randomToken=getRandomString(dvrStreamStore);

		if (chunkCount > 0)
		{
			MediaCodecInfoVideo videoCodecInfo=codecEntry.getVideoCodec();
			
			int scaledHeight=videoCodecInfo.getDisplayHeight();
			int scaledWidth=videoCodecInfo.getDisplayWidth();
			
			String url="";
			boolean liveSplit = playlistAlignment != null;
			if (liveSplit)
				url=Base64.insert("", 119 + 24)+randomToken+Base64.insert("", 16 + 16);
			else
				url=Base64.insert("", 69 - 50)+randomToken+FileChunk.getChars(102 - 70, "");
			
			videoStreamSB.append(String.format(FileChunk.getChars(11 + 68, ""), mbrEntryList.size(), 1, scaledWidth, scaledHeight, scaledWidth, scaledHeight, url)).append("\n");
    			
			videoStreamSB.append(buildVideoQualityLevel(ctx, 0, mbrEntryList, codecEntry, bitrate));
    		videoStreamSB.append("\n");
    			
    		videoStreamSB.append(buildChunkList(ctx, mbrEntryList, liveSplit));
    		videoStreamSB.append(FileChunk.getChars(-48 - 50, "")).append("\n");
		}
		
		return videoStreamSB.toString();
	}

	
	/**
	 * Formats only the opening of the video stream index for the multi-bitrate manifest, using the
	 * given stream count. Quality levels, chunks and the closing text are appended by the caller.
	 */
	private final String buildVideoStreamHeader(IDvrStreamStore dvrStreamStore, int videoStreams, List<DvrMbrShiftedEntry> entryList, DvrManifestCodecEntry codecEntry, boolean aligned)
	{
		String videoStreamHeader="";
		int chunkCount=entryList.size();
		
		String randomToken=getRandomString(dvrStreamStore);

		if (chunkCount > 0)
		{
			MediaCodecInfoVideo videoCodecInfo=codecEntry.getVideoCodec();
			
			int scaledHeight=videoCodecInfo.getDisplayHeight();
			int scaledWidth=videoCodecInfo.getDisplayWidth();
			
			String url="";
			if (aligned)
				url=FileChunk.getChars(851 / 254, "")+randomToken+Base64.insert("", 57 * 43);
			else
				url=Base64.insert("", 16 + 122)+randomToken+FileChunk.getChars(837 / 251, "");
			
			videoStreamHeader=String.format(Base64.insert("", 751 / 183), entryList.size(), videoStreams, scaledWidth, scaledHeight, scaledWidth, scaledHeight, url);
		}
		
		return videoStreamHeader;
	}

	/**
	 * Formats one video quality level. The AVCC codec config is split into its parts and converted
	 * to Smooth private data written as hex. If the split returns null, the private data is left
	 * empty. The fourCC comes from the context's h264CodecId.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth ctx, int qualityLevel, List<DvrMbrShiftedEntry> entryList, DvrManifestCodecEntry codecEntry, int bitrate)
	{
		String videoQualityNodeStr="";
    	
		if (CollectionUtils.isEmpty(entryList))
			return videoQualityNodeStr;
		
		if (entryList.size() > 0)
		{
			MediaCodecInfoVideo videoCodecInfo=codecEntry.getVideoCodec();
			
			int scaledHeight=videoCodecInfo.getDisplayHeight();
			int scaledWidth=videoCodecInfo.getDisplayWidth();
			
			byte[] codecConfig=videoCodecInfo.getCodecConfig();
			String codecPrivateData="";
			H264CodecConfigParts configParts=H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
			if (configParts != null)
			{
				byte[] smoothPrivateData=H264Utils.configPartsToSmoothPrivateData(configParts);
	    		codecPrivateData=Base64.insert("", 341 / 87)+BufferUtils.encodeHexString(smoothPrivateData)+"";
			}
			
			String fourCC=ctx.h264CodecId;
			videoQualityNodeStr=String.format(FileChunk.getChars(39 * 41, ""), qualityLevel, bitrate, fourCC, scaledWidth, scaledHeight, codecPrivateData);
				
			videoQualityNodeStr=videoQualityNodeStr+FileChunk.getChars(58 + 76, "");
		}
		
		return videoQualityNodeStr;
	}
	
	/**
	 * Writes one line per shifted entry, with the start time in ticks. Each chunk's duration is
	 * written when DRM is allowed; otherwise only the last chunk gets one. For example, start 1000
	 * and stop 3000 give start 10000000 and duration 20000000. Aligned lists also write
	 * entry.index.
	 */
	private final String buildChunkList(DvrPlayerAdapterContextSmooth ctx, List<DvrMbrShiftedEntry> mbrEntryList, boolean aligned)
	{
		StringBuffer chunkSB=new StringBuffer();
		
		for(int i=0; i < mbrEntryList.size(); i++)
		{
			DvrMbrShiftedEntry entry=mbrEntryList.get(i);
			
	    	String duration="";
	    	
	    	// the last chunk always carries its duration
	    	if (ctx.allowDrm || (i+1) == mbrEntryList.size())
	    	{
	    		long chunkDuration = entry.stop - entry.start;
	    		duration = String.format(Base64.insert("", 47 - -32), chunkDuration*10000L);
	    	}
	    	
			String chunkEntry="";
			long start = entry.start;
			
	    	if (aligned)
			{
				chunkEntry=chunkEntry+String.format(FileChunk.getChars(24 + 20, ""), entry.index, start*10000L, duration);
			}
			else
			{
				chunkEntry=String.format(Base64.insert("", -38 - 59), start*10000L, duration);
			}
	    	
	    	chunkSB.append(chunkEntry).append("\n");
		}
		
		return chunkSB.toString();
	}
	

	/**
	 * Builds a new context from the DVR properties on each call, so property changes show up on
	 * the next request.
	 */
	private final DvrPlayerAdapterContextSmooth getSmoothContext(IHTTPStreamerApplicationContext httpStreamerCtx)
	{
		WMSProperties props=getDvrProperties(httpStreamerCtx);
		
    	DvrPlayerAdapterContextSmooth ctx=new DvrPlayerAdapterContextSmooth(props, httpStreamerCtx);
    	
    	return ctx;
	}

	
	/**
	 * Returns the fragment for an aligned stream index. playlistAlignment must not be null. The
	 * index is mapped to an actual store, an index within it and a time delta. It returns null
	 * when the mapping, the actual store, the chunk or its manifest entry is missing.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStreamStore, int trackType, long streamId, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (dvrStreamStore == null)
			return null;
		
		boolean debug=isDebug(httpStreamerCtx);
		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.insert("", 9 * 47), logTag, dvrStreamStore.getContextStr(), trackType, streamId, playlistAlignment));

		byte[] chunkBytes=null;
		
		PacketFragmentList mediaDataList=null;
		
		DvrMbrAlignedEntry alignedEntry=playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, streamId);
		if (alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.insert("", 79 + 109), logTag, streamId, dvrStreamStore.getStreamName()));
			return mediaDataList;
		}
			
		if (alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(FileChunk.getChars(21 * 31, ""), logTag, streamId, dvrStreamStore.getStreamName(), alignedEntry.actualStore));
			return mediaDataList;
		}
		
		// Minimum available chunks minus one. With 3 chunks, 2 following entries are added as
		// read-ahead.
		int lookAheadCount = getLookAheadCount(dvrStreamStore);
		
		DvrChunk dvrChunk=alignedEntry.actualStore.getDvrChunkByIndex(trackType, (int)alignedEntry.actualStoreIndex);
		DvrManifestEntry manifestEntry=alignedEntry.actualStore.getManifest().getRecordedEntryByIndex(trackType, (int)alignedEntry.actualStoreIndex);
		long timeShift = alignedEntry.delta;
		
		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(37 * 59, ""), logTag, dvrStreamStore.getContextStr(), manifestEntry, dvrChunk));

		if (dvrChunk != null && manifestEntry != null)
		{
        	// Chunks whose header version is below 3 have their codec-config packets stripped
        	// before use.
        	if (getChunkHeader(dvrChunk).version < 3)
        	{
        		DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
        	}
        	
        	DvrEncryptionInfoHolder encryptionInfoHolder=null;
        	if (manifestEntry instanceof DvrManifestChunkEntry)
        		encryptionInfoHolder=((DvrManifestChunkEntry)manifestEntry).getEncryptions();
        	
        	PlayReadyEncryptor playReadyEncryptor=null;
        	if (encryptionInfoHolder != null && !encryptionInfoHolder.isEmpty())
        	{
        		// 2 selects the PlayReady encryption info
        		IDvrEncryptionInfo encryptionInfo=encryptionInfoHolder.getEncryption(2);
        		if (encryptionInfo != null && encryptionInfo instanceof PlayReadyKeyInfo)
				{
					playReadyEncryptor=new PlayReadyEncryptor();
					playReadyEncryptor.init((PlayReadyKeyInfo)encryptionInfo);
				}
        	}
		
			// With key info present, every raw packet is encrypted: track type 8 as audio, 9 as
			// video. The encrypted fragments become the new media data and the per-sample results
			// feed the PlayReady atom. Other track types add nothing.
			if (playReadyEncryptor != null)
			{
				PlayReadySampleData sampleData=new PlayReadySampleData();
				
				PacketFragmentList fragmentList=new PacketFragmentList();
				
				for(byte[] sampleBytes : DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk))
				{
					int sampleSize=sampleBytes.length;
                    PlayReadyEncryptionResult encryptionResult=null;
	                if (trackType == 8)
	                {
	                	encryptionResult=PlayReadyUtils.encryptAudio(playReadyEncryptor, sampleBytes, 0, sampleSize);
                        
	                }		
					else if (trackType == 9)
					{
		                encryptionResult=PlayReadyUtils.encryptVideo(playReadyEncryptor, sampleBytes, 0, sampleSize, dvrSmoothPlayReadyH264ClearSize);
                        
					}
					
					if (encryptionResult != null)
					{
						fragmentList.addPacketFragments(encryptionResult.getFragments());
						sampleData.add(encryptionResult);
					}
				}
				
				// The sample data is flushed after all samples are added and before it is written
				// into the rebuilt chunk.
				sampleData.flush();
				
        		dvrChunk=rebuildEncryptedChunk(dvrChunk, playReadyEncryptor.getKeyInfo(), sampleData, fragmentList);
			}
 
			if (dvrChunk != null)
			{
				if (lookAheadCount > 0)
				{
					List<DvrStartDuration> durationArr = new ArrayList<DvrStartDuration>();
					
					// Read-ahead entries are taken from the aligned indexes streamId+1 to
					// streamId+lookAheadCount. Each start is moved by that entry's own delta, and
					// missing entries are skipped.
					for(int j=1; j <= lookAheadCount; j++)
					{
						DvrMbrAlignedEntry lookAheadAlignedEntry=playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, streamId+j);
						if (lookAheadAlignedEntry == null)
						{
							WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(Base64.insert("", 113 + 115), logTag, dvrStreamStore.getContextStr(), streamId+j));
							continue;
						}
						
						if (lookAheadAlignedEntry.actualStore == null)
							continue;
						
						DvrManifestChunkEntry readAheadEntry=(DvrManifestChunkEntry)lookAheadAlignedEntry.actualStore.getRecordedEntryByIndex(trackType, (int)lookAheadAlignedEntry.actualStoreIndex);
						if (readAheadEntry == null)
							continue;

						long start = readAheadEntry.getStartTimecode();
						long duration = readAheadEntry.getStopTimecode() - readAheadEntry.getStartTimecode();

						durationArr.add(new DvrStartDuration(start + lookAheadAlignedEntry.delta, duration));
				  	}
					
			    	// The index rewrite and time shift happen only on this path, so they apply
			    	// only when lookAheadCount is positive.
			    	dvrChunk = rebuildChunkWithTimeShift(trackType, dvrStreamStore.isLive(), (int)streamId, dvrChunk, timeShift, durationArr);
				}
			}
			
			
			chunkBytes=dvrChunk.getBytes();

			mediaDataList=new PacketFragmentList();
			mediaDataList.addPacketFragment(new PacketFragment(chunkBytes));
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(1378 / 251, ""), logTag, dvrStreamStore.getContextStr(), mediaDataList==null?-1:mediaDataList.size(), dvrChunk));

		return mediaDataList;
	}
	
	/**
	 * Returns the fragment whose chunk lies within nearTimeTolerance of the given start time. It
	 * uses the same stripping and encryption steps as the index lookup but shifts no times. It
	 * returns null when no chunk is found.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStreamStore, int trackType, long startTimestamp)
	{
		if (dvrStreamStore == null)
			return null;
		
		boolean debug=isDebug(httpStreamerCtx);
		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(FileChunk.getChars(5 * 13, ""), logTag, dvrStreamStore.getContextStr(), trackType, startTimestamp));

		byte[] chunkBytes=null;
		
		PacketFragmentList mediaDataList=null;
		
		DvrChunk dvrChunk=null;
		DvrManifestEntry manifestEntry=null;
		
		if (dvrStreamStore != null)
		{
			int lookAheadCount = getLookAheadCount(dvrStreamStore);
			
			dvrChunk=dvrStreamStore.getDvrChunkNearTime(trackType, startTimestamp, nearTimeTolerance);
			manifestEntry=dvrStreamStore.getManifest().getRecordedEntryByTimeKey(trackType, startTimestamp);
			
			// a request for time 1 falls back to the chunk at time 0
			if (dvrChunk == null && startTimestamp == 1)
			{
				dvrChunk=dvrStreamStore.getDvrChunkNearTime(trackType, 0, nearTimeTolerance);
				manifestEntry=dvrStreamStore.getManifest().getRecordedEntryByTimeKey(trackType, 0);
			}
			
			// Without a manifest entry, no encryption is attempted, but a found chunk is still
			// returned.
			if (dvrChunk != null && manifestEntry != null)
			{
	        	if (getChunkHeader(dvrChunk).version < 3)
	        	{
	        		DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
	        	}

	        	DvrEncryptionInfoHolder encryptionInfoHolder=null;
				if (manifestEntry instanceof DvrManifestChunkEntry)
					encryptionInfoHolder=((DvrManifestChunkEntry)manifestEntry).getEncryptions();
				
				PlayReadyEncryptor playReadyEncryptor=null;
				if (encryptionInfoHolder != null && !encryptionInfoHolder.isEmpty())
				{
					IDvrEncryptionInfo encryptionInfo=encryptionInfoHolder.getEncryption(2);
					if (encryptionInfo != null && encryptionInfo instanceof PlayReadyKeyInfo)
					{
						playReadyEncryptor=new PlayReadyEncryptor();
						playReadyEncryptor.init((PlayReadyKeyInfo)encryptionInfo);
					}
				}
				
				if (playReadyEncryptor != null)
				{
					PlayReadySampleData sampleData=new PlayReadySampleData();
					
					PacketFragmentList fragmentList=new PacketFragmentList();
					
					for(byte[] sampleBytes : DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk))
					{
						int sampleSize=sampleBytes.length;
                    	PlayReadyEncryptionResult encryptionResult=null;
		                if (trackType == 8)
		                {
		                	encryptionResult=PlayReadyUtils.encryptAudio(playReadyEncryptor, sampleBytes, 0, sampleSize);
                        
		                }		
						else if (trackType == 9)
						{
			                encryptionResult=PlayReadyUtils.encryptVideo(playReadyEncryptor, sampleBytes, 0, sampleSize, dvrSmoothPlayReadyH264ClearSize);
                        
						}
						
						if (encryptionResult != null)
						{
							fragmentList.addPacketFragments(encryptionResult.getFragments());
							sampleData.add(encryptionResult);
						}
					}
					
					sampleData.flush();
					
					dvrChunk=rebuildEncryptedChunk(dvrChunk, playReadyEncryptor.getKeyInfo(), sampleData, fragmentList);
				}
			}
	  
			if (dvrChunk != null)
			{
				if (lookAheadCount > 0)
				{
					// One extra entry is requested because the first one returned is dropped. With
					// lookAheadCount 2, pageSize is 3 and up to 2 entries remain as read-ahead.
					int pageSize=lookAheadCount+1;
					
			    	List<DvrManifestEntry> entryList=dvrStreamStore.getRecordedEntriesWithLimit(trackType, startTimestamp, pageSize);
			    	
			    	// Read-ahead is rebuilt only if at least one entry follows the first.
			    	if (entryList.size() > 1)
			    	{
			    		entryList = entryList.subList(1, entryList.size());
			    		
						List<DvrStartDuration> durationArr = new ArrayList<DvrStartDuration>();

			    		for(DvrManifestEntry readAheadEntry : entryList)
			    		{
			    			long start = readAheadEntry.getStartTimecode();
							long duration = readAheadEntry.getStopTimecode() - readAheadEntry.getStartTimecode();
							
							durationArr.add(new DvrStartDuration(start, duration));
				    	}
			    		
			    		dvrChunk=rebuildChunkWithReadAhead(trackType, dvrStreamStore.isLive(), dvrChunk, durationArr);
			    	}
				}

				chunkBytes=dvrChunk.getBytes();

				mediaDataList=new PacketFragmentList();
				mediaDataList.addPacketFragment(new PacketFragment(chunkBytes));
			}
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(LOG_CLASS).info(String.format(Base64.insert("", 39 + 23), logTag, dvrStreamStore.getContextStr(), mediaDataList==null?-1:mediaDataList.size(), dvrChunk));

		return mediaDataList;
	}
	
	/**
	 * Start and duration pair in stored time units. Both are multiplied by 10000 when written into
	 * the read-ahead atom.
	 */
	public class DvrStartDuration
	{
		private long start;
		private long duration;
		
		public DvrStartDuration(long start, long duration)
		{
			this.start = start;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(Base64.insert("", 45 - 25), start, duration);
		}
	}
	
	/**
	 * Returns a new chunk filled by deepCopy from the source and rebuilt from its parsed atom
	 * tree. The DVR header-info and codec-info GUID atoms are removed from the moof atom. The
	 * chunk index is written as a 4-byte int at offset 4 of the mfhdAtom data.
	 */
	private final DvrChunk rebuildChunkWithTimeShift(int trackType, boolean isLive, int chunkIndex, DvrChunk dvrChunk, long timeShift, List<DvrStartDuration> durationArr)
	{
		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(dvrChunk);
		
		byte[] chunkBytes = newDvrChunk.getBytes();
		
		IAtom rootAtom = (new AtomBytesToTree()).bytesToAtoms(chunkBytes);
    	
    	IAtom moofAtom = rootAtom.getAtom(FileChunk.getChars(18 + 86, ""));
    	moofAtom.removeAtom(FileChunk.getChars(-33 - 28, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
    	moofAtom.removeAtom(Base64.insert("", 17 + 8), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
    	
    	IAtom mfhdAtom = moofAtom.getAtom(Base64.insert("", 74 + 115));
    	if (mfhdAtom != null)
    	{
    		byte[] mfhdData = mfhdAtom.getData();
    		BufferUtils.intToByteArray(chunkIndex, mfhdData, 4, 4);
    		mfhdAtom.setData(mfhdData);
    	}
    	
    	IAtom trafAtom = moofAtom.getAtom(FileChunk.getChars(616 / 106, ""));
    	
    	// When the shift is non-zero, the 8-byte value at offset 20 of the atom matching
    	// DURATION_GUID_BYTES is increased by timeShift times 10000. That is the same scaling used
    	// for every other time here.
    	if (timeShift != 0L)
    	{
			IAtom mfdrAtom = trafAtom.getAtom(FileChunk.getChars(750 / 229, ""), MP4FragmentWriter.DURATION_GUID_BYTES);
			if (mfdrAtom != null)
			{
				byte[] mfdrData = mfdrAtom.getData();
				
				long oldCreationTime = BufferUtils.byteArrayToLong(mfdrData, 20, 8);
				
				long newCreationTime = oldCreationTime + timeShift*10000L;

				BufferUtils.longToByteArray(newCreationTime, mfdrData, 20, 8);
				
				mfdrAtom.setData(mfdrData);
			}
    	}
    	
    	// Live chunks get the read-ahead GUID atom's data replaced, if that atom exists. Non-live
    	// chunks have it removed.
    	if (isLive)
    	{
    		IAtom uuidreadaheadAtom = trafAtom.getAtom(FileChunk.getChars(-55 - 7, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
    		if (uuidreadaheadAtom != null)
    			uuidreadaheadAtom.setData(buildReadAheadAtom(durationArr));
    	}
    	else
    		trafAtom.removeAtom(FileChunk.getChars(37 * 5, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
    	
		newDvrChunk.setBytes(new AtomTreeToBytes().toBytes(rootAtom));
		
    	return newDvrChunk;
	}
	
	/**
	 * Same rebuild as rebuildChunkWithTimeShift but without index or time changes. A copy with no
	 * bytes is returned unchanged.
	 */
	private final DvrChunk rebuildChunkWithReadAhead(int trackType, boolean isLive, DvrChunk dvrChunk, List<DvrStartDuration> durationArr)
	{
		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(dvrChunk);
		
		byte[] chunkBytes = newDvrChunk.getBytes();
		if (chunkBytes.length == 0)
			return newDvrChunk;
		
		IAtom rootAtom = (new AtomBytesToTree()).bytesToAtoms(chunkBytes);
    	
    	IAtom moofAtom = rootAtom.getAtom(Base64.insert("", -26 - -58));
    	moofAtom.removeAtom(Base64.insert("", 41 * 55), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
    	moofAtom.removeAtom(Base64.insert("", 36 - -44), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
    	
    	IAtom trafAtom = moofAtom.getAtom(Base64.insert("", 45 * 29));
    	
    	if (isLive)
    	{
    		IAtom uuidreadaheadAtom = trafAtom.getAtom(FileChunk.getChars(-3 - -15, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
    		if (uuidreadaheadAtom != null)
    			uuidreadaheadAtom.setData(buildReadAheadAtom(durationArr));
    	}
    	else
    		trafAtom.removeAtom(Base64.insert("", -50 - 56), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
    	
		newDvrChunk.setBytes(new AtomTreeToBytes().toBytes(rootAtom));
		
    	return newDvrChunk;
	}
	
	/**
	 * Replaces the mdat data with the concatenated encrypted fragments and adds a PlayReady atom
	 * to the traf atom. The tree is serialized back into the new chunk only when that atom is
	 * built; otherwise the copy keeps its copied bytes.
	 */
	private final DvrChunk rebuildEncryptedChunk(DvrChunk dvrChunk, PlayReadyKeyInfo playReadyKeyInfo, PlayReadySampleData sampleData, PacketFragmentList fragmentList)
	{
		DvrChunk newDvrChunk = new DvrChunk();
		newDvrChunk.deepCopy(dvrChunk);
		
		byte[] chunkBytes = newDvrChunk.getBytes();
		
		IAtom rootAtom = (new AtomBytesToTree()).bytesToAtoms(chunkBytes);
		IAtom moofAtom = rootAtom.getAtom(FileChunk.getChars(23 - -11, ""));
		IAtom trafAtom = moofAtom.getAtom(Base64.insert("", 909 / 182));
		
		IAtom mdatAtom = rootAtom.getAtom(Base64.insert("", 17 * 45));
		mdatAtom.setData(fragmentList.toByteArray());
		
		IAtom playReadyAtom=buildPlayReadyAtom(sampleData);
		if (playReadyAtom != null)
		{
			trafAtom.addAtom(playReadyAtom);
			
			newDvrChunk.setBytes(new AtomTreeToBytes().toBytes(rootAtom));
		}

    	return newDvrChunk;
	}
	
	/**
	 * The buffer is 29 bytes plus 16 per entry, since each entry has an 8-byte start and an 8-byte
	 * duration. With 2 entries it is 61 bytes, of which 53 are returned.
	 */
	private final byte[] buildReadAheadAtom(List<DvrStartDuration> durationArr)
	{
		int durationArrSize = durationArr.size();
		
		byte[] uuidread = new byte[29+(durationArrSize<<4)];
		int base = 0;
		
		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();

		media.readAheadStartTimes = new long[durationArrSize];
		media.readAheadDurations = new long[durationArrSize];
		
		for(int i = 0; i < durationArrSize; i++)
		{
			DvrStartDuration durationData = durationArr.get(i);
			
			media.readAheadStartTimes[i] = durationData.start*10000L;
			media.readAheadDurations[i] = durationData.duration*10000L;
		}
		
		MP4FragmentWriter.writeAtomUUIDReadAhead(uuidread, base, ctx, media);
    	
		// drop the 8-byte atom header, only the payload is kept
		byte[] newReadAheadData = new byte[uuidread.length - 8];
		System.arraycopy(uuidread, 8, newReadAheadData, 0, newReadAheadData.length);

		return newReadAheadData;
	}
	
	/**
	 * Sizes a buffer with MP4FragmentWriter.getPlayReadySize, writes the PlayReady track atom into
	 * it from the sample data, and parses it back into a single atom.
	 */
	private final IAtom buildPlayReadyAtom(PlayReadySampleData sampleData)
	{
		byte[] readyBytes = new byte[MP4FragmentWriter.getPlayReadySize(sampleData)];
		int base = 0;
		
		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.playReadySampleData = sampleData;

		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(readyBytes, base, ctx, media);
		
		return new AtomBytesToTree().bytesToAtom(readyBytes);
	}
	
	/**
	 * Returns -1 when the manager reports no available chunks. Callers treat any value of 0 or
	 * less as no read-ahead.
	 */
	private final int getLookAheadCount(IDvrStreamStore dvrStreamStore)
	{
    	int totalManifestChunks = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();
    	return totalManifestChunks - 1;
	}
	
	/**
	 * The token is read by casting the store to DvrStreamStoreBase, so other store types cannot be
	 * used here. A null store gives an empty token.
	 */
	private final String getRandomString(IDvrStreamStore dvrStreamStore)
	{
		String randomToken="";
		if (dvrStreamStore != null)
			randomToken=((DvrStreamStoreBase)dvrStreamStore).getSmoothRandomString();
		
		return randomToken;
	}
}
