/*
 * Builds a segment index for an MP4/H.264 file and fills each segment with packets read from that
 * file, for Cupertino HTTP streaming. indexFile reads the movie atoms to record codec details,
 * bitrates and duration. It then cuts the timeline into index items, either at video key frames
 * or, when there is no video, into fixed slices. fillChunk takes one item, moves the shared cursor
 * to its start sample, and walks the samples up to the item's end. Each sample becomes an
 * AMFPacket with a header and a 90000-per-second timecode, and the list goes to a chunker built on
 * first use. Both entry points lock on the inherited lock, and settings load once from the index's
 * application context.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Extends the H.264 file reader with segment indexing and chunk filling. Per-file timing state
 * lives in fields, so one instance serves one file's chunks in order.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264 implements IMediaReaderCupertino
{
	/**
	 * A key-frame chunk closes once it spans chunkMillis minus minChunkMillis. With the defaults
	 * that is 10000 - 500 = 9500 ms.
	 */
	private int minChunkMillis = 500;
	private int chunkMillis = 10000;
	/**
	 * Applies only when a play start is requested: a key frame within this many ms of that start
	 * becomes the first item's start.
	 */
	private int seekToleranceMillis = 500;
	private int audioGroupCount = LiveStreamPacketizerCupertino.AUDIOGROUPCOUNT;
	
	/**
	 * Created lazily by getChunker and then reused for every chunk this reader fills.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	
   	/**
   	 * One-shot flags: each one is cleared after its first use and never set again.
   	 */
   	private boolean propertiesPending = true;
   	private boolean avcConfigPending = true;
   	private boolean aacConfigPending = true;
	private boolean forceH264BaselineProfile = false;
	private boolean debugAudioTiming = false;
	/**
	 * Sample rate and samples per frame decoded from the first AAC config seen in fillChunk. They
	 * stay -1 when that decode yields nothing.
	 */
	private int aacSampleRate = -1;
	private int aacSamplesPerFrame = -1;
	private boolean debugMp3Timing = false;
	/**
	 * MP3 rate, frame size and object type come from the first MP3 frame header that decodes. The
	 * header buffer and holder are allocated once and reused.
	 */
	private int mp3SampleRate = -1;
	private int mp3SamplesPerFrame = -1;
	private int mp3ObjectType = -1;
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;
	/**
	 * Running counters at the codec's own rate. The *SyncMillis fields hold sample counts, not
	 * milliseconds, and -1 means no sync has started yet.
	 */
	private long aacSyncRate = -1;
	private long aacSyncMillis = -1;
	private long mp3SyncRate = -1;
	private long mp3SyncMillis = -1;
	/**
	 * Both values are copied into the chunker when it is created, so later changes don't reach an
	 * existing chunker.
	 */
	private boolean dataEventsEnabled = true; 
	private boolean onChunkStartResetCounter = false;

    @Override
    public void open(String fileName, String mediaName)
    {
    	// Sets the cursor type before handing off to the inherited open.
    	setCursorType(0);
    	super.open(fileName, mediaName);
    }
    
    /**
     * Runs at most once per reader. Each setting is looked up in the application context's
     * properties and then in the app instance's HTTP streamer properties. Every lookup gets the
     * current value as its default, so a key found later overrides an earlier one and a missing
     * key changes nothing.
     */
    private final void loadProperties(IHTTPStreamerCupertinoIndex index)
    {
    	if(propertiesPending)
    	{
    		IHTTPStreamerApplicationContext httpAppContext = index.getApplicationContext();
    		if(httpAppContext != null)
    		{
    			if(httpAppContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
    			{
    				// Only the Cupertino-specific context supplies these two flags; any other
    				// context type leaves the defaults in place.
    				dataEventsEnabled = ((HTTPStreamerApplicationContextCupertinoStreamer)httpAppContext).isEnableDataEvents();
    				onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)httpAppContext).isOnChunkStartResetCounter();
    			}
    			WMSProperties props = httpAppContext.getProperties();
    			WMSProperties conCacheProps = httpAppContext.getAppInstance().getHTTPStreamerProperties();
    			// Several settings are looked up four times under different keys. The last lookup
    			// that finds its key wins.
    			minChunkMillis = props.getPropertyInt(Base64.insert("", -10 - -13), minChunkMillis);
    			minChunkMillis = conCacheProps.getPropertyInt(FileChunk.getChars(822 / 215, ""), minChunkMillis);
    			minChunkMillis = props.getPropertyInt(Base64.insert("", 39 * 39), minChunkMillis);
    			minChunkMillis = conCacheProps.getPropertyInt(FileChunk.getChars(118 - 32, ""), minChunkMillis);
    			seekToleranceMillis = props.getPropertyInt(Base64.insert("", 53 - 21), seekToleranceMillis);
    			seekToleranceMillis = conCacheProps.getPropertyInt(FileChunk.getChars(-26 - 9, ""), seekToleranceMillis);
    			chunkMillis = props.getPropertyInt(FileChunk.getChars(17 - 47, ""), chunkMillis);
    			chunkMillis = conCacheProps.getPropertyInt(Base64.insert("", 1115 / 247), chunkMillis);
    			chunkMillis = props.getPropertyInt(FileChunk.getChars(7 + 109, ""), chunkMillis);
    			chunkMillis = conCacheProps.getPropertyInt(FileChunk.getChars(997 / 188, ""), chunkMillis);
    			audioGroupCount = props.getPropertyInt(Base64.insert("", 49 + 68), audioGroupCount);
    			audioGroupCount = conCacheProps.getPropertyInt(FileChunk.getChars(118 - 5, ""), audioGroupCount);
    			audioGroupCount = props.getPropertyInt(Base64.insert("", 29 - 34), audioGroupCount);
    			audioGroupCount = conCacheProps.getPropertyInt(FileChunk.getChars(43 + 87, ""), audioGroupCount);
    			forceH264BaselineProfile = props.getPropertyBoolean(Base64.insert("", 49 + 81), forceH264BaselineProfile);
    			forceH264BaselineProfile = props.getPropertyBoolean(FileChunk.getChars(127 + 106, ""), forceH264BaselineProfile);
    			forceH264BaselineProfile = conCacheProps.getPropertyBoolean(FileChunk.getChars(21 + 104, ""), forceH264BaselineProfile);
    			forceH264BaselineProfile = conCacheProps.getPropertyBoolean(Base64.insert("", 665 / 110), forceH264BaselineProfile);
    			debugAudioTiming = props.getPropertyBoolean(FileChunk.getChars(45 + 110, ""), debugAudioTiming);
    			debugAudioTiming = conCacheProps.getPropertyBoolean(Base64.insert("", 66 - 61), debugAudioTiming);
    			debugMp3Timing = props.getPropertyBoolean(Base64.insert("", 38 - -33), debugMp3Timing);
    			debugMp3Timing = conCacheProps.getPropertyBoolean(Base64.insert("", 42 - 5), debugMp3Timing);
    		}
    		// Cleared even when there is no application context, so the defaults then hold for the
    		// life of the reader.
    		propertiesPending = false;
    	}
    }

	/**
	 * Fills the index in three steps. First it sets codec info, bitrates and duration from the
	 * file's tracks. Then it adds items, each with a start and stop time in ms and a start and
	 * last video sample. Last it registers the file with the session. Items are numbered from 1 in
	 * the order they are added.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		// Properties must be loaded before chunkMillis, minChunkMillis and seekToleranceMillis are
		// used in the cutting loops below.
		loadProperties(index);
		synchronized(lock)
		{
			try
			{
				index.setAudioCodec(audioCodec);
				
				QTAtommoov moov = container.getMoovAtom();
		    	double duration_video = 0;
		    	double duration_audio = 0;
		    	
		    	QTAtomtrak movTrakAudio = moov.getAudioTrack(trackIndexAudio);
		    	if (movTrakAudio != null)
		    	{
		    		long audioTimeScale = movTrakAudio.getMdiaAtom().getTimescale();
		    		// Track duration in seconds is duration units over the timescale. For example,
		    		// 1323000 units at a timescale of 44100 gives 30.0 s.
		    		double audioTrackDuration = (double)movTrakAudio.getMdiaAtom().getDuration() / audioTimeScale;
		    		long audioSize = cursor.audioGetTotalTrackSize();
		    		if (audioTrackDuration >= 0)
		    		{
		    			// Bits per second over the whole track. For example, 3750000 bytes over
		    			// 30.0 s gives 30000000 / 30 = 1000000.
		    			index.setAudioBitrate((int)Math.round((audioSize * 8) / audioTrackDuration));
		    			duration_audio = audioTrackDuration;
		    		}
		    		
		    		QTAtomstbl stblAudio = movTrakAudio == null?null:movTrakAudio.getMdiaAtom().getMinfAtom().getStblAtom();
		    		if (stblAudio != null)
		    		{
		                MediaCodecInfoAudio audioInfo = index.getCodecInfoAudio();
		
		                // load fallback audio codec config values
		                audioInfo.setCodecId(audioCodec);
		                audioInfo.setAudioChannels(stblAudio.getAudioChannels());
		                audioInfo.setAudioSampleFrequency((int)movTrakAudio.getMdiaAtom().getTimescale());
		                audioInfo.setAudioSamplesPerFrame(1024);
		                if (audioCodec == 2)
		                	audioInfo.setAudioObjectType(0x22);
		                else
		                	audioInfo.setAudioObjectType(0x02);
		                
		                // load AAC codec config bytes
		                {
		                    ESDSData esdsData = stblAudio.getESDSData();
		                    if (esdsData != null)
		                    {
		                        byte[] audioCodecConfig = esdsData.getSpecData();
		                        if (audioCodecConfig != null)
		                        {
		                            audioInfo.setCodecConfig(audioCodecConfig);
		                            
		                            // if codec is AAC decode the header info
		                            if (audioCodec == 10)
		                            {
		                                // For AAC (id 10), a config that decodes overrides all
		                                // four fallback values. A null result keeps them.
		                                AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCodecConfig, 0);
		                                if (aacFrame != null)
		                                {
		                                    audioInfo.setAudioObjectType(aacFrame.getProfileObjectType());
		                                    audioInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
		                                    audioInfo.setAudioChannels(aacFrame.getChannels());
		                                    audioInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
		                                }
		                            }
		                        }
		                    }
		                }
		
		                // More than two channels or a rate above 48000 Hz selects a different log
		                // message. Either way the codec info is logged, not rejected.
		                if(audioInfo.getAudioChannels() > 2 || audioInfo.getAudioSampleFrequency() > 48000)
		                	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(62 + 82, "")+stream.getContextStr()+Base64.insert("", 453 / 78)+audioInfo.toCodecsStr()+Base64.insert("", 262 / 67)+FLVUtils.audioCodecToString(audioInfo.getCodecId())+FileChunk.getChars(119 + 76, "")+audioInfo.toString());
		                else
		                	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", -33 + 67)+stream.getContextStr()+FileChunk.getChars(173 / 34, "")+audioInfo.toCodecsStr()+FileChunk.getChars(4 - -17, "")+FLVUtils.audioCodecToString(audioInfo.getCodecId())+FileChunk.getChars(-33 - 15, "")+audioInfo.toString());
		
		    		}
		    	}

		    	QTAtomtrak movTrakVideo = moov.getVideoTrack(trackIndexVideo);
		    	if (movTrakVideo != null)
		    	{
		    		long videoTimeScale = movTrakVideo.getMdiaAtom().getTimescale();
		    		double videoTrackDuration = (double)movTrakVideo.getMdiaAtom().getDuration() / videoTimeScale;
		    		long videoSize = cursor.videoGetTotalTrackSize();
		    		if (videoTrackDuration >= 0)
		    		{
		    			// Same bitrate formula as the audio track.
		    			index.setVideoBitrate((int)Math.round((videoSize * 8) / videoTrackDuration));
		    			duration_video = videoTrackDuration;
		    		}
		
		    		QTAtomstbl stblVideo = movTrakVideo == null?null:movTrakVideo.getMdiaAtom().getMinfAtom().getStblAtom();
		    		if (stblVideo != null)
		    		{
		                AVCCData avcDataObj = stblVideo.getAVCCData();
		                if (avcDataObj != null)
		                {
		                    MediaCodecInfoVideo videoInfo = index.getCodecInfoVideo();
		                    // Codec id 7 is set for any video track that has avcC data. Without
		                    // avcC the video codec info is left untouched.
		                    videoInfo.setCodecId(7);
		                    videoInfo.setVideoLevel(avcDataObj.getAvcLevel());
		                    videoInfo.setVideoProfile(avcDataObj.getAvcProfile());
		                    videoInfo.setVideoWidth(stblVideo.getFrameWidth());
		                    videoInfo.setVideoHeight(stblVideo.getFrameHeight());
		                    videoInfo.setDisplayWidth(stblVideo.getDisplayWidth());
		                    videoInfo.setDisplayHeight(stblVideo.getDisplayHeight());
		                    videoInfo.setFrameRate(stblVideo.getFrameRate());

		                    byte[] videoCodecConfig = avcDataObj.getAvccBytes();
		                    if (videoCodecConfig != null)
		                        videoInfo.setCodecConfig(videoCodecConfig);
		                    
		                    // Profile 66 at level 30 or below selects one of two log messages; the
		                    // index is built the same way either way.
		                    if (videoInfo.getVideoProfile() == 66 && videoInfo.getVideoLevel() <= 30)
		                    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(8 + 100, "")+stream.getContextStr()+FileChunk.getChars(22 - -21, "")+videoInfo.toCodecsStr()+Base64.insert("", 81 + 45)+videoInfo.toString());
		                    else
		                    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(15 + 41, "")+stream.getContextStr()+Base64.insert("", -35 - -41)+videoInfo.toCodecsStr()+Base64.insert("", 20 - -32)+videoInfo.toString());
		                }
		    		}
				}
				
				// The longer of the two tracks. A missing track contributes 0.
				index.setDuration(Math.max(duration_audio, duration_video));
				
				// Play start and duration are in ms. lastMS stays equal to the start, so the play
				// window ends at startMS + durationMS, and a duration of 0 or less means no end
				// limit.
				long startMS = index.getPlayStart();
				long lastMS = startMS;
				long durationMS = index.getPlayDuration();
				long lastDurationMS = durationMS;
				boolean addLastItem = true;

				// With key frames, items are cut on key-frame boundaries. Without them, the file
				// is treated as audio only and cut into fixed slices.
				int videoSampleCount = cursor.getVideoKeyFrameCount();
				if(videoSampleCount > 0)
				{
					boolean startFound = false;
					long startTC = 0;
					long sampleStart = 0;
					long prevTC = 0;
					long prevSample = 0;
					
					int indexCount = 0;
					HTTPStreamerCupertinoIndexItemH264 indexItem;
					for(int i=0; i<videoSampleCount; i++)
					{
						long sample = cursor.getVideoKeyFrameSample(i);
						// Negative key-frame entries are skipped without ending the loop.
						if(sample < 0)
							continue;
						
						long tc = cursor.videoSampleToTimecode(sample);
						long currentMS = cursor.videoTimecodeToTimeMillis(tc);
						// This block finds the first item's start when a play start is set. For
						// example, with startMS 12000, tolerance 500 and key frames at 8000, 11800
						// and 16000, the frame at 11800 is remembered and the start snaps to it. A
						// frame at 12300 would be within tolerance and used instead. prevTC holds
						// ms, not a timecode.
						if(!startFound && startMS > 0)
						{
							if(currentMS < startMS)
							{
								prevTC = currentMS;
								prevSample = sample;
								continue;
							}
							else if(Math.abs(currentMS-startMS) < seekToleranceMillis)
							{
								prevTC = currentMS;
								prevSample = sample;
							}
							
							startTC = prevTC;
							sampleStart = prevSample;
						}
						// With no play start, startTC and sampleStart stay 0, so the first item
						// begins at the file's start.
						startFound = true;

						// Once a key frame reaches the window end, the open item ends at that end,
						// clamped to the inherited duration (treated here as ms). It is marked
						// with last sample -2 and no trailing item is added.
						if(lastDurationMS > 0 && currentMS >= lastMS+lastDurationMS)
						{
							indexItem = new HTTPStreamerCupertinoIndexItemH264();
							indexItem.setIndex(++indexCount);
							indexItem.setStartTimecode(startTC);
							indexItem.setStopTimecode(Math.min(lastMS+lastDurationMS, duration));
							indexItem.setStartVideoSample(sampleStart);
							indexItem.setLastVideoSample(-2);
							index.addIndexItem(indexItem);
							addLastItem = false;
							break;
						}
						
						// This cuts an item at the first key frame 9500 ms or more past its start
						// (with the defaults). With key frames every 2000 ms from 0, the frame at
						// 10000 closes [0, 10000]. That frame is the item's last sample and also
						// the next item's first.
						if(currentMS - startTC >= chunkMillis-minChunkMillis)
						{
							indexItem = new HTTPStreamerCupertinoIndexItemH264();
							indexItem.setIndex(++indexCount);
							indexItem.setStartTimecode(startTC);
							indexItem.setStopTimecode(currentMS);
							indexItem.setStartVideoSample(sampleStart);
							indexItem.setLastVideoSample(sample);
							index.addIndexItem(indexItem);
							startTC = currentMS;
							sampleStart = sample;
						}
					}
					
					// The remaining key frames form a final item. Its last sample is -1, which
					// tells fillChunk to read to the end of the file.
					if(addLastItem && videoSampleCount > 0)
					{
						indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++indexCount);
						indexItem.setStartTimecode(startTC);
						if(lastDurationMS > 0)
							indexItem.setStopTimecode(Math.min(lastMS+lastDurationMS, duration));
						else
							indexItem.setStopTimecode(duration);
						indexItem.setStartVideoSample(sampleStart);
						indexItem.setLastVideoSample(-1);
						index.addIndexItem(indexItem);
					}
				}
				else
				{
					// Stream mode is MP3 for codec 2; every other audio codec is handled as AAC.
					index.setStreamMode(audioCodec == 2?LiveStreamPacketizerCupertino.STREAMMODE_MP3:LiveStreamPacketizerCupertino.STREAMMODE_AAC);
					long currentMS = 0;
					// Slices start at the play start when one is set, otherwise at 0.
					if(currentMS < startMS)
						currentMS = startMS;
					long durationCursor = 0;
					int indexCount = 0;
					HTTPStreamerCupertinoIndexItemH264 indexItem;
					long totalMS = duration;
					if(lastDurationMS > 0)
						totalMS = Math.min(duration, lastMS+lastDurationMS);

					// This slices [start, end) into chunkMillis pieces, the last one shorter. For
					// a 25000 ms file with the default 10000 ms, the slices are 0-10000,
					// 10000-20000 and 20000-25000. A start sample of -1 sends fillChunk down its
					// audio-only path.
					while(currentMS < totalMS)
					{
						durationCursor = chunkMillis;
						if(currentMS+durationCursor > totalMS)
							durationCursor = totalMS-currentMS;
						
						// Stops the loop if a slice would have no length.
						if(durationCursor <= 0)
							break;
						
						indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++indexCount);
						indexItem.setStartTimecode(currentMS);
						indexItem.setStopTimecode(currentMS+durationCursor);
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						index.addIndexItem(indexItem);
						currentMS += durationCursor;
					}
				}

				IHTTPStreamerSession httpStreamerSession = index.getHttpStreamerSession();
				if (httpStreamerSession != null)
				{
					// File length and duration in seconds, keyed by stream name, for the session
					// to reuse.
					HTTPStreamerFileInfo streamFileInfo = new HTTPStreamerFileInfo(index.getStreamName(), this.length, this.duration / 1000.0);
					httpStreamerSession.putFileInfo(index.getStreamName(), streamFileInfo);
				}
			}
			catch(Exception e)
			{
				// Any exception is logged and swallowed. Items already added stay in the index.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.insert("", 849 / 165)+e.toString());
			}
		}
	}
	
	/**
	 * Builds the chunker once, copying the loaded settings into it. If fillChunk runs before
	 * indexFile, the chunker gets the field defaults.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if(chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			chunker.setEnableDataEvents(dataEventsEnabled);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			
			if(forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 19 * 35)+appInstance.getContextStr()+""+mediaName+Base64.insert("", 27 * 35));
		}
		return chunker;
	}
	
	/**
	 * Produces one chunk for an index item. Video items start at their key frame, with audio and
	 * data aligned to it, and stop at the item's last key frame, at its stop time, or at the
	 * file's end. Audio-only items read audio and data samples by time. The collected packets then
	 * go to the chunker, which does the final packing.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerApplicationContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioOnly, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter)
	{
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				long indexStartMS = indexItem.getStartTimecode();
				long indexEndMS = indexItem.getStopTimecode();
	    		// The item must be an HTTPStreamerCupertinoIndexItemH264; any other type fails the
	    		// cast and is caught below.
	    		long indexStartSample = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getStartVideoSample();
	    		long lastSample = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getLastVideoSample();
	    		
				chunk.setStartTimecode(indexStartMS);
				chunk.setDuration(indexEndMS-indexStartMS);
	    		// The video path needs a non-negative start sample; audio-only requests and
	    		// audio-only index items take the else branch.
	    		if(!isAudioOnly && indexStartSample >= 0)
		    	{
	    			// A seek happens only when the cursor isn't already on the item's first key
	    			// frame. Consecutive items therefore read on from where the last one stopped.
	    			if(cursor.getVideoSample() != indexStartSample)
	    			{
			    		// The key frame's time in ms is turned into the matching audio sample and
			    		// data sample, so all three tracks restart together.
			    		long vTC = cursor.videoSampleToTimecode(indexStartSample);
			    		long vMS = cursor.videoTimecodeToTimeMillis(vTC);
	
			    		long aTC = cursor.audioTimeMillisToTimecode(vMS);
			    		long aSample = cursor.audioTimecodeToSample(aTC);
			    		
						long dTC = cursor.dataTimeMillisToTimecode(vMS);
			    		long dSample = cursor.dataTimecodeToSample(dTC);
			    		// This moves the data sample forward, up to 10 steps, until it is not
			    		// earlier than the video time. If the next sample is invalid, -1 leaves
			    		// data events out of this chunk.
			    		if(dSample >= 0)
			    		{
			    			for(int i=0; i<10; i++)
			    			{
			    				long sampleTC = cursor.dataSampleToTimecode(dSample);
			    				long sampleMS = cursor.dataTimecodeToTimeMillis(sampleTC);
			    				if(sampleMS < vMS)
			    				{
			    					if(cursor.getDataSampleValid(dSample+1))
			    						dSample++;
			    					else
			    					{
			    						// if we never find a valid data sample then don't add an event to the chunk
			    						dSample = -1;
			    						break;
			    					}
			    				}
			    				else
			    					break;
			    			}
			    		}
			    		
			    		long sampleTC = cursor.audioSampleToTimecode(aSample);
		    			long sampleMS = cursor.audioTimecodeToTimeMillis(sampleTC);
			    		// At most one step forward, taken only if the next audio sample is valid,
			    		// so audio doesn't start before the key frame.
			    		if(sampleMS < vMS)
			    		{
			    			if(cursor.getAudioSampleValid(aSample+1))
			    			{
			    				aSample++;
								sampleTC = cursor.audioSampleToTimecode(aSample);
			    			}
			    		}
	
			    		H264StreamPosition streamPos = new H264StreamPosition(aSample, indexStartSample, dSample);
			    		setStreamPosition(streamPos);
	
			    		// Clears end-of-track flags left by earlier reads, so the loop below isn't
			    		// cut short after the seek.
			    		cursor.resetVideoAtEnd();
			    		cursor.resetAudioAtEnd();
	    			}
			    	List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
	
					// Reset for every call, so each chunk starts with a codec config packet for
					// each track. Another one follows whenever the sample description changes.
					int currentType = -1;
					long lastCodecAudio = -1;
					long lastCodecVideo = -1;
					
					// Compared with the codec's own sample rate to decide whether audio timecodes
					// need the resync below.
					long audioTimescale = cursor.getAudioTimescale();
					long nextSample;
					do
					{
						AMFPacket amfPacket = null;
						currentType = cursor.getCurrentType();
						long absTimecode = cursor.getTimeMillis();
						// Timecodes are on a 90000-per-second clock. For example, 1000 ms is
						// 90000.
						long scaledTimecode = cursor.getTimeScaled(90000);
						cursor.getSample();
						
				    	long sampleDesc = cursor.getSampleDesc();
						int videoOffset = 1;
						int compositeTimecode = 0;
				    	switch(currentType)
				    	{
						case 8:
							if (lastCodecAudio != sampleDesc)
							{
								byte[] codecBytes = getAudioCodecConfig(sampleDesc);
								if (codecBytes != null)
								{
									// Config packet: two header bytes and then the config bytes.
									// Byte 1 stays 0, while media packets below set it to 1.
									amfPacket = new AMFPacket(8,0,codecBytes.length+2);
									amfPacket.setAbsTimecode(absTimecode);
									packets.add(new CupertinoPacketHolder(amfPacket, scaledTimecode));
									byte[] data = amfPacket.getData();
									data[0]=(byte)0xAF;
									System.arraycopy(codecBytes, 0, data, 2, codecBytes.length);
									
									// Decoded once per reader to get the rate and frame size used
									// by the resync below.
									if(aacConfigPending)
									{
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecBytes, 0);
		                                if (aacFrame != null)
		                                {
		                                    aacSampleRate = aacFrame.getSampleRate();
		                                    aacSamplesPerFrame = aacFrame.getSampleCount();
		                                }
		                            	aacConfigPending = false;
									}
								}
								lastCodecAudio = sampleDesc;
							}
		                    
							// This applies when the track timescale differs from the codec rate.
							// The timecode is rebuilt from a running sample count. For example, at
							// 44100 Hz with 1024-sample frames, a first packet at 1000 ms seeds
							// 44100. The next adds 1024 to give 45124, which is round(1023.2) =
							// 1023 ms. If that is within 1 ms of the cursor time, the timecode
							// becomes round(45124*90000/44100) = 92090. Otherwise the count
							// reseeds from the cursor's ms.
							if(aacSampleRate > 0 && audioTimescale != aacSampleRate)
							{
				                // adjust timescale based on the codec sample rate .
				                if (aacSyncRate == -1 || aacSyncRate != aacSampleRate)
				                {
				                	aacSyncRate = aacSampleRate;
				                	aacSyncMillis = Math.round((absTimecode * aacSyncRate)/1000.0);
				                }
				                else
				                {
				                	aacSyncMillis += aacSamplesPerFrame;
				                	long offsetMillis = Math.round(aacSyncMillis*1000.0/aacSyncRate);
				                	int offsetDeltaMS = (int)Math.abs(offsetMillis-absTimecode);
				                	
				                	if(debugAudioTiming)
				                		System.out.println(FileChunk.getChars(106 - 65, "")+offsetDeltaMS+FileChunk.getChars(64 + 61, "")+offsetMillis+""+absTimecode+""+aacSyncRate);

				                	if(offsetDeltaMS <= 1)
				                	{
				                		scaledTimecode = Math.round((aacSyncMillis * 90000)/(double)aacSyncRate);
				                	}
				                	else
				                	{
				                		aacSyncMillis = Math.round((absTimecode * aacSyncRate)/1000.0);
				                		if(debugAudioTiming)
				                			System.out.println(Base64.insert("", 1296 / 210)+aacSyncMillis);
				                	}
				                	
				                }
				                
							}
							// AAC media packets get a two-byte header; MP3 and other audio keep a
							// one-byte header.
							if(audioCodec == 10)
								videoOffset++;
							break;
						case 9:
							if (lastCodecVideo != sampleDesc)
							{
								byte[] codecBytes = getVideoCodecConfig(sampleDesc);
								if (codecBytes != null)
								{
									// Video config packet: five header bytes and then the avcC
									// bytes. Byte 1 stays 0, unlike media packets.
									amfPacket = new AMFPacket(9,0,codecBytes.length+5);
									amfPacket.setAbsTimecode(absTimecode);
									packets.add(new CupertinoPacketHolder(amfPacket, scaledTimecode));
									byte[] data = amfPacket.getData();
									data[0]=(byte)(1<<4|7);//key frame
									System.arraycopy(codecBytes, 0, data, 5, codecBytes.length);
					                  
						            // The flag is cleared after the first attempt, whether
						            // decoding succeeds or throws.
						            if (avcConfigPending)
						            {
						            	try
						            	{
							                if(H264Utils.decodeAVCC(amfPacket.getData(), 5) != null)
							                {
							                }
						            	}
						            	catch(Exception e)
						            	{}
						            	avcConfigPending = false;
						            }
								}
								lastCodecVideo = sampleDesc;
							}
							// Video media packets carry five header bytes: the first byte, a
							// marker byte and a 3-byte composition offset.
							videoOffset+=4;
		                    compositeTimecode = cursor.getCTTSMillis();
		                    break;
						}
						
						// Media packet: header bytes followed by the sample's bytes, read from the
						// file at the cursor's offset.
						long fileOffset = cursor.getFileLoc();
						int videoSize = (int)cursor.getSize();
						if(videoSize > 0)
						{
							amfPacket = new AMFPacket(currentType,0,videoSize+videoOffset);
							amfPacket.setAbsTimecode(absTimecode);
							byte[] data = amfPacket.getData();
							// The first header byte comes from the inherited getFirstByte for the
							// current sample.
							data[0] = getFirstByte(cursor);
							
							// Byte 1 is set to 1 for AAC and video media packets, marking them as
							// media rather than config.
							if(videoOffset > 1)
								data[1] = 1;

							if(videoOffset > 2)
							{
								// Composition offset in ms, written as 24-bit big-endian. For
								// example, 40 ms is written as 0x00, 0x00, 0x28.
								data[2] = (byte)(compositeTimecode>>16 & 0xff);
								data[3] = (byte)(compositeTimecode>>8 & 0xff);
								data[4] = (byte)(compositeTimecode & 0xff);
							}
							
							int sizeRead = 0;
							// Seek and read run under the stream's monitor, so no other reader can
							// move the position in between.
							synchronized (videoFileStream)
							{
								videoFileStream.seek(fileOffset);
								sizeRead = videoFileStream.read(data, videoOffset, videoSize);
							}
							// A short read drops the packet rather than sending part of a sample.
							if(videoSize == sizeRead)
							{
		                    	// MP3 frame header: the four bytes after the one-byte packet
		                    	// header. Decoding is retried on each packet until a rate is
		                    	// found.
		                    	if(videoSize >= 5 && currentType == 8 && audioCodec == 2)
		                    	{
		                    		if(mp3SampleRate < 0)
		                    		{
			                    		if(mp3HeaderBytes == null)
			                    		{
			                    			mp3HeaderBytes = new byte[4];
			                    			mp3Header = new MP3HeaderData();
			                    		}
	
			                    		System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);
			                            int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
			                            if(header != 0)
			                            {
			                            	MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
			
			                            	mp3SampleRate = MP3BufferedDecoder.frequency(mp3Header);
			                                mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
			                                mp3ObjectType = MP3Utils.layerToObjectType(mp3Header.h_layer);
			                            }
		                    		}
	
		                    		// MP3 content clears the AAC flag, so no AAC config decode is
		                    		// attempted later on this reader.
		                    		if(aacConfigPending)
		                    		{
		                    			aacConfigPending = false;
		                    		}
	
		                    		// Same resync as AAC, counted in MP3 frames. For example, 1152
		                    		// samples at 44100 Hz is about 26.1 ms per frame.
		                    		if(mp3SampleRate > 0 && audioTimescale != mp3SampleRate)
		        					{
		                                // adjust timescale based on the codec sample rate .
		                                if (mp3SyncRate == -1 || mp3SyncRate != mp3SampleRate)
		                                {
		                                	mp3SyncRate = mp3SampleRate;
		                                	mp3SyncMillis = Math.round((absTimecode * mp3SyncRate)/1000.0);
		                                }
		                                else
		                                {
		                                	mp3SyncMillis += mp3SamplesPerFrame; 
		                                	long offsetMillis = Math.round(mp3SyncMillis*1000.0/mp3SyncRate);
		                                	int offsetDeltaMS = (int)Math.abs(offsetMillis-absTimecode);

		                                	if(debugMp3Timing)
		                                		System.out.println(Base64.insert("", 27 * 61)+offsetDeltaMS+Base64.insert("", -50 - 10)+offsetMillis+""+absTimecode+""+mp3SyncRate+""+audioTimescale);
	
		                                	if(offsetDeltaMS <= 1)
		                                	{
		                                		scaledTimecode = Math.round((mp3SyncMillis * 90000)/(double)mp3SyncRate);
		                                	}
		                                	else
		                                	{
		                                		mp3SyncMillis = Math.round((absTimecode * mp3SyncRate)/1000.0);
		                                		if(debugMp3Timing)
		                                			System.out.println(Base64.insert("", 33 - 7)+mp3SyncMillis);
		                                	}
		                                	
		                                }
		                            }
		                    	}	
		                    
								// The packet is added with its timecode, which the resync may have
								// replaced.
								packets.add(new CupertinoPacketHolder(amfPacket, scaledTimecode));
							}
						}

						// Reaching the end breaks out before the loop condition is checked.
						cursor.moveNextSample();
						if(cursor.isAtEnd())
							break;

						// The loop test reads this after each move. A positive last sample stops
						// reading before that key frame, which opens the next item. A last sample
						// of -1 reads to the file's end, and -2 stops once the cursor time passes
						// indexEndMS.
						nextSample = cursor.getVideoSample();
					}
					// -2 marks an item cut at the play duration, otherwise stop at the item's last key frame
					while ((lastSample != -2 || cursor.getTimeMillis() <= indexEndMS) && (lastSample < 0 || nextSample < lastSample));
					// Packets go to the chunker along with the reader's video and audio codec ids.
					chunker.fillChunk(httpStreamerApplicationContext, index, indexItem, isAudioOnly, chunk, packets, videoCodec, audioCodec, id3FramesHeader, id3FramesFooter);
		    	}
	    		else
	    		{
	    			// Audio-only chunks are labelled MP3 for codec 2 and AAC otherwise.
	    			chunk.setStreamMode(audioCodec == 2?LiveStreamPacketizerCupertino.STREAMMODE_MP3:LiveStreamPacketizerCupertino.STREAMMODE_AAC);
		    		
		    		long timecode = 0;
		    		long currentScaledTimecode = 0;
		    		// At the file's end the time stays 0, which is before the start of any item
		    		// after the first, so a seek follows.
		    		if(!cursor.isAtEnd())
		    		{
			    		timecode = cursor.getTimeMillis();
			    		currentScaledTimecode = cursor.getTimeScaled(90000);
		    		}

		    		// This seeks only if the cursor is before the item's start or half a chunk or
		    		// more past it. For example, with the defaults, an item starting at 20000
		    		// keeps a cursor at 20010 but seeks from 0 or from 25000.
		    		if(timecode < indexStartMS || timecode >= indexStartMS + (chunkMillis/2))
		    		{
			    		long tc = cursor.audioTimeMillisToTimecode(indexStartMS);
			    		long sampleStart = cursor.audioTimecodeToSample(tc);
			    		cursor.setAudioSample(sampleStart);
		    		}
		    		
		    		long fileOffset=0;
		    		int videoSize=0;
			    	List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
	
					int currentType = -1;
					long lastCodecAudio = -1;
					int compositeTimecode=0;
					
					do
					{
						AMFPacket amfPacket = null;
						currentType = cursor.getCurrentType();
						long absTimecode = cursor.getTimeMillis();
						long scaledTimecode = cursor.getTimeScaled(90000);
						long sample = cursor.getSample();
						// Each sample's description comes from the inherited helper for its track
						// type.
						long sampleDesc = getSampleDesc(cursor, sample, currentType);
						int videoOffset = 1;
						boolean addPacket = true;
				    	switch(currentType)
				    	{
						case 8:
							if (lastCodecAudio != sampleDesc)
							{
								byte[] codecBytes = getAudioCodecConfig(sampleDesc);
								if (codecBytes != null)
								{
									amfPacket = new AMFPacket(8,0,codecBytes.length+2);
									amfPacket.setAbsTimecode(absTimecode);
									packets.add(new CupertinoPacketHolder(amfPacket, scaledTimecode));
									byte[] data = amfPacket.getData();
									data[0]=(byte)0xAF;
									System.arraycopy(codecBytes, 0, data, 2, codecBytes.length);
									
									// Logged once per reader when the first AAC config decodes.
									// The message differs for more than two channels or rates
									// above 48000 Hz.
									if(aacConfigPending)
									{
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecBytes, 0);
		                                if (aacFrame != null)
		                                {
		                                    // check channel count
		                                    if(aacFrame.getChannels() > 2 || aacFrame.getSampleRate() > 48000)
		                                    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 19 - 8)+stream.getContextStr()+Base64.insert("", 671 / 97)+aacFrame.toString());
		                                    else
		                                    	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 28 + 66)+stream.getContextStr()+FileChunk.getChars(1388 / 241, "")+aacFrame.toString());
		                                }
		                                aacConfigPending = false;
									}
								}
								lastCodecAudio = sampleDesc;
							}
		                    
							if(audioCodec == 10)
								videoOffset++;
							break;
						case 9:
							// Video samples are passed over in audio-only chunks.
							addPacket = false;
							break;
						// Data samples are kept, except the one whose number equals the inherited
						// onMetadataSample (when that is set).
						case 18:
						case 15:
							if(onMetadataSample>=0 && sample == onMetadataSample)
								addPacket = false;
							break;
						default:
							// Any other sample type is skipped.
							addPacket = false;
							break;
						}
						
						if(addPacket)
						{
							fileOffset = cursor.getFileLoc();
							videoSize = (int)cursor.getSize();
							if(videoSize > 0)
							{
								amfPacket = new AMFPacket(currentType,0,videoSize+videoOffset);
								amfPacket.setAbsTimecode(absTimecode);
								byte[] data = amfPacket.getData();
								data[0] = getFirstByte(cursor);
								
								if(videoOffset > 1)
									data[1] = 1;
	
								if(videoOffset > 2)
								{
									data[2] = (byte)(compositeTimecode>>16 & 0xff);
									data[3] = (byte)(compositeTimecode>>8 & 0xff);
									data[4] = (byte)(compositeTimecode & 0xff);
								}
								
								int sizeRead = 0;
								synchronized (videoFileStream)
								{
									videoFileStream.seek(fileOffset);
									sizeRead = videoFileStream.read(data, videoOffset, videoSize);
								}
								if(videoSize == sizeRead)
								{
									// Added with the cursor's 90000-per-second timecode. This path
									// applies no sample-rate resync.
									packets.add(new CupertinoPacketHolder(amfPacket, scaledTimecode));
								}
							}
						}
						
						// The loop ends once the cursor time reaches indexEndMS (exclusive) or the
						// file ends.
						cursor.moveNextSample();
						if(cursor.isAtEnd())
							break;
					}
					while (cursor.getTimeMillis() < indexEndMS);
					// A video codec of -1 tells the chunker this chunk has no video.
					chunker.fillChunk(httpStreamerApplicationContext, index, indexItem, isAudioOnly, chunk, packets, -1, audioCodec, id3FramesHeader, id3FramesFooter);
	    		}
			}
			catch(Exception e)
			{
				// On failure the stack trace is printed too. Packets gathered so far are not
				// passed on, so the chunk keeps only the start and duration set above.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.insert("", 13 * 53)+e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reports this reader's value, which loadProperties may have taken from the Cupertino context.
	 */
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Affects only a chunker created after this call, and the first indexFile may overwrite it
	 * from the context.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
