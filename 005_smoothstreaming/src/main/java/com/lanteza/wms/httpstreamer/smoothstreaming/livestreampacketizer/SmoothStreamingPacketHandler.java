/*
 * Turns the packets of one live stream into fragmented MP4 headers for Smooth Streaming, one track
 * each for audio, video and optional timed data. handlePacket optionally reorders packets through
 * a LiveReceiverPacketSorter and passes each one to handlePacketSorted. That method dispatches on
 * the FLV packet type. It reads codec configuration into the audio and video media info objects,
 * groups frames into pending fragments and tells the packetizer when each fragment starts, gains a
 * packet and ends. Closed fragments wait in a list until enough later fragments exist to fill the
 * read-ahead fields. Then MP4FragmentWriter builds the header and the packetizer stores it. init
 * must be called before any other method, since almost every path dereferences the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * AVCC parts from the AVC sequence header, or from the stream's stored codec config packet;
	 * video frames are dropped until this is non-null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVCC details (size, display size, NAL length-field size); set only from an in-band
	 * sequence header.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	/**
	 * Filled from the AAC sequence header or the first MP3 frame header; audio frames are queued
	 * only once its WaveFormatEx is set.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Used only to estimate a duration step when two audio packets carry the same timecode.
	 */
	protected int audioSamplesPerFrame = 1024;
	
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();

	/**
	 * The fragment currently receiving frames for each track; null between closing one fragment
	 * and the next packet of that track.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	/**
	 * Closed fragments that still wait for header building; the oldest gets a header only once
	 * more than readAheadSize fragments are queued.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * True until the first video key frame; non-key video frames are ignored while it is set.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Timecodes of the last accepted audio and video packets, scaled by MILLISTOSILVERLIGHT; -1
	 * means none yet. A packet older than these is dropped and counted as backwards.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * When true, the next backwards timecode logs a warning; the flag is then cleared so that only
	 * the first one in a run is logged.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	/**
	 * Backwards packets seen since the last accepted packet of each track; above 10 in either
	 * track, handlePacketSorted calls resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	
	/**
	 * Set by the first AVC frame that is not a sequence header; switches audio to the mode that
	 * aligns fragment breaks with video key frames.
	 */
	protected boolean videoExists = false;
	/**
	 * Set by a video key frame and cleared when audio closes a fragment, so in aligned mode audio
	 * breaks at the first audio packet after each key frame.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * Consecutive key frames that did not close a video fragment because it was shorter than the
	 * minimum duration.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
    protected PlayReadyEncryptor playReadyEncryptorAudio = null;
    protected PlayReadyEncryptor playReadyEncryptorVideo = null;
    
	/**
	 * Ring of the last three video fragment durations; the durations are logged once, when
	 * fragmentDurationIndex first reaches 3.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;
	
	/**
	 * Buffers packets for reordering when the packetizer's packetSortTime is above zero;
	 * resetStream and resetPendingState replace it, so any buffered packets are discarded.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Data-track fragments that wait, like the media fragments, for enough read-ahead entries
	 * before their headers are built.
	 */
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Millisecond timecode of the last data-track request; -1 makes the next packet trigger one.
	 */
	protected long lastLiveDataRequestTimecode = -1;
	
	/**
	 * Does nothing; init must supply the packetizer before startStream, because resetPendingState
	 * calls into it.
	 */
	public SmoothStreamingPacketHandler()
	{
	}
	
	/**
	 * Stores the packetizer that owns this handler; it supplies all configuration (sort time,
	 * fragment durations, read-ahead size, encryptors, data handlers) and receives every fragment
	 * event.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming packetizer)
	{
		smoothStreamingPacketizer = packetizer;
	}

	/**
	 * Drops all state from any earlier run, including the packetizer's fragment lists, so that a
	 * restarted stream waits again for a key frame and begins empty fragments.
	 */
	public void startStream(IMediaStream stream)
	{
		resetPendingState();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(-27 - -25, "") + smoothStreamingPacketizer.getContextStr() +
				"");
	}

	/**
	 * Lighter reset used after many backwards timecodes: it forgets the last timecodes, counters
	 * and buffered sort packets, but it keeps the pending fragments, the codec config and
	 * waitingForKeyFrame, so fragment building continues.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		lastLiveDataRequestTimecode = -1;
	    packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Full reset used by startStream; besides what resetStream clears, it drops all pending
	 * fragments, the video flags and the duration ring, and it tells the packetizer to clear its
	 * audio and video fragments.
	 */
	private final void resetPendingState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		videoExists = false;
		videoHitKeyFrame = false;
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		lastLiveDataRequestTimecode = -1;
        packetSorter = new LiveReceiverPacketSorter();
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}
	
	// sum the deltas between frames; the last frame's duration is the endTimecode minus the timecode of the last frame.
	// if a delta is out of order, then use the last delta.
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment,long endTimecode)
	{
		// Example: frames at 0, 100, 50 and 200 with endTimecode 300 give deltas 100, then 100 (50
		// is backwards, so the last delta is reused), then 150, then 100 at the end, for 450. An
		// empty fragment returns 0.
		long lastTimecode = -1;
		long duration = 0;
		long lastDelta = 0;
		
		for (IMP4MediaPacket mpm : pendingFragment.frames)
		{
			long timecode = mpm.getTimecode();
			if (lastTimecode >= 0)
			{
				long delta = timecode - lastTimecode;
				if (delta < 0)
					delta = lastDelta;
				else
					lastDelta = delta;
				duration += delta;
			}
			lastTimecode = timecode;
		}
		if (lastTimecode >= 0)
		{
			long delta = endTimecode - lastTimecode;
			if (delta < 0)
				delta = lastDelta;
			duration += delta;
		}
		return duration;
	}
	
	/**
	 * Entry point for each live packet; receivedTimecode is the arrival time and is used only to
	 * drive the sorter's release window.
	 */
	public void handlePacket(long receivedTimecode,IMediaStream stream,AMFPacket amfPacket)
	{
		// With no sort time configured, packets are processed in arrival order.
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(receivedTimecode, stream, amfPacket);
		}
		else
		{
			// The packet is buffered first; getPackets returns whatever the sorter releases for
			// this arrival time and window, possibly nothing, and each released packet is
			// processed in the order returned.
			packetSorter.addPacket(amfPacket,receivedTimecode);
			List<AMFPacket> sortedAmfPackets = packetSorter.getPackets(receivedTimecode, smoothStreamingPacketizer.packetSortTime);
			if (sortedAmfPackets.size() > 0)
				for(AMFPacket sortedAmfPacket : sortedAmfPackets)
				{
					handlePacketSorted(receivedTimecode, stream, sortedAmfPacket);
				}
		}
		
		
	}
	
	/**
	 * Processes one packet in timecode order; the labelled try lets the MP3 branch stop early with
	 * break process. Any exception is logged and swallowed, and the backwards-timecode check after
	 * the try still runs.
	 */
	public void handlePacketSorted(long receivedTimecode,IMediaStream stream,AMFPacket amfPacket)
	{
		AACFrame aacFrame = null;
		MP3HeaderData mp3HeaderData = null;

		int packetType = amfPacket.getType();
		int packetSize = amfPacket.getSize();
		// The absolute millisecond timecode is scaled by MILLISTOSILVERLIGHT; all fragment start
		// times, durations and sample timecodes use the scaled value.
		long packetTimecode = amfPacket.getAbsTimecode();
		long packet100nsTimecode = packetTimecode * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
		
		process:
		try
		{
			// Data-track requests are driven by every packet type, before dispatch. Example: with
			// a frequency of 2000, requests fire at the first packet (say at 0), then at the first
			// packet at or after 2000, and so on.
			if (smoothStreamingPacketizer.enableDataEvents)
			{
				// request data track payloads at the configured data event frequency
				if (lastLiveDataRequestTimecode == -1 || packetTimecode >= (lastLiveDataRequestTimecode + smoothStreamingPacketizer.dataEventFrequency))
				{
					performDataTrackCallbacks(packetTimecode);
					lastLiveDataRequestTimecode = packetTimecode;
				}
			}
			
			// audio
			if (packetType == 8) 
			{
				// An FLV audio tag needs at least the flags byte and one more byte to read the
				// codec and the AAC packet type.
				if (packetSize >= 2)
				{
					byte[] data = amfPacket.getData();
					int frameHeader = data[0] & 0xFF;
					int aacPacketType = data[1] & 0xFF;
					int audioCodecId = FLVUtils.getAudioCodec(frameHeader);
	
					// 10 = AAC, 2 = MP3
					if ((audioCodecId == 10) || (audioCodecId == 2))
					{
						// For AAC, packet type 0 is the sequence header and 1 is raw audio; any
						// other AAC packet type is ignored. MP3 always takes the frame path.
						if ((audioCodecId == 10) && (aacPacketType != 1))
						{
							// aac sequence header
							if (aacPacketType == 0)
							{
								// The AudioSpecificConfig starts after the two FLV bytes; if it
								// cannot be decoded, the sampling rate and channels stay unset,
								// but the WaveFormatEx below is still set, which enables audio.
								aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
								if (aacFrame != null)
								{
									mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
									mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
									mediaInfoAudio.setAudioBitsPerSample(16);
									// The packet size is two bytes per sample per channel,
									// matching 16 bits per sample; stereo gives 4.
									mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() << 1);
								}
								mediaInfoAudio.setAudioFourCC(Base64.insert("", 22 - 38));
								mediaInfoAudio.setAudioTag(Base64.insert("", 480 / 71));
								// The WaveFormatEx is built from the whole codec config after the
								// two-byte header.
								byte[] smoothStreamingWaveFormatEx = AACUtils.codecConfigToWaveFormatEX(data, 2, packetSize - 2);
								mediaInfoAudio.setAudioWaveFormatEx(smoothStreamingWaveFormatEx);
							}
						}
						else
						{
							// MP3 media info is derived once, from the first frame seen, because
							// later frames skip this block once the WaveFormatEx is set.
							if (audioCodecId == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
							{
								// One flags byte plus a four-byte MP3 frame header are required;
								// shorter packets are skipped without creating any fragment.
								if (packetSize < 5)
								{
									break process;
								}
								
								// The MP3 frame header directly follows the single FLV flags byte.
								byte[] mp3Header = new byte[4];
								System.arraycopy(data, 1, mp3Header, 0, mp3Header.length);
								
								byte[] smoothStreamingWaveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(mp3Header);
								if (smoothStreamingWaveFormatEx != null)
									mediaInfoAudio.setAudioWaveFormatEx(smoothStreamingWaveFormatEx);

								mp3HeaderData = new MP3HeaderData();
								int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, mp3HeaderData);
								if (syncHeader != 0)
								{
									MP3BufferedDecoder.decodeHeader(syncHeader,0,mp3HeaderData);
									// Every MP3 channel mode gives two channels except mode 3,
									// which gives one.
									int channelCount = 2;
									int samplingRate = MP3BufferedDecoder.frequency(mp3HeaderData);
									switch(mp3HeaderData.h_mode)
									{
										case 0:
											channelCount = 2;
											break;
										case 1:
											channelCount = 2;
											break;
										case 2:
											channelCount = 2;
											break;
										case 3:
											channelCount = 1;
											break;
										default:
											break;
									}
									
									mediaInfoAudio.setAudioSamplingRate(samplingRate);
									mediaInfoAudio.setAudioChannels(channelCount);
									mediaInfoAudio.setAudioBitsPerSample(16);
									mediaInfoAudio.setAudioPacketSize(channelCount << 1);
								}
								
								mediaInfoAudio.setAudioFourCC(FileChunk.getChars(107 + 106, ""));
								// The audio tag and the warning below depend on whether the MPEG
								// layer value is below 3.
								mediaInfoAudio.setAudioTag(mp3HeaderData.h_layer < 3 ? Base64.insert("", -52 - 47) : Base64.insert("", 8 - -11));
								
								if (mp3HeaderData.h_layer < 3)
								{
									String objectType = Base64.insert("", -33 - -53) + MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(55 - 46, "") + stream.getContextStr() +
											FileChunk.getChars(-13 - -6, "") + objectType + Base64.insert("", 42 - -43));
								}
							}
							
							// Until a WaveFormatEx is known, audio frames, including AAC frames
							// that arrive before their sequence header, are discarded.
							if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							{
								boolean startNewPendingFragment = false;
								
								if (pendingAudioFragment != null)
								{	
									// With video present and alignment on, audio fragments follow
									// video key frames, bounded by the maximum audio duration;
									// otherwise they are cut purely by time.
									if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
									{
										// start a new fragment if the pending fragment has started and holds frames and
										// either a video key frame arrived or the accumulated audio time is greater than the maximum duration
										if (pendingAudioFragment.startTime >= 0 && pendingAudioFragment.frames.size() > 0)
											if (videoHitKeyFrame || pendingAudioFragment.durationAccum > (smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT))
												startNewPendingFragment = true;
									}
									else
									{
										// start a new fragment if the pending fragment has started and
										// either the timecode jumps backwards or the length of the fragment is greater than the target duration
										if (pendingAudioFragment.startTime >= 0 && (packet100nsTimecode < pendingAudioFragment.startTime ||
											(packet100nsTimecode - pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT)))
											startNewPendingFragment = true;
									}
									
									if (startNewPendingFragment)
									{
										// Consumes the key-frame signal, so that one video key
										// frame closes at most one audio fragment.
										videoHitKeyFrame = false;
										// The current packet's timecode is the end of the closing
										// fragment. A negative result means time went backwards,
										// so the duration is rebuilt from the frame deltas
										// instead.
										pendingAudioFragment.duration = packet100nsTimecode - pendingAudioFragment.startTime;
										if (pendingAudioFragment.duration < 0)
										{
											pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment,packet100nsTimecode);
										}
										// The closed fragment joins the queue first, because the
										// header building below may emit it, or older fragments,
										// only when enough read-ahead entries follow.
										pendingAudioFragments.add(pendingAudioFragment);
										smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, packet100nsTimecode);
										// Every header built here is handed to the packetizer
										// under its fragment's start time; often the map is empty
										// because the queue is still too short.
										Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = buildAudioFragmentHeaders(pendingAudioFragments);
										for(Long key : fragmentHeaders.keySet())
										{
											SmoothStreamingFragmentHeader smoothStreamingFragmentHeader = fragmentHeaders.get(key);
											smoothStreamingPacketizer.setFragmentAudioHeader(key, smoothStreamingFragmentHeader, mediaInfoAudio);
										}
										fragmentHeaders.clear();
										pendingAudioFragment = null;
									}
								}
	
								// A new fragment starts at the current packet, so the packet that
								// closed the old fragment becomes the first frame of the new one.
								if (pendingAudioFragment == null)
								{
									pendingAudioFragment = new SmoothStreamingPendingFragment();
									// The start time is set only when it is still -1, which it is
									// for a fresh fragment.
									if (pendingAudioFragment.startTime == -1)
										pendingAudioFragment.startTime = packet100nsTimecode;
									smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
									
							        // A sample-data collector is attached only when audio
							        // encryption is configured; buildAudioFragmentHeaders then
							        // writes the extra track box from it.
							        if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
							        {
							        	pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
							        }
								}
								
								// Packets older than the last accepted audio packet are not queued
								// at all; they only raise the backwards count, which can lead to
								// resetStream.
								if (lastAdjAudioTimecode >= 0 && packet100nsTimecode < lastAdjAudioTimecode)
								{
									if (lastAdjAudioTimecodeWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", 47 - -44) + smoothStreamingPacketizer.getContextStr() +
												Base64.insert("", 702 / 209) + packet100nsTimecode + "" + lastAdjAudioTimecode);
										lastAdjAudioTimecodeWarning = false;
									}
									lastAdjAudioTimecodeBackwardsCount++;
								}
								else
								{
									if (lastAdjAudioTimecode >= 0)
									{
										// durationAccum sums the gaps between accepted audio
										// packets and is used only by the aligned mode's
										// maximum-duration check.
										long timecodeDiff = packet100nsTimecode - lastAdjAudioTimecode;
										// Backwards packets were rejected above, so this case is
										// only a repeated timecode; a fixed step replaces it so
										// that the accumulated time still advances.
										if (timecodeDiff <= 0)
										{
											int samplingRate = 48000;
											if (mediaInfoAudio != null)
												samplingRate = mediaInfoAudio.getAudioSamplingRate();
											// Example: 48000 Hz with 1024 samples per frame gives
											// a step of 46, using integer division.
											timecodeDiff = (long)samplingRate / (long)audioSamplesPerFrame;
										}

										pendingAudioFragment.durationAccum += timecodeDiff;
									}
									lastAdjAudioTimecode = packet100nsTimecode;
									lastAdjAudioTimecodeBackwardsCount = 0;

									// The payload skips the FLV header bytes: two for AAC (flags
									// and packet type), one for MP3 (flags only).
									int headerSize = audioCodecId == 10 ? 2 : 1;
									SmoothStreamingMediaPacket smoothStreamingMediaPacket = new SmoothStreamingMediaPacket();
									smoothStreamingMediaPacket.setType(8);
									smoothStreamingMediaPacket.setTimecode(packet100nsTimecode);
									// With an audio encryptor, the packet carries the fragments
									// returned by encryption and the fragment collects the result
									// for its sample data. If encryption returns null, the packet
									// is still queued, with an empty fragment list.
									if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									{
							        	PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, data, headerSize, packetSize - headerSize);
							        	if (playReadyEncryptionResult != null)
							        	{
								        	smoothStreamingMediaPacket.setFragmentList(playReadyEncryptionResult.getFragments());
							        		pendingAudioFragment.playReadySampleData.add(playReadyEncryptionResult);
							        	}
									}
									else
									{
										// Without encryption, the packet references the payload in
										// place within the original data array.
										smoothStreamingMediaPacket.getFragmentList().addPacketFragment(new PacketFragment(data, headerSize, packetSize - headerSize));
									}

									// The packet is handed to the packetizer under the fragment's
									// start time and also kept in the pending fragment, whose
									// frames later feed the MP4 header writer.
									smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, smoothStreamingMediaPacket);
									pendingAudioFragment.frames.add(smoothStreamingMediaPacket);
									
									pendingAudioFragment.size += smoothStreamingMediaPacket.getSize();
								}
							}
						}
					}
				}
			}
			// video
			else if (packetType == 9)
			{
				// An FLV AVC video tag has a five-byte header (flags, AVC packet type, three-byte
				// composition time); shorter packets are ignored.
				if (packetSize >= 5)
				{
					byte[] data = amfPacket.getData();
					int dataIndex = 5;
					int dataLength = packetSize - dataIndex;
					int frameHeader = data[0] & 0xFF;
					int avcPacket = data[1] & 0xFF;
					int videoCodecId = FLVUtils.getVideoCodec(frameHeader);

					// 7 = AVC
					if (videoCodecId == 7)
					{
						// AVC packet type 0 is the sequence header and 1 is a NAL unit packet;
						// other types are ignored.
						if ((videoCodecId == 7) && (avcPacket != 1))
						{
							// avc sequence header
							if (avcPacket == 0)
							{
								// Both the parts and the decoded info are read from the AVCC
								// record after the five-byte tag header; the parts feed the codec
								// private data in the media info.
								h264CodecConfigPart = H264Utils.breakApartAVCC(data, dataIndex, dataLength);
								h264CodecConfigInfo = H264Utils.decodeAVCC(data, dataIndex);
								if (h264CodecConfigPart != null)
								{
									byte[] smoothStreamingPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
									mediaInfoVideo.setVideoCodecPrivateData(smoothStreamingPrivateData);
								}
								mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
								mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
								mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
								mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
								mediaInfoVideo.setVideoFourCC(Base64.insert("", -37 - 16));
							}
						}
						else
						{
							
							// Frame type 1 is a key frame; the composition time offset is scaled
							// the same way as the timecode and stored on the sample as CTTS.
							int frameType = FLVUtils.getFrameType(frameHeader);
							int outgoingTimecode = 0;
							
							videoExists = true;
							
							if (videoCodecId == 7 && packetSize >= 5)
							{
								int timecodeOffset = FLVUtils.getVideoTimecodeOffset(data);
								outgoingTimecode = timecodeOffset * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
							}

							// frame type 1 = key frame
							if (!waitingForKeyFrame || frameType == 1)
							{
								// Frames before the first key frame are dropped; after one is
								// seen, every later frame passes this check until a full reset.
								if (frameType == 1)
									videoHitKeyFrame = true;
								
								waitingForKeyFrame = false;
								// If the sequence header was never seen in-band, the stream's
								// stored codec config packet is used, again skipping its five-byte
								// tag header. Without any config, frames are dropped.
								if (h264CodecConfigPart == null)
								{
									AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(packetTimecode);
									if (videoCodecConfigPacket != null)
									{
										h264CodecConfigPart = H264Utils.breakApartAVCC(videoCodecConfigPacket.getData(), 5, videoCodecConfigPacket.getSize() - 5);
									}
								}

								if (h264CodecConfigPart != null)
								{
									if (pendingVideoFragment != null)
									{
										boolean startNewPendingFragment = false;
										
										// start a new pending fragment at a key frame when the pending fragment holds frames,
										// unless it is shorter than the minimum duration (skipped at most three times in a row)
										if (frameType == 1 && pendingVideoFragment.frames.size() > 0)
											startNewPendingFragment = true;
										
										// A key frame normally closes a fragment that has frames,
										// but one shorter than the minimum video duration is kept
										// open. Example: with a 3000 minimum and key frames every
										// 500, the key frames at 500, 1000 and 1500 are skipped
										// (count 1 to 3), and the fourth, at 2000, closes it.
										if (startNewPendingFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
										{
											// A zero or negative span, as with a backwards
											// timecode, never blocks the break.
											long pendingFragmentDuration = packet100nsTimecode - pendingVideoFragment.startTime;
											if (pendingFragmentDuration > 0 && pendingFragmentDuration < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT))
											{
												videoMinDurationSkipBreakCount++;
												if (videoMinDurationSkipBreakCount < 4)
													startNewPendingFragment = false;
											}
										}
										
										if (startNewPendingFragment)
										{
											// As for audio, the key frame's timecode ends the
											// fragment, and a negative span is rebuilt from the
											// frame deltas.
											pendingVideoFragment.duration = packet100nsTimecode - pendingVideoFragment.startTime;
											if (pendingVideoFragment.duration < 0)
											{
												pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment,packet100nsTimecode);
											}
											pendingVideoFragments.add(pendingVideoFragment);
											smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, packet100nsTimecode);
											
											videoMinDurationSkipBreakCount = 0;
											
											// look at the recent fragment durations
											fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
											fragmentDurationIndex++;
											// fragmentDurationIndex keeps growing past the ring
											// size, so this report runs only once per full reset,
											// after the third closed fragment.
											if (fragmentDurationIndex == fragmentDurations.length)
											{
												String allDurations = "";
												boolean logGoodValue = true;
												for(int i=0;i<fragmentDurations.length;i++)
												{
													if (i > 0)
														allDurations += "";
													// Example: a scaled duration of 20,000,000 becomes
													// 20 by integer division and then 2.0; anything that
													// reaches 4.1 or more switches the report from info
													// to warning.
													double fragmentDuration = fragmentDurations[i] / 1000000L / 10.0;
													if (fragmentDuration >= 4.1)
														logGoodValue = false;
													allDurations += "" + fragmentDuration + "";
												}
												if (logGoodValue)
													WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(7 * 33, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.getChars(38 + 120, "") + allDurations + "");
												else
													WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", -58 - 60) + smoothStreamingPacketizer.getContextStr() + FileChunk.getChars(-93 + 112, "") + allDurations + "");
											}
											
											// Headers are emitted only for fragments that already
											// have readAheadSize successors in the queue.
											Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = buildVideoFragmentHeaders(pendingVideoFragments);
											for(Long key : fragmentHeaders.keySet())
											{
												SmoothStreamingFragmentHeader smoothStreamingFragmentHeader = fragmentHeaders.get(key);
												smoothStreamingPacketizer.setFragmentVideoHeader(key, smoothStreamingFragmentHeader, mediaInfoVideo);
											}
											fragmentHeaders.clear();
											pendingVideoFragment = null;
										}
									}
									
									if (pendingVideoFragment == null)
									{
										pendingVideoFragment = new SmoothStreamingPendingFragment();
										if (pendingVideoFragment.startTime == -1)
											pendingVideoFragment.startTime = packet100nsTimecode;
										// The packetizer is told the new fragment's start, which
										// is this key frame's timecode.
										smoothStreamingPacketizer.startFragmentVideo(packet100nsTimecode);
										
								        if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
								        {
								        	pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
								        }
									}

									// Backwards video packets are dropped and counted, exactly as
									// for audio.
									if (lastAdjVideoTimecode >= 0 && packet100nsTimecode < lastAdjVideoTimecode)
									{
										if (lastAdjVideoTimecodeWarning)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.insert("", 1591 / 232) + smoothStreamingPacketizer.getContextStr() +
													Base64.insert("", 1412 / 211) + packet100nsTimecode + "" + lastAdjVideoTimecode);
											lastAdjVideoTimecodeWarning = false;
										}
										lastAdjVideoTimecodeBackwardsCount++;
									}
									else
									{
										lastAdjVideoTimecode = packet100nsTimecode;
										lastAdjVideoTimecodeBackwardsCount = 0;

										// Samples are written with four-byte NAL length fields. If
										// the AVCC declares another length size, the payload is
										// rewritten into a new array read from offset 0; if that
										// conversion returns null, the original data is kept.
										int nalUnitSizeLen = 4;
										if (h264CodecConfigInfo != null)
											nalUnitSizeLen = h264CodecConfigInfo.nalUnitLen;
										if (nalUnitSizeLen != 4)
										{
											byte[] fixedData = H264Utils.fixNALUnitSizeLen(data, dataIndex, dataLength, nalUnitSizeLen, 4);
											if (fixedData != null)
											{
												data = fixedData;
												dataIndex = 0;
												dataLength = data.length;
											}
										}
										
										PacketFragmentList fragmentList = null;
										// For major version 2 and above, the length-prefixed
										// sample is kept whole, possibly encrypted with the
										// configured clear leading size. Older versions pass it
										// through breakH264PacketIntoDelimitedNALUnits with the
										// frame type and the codec config parts.
										if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
										{
									        if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
									        {
									        	PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, data, dataIndex, dataLength, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
									        	if (playReadyEncryptionResult != null)
									        	{
									        		fragmentList = playReadyEncryptionResult.getFragments();
									        		pendingVideoFragment.playReadySampleData.add(playReadyEncryptionResult);
									        	}
									        }
									        else
									        {
									        	fragmentList = new PacketFragmentList();
												fragmentList.addPacketFragment(new PacketFragment(data, dataIndex, dataLength));
									        }
										}
										else
										{
											fragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, dataIndex, dataLength, frameType, h264CodecConfigPart);
										}
										
										// A null list, from a failed encryption or conversion,
										// means the frame is not queued, although it has already
										// advanced lastAdjVideoTimecode.
										if (fragmentList != null)
										{
											SmoothStreamingMediaPacket smoothStreamingMediaPacket = new SmoothStreamingMediaPacket();
											smoothStreamingMediaPacket.setType(9);
											smoothStreamingMediaPacket.getFragmentList().addPacketFragments(fragmentList);
											smoothStreamingMediaPacket.setTimecode(packet100nsTimecode);
											smoothStreamingMediaPacket.setCTTS(outgoingTimecode);
											smoothStreamingMediaPacket.setFrameType(frameType);
											smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, smoothStreamingMediaPacket);
											pendingVideoFragment.frames.add(smoothStreamingMediaPacket);
											
											// The fragment size is accumulated here and later
											// turned into a bitrate by computeBitrate.
											pendingVideoFragment.size += fragmentList.size();
										}
									}
								}
							}
						}
					}
				}
			}
			// data
			else if (packetType == 18 || packetType == 15)
			{
				// Data packets are forwarded unchanged to the optional data handler, and only when
				// data events are enabled.
				if (smoothStreamingPacketizer.enableDataEvents)
				{
					IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
					if (dataHandler != null)
					{
						dataHandler.onFillChunkDataPacket(amfPacket);
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.insert("", 1103 / 176) + e.toString());
			e.printStackTrace();
		}
		
		// More than 10 consecutive backwards packets in either track trigger a warning and a soft
		// reset, which accepts the new timeline from the next packet on.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.getChars(640 / 168, "") + smoothStreamingPacketizer.getContextStr() +
					FileChunk.getChars(14 + 42, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount +
					FileChunk.getChars(21 * 45, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Bitrate over a list of fragments: total size in bits times 10,000,000 divided by the total
	 * duration. Example: 1,000,000 bytes over a duration of 20,000,000 gives 4,000,000. A zero
	 * total duration returns 0.
	 */
	private final int computeBitrate(List<SmoothStreamingPendingFragment> smoothStreamingPendingFragments)
	{
		int bitrate = 0;
		long duration = 0;
		long size = 0;
		
		for(SmoothStreamingPendingFragment smoothStreamingPendingFragment : smoothStreamingPendingFragments)
		{
			duration += smoothStreamingPendingFragment.duration;
			size += smoothStreamingPendingFragment.size;
		}
		if (duration > 0)
			bitrate = (int)(size * 8 * 10000000 / duration);
		return bitrate;
	}
	
	/**
	 * Drains the oldest video fragments while more than readAheadSize remain queued, and returns a
	 * header for each, keyed by its start time. The fragments left behind supply the read-ahead
	 * start times and durations.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> smoothStreamingPendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> outputMap = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (smoothStreamingPendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// The video bitrate is measured once, over the whole queue, the first time headers are
			// built, and kept after that.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = computeBitrate(smoothStreamingPendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("", -20 - -45) + smoothStreamingPacketizer.getContextStr() +
							FileChunk.getChars(59 * 23, "") + bitrate);
					mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}
			
			try
			{
				// The oldest fragment is removed before anything can throw, so a fragment whose
				// header fails is logged and skipped rather than retried.
				SmoothStreamingPendingFragment smoothStreamingPendingFragment = smoothStreamingPendingFragments.remove(0);
				// The next fragment's start time is the end timecode given to the writer; the loop
				// condition guarantees that it exists.
				long lastTimecode = smoothStreamingPendingFragments.get(0).startTime;
				
				MP4FragmentWriterContext mp4FragmentWriterContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia mp4FragmentWriterMedia = new MP4FragmentWriterMedia();
				mp4FragmentWriterMedia.packets = smoothStreamingPendingFragment.frames;
				mp4FragmentWriterMedia.lastTimecode = lastTimecode;
				mp4FragmentWriterMedia.timescaleAdjust = 1;
				mp4FragmentWriterMedia.playReadySampleData = smoothStreamingPendingFragment.playReadySampleData;
				if (mp4FragmentWriterMedia.playReadySampleData != null)
					mp4FragmentWriterMedia.playReadySampleData.flush();
				mp4FragmentWriterMedia.startTimecode = smoothStreamingPendingFragment.startTime;
				mp4FragmentWriterMedia.duration = smoothStreamingPendingFragment.duration;
				// Each read-ahead entry describes one of the fragments that directly follow the
				// one being written, in queue order.
				mp4FragmentWriterMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				mp4FragmentWriterMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					mp4FragmentWriterMedia.readAheadStartTimes[i] = smoothStreamingPendingFragments.get(i).startTime;
					mp4FragmentWriterMedia.readAheadDurations[i] = smoothStreamingPendingFragments.get(i).duration;
				}
				
				// The buffer is sized up front from the same media description. The writes below
				// must follow the MP4 box order: moof (mfhd, traf with tfhd, trun, sdtp, optional
				// encryption box, uuid), then the mdat header.
				int totalSize = MP4FragmentWriter.getFragmentSize(mp4FragmentWriterMedia, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(mp4FragmentWriterMedia);
				byte[] fragmentBuffer = new byte[totalSize];
				
				int offset = 0;
				offset = MP4FragmentWriter.writeStartMOOF(fragmentBuffer, offset, mp4FragmentWriterContext);
				offset = MP4FragmentWriter.writeAtomMFHD(fragmentBuffer, offset, mp4FragmentWriterContext, mp4FragmentWriterMedia);
				offset = MP4FragmentWriter.writeStartTRAF(fragmentBuffer, offset, mp4FragmentWriterContext);
				offset = MP4FragmentWriter.writeAtomTFHD(fragmentBuffer, offset, mp4FragmentWriterContext, mp4FragmentWriterMedia);
				offset = MP4FragmentWriter.writeAtomTRUN(fragmentBuffer, offset, mp4FragmentWriterContext, mp4FragmentWriterMedia);
				offset = MP4FragmentWriter.writeAtomSDTP(fragmentBuffer, offset, mp4FragmentWriterContext, mp4FragmentWriterMedia);
				if (mp4FragmentWriterMedia.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragmentBuffer, offset, mp4FragmentWriterContext, mp4FragmentWriterMedia);
				offset = MP4FragmentWriter.writeAtomUUID(fragmentBuffer, offset, mp4FragmentWriterContext, mp4FragmentWriterMedia);
				offset = MP4FragmentWriter.writeStopTRAF(fragmentBuffer, offset, mp4FragmentWriterContext);
				offset = MP4FragmentWriter.writeStopMOOF(fragmentBuffer, offset, mp4FragmentWriterContext);
				offset = MP4FragmentWriter.writeStartMDAT(fragmentBuffer, offset, mp4FragmentWriterContext);
				// Only the mdat header, sized by mdatSize, is written here; the sample bytes
				// themselves stay in the packets already handed to the packetizer.
				offset = MP4FragmentWriter.writeStopMDAT(fragmentBuffer, offset, mp4FragmentWriterContext, mdatSize);
				
				SmoothStreamingFragmentHeader smoothStreamingFragmentHeader = new SmoothStreamingFragmentHeader();
				smoothStreamingFragmentHeader.setHeaderData(new PacketFragment(fragmentBuffer, 0, totalSize));
				outputMap.put(new Long(smoothStreamingPendingFragment.startTime), smoothStreamingFragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.getChars(-60 - 58, "") + e.toString());
				e.printStackTrace();
			}
		}
		
		return outputMap;
	}

	/**
	 * Same procedure as buildVideoFragmentHeaders, applied to the audio queue and the audio
	 * bitrate.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> smoothStreamingPendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> outputMap = new HashMap<Long, SmoothStreamingFragmentHeader>();

		// Example: with readAheadSize 2, a queue of three yields one header for the oldest
		// fragment, whose read-ahead entries come from the other two.
		while (smoothStreamingPendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int bitrate = computeBitrate(smoothStreamingPendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.insert("", 28 + 44) + smoothStreamingPacketizer.getContextStr() +
							Base64.insert("", 658 / 163) + bitrate);
					mediaInfoAudio.setAudioBitrate(bitrate);
				}
			}
			
			try
			{
				// As for video, a fragment that throws is already removed and gets no header.
				SmoothStreamingPendingFragment smoothStreamingPendingFragment = smoothStreamingPendingFragments.remove(0);
				long lastTimecode = smoothStreamingPendingFragments.get(0).startTime;
				
				MP4FragmentWriterContext mp4FragmentWriterContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia mp4FragmentWriterMedia = new MP4FragmentWriterMedia();
				mp4FragmentWriterMedia.packets = smoothStreamingPendingFragment.frames;
				mp4FragmentWriterMedia.lastTimecode = lastTimecode;
				mp4FragmentWriterMedia.timescaleAdjust = 1;
				mp4FragmentWriterMedia.playReadySampleData = smoothStreamingPendingFragment.playReadySampleData;
				if (mp4FragmentWriterMedia.playReadySampleData != null)
					mp4FragmentWriterMedia.playReadySampleData.flush();
				mp4FragmentWriterMedia.startTimecode = smoothStreamingPendingFragment.startTime;
				mp4FragmentWriterMedia.duration = smoothStreamingPendingFragment.duration;
				mp4FragmentWriterMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				mp4FragmentWriterMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0;i<smoothStreamingPacketizer.readAheadSize;i++)
				{
					mp4FragmentWriterMedia.readAheadStartTimes[i] = smoothStreamingPendingFragments.get(i).startTime;
					mp4FragmentWriterMedia.readAheadDurations[i] = smoothStreamingPendingFragments.get(i).duration;
				}
				
				int totalSize = MP4FragmentWriter.getFragmentSize(mp4FragmentWriterMedia, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(mp4FragmentWriterMedia);
				byte[] fragmentBuffer = new byte[totalSize];
				
				int offset = 0;
				offset = MP4FragmentWriter.writeStartMOOF(fragmentBuffer, offset, mp4FragmentWriterContext);
				offset = MP4FragmentWriter.writeAtomMFHD(fragmentBuffer, offset, mp4FragmentWriterContext, mp4FragmentWriterMedia);
				offset = MP4FragmentWriter.writeStartTRAF(fragmentBuffer, offset, mp4FragmentWriterContext);
				offset = MP4FragmentWriter.writeAtomTFHD(fragmentBuffer, offset, mp4FragmentWriterContext, mp4FragmentWriterMedia);
				offset = MP4FragmentWriter.writeAtomTRUN(fragmentBuffer, offset, mp4FragmentWriterContext, mp4FragmentWriterMedia);
				offset = MP4FragmentWriter.writeAtomSDTP(fragmentBuffer, offset, mp4FragmentWriterContext, mp4FragmentWriterMedia);
				if (mp4FragmentWriterMedia.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragmentBuffer, offset, mp4FragmentWriterContext, mp4FragmentWriterMedia);
				offset = MP4FragmentWriter.writeAtomUUID(fragmentBuffer, offset, mp4FragmentWriterContext, mp4FragmentWriterMedia);
				offset = MP4FragmentWriter.writeStopTRAF(fragmentBuffer, offset, mp4FragmentWriterContext);
				offset = MP4FragmentWriter.writeStopMOOF(fragmentBuffer, offset, mp4FragmentWriterContext);
				offset = MP4FragmentWriter.writeStartMDAT(fragmentBuffer, offset, mp4FragmentWriterContext);
				offset = MP4FragmentWriter.writeStopMDAT(fragmentBuffer, offset, mp4FragmentWriterContext, mdatSize);
				
				SmoothStreamingFragmentHeader smoothStreamingFragmentHeader = new SmoothStreamingFragmentHeader();
				smoothStreamingFragmentHeader.setHeaderData(new PacketFragment(fragmentBuffer, 0, totalSize));
				outputMap.put(new Long(smoothStreamingPendingFragment.startTime), smoothStreamingFragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.getChars(470 / 118, "") + e.toString());
				e.printStackTrace();
			}
		}
		
		return outputMap;
	}

	/**
	 * Builds text-track headers for queued data fragments, like the media builders, but with the
	 * payload copied into the mdat, so each header is a complete fragment.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> smoothStreamingPendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> outputMap = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (smoothStreamingPendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				SmoothStreamingPendingDataFragment smoothStreamingPendingDataFragment = smoothStreamingPendingFragments.remove(0);
				String data = smoothStreamingPendingDataFragment.dataPayload;
				// A handler that returned no data still produces a fragment, with an empty
				// payload.
				if (data == null)
					data = "";
				long startTime = smoothStreamingPendingDataFragment.startTime;
				long duration = smoothStreamingPendingDataFragment.duration;

				MP4FragmentWriterContext mp4FragmentWriterContext = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia mp4FragmentWriterMedia = new MP4FragmentWriterMedia();
				mp4FragmentWriterMedia.timescaleAdjust = 1;
				mp4FragmentWriterMedia.startTimecode = startTime;
				mp4FragmentWriterMedia.duration = duration;

				mp4FragmentWriterMedia.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				mp4FragmentWriterMedia.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					mp4FragmentWriterMedia.readAheadStartTimes[i] = smoothStreamingPendingFragments.get(i).startTime;
					mp4FragmentWriterMedia.readAheadDurations[i] = smoothStreamingPendingFragments.get(i).duration;
				}

				// String.getBytes uses the platform's default charset.
				byte[] dataBytes = data.getBytes();
				int dataLength = dataBytes.length;
				// The writer's size covers the boxes and the mdat header; the payload length is
				// added so that the copied text fits at the end.
				int totalSize = MP4TextTrackFragmentWriter.getFragmentSize(mp4FragmentWriterMedia) + dataLength;
				byte[] fragmentBuffer = new byte[totalSize];

				int offset = 0;
				offset = MP4TextTrackFragmentWriter.writeStartMOOF(fragmentBuffer, offset, mp4FragmentWriterContext);
				offset = MP4TextTrackFragmentWriter.writeAtomMFHD(fragmentBuffer, offset, mp4FragmentWriterContext, mp4FragmentWriterMedia);
				offset = MP4TextTrackFragmentWriter.writeStartTRAF(fragmentBuffer, offset, mp4FragmentWriterContext);
				offset = MP4TextTrackFragmentWriter.writeAtomTFHD(fragmentBuffer, offset, mp4FragmentWriterContext, mp4FragmentWriterMedia);
				offset = MP4TextTrackFragmentWriter.writeAtomTRUN(fragmentBuffer, offset, mp4FragmentWriterContext, mp4FragmentWriterMedia);
				offset = MP4TextTrackFragmentWriter.writeAtomSDTP(fragmentBuffer, offset, mp4FragmentWriterContext, mp4FragmentWriterMedia);
				offset = MP4TextTrackFragmentWriter.writeAtomUUID(fragmentBuffer, offset, mp4FragmentWriterContext, mp4FragmentWriterMedia);
				offset = MP4TextTrackFragmentWriter.writeStopTRAF(fragmentBuffer, offset, mp4FragmentWriterContext);
				offset = MP4TextTrackFragmentWriter.writeStopMOOF(fragmentBuffer, offset, mp4FragmentWriterContext);
				offset = MP4TextTrackFragmentWriter.writeStartMDAT(fragmentBuffer, offset, mp4FragmentWriterContext);
				// write the data at the start of the mdat payload
				MP4TextTrackFragmentWriter.writeStopMDAT(fragmentBuffer, offset, mp4FragmentWriterContext, dataLength);
				// offset still points just after the mdat start, because the return value of
				// writeStopMDAT is not kept, so the text fills the rest of the buffer.
				System.arraycopy(dataBytes, 0, fragmentBuffer, offset, dataLength);

				SmoothStreamingFragmentHeader smoothStreamingFragmentHeader = new SmoothStreamingFragmentHeader();
				smoothStreamingFragmentHeader.setHeaderData(new PacketFragment(fragmentBuffer, 0, totalSize));
				outputMap.put(new Long(smoothStreamingPendingDataFragment.startTime), smoothStreamingFragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(FileChunk.getChars(701 / 103, "") + e.toString());
				e.printStackTrace();
			}
		}
		return outputMap;
	}


	/**
	 * Asks the data-track handler for the payload at this millisecond timecode, queues it as a
	 * data fragment and hands the packetizer any headers that are now complete. It does nothing
	 * when no handler is configured.
	 */
	public void performDataTrackCallbacks(long packetTimecode)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataHandler = smoothStreamingPacketizer.getDataTrackHandler();
		if (dataHandler == null)
			return;
		String data = dataHandler.getTrackData(packetTimecode);

		// Each data fragment spans one data event period, whatever the actual gap between packets.
		long duration = smoothStreamingPacketizer.dataEventFrequency * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
		SmoothStreamingPendingDataFragment pendingDataFragment = new SmoothStreamingPendingDataFragment();
		// The start time uses the same scaled timebase as the audio and video fragments.
		pendingDataFragment.startTime = packetTimecode * LiveStreamPacketizerSmoothStreaming.MILLISTOSILVERLIGHT;
		pendingDataFragment.duration = duration;
		pendingDataFragment.dataPayload = data;

		pendingDataFragments.add(pendingDataFragment);

		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = buildDataFragmentHeaders(pendingDataFragments);
		for (Long key : fragmentHeaders.keySet())
		{
			SmoothStreamingFragmentHeader smoothStreamingFragmentHeader = fragmentHeaders.get(key);
			// The packetizer receives each data header with the fixed period duration, keyed by
			// the fragment's start time.
			smoothStreamingPacketizer.addDataFragment(key, duration, smoothStreamingFragmentHeader);
		}
		fragmentHeaders.clear();
	}

}
