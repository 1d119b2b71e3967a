/*
 * Turns a live stream's FLV-style packets (type 8 audio, 9 video, 18 data) into recording chunks
 * handed to an IDvrPacketWriter. Packets enter through handlePacket, are optionally reordered by a
 * receive-time sorter, then handlePacketSorted filters them, parses codec configuration (H.264
 * AVCC, AAC, MP3 headers), drops timecodes that go backwards, refines audio PTS from sample counts
 * and wraps packets in DvrPacketHolder objects, grouping audio frames. handleHolder sends each
 * holder through handleHolderInternal, which either writes it into the current chunk or defers it
 * in pendingHolders; deferred holders are replayed in order whenever a flush is requested.
 * handleHolderInternal waits for codec ids before recording starts, then decides chunk breaks on
 * key frames, duration, key count, codec changes or resets, and drives startChunk, addToChunk and
 * endChunk on the writer. setChunkWriter must be called before packets arrive, because the writer
 * is used without a null check once recording starts.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> logClass = DvrPacketHandler.class;
    /**
     * Static, so it is shared by every handler instance; it gates the extra info logging in
     * startStream and handleHolderInternal.
     */
    private static boolean debugEnabled = false;

	/**
	 * Set by resetStream and consumed by the next key frame (or, with no video codec, the next
	 * holder), which forces a chunk break there.
	 */
	private boolean resetPending = false;
	/**
	 * While true, video packets that arrive before the first key frame are not turned into
	 * holders, so a chunk never starts on a delta frame.
	 */
	private boolean waitingForVideoKey = true;
	/**
	 * Last accepted absolute timecode per packet type; -1 means nothing accepted yet. A packet
	 * earlier than this is counted as a drop instead of being recorded.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	private long lastAudioFrameTimecode = -1;
	private long lastVideoFrameTimecode = -1;

	/**
	 * Decoded AAC codec config; its sample rate and per-frame sample count drive the AAC PTS
	 * calculation.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Running AAC sample clock: audioSampleTimeBase counts samples since timecode 0 at
	 * audioSampleRate, giving a finer PTS than the millisecond timecode.
	 */
	private int audioSampleRate = -1;
	private long audioSampleTimeBase = -1;

	/**
	 * Running MP3 sample clock, kept the same way as the AAC one but from each frame's own header.
	 */
	private int mp3SampleRate = -1;
	private long mp3SampleCount = -1;

	/**
	 * Collects consecutive audio frame holders until audioGroupSize is reached, then goes to
	 * handleHolder as a single holder.
	 */
	private DvrPacketHolder audioGroupHolder = null;

	/**
	 * Stream-level codec ids taken from the publisher before recording starts; -1 means unknown.
	 * They decide when recording may begin and which chunk layout (A/V, video only, or audio only)
	 * applies.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/**
	 * streamStartTimecode is the timecode of the first non-data holder seen before recording
	 * started; codecWaitTime is measured from it.
	 */
	private boolean recordingStarted = false;
	private long streamStartTimecode = -1;

	// chunk kind passed to the writer; 2 and 3 mark MP3 and AAC audio-only chunks
	private int chunkKind = 1;

	/**
	 * Holders deferred by handleHolderInternal, in arrival order; handleHolder replays them from
	 * the head on every flush.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	private int audioGroupSize = 3;
	/**
	 * Milliseconds of stream time to wait for both codec ids before recording is forced to start
	 * anyway.
	 */
	private int codecWaitTime = 8000;

	/**
	 * chunkMinDuration is the span a chunk must exceed before a key frame may break it when video
	 * is present; chunkTargetDuration is the span that breaks a chunk without video.
	 */
	private int chunkMinDuration = 1500;
	private int chunkTargetDuration = 2000;

	/**
	 * Upper bound on deferred holders; exceeding it forces recording to start or a chunk to break,
	 * so the queue cannot grow without end.
	 */
	private int holderSaveLimit = 500;
	/**
	 * Compared against the packet's own getTimecode() value, not the absolute timecode; larger
	 * values are logged and the packet is skipped.
	 */
	private int packetDurationMax = 5000;
	private int maxChunkKeys = 50;
	/**
	 * When true, video break tests use the presentation time (decode time plus composition offset)
	 * instead of the decode time.
	 */
	private boolean chunkBreakOnPts = true;
	
	private boolean debugAacTimecodes = false;
	private boolean debugMp3Timecodes = false;

	/**
	 * Reused buffers for parsing each MP3 frame header, created lazily on the first MP3 frame.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;

	/**
	 * Codec info for the chunk being built; each is sent to the writer at most once per chunk and
	 * both are cleared when a chunk ends.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioCodecInfoSent = false;

	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	/**
	 * chunkVideoStart is the timecode of the key frame that will open the next chunk;
	 * chunkAudioEnd is where the last audio frame of the current chunk ends. A pending break
	 * completes once audio passes the key frame.
	 */
	private long chunkAudioTimecode = -1;
	private long chunkAudioEnd = -1;
	private long chunkVideoStart = -1;
	private boolean chunkBreakPending = false;

	/**
	 * chunkStartTimecode and chunkStartUtcTimecode come from the first holder processed for a
	 * chunk; chunkKeyCount counts key frames in it.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartUtcTimecode = -1;
	private long chunkKeyCount = 0;

	/**
	 * chunkStarted means startChunk has been sent; chunkEndPending means the chunk must be ended
	 * before the next holder is handled.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;

	private IDvrPacketWriter chunkWriter = null;
	private String streamLabel = null;

	/**
	 * Drop counters and one-shot warning flags for timecodes that go backwards; true means the
	 * warning has not been logged yet.
	 */
	private int videoDropCount = 0;
	private int audioDropCount = 0;
	private boolean audioTimeWarnShown = true;
	private boolean videoTimeWarnShown = true;

	/**
	 * Most recent parsed codec configs; they are attached to every new holder so chunk logic can
	 * detect a config change at a key frame.
	 */
	private MediaCodecInfoAudio audioCodecConfig = null;
	private MediaCodecInfoVideo videoCodecConfig = null;

	private AMFPacket videoConfigPacket = null;
	/**
	 * Ensures onMetaData-style output is sent at most once after each reset.
	 */
	private boolean metadataSent = false;
	
	/**
	 * Last data packet whose first AMF string matched the metadata name; preferred over provider
	 * metadata when the first chunk data is sent.
	 */
	private AMFPacket metaDataPacket = null;

	/**
	 * Per-type recording switches set by initCapabilities; packets of a disabled type are ignored
	 * before any parsing.
	 */
	private boolean audioAllowed = true;
	private boolean videoAllowed = true;
	private boolean dataAllowed = true;
	
	/**
	 * Raw packet logging; a limit of 0 means every packet is logged.
	 */
	private boolean debugRawPackets = false;
	private int rawPacketLimit = 200;
	private int rawPacketCount = 0;
	
	private boolean debugTossedHolders = false;
	
	/**
	 * Reorder window in milliseconds; zero or less bypasses the sorter completely.
	 */
	private int packetSortMillis = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Also re-arms the video key frame wait, which is only needed when video is recorded.
	 */
	public void initCapabilities(boolean recordAudio, boolean recordVideo, boolean recordData)
	{
	    audioAllowed = recordAudio;
	    videoAllowed = recordVideo;
	    dataAllowed = recordData;
	    
        waitingForVideoKey = canRecordVideo();
	}

	
	public void startStream(IMediaStream stream)
	{
		// Clears drop, timecode and queue state; chunk state and codec ids are kept.
		resetState();
		
	    if (debugEnabled)
	    {
		    WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		    StringBuilder sb = new StringBuilder();
		    sb.append(FileChunk.getChars(-8, ""));
		    sb.append(describeStream(stream));
		    sb.append("");
		    logger.info(sb.toString());
	    }
	}

	/**
	 * Unlike startStream, this also flags a forced chunk break at the next key frame or, without
	 * video, the next holder.
	 */
	public void resetStream(IMediaStream stream)
	{
		resetState();
		resetPending = true;
	}

	/**
	 * Leaves the chunk fields, codec ids, recordingStarted, audioGroupHolder and the audio sample
	 * clocks untouched. Any deferred holders and any packets still held by the old sorter are
	 * discarded.
	 */
	private final void resetState()
	{
		videoDropCount = 0;
		audioDropCount = 0;
		audioTimeWarnShown = true;
		videoTimeWarnShown = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;

		lastAudioFrameTimecode = -1;
		lastVideoFrameTimecode = -1;

		waitingForVideoKey = canRecordVideo();
		metadataSent = false;
		pendingHolders.clear();

        packetSorter = new LiveReceiverPacketSorter();
	}
	
    /**
     * Debug logging of one incoming packet, formatted per type with its key and config flags and
     * codec id.
     */
    private final void logPacket(IMediaStream stream, DvrAMFPacket packet)
    {
    	String prefix = String.format(FileChunk.getChars(-28, ""), describeStream(stream));
    	
    	int type = packet.getType();
    	
    	if (type == 9)
    	{
    		boolean keyFrame = FLVUtils.isVideoKeyFrame(packet);
        	boolean codecConfig = FLVUtils.isVideoCodecConfig(packet);
        	int videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
        	
        	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(-47, ""), prefix, packet.getAbsTimecode(), (keyFrame ? FileChunk.getChars(3, "") : 
        		Base64.insert("", 4)), (codecConfig ? Base64.insert("", 5) : 
        		FileChunk.getChars(375, "wxyz{")), videoCodecId, packet));
    	}
    	else if (type == 8)
    	{
        	boolean codecConfig = FLVUtils.isAudioCodecConfig(packet);
        	int audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
        	
        	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(5, ""), prefix, 
        		packet.getAbsTimecode(), (codecConfig ? Base64.insert("", 3) : 
        		FileChunk.getChars(4, "$%&'(")), audioCodecId, packet));
    	}
    	else if (type == 18)
    	{
        	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(2703, ""), prefix, packet.getAbsTimecode(), packet));
    	}
    	else
    	{
    		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(27, ""), packet.getAbsTimecode(), prefix, packet.getAbsTimecode(), packet));
    	}
    }
    
    private final String describeStream(IMediaStream stream)
    {
    	// Joins the application name, the application instance name and the stream name into one
    	// label.
    	return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
    }

	/**
	 * With sorting on, the packet goes into the sorter with the current wall clock time, and only
	 * the packets the sorter releases for that time and window are processed, possibly several at
	 * once or none.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (debugRawPackets && (rawPacketLimit == 0 || rawPacketCount < rawPacketLimit))
		{
			rawPacketCount++;
			logPacket(stream, packet);
		}
		
		if (packetSortMillis <= 0)
		{
			handlePacketSorted(stream, packet);        	
		}
		else
		{
			long receiveTimeMills = System.currentTimeMillis();
        	
			packetSorter.addPacket(packet, receiveTimeMills);
			List packetsToSend = packetSorter.getPackets(receiveTimeMills, packetSortMillis);
			
        	if (packetsToSend.size() > 0)
        	{
        		for(DvrAMFPacket packetToSend : (List<DvrAMFPacket>) packetsToSend)
        		{
        			handlePacketSorted(stream, packetToSend);
        		}
        	}   
		}
	}
	
	/**
	 * Main per-packet pipeline: type filter, metadata capture, codec discovery, key frame wait,
	 * timecode checks, PTS refinement and holder creation. Any exception is logged and the packet
	 * is lost, but the drop-count reset check below still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
	        int packetType = packet.getType();
	
	        if (!shouldIgnorePacket(packet, packetType))
	        {
		        long packetTimecode = packet.getAbsTimecode();
		        // PTS on a 90 kHz clock from milliseconds; for example 1000 ms gives 90000. Audio
		        // may replace this later with a sample-accurate value.
		        long packetPTS = packetTimecode * 90L;
		        int packetSize = packet.getSize();
		
		        // Zero-size packets are skipped without touching any state.
		        if (packetSize > 0)
		        {
					boolean isCodecConfig = false;
					boolean isKeyFrame = false;
					int videoCodecId = -1;
					int audioCodecId = -1;
			
			        // Cleared for video before the first key frame and for types other than 8, 9
			        // and 18, so those never reach a holder.
			        boolean saveHolder = true;
			
			        if (packetType == 18)
			        {
			            try
			            {
			                byte[] data = packet.getData();
			
			                if (data != null && data.length > 0)
			                {
			                    int startOffset = 0;
			                    // A leading zero byte is skipped so AMF parsing starts at the
			                    // first real value.
			                    if (data[0] == 0)
			                        startOffset += 1;
			
			                    AMFDataList requestDataList = new AMFDataList(data, startOffset, data.length - startOffset);
			                    // the first entry must be a string
			                    if (requestDataList.size() > 1 && requestDataList.get(0).getType() == AMFData.DATA_TYPE_STRING)
			                    {
			                        // When the first string is this wrapper name, it is removed so
			                        // the check below looks at the string after it.
			                        if (requestDataList.getString(0).equals(Base64.insert("", 20)))
			                            requestDataList.remove(0);
			
			                        if (requestDataList.size() > 1 && requestDataList.get(0).getType() == AMFData.DATA_TYPE_STRING
			                                && requestDataList.getString(0).equalsIgnoreCase(FileChunk.getChars(169, "")))
			                        {
			                        	this.metaDataPacket = packet;
			                        }
			                    }
			                }
			            }
			            catch (Exception e)
			            {
			            	WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(57, "") + e.toString());
			            }
			        }
			        
			        // Codec ids are taken from the publisher only until recording starts; after
			        // that they are fixed for the life of the handler.
			        if (!this.recordingStarted)
			        {
			            // take the codec ids from the publisher if not set yet
			
			        	if (this.videoCodecId == -1 && canRecordVideo())
			        	{
				            int publishVideoCodecId = stream.getPublishVideoCodecId();
				            if (publishVideoCodecId != -1)
							{
								this.videoCodecId = publishVideoCodecId;
								
							    StringBuilder sb = new StringBuilder();
							    sb.append(Base64.insert("", 6));
							    sb.append(describeStream(stream));
							    sb.append(FileChunk.getChars(72, ""));
							    sb.append(FLVUtils.videoCodecToString(publishVideoCodecId));
							    sb.append(FileChunk.getChars(56, ""));
							    sb.append(isValidVideoCodec(publishVideoCodecId));
							    WMSLoggerFactory.getLogger(logClass).info(sb.toString());
							}
			        	}
		
			        	if (this.audioCodecId == -1 && canRecordAudio())
			        	{
				            int publishAudioCodecId = stream.getPublishAudioCodecId();
				            if (publishAudioCodecId != -1)
							{
								this.audioCodecId = publishAudioCodecId;
								
							    StringBuilder sb = new StringBuilder();
							    sb.append(Base64.insert("", 95));
							    sb.append(describeStream(stream));
							    sb.append(FileChunk.getChars(3, ""));
							    sb.append(FLVUtils.audioCodecToString(publishAudioCodecId));
							    sb.append(Base64.insert("", 78));
							    sb.append(isValidAudioCodec(publishAudioCodecId));
							    WMSLoggerFactory.getLogger(logClass).info(sb.toString());
							}
			        	}
			        }
		
					if (packetType == 9)
					{
						// The FLV video tag flags tell whether this is a sequence header (codec
						// config) or a key frame, and which codec the frame uses.
						isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
						isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
						videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
		
						if (isCodecConfig)
						{
							if (videoCodecId == 7)
							{
								H264CodecConfigInfo h264Config = null;
		
								// AVCC data starts after the 5-byte FLV video header (flags,
								// packet type, 3-byte composition time); shorter packets carry no
								// config.
								if (packet.getSize() > 5)
									h264Config = H264Utils.decodeAVCC(packet.getData(), 5);
		
								if (h264Config != null)
								{
									// The stored config excludes that 5-byte header, so the writer
									// receives only the AVCC record.
									byte[] codecConfig = new byte[packet.getSize() - 5];
									System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
									MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
									codecInfo.setCodecId(7);
									codecInfo.setVideoLevel(h264Config.levelIDC);
									codecInfo.setVideoProfile(h264Config.profileIDC);
									codecInfo.setVideoWidth(h264Config.width);
									codecInfo.setVideoHeight(h264Config.height);
									codecInfo.setDisplayWidth(h264Config.displayWidth);
									codecInfo.setDisplayHeight(h264Config.displayHeight);
									codecInfo.setFrameRate(h264Config.frameRate);
									codecInfo.setCodecConfig(codecConfig);
		
									videoCodecConfig = codecInfo;
								}
							}
						}
		
						// Before the first key frame, a config packet is remembered and every
						// packet is dropped from recording; the key frame itself clears the wait
						// and is saved.
						if (waitingForVideoKey)
						{
							// wait for video key packet
							if (isKeyFrame)
							{
								waitingForVideoKey = false;
							}
							else
							{
								if (isCodecConfig)
								{
									videoConfigPacket = packet;
								}
								saveHolder = false;
							}
						}
					}
					else if (packetType == 8)
					{
						isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
						audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
		
						if (isCodecConfig)
						{
							if (audioCodecId == 10)
							{
								// AAC config starts after the flags byte and the AAC packet type
								// byte, so at least two config bytes are needed to decode it.
								if (packet.getSize() >= 4)
									aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
								else
									aacFrame = null;
		
								if (aacFrame != null)
								{
									byte[] codecConfig = new byte[packet.getSize() - 2];
									System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
									MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
									codecInfo.setCodecId(10);
									codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
									codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									codecInfo.setAudioChannels(aacFrame.getChannels());
									codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
									codecInfo.setCodecConfig(codecConfig);
		
									audioCodecConfig = codecInfo;
								}
							}
						}
						else if (audioCodecId == 2 && audioCodecConfig == null && packet.getSize() >= 5)
						{
							byte[] header = new byte[4];
							MP3HeaderData mp3Header = new MP3HeaderData();
							System.arraycopy(packet.getData(), 1, header, 0, 4);
							int mp3Config = MP3BufferedDecoder.syncHeader((byte) 0, header, mp3Header);
							if (mp3Config != 0)
							{
								MP3BufferedDecoder.decodeHeader(mp3Config, 0, mp3Header);
								int audioChannels = 2;
		
								// Header mode 3 is single channel; the other three modes carry two
								// channels.
								switch (mp3Header.h_mode)
								{
									case 0:
										audioChannels = 2;
										break;
									case 1:
										audioChannels = 2;
										break;
									case 2:
										audioChannels = 2;
										break;
									case 3:
										audioChannels = 1;
										break;
								}
		
								MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(2);
								codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
								codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
								codecInfo.setAudioChannels(audioChannels);
								codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
								codecInfo.setCodecConfig(header);
								audioCodecConfig = codecInfo;
							}
						}
					}
					else if (packetType != 18)
					{
						saveHolder = false;
					}
					
					if (saveHolder)
					{
						if (packetType == 9)
						{
							// Video earlier than the last accepted video is counted as a drop and
							// not recorded; the warning is logged only once until the next reset.
							if (lastVideoTimecode >= 0 && packetTimecode < lastVideoTimecode)
							{
								if (videoTimeWarnShown)
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", 118) + describeStream(stream) + FileChunk.getChars(4, "") + packetTimecode + "" + lastVideoTimecode);
									videoTimeWarnShown = false;
								}
								audioDropCount++;
							}
							else if (!isCodecConfig && packet.getTimecode() > packetDurationMax)
							{
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(37, "") + describeStream(stream) + FileChunk.getChars(-16, "") + packet);
							}
							else
							{
								lastVideoTimecode = packetTimecode;
								if (!isCodecConfig)
									lastVideoFrameTimecode = packetTimecode;
			
								audioDropCount = 0;

								// Metadata is sent to the writer before the first media or data
								// holder, so it always comes first.
								this.sendInitialMetaData(stream, packetTimecode);

								// Video config packets only update videoCodecConfig; they are
								// never written as holders themselves.
								if (!isCodecConfig)
								{
									DvrPacketHolder holder = new DvrPacketHolder(packet, 9, videoCodecId, isCodecConfig, packetTimecode, packetPTS);
									holder.setUtcTimecode(packet.getUtcTime());
									holder.setKey(isKeyFrame);
									holder.setCodecInfo(videoCodecConfig);
									handleHolder(holder);
								}
							}
						}
						else if (packetType == 8)
						{
							if (lastAudioTimecode >= 0 && packetTimecode < lastAudioTimecode)
							{
								if (audioTimeWarnShown)
								{
									WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(5, "") + describeStream(stream) + FileChunk.getChars(189, "") + packetTimecode + FileChunk.getChars(243, "") + lastAudioTimecode);
									audioTimeWarnShown = false;
								}
								videoDropCount++;
							}
							else if (!isCodecConfig && packet.getTimecode() > packetDurationMax)
							{
								WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(1705, "") + describeStream(stream) + Base64.insert("", 105) + packet);
							}
							else
							{
								lastAudioTimecode = packetTimecode;
								if (!isCodecConfig)
								{
									lastAudioFrameTimecode = packetTimecode;
								}
			
								videoDropCount = 0;					
			
								// MP3 PTS from a running sample count. Example at 44100 Hz, 1152
								// samples per frame: count 44100 (1000 ms) becomes 45252, i.e.
								// round(1026.12) = 1026 ms; if the packet says 1026, the error is
								// 0 and PTS = round(45252*90000/44100) = 92351 instead of 1026*90
								// = 92340.
								if (packetSize >= 5 && audioCodecId == 2)
								{
									if (mp3HeaderBytes == null)
									{
										mp3HeaderBytes = new byte[4];
										mp3Header = new MP3HeaderData();
									}
			
									System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
									int mp3HeaderOffset = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
									if (mp3HeaderOffset != 0)
									{
										MP3BufferedDecoder.decodeHeader(mp3HeaderOffset, 0, mp3Header);
			
										int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
										int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
			
										if (this.mp3SampleRate != -1 && this.mp3SampleRate == sampleRate)
										{
			
											long newMp3SampleCount = this.mp3SampleCount + sampleCount;
											long newMp3Timecode = Math.round(newMp3SampleCount * 1000.0 / mp3SampleRate);
											int mp3TimecodeError = (int) Math.abs(newMp3Timecode - packetTimecode);
											if (debugMp3Timecodes)
											{
												System.out.println(FileChunk.getChars(35, "") + mp3TimecodeError + Base64.insert("", 1815) + newMp3Timecode + "" + packetTimecode + "" + mp3SampleRate);
											}
			
											if (mp3TimecodeError <= 1)
											{
												packetPTS = Math.round((double) (newMp3SampleCount * 90000L) / mp3SampleRate);
			
												this.mp3SampleCount = newMp3SampleCount;
											}
											else
											{
												// Error over 1 ms: the clock is resynced to the
												// packet timecode and this packet keeps its
												// millisecond PTS. Example: 2000 ms at 44100 Hz
												// gives 88200 samples.
												this.mp3SampleCount = Math.round(packetTimecode * mp3SampleRate / 1000.0);
												if (debugMp3Timecodes)
												{
													System.out.println(Base64.insert("", 125) + this.mp3SampleCount);
												}
											}
										}
										else
										{
											// First MP3 frame or a sample rate change: start the
											// clock from the packet timecode.
											this.mp3SampleRate = sampleRate;
											this.mp3SampleCount = Math.round(packetTimecode * this.mp3SampleRate / 1000.0);
										}
									}
								}
								else if (!isCodecConfig && audioCodecId == 10 && aacFrame != null)
								{
									// AAC uses the same scheme. Example at 48000 Hz, 1024 samples:
									// base 48000 becomes 49024, round(1021.33) = 1021 ms; when it
									// matches, PTS = 49024*90000/48000 = 91920.
									if (audioSampleRate != -1 && audioSampleRate == aacFrame.getSampleRate())
									{
										// derive the PTS from the running sample count while it stays within 1ms of the packet timecode
										long newAacSampleCount = audioSampleTimeBase + aacFrame.getSampleCount();
										long newAacTimecode = Math.round(newAacSampleCount * 1000.0 / audioSampleRate);
										int aacTimecodeError = (int) Math.abs(newAacTimecode - packetTimecode);
										if (debugAacTimecodes)
										{
											System.out.println(Base64.insert("", 11) + aacTimecodeError + Base64.insert("", 4) + newAacTimecode + "" + packetTimecode + "" + audioSampleRate);
										}
			
										if (aacTimecodeError <= 1)
										{
											packetPTS = Math.round((double) (newAacSampleCount * 90000L) / audioSampleRate);
											audioSampleTimeBase = newAacSampleCount;
										}
										else
										{
											audioSampleTimeBase = Math.round(packetTimecode * audioSampleRate / 1000.0);
											if (debugAacTimecodes)
											{
												System.out.println(Base64.insert("", 97) + audioSampleTimeBase);
											}
										}
									}
									else
									{
										audioSampleRate = aacFrame.getSampleRate();
										audioSampleTimeBase = Math.round(packetTimecode * audioSampleRate / 1000.0);
									}
								}

								this.sendInitialMetaData(stream, packetTimecode);

								// The group holder has no packet of its own and takes the
								// timecode, PTS and UTC time of its first frame.
								if (audioGroupHolder == null)
								{
									audioGroupHolder = new DvrPacketHolder(null, 8, audioCodecId, false, packetTimecode, packetPTS);
									audioGroupHolder.setCodecInfo(audioCodecConfig);
									audioGroupHolder.setUtcTimecode(packet.getUtcTime());
								}
				
								DvrPacketHolder holder = new DvrPacketHolder(packet, 8, audioCodecId, isCodecConfig, packetTimecode, packetPTS);
								holder.setCodecInfo(audioCodecConfig);
								holder.setUtcTimecode(packet.getUtcTime());
								
								// Audio config packets do not go into the group, so they are never
								// written as holders.
								if (!isCodecConfig)
								{
									audioGroupHolder.addHolder(holder);
								}
				
								// With a group size of 3, every third accepted audio frame sends
								// the group on and starts a new one.
								if (audioGroupHolder.getPacketCount() >= audioGroupSize)
								{
									handleHolder(audioGroupHolder);
									audioGroupHolder = null;
								}
							}
						}
						else if (packetType == 18 && (lastDataTimecode < 0 || packetTimecode >= lastDataTimecode))
						{
							lastDataTimecode = packetTimecode;

							this.sendInitialMetaData(stream, packetTimecode);

							if (!isCodecConfig)
							{
								DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, isCodecConfig, packetTimecode, packetPTS);
								holder.setKey(isKeyFrame);
								holder.setUtcTimecode(packet.getUtcTime());
								handleHolder(holder);
							}
						}
					}
		        }
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 161) + e.toString());
			e.printStackTrace();
		}

		// When either drop counter passes 10, the counters are zeroed and the stream is reset,
		// which discards deferred holders and forces a chunk break at the next key frame.
		if (videoDropCount > 10 || audioDropCount > 10)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.insert("", -103) + describeStream(stream) + Base64.insert("", 165) + videoDropCount + "" + audioDropCount + Base64.insert("", 275));
			videoDropCount = 0;
			audioDropCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Filter to check specific conditions
	 * @param packet
	 * @param packetType
	 * @return - returns true to ignore
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int packetType)
	{
		// The base filter only checks the per-type record switches; subclasses can add further
		// conditions.
		if (packetType == 8 && !this.canRecordAudio())
			return true;
		else if (packetType == 9 && !this.canRecordVideo())
			return true;
		else if (packetType == 18 && !this.canRecordData())
			return true;
		
		return false;
	}

	private final void sendInitialMetaData(IMediaStream stream, long timecode)
	{
		// metadataSent is set even when no metadata was found, so the lookup happens only once
		// after each reset.
		if (!metadataSent)
		{
			AMFPacket metaData = null;
			if (this.metaDataPacket != null)
			{
				metaData = this.metaDataPacket;
			}
			else
			{
				metaData = fetchStreamStartMetaData(stream, timecode);
			}

			if (metaData != null)
				sendMetaData(timecode, metaData);
			this.metadataSent = true;
		}
	}

	/**
	 * Retrieves the first stream start packet from the stream's metadata provider
	 */
	private final AMFPacket fetchStreamStartMetaData(IMediaStream stream, long newTC)
	{
		if (stream == null)
			return null;

		IMediaStreamMetaDataProvider met = stream.getMetaDataProvider();
		if (met == null)
			return null;

		List packets = new ArrayList<Object>();
		// The provider fills the list for this timecode; only its first packet is used.
		met.onStreamStart(packets, newTC);

		if (packets.size() <= 0)
			return null;

		return (AMFPacket) packets.get(0);
	}
	
	/**
	 * The new holder is processed with the current queue size. If a flush is requested, the queue
	 * (now including that holder, if deferred) is drained from the head with pendingCount 0. A
	 * holder deferred again is put back at the head and retried at once; if it is deferred a
	 * second time in a row, it is discarded with a warning. For example, a key frame that triggers
	 * a break is deferred, then on replay the pending end closes the old chunk, the key frame
	 * becomes the first key of the new chunk, and it is written.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
	        HandlerHolderResult holderResult = handleHolderInternal(holder, pendingHolders.size());
	        if (holderResult.accepted)
	        {
	            pendingHolders.add(holder);
	        }

            DvrPacketHolder lastHolder = null;
	        if (holderResult.flushRequired)
	        {
	            while (pendingHolders.isEmpty() == false)
	            {
	                DvrPacketHolder pendingHolder = pendingHolders.remove(0);
	                HandlerHolderResult pendingHolderResult = handleHolderInternal(pendingHolder, 0);
	                
	                if (pendingHolderResult.accepted)
	                {
	                    if (pendingHolder != lastHolder)
	                    {
	                        pendingHolders.add(0, pendingHolder);
	                    }
	                    else
	                    {
	                        WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(5, "") + pendingHolder );
	                        if (debugTossedHolders)
	                        {
		                        WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
	                            logger.warn(Base64.insert("", 182));
	                            DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", pendingHolder);
	                            logger.warn(FileChunk.getChars(35, ""));
	                            for (DvrPacketHolder dbgHolder : pendingHolders)
	                                DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", dbgHolder);
	                        }
	                    }
	                }
	                
	                lastHolder = pendingHolder;
	            }
	        }

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(315, "") + e.toString());
			e.printStackTrace();
		}
	}
	
    // 7 is H.264
    public boolean isValidVideoCodec(int videoCodecId)
    {
        return videoCodecId == 7;
    }

    // 10 is AAC, 2 is MP3
    public boolean isValidAudioCodec(int audioCodecId)
    {
        return audioCodecId == 10 || audioCodecId == 2;
    }

	/**
	 * accepted means the holder is deferred into pendingHolders rather than written now;
	 * flushRequired asks handleHolder to replay the queue.
	 */
	class HandlerHolderResult
	{
	    boolean accepted = false;
	    boolean flushRequired = false;
	    
	    @Override
	    public String toString()
	    {
	    	return FileChunk.getChars(731, "") + accepted + Base64.insert("", 4) + flushRequired;
	    }
	}


    /**
     * Decides for one holder: defer it (accepted), write it to the current chunk (not accepted),
     * or drop it (not accepted and returned early); it may also request a flush. pendingCount is
     * the queue size, or 0 during replay.
     */
    public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingCount)
	{
        HandlerHolderResult holderResult = new HandlerHolderResult();
        
	    WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
	    long packetTimecode = holder.getPacketTimecode();
	    long utcTimecode = holder.getUtcTimecode();
	    long packetEndTimecode = packetTimecode;
	    long packetPtsTimecode = holder.getPacketTimecode();
	    int streamType = holder.getType();
	    int packetCodecId = holder.getCodec();
	    
	    long ptsOffset = 0;
	    // Composition time offset of an H.264 frame, used to turn its decode time into a
	    // presentation time for break tests.
	    if(streamType == 9 && holder.getPacket() != null) {
	    	ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
	    }

	    if(chunkBreakOnPts) {
	    	packetPtsTimecode += ptsOffset;
	    }
	    // The end timecode is used as chunkAudioEnd for audio holders.
	    packetEndTimecode += holder.getDuration();
	   
	    // keep pending packets until the stream starts
	    if (!this.recordingStarted)
	    {
	        // data holders are always kept
	        if (streamType == 18)
	        {
	            holderResult.accepted = true;
	        }
	        else
	        {
        	    // The first non-data holder sets the reference for codecWaitTime.
        	    if (streamStartTimecode == -1)
        	        streamStartTimecode = packetTimecode;

        	    boolean startRecording = false;
	            // Recording starts as soon as each enabled media type has a codec id; data holders
	            // never count.
	            if (canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1)
	                startRecording = true;
	            else if (canRecordAudio() && !canRecordVideo() && audioCodecId != -1)
	                startRecording = true;
	            else if (!canRecordAudio() && canRecordVideo() && videoCodecId != -1)
	                startRecording = true;

                if (startRecording)
                {
                    recordingStarted = true;
	                holderResult.accepted = true;
                    // reprocess the pending holders
                    holderResult.flushRequired = true;
                }
        	    else if (pendingCount <= holderSaveLimit && packetTimecode - this.streamStartTimecode <= codecWaitTime)
        	    {
        	        holderResult.accepted = true;
        	    }
        	    else
        	    {
        	        recordingStarted = true;
        	        holderResult.accepted = true;
        	        // reprocess the pending holders
        	        holderResult.flushRequired = true;
        	    }
	        }
	        
	        // chunkKind is set only here, once, when recording begins; it stays 1 for streams that
	        // match neither case.
	        if (recordingStarted)
	        {
    	        // force chunk kind to audio only if audio codec is set, but video codec is not
    	        if (this.audioCodecId == 2 && (this.videoCodecId == -1 || !this.chunkWriter.canRecordVideo()))
    	            chunkKind = 2;
    	        else if (this.audioCodecId == 10 && (this.videoCodecId == -1 || !this.chunkWriter.canRecordVideo()))
    	            chunkKind = 3;
	        }
	        
	        // Before recording starts nothing is written; every holder returns deferred and the
	        // start flush replays them.
	        return holderResult;
	    }
	    
	    if (streamType == 8)
	    {
	        // Once recording runs, holders with an unsupported codec return with both flags false,
	        // so they are neither written nor queued.
	        if (!isValidAudioCodec(packetCodecId))
	            return holderResult;
	    }
        else if (streamType == 9)
        {
            if (!isValidVideoCodec(packetCodecId))
                return holderResult;

            // ignore video frames if MP3 audio only
            if (this.chunkKind == 2)
            {
                logger.warn(FileChunk.getChars(-38, ""));
                return holderResult;
            }
        }
	    
	    // end the previous chunk if one is pending
        if (chunkEndPending)
        {
            if (debugEnabled)
                logger.info(String.format(FileChunk.getChars(4, ""), packetTimecode, chunkAudioTimecode));
            endChunk(packetTimecode, chunkAudioEnd);

            chunkAudioTimecode = -1;
            chunkAudioEnd = -1;
            chunkVideoStart = -1;
            chunkStartTimecode = -1;
            chunkStartUtcTimecode = -1;
            chunkBreakPending = false;

            audioCodecInfo = null;
            audioCodecInfoSent = false;
            videoCodecInfo = null;
            videoCodecInfoSent = false;
            chunkKeyCount = 0;
            chunkEndPending = false;
        }
        
        if (chunkStartTimecode == -1)
        	chunkStartTimecode = packetTimecode;
        
        if( chunkStartUtcTimecode == -1) {
        	chunkStartUtcTimecode = utcTimecode;
        }

        boolean chunkBreakNow = false;

	    // The layout is chosen from the stream-level codec ids, not from the holder's own codec.
	    if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId)) // both audio and video codecs are enabled
	    {
            boolean videoKeyFrame = false;
            if (streamType == 9)
            {
                // if a chunk break is pending, hold the video holders
                if (this.chunkBreakPending)
                {
                    holderResult.accepted = true;
                    // break the chunk now on a key frame
                    if (holder.isKey())
                    {
                        videoKeyFrame = true;
                    }
                }
                else if (holder.isKey())
                {
                    boolean videoConfigChanged = false;
                    
                    MediaCodecInfoVideo holderVideoInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
                    if(holderVideoInfo != null) {
                        // A key frame whose codec info differs from the chunk's first one forces a
                        // break.
                        if(this.videoCodecInfo != null && !this.videoCodecInfo.equals(holderVideoInfo)) {
                        	videoConfigChanged = true;
                        }
                        if(this.videoCodecInfo == null) {
                        	this.videoCodecInfo = holderVideoInfo;
                        }
                    }
                    
                    // check for reset pending at a key frame
                    if (this.resetPending)
                    {
                        videoConfigChanged = true;
                        this.resetPending = false;
                    }
                    
                    chunkKeyCount++;
                    
                    // if the chunk is too big, mark the chunk for ending
                    if (chunkKeyCount > 1 && (videoConfigChanged || chunkKeyCount > maxChunkKeys || packetTimecode < this.chunkStartTimecode || exceedsChunkDuration(packetPtsTimecode)))
                    {
                        this.chunkVideoStart = packetTimecode;
                        this.chunkBreakPending = true;
                        holderResult.accepted = true;
                    }
                }                    
            }
            else if (streamType == 8)
            {
                if(audioCodecInfo == null)
                	audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
                // track the end of the audio
                this.chunkAudioEnd = packetEndTimecode;
                this.chunkAudioTimecode = packetTimecode;
            }
            
            // stop when audio has caught up with video
            // stop when pending holders gets to large
            if (this.chunkBreakPending && (this.chunkAudioEnd > this.chunkVideoStart || pendingCount > holderSaveLimit || videoKeyFrame))
            {
                // end the chunk once audio has caught up
                chunkBreakNow = true;
                
                // capture the audio packet causing the chunk
                if(streamType == 8)
                    holderResult.accepted = true; 
            }
	    }
	    else if (isValidVideoCodec(videoCodecId)) 	// video only
	    {
	        // Without audio there is no catch-up to wait for, so a key frame that meets a break
	        // condition breaks at once, even the chunk's first key frame.
	        if (holder.isKey())
	        {
                boolean videoConfigChanged = false;

                MediaCodecInfoVideo holderVideoInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
                if(holderVideoInfo != null) {
                    if(this.videoCodecInfo != null && !this.videoCodecInfo.equals(holderVideoInfo)) {
                    	videoConfigChanged = true;
                    }
                    if(this.videoCodecInfo == null) {
                    	this.videoCodecInfo = holderVideoInfo;
                    }
                }
                
                // check for reset pending at a key frame
                if (this.resetPending)
                {
                    videoConfigChanged = true;
                    this.resetPending = false;
                }
                
                chunkKeyCount++;
                
                // if the chunk has grown beyond limit, mark it for splitting
                if (videoConfigChanged || pendingCount > holderSaveLimit || chunkKeyCount > maxChunkKeys || packetTimecode < this.chunkStartTimecode || exceedsChunkDuration(packetPtsTimecode))
                {
                    this.chunkVideoStart = packetTimecode;
                    this.chunkBreakPending = true;
                    chunkBreakNow = true;
                    holderResult.accepted = true;
                }
            }
        }
        else // no video, so break by duration
        {
            boolean codecInfoChanged = false;
            
            // check for reset pending 
            if (this.resetPending)
            {
                codecInfoChanged = true;
                this.resetPending = false;
            }

            // ensure that chunks don't grow beyond the holder limit
            if (codecInfoChanged || pendingCount > holderSaveLimit || packetTimecode < this.chunkStartTimecode || exceedsTargetDuration(packetTimecode))
            {
                chunkBreakNow = true;
                holderResult.accepted = true;
            }
        }

        // A holder that was not deferred goes into the current chunk, which is started lazily with
        // the stored start timecodes.
        if (!holderResult.accepted)
        {
            if (!this.chunkStarted)
            {
                if (debugEnabled)
                    logger.info(Base64.insert("", 1037) + streamLabel + Base64.insert("", 135) + this.chunkStartTimecode + Base64.insert("", 4) + this.chunkStartUtcTimecode);
                startChunk(this.chunkStartTimecode, this.chunkStartUtcTimecode);
                this.chunkStarted = true;
            }

            if(holder.getType() == 8 && audioCodecInfo == null)
            	audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

            if(audioCodecInfo != null && !audioCodecInfoSent)
            {
                this.chunkWriter.setCodecInfoAudio(audioCodecInfo);
                this.audioCodecInfoSent = true;
            }

            if(videoCodecInfo != null && !videoCodecInfoSent)
            {
                this.chunkWriter.setCodecInfoVideo(videoCodecInfo);
                this.videoCodecInfoSent = true;
            }
            
            // The writer's own capabilities can still exclude a type that this handler records.
            boolean addToChunk = true;

            switch (holder.getType())
            {
                case 18:
                    addToChunk = this.chunkWriter.canRecordData();
                    break;
                case 9:
                    addToChunk = this.chunkWriter.canRecordVideo();
                    break;
                case 8:
                    addToChunk = this.chunkWriter.canRecordAudio();
                    break;
            }
            
            if (addToChunk)
                addToChunk(holder);
        }
        
        // The chunk is not ended here; chunkEndPending makes the next holder processed, normally
        // the replayed deferred one, end it first.
        if (chunkBreakNow)
        {
            if (this.chunkStarted)
            {
            	this.chunkEndPending = true;
                this.chunkStarted = false;
            }
            holderResult.flushRequired = true;
        }
	    
        return holderResult;
	}

	private final boolean exceedsChunkDuration(long timecode)
	{
		// Strictly greater: with 1500, a key frame exactly 1500 ms after the chunk start does not
		// break.
		return timecode - this.chunkStartTimecode > this.chunkMinDuration;
	}
	
	private final boolean exceedsTargetDuration(long timecode)
	{
		return timecode - this.chunkStartTimecode > this.chunkTargetDuration;
	}

	private final void sendMetaData(long packetTimecode, AMFPacket metadataPacket)
	{
		if (metadataPacket != null)
		{
			metadataSent = true;
			this.chunkWriter.sendOnMetadata(packetTimecode, metadataPacket);
		}
	}

	private final void startChunk(long packetTimecode, long utcTimecode)
	{
		// Passes the kind and codec ids fixed when recording began, not those of the holder that
		// starts the chunk.
		this.chunkWriter.startChunk(chunkKind, videoCodecId, audioCodecId, packetTimecode, utcTimecode);
	}
	
	private final void endChunk(long packetTimecode, long packetEndTimecode)
	{
		// The first value is the timecode of the holder that follows the chunk; the second is
		// where the chunk's last audio ended (-1 if it had none).
		this.chunkWriter.endChunk(packetTimecode, packetEndTimecode);
	}
	
	private final void addToChunk(DvrPacketHolder holder)
	{
		this.chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupSize;
	}

	/**
	 * The group is sent once its count reaches this value, so any value of 1 or less sends every
	 * audio frame on its own.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupSize = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return this.codecWaitTime;
	}

	/**
	 * Milliseconds of stream time, compared with the distance from the first pre-recording holder.
	 */
	public void setWaitForCodecTime(int milli)
	{
		this.codecWaitTime = milli;
	}

	public int getChunkDurationMinimum()
	{
		return chunkMinDuration;
	}
	
    public void setPacketDurationMaximum(int packetDurationMax) 
    {
		this.packetDurationMax = packetDurationMax;
	}
	
	public int getPacketDurationMaximum() 
	{
		return packetDurationMax;
	}

    /**
     * Used only by the key frame break test when video is present.
     */
    public void setChunkDurationMinimum(int duration)
	{
		this.chunkMinDuration = duration;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

  /**
   * Used only when no valid video codec was found.
   */
  public void setChunkTargetDuration(int milli)
	{
		this.chunkTargetDuration = milli;
	}

  public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAacTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAacTimecodes)
	{
		this.debugAacTimecodes = debugAacTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}


	/**
	 * A limit of 0 logs every packet; otherwise logging stops after that many packets.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int rawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.rawPacketLimit = rawPacketLimit;
	}

	
	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}


	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}


	public int getMaxSaveHolderSize()
	{
		return holderSaveLimit;
	}

	/**
	 * Limits both the queue before recording starts and the deferred backlog at chunk breaks.
	 */
	public void setMaxSaveHolderSize(int holderSaveLimit)
	{
		this.holderSaveLimit = holderSaveLimit;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMp3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMp3Timecodes)
	{
		this.debugMp3Timecodes = debugMp3Timecodes;
	}
	
	public int getMaxChunkKeyCount()
	{
		return maxChunkKeys;
	}
	
	/**
	 * A key frame that brings the chunk's count above this value breaks the chunk.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeys)
	{
		this.maxChunkKeys = maxChunkKeys;
	}

	public boolean canRecordAudio()
    {
        return this.audioAllowed;
    }

    public boolean canRecordVideo()
    {
        return this.videoAllowed;
    }

    public boolean canRecordData()
    {
        return this.dataAllowed;
    }

	public int getPacketSortTime()
	{
		return packetSortMillis;
	}

	/**
	 * Zero or less sends packets straight to handlePacketSorted; larger values delay packets by up
	 * to this window to restore timecode order.
	 */
	public void setPacketSortTime(int packetSortMillis)
	{
		this.packetSortMillis = packetSortMillis;
	}


	
    public boolean isChunkBreakOnPTS() 
    {
    	return chunkBreakOnPts;
    }
    

    /**
     * Affects only the video key frame break tests; audio-only breaks always use plain timecodes.
     */
    public void setChunkBreakOnPTS(boolean chunkBreakOnPts) 
    {
    	this.chunkBreakOnPts = chunkBreakOnPts;
    }
}
