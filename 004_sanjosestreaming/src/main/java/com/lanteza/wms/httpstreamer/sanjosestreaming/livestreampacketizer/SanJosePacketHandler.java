/*
 * Turns a live stream's audio, video and data packets into chunks handed to an
 * ISanJoseChunkWriter. handlePacket can first reorder packets through a wall-clock sorter;
 * handlePacketSorted then drops out-of-order packets and video before the first key frame,
 * captures H.264, AAC and MP3 codec configuration and stream metadata, and wraps each accepted
 * packet in a SanJosePacketHolder. handleHolder passes holders to handleHolderInternal, which
 * either writes each one into the open chunk or defers it in pendingHolders, and decides when the
 * chunk closes; deferred holders are replayed in order whenever a flush is requested. Holders are
 * deferred at first until both codec IDs are known or a wait limit passes, and later around each
 * split so the next chunk starts at a video key frame. The chunk writer must be set before holders
 * are written.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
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

public class SanJosePacketHandler {
	/**
	 * Set by resetStream so that the next qualifying key frame, or for audio-only streams the next
	 * holder, forces a chunk split; cleared when that split is taken.
	 */
	private boolean resetPending = false;
	/**
	 * While true, non-key video packets are not queued; the first key frame clears it and
	 * clearStreamState sets it again.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timecode per track, -1 meaning none yet; a later packet of the same track with
	 * a smaller timecode is dropped, and equal timecodes are accepted.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	/**
	 * Cleared once the first video or audio configuration is decoded; for MP3 the audio flag also
	 * limits the object type warning to the first decoded header.
	 */
	private boolean awaitingVideoConfig = true;
	private boolean awaitingAudioConfig = true;
	/**
	 * Latest decoded AAC configuration; its sample rate and samples per frame drive the AAC sample
	 * clock kept in the two fields below.
	 */
	private AACFrame aacFrameInfo = null;
	private int audioSampleRate = -1;
	private long audioSampleTimecode = -1;

	private SanJosePacketHolder pendingHolder = null;
	/**
	 * Stream-level codec IDs read from the stream's publish settings while the codec wait is open,
	 * -1 while unknown; which of them are known selects audio+video, video-only or audio-only
	 * splitting, and both are passed to startChunk.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Becomes true once both codec IDs are known, more than maxSaveHolderSize holders are pending,
	 * or more than waitForCodecTime ms of stream time has passed since waitStartTimecode; until
	 * then every holder is deferred.
	 */
	private boolean codecWaitDone = false;
	private long waitStartTimecode = -1;
	/**
	 * Passed unchanged to every startChunk call.
	 */
	private int streamMode = LiveStreamPacketizerSanJose.STREAMMODE_TS;

	/**
	 * Holders deferred by handleHolderInternal, in arrival order; replaced by a new list on each
	 * flush.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();

	/**
	 * Milliseconds of stream timecode, not wall-clock time.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Milliseconds; video deadlines round up to the next multiple of it and audio-only chunks
	 * close once they span it.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int maxSaveHolderSize = 500;	// number of packets to save when waiting for audio/video codec information
	private int maxChunkKeyCount = 50;		// maximum number of keyframes per chunk
	/**
	 * When true, video split decisions use the decode timecode plus the packet's composition
	 * offset, so key frames are compared by presentation time.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Zero or less hands packets straight to handlePacketSorted; a positive value routes them
	 * through packetSorter with this window.
	 */
	private int packetSortTime = 0;

	private boolean debugAACTimecodes = false;

	private boolean firstChunk = true;

	public SanJosePacketHandler()
	{
	}

	/**
	 * Resets timing and drop state before packets flow and logs the stream's identity; unlike
	 * resetStream it does not request a forced split.
	 */
	public void startStream(IMediaStream stream)
	{
		clearStreamState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.getChars(38 - -28, "") + describeStream(stream) + "");
	}

	/**
	 * Invoked from handlePacketSorted after more than 10 drops on a track; codec and chunk state
	 * are kept, but packets still held by the old sorter are discarded and the next chance to
	 * split is forced.
	 */
	public void resetStream(IMediaStream stream)
	{
		clearStreamState();
		resetPending = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * With the timecodes back at -1 the next packet of each track is accepted whatever its time,
	 * and cleared warning flags let new drops be logged again.
	 */
	private void clearStreamState()
	{
		audioDropCount = 0;
		videoDropCount = 0;
		audioDropWarned = false;
		videoDropWarned = false;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitingForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins the application name, instance name and stream name for log lines.
	 */
	private String describeStream(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	/**
	 * Replaced on every clearStreamState, so packets it still holds at that moment are never
	 * handled.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Same as the three-argument form with keepExistingAudio false.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean keepExistingAudio)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet, keepExistingAudio);
		}
		else
		{
			// The sorter is fed wall-clock arrival time, not the packet timecode.
			long curTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, curTime);

			// Each packet the sorter releases for this time and window is handled in list order;
			// none may be released on a given call.
			List<AMFPacket> outPackets = packetSorter.getPackets(curTime, packetSortTime);
			if (outPackets.size() > 0)
			{
				for (AMFPacket pkt : outPackets)
				{
					handlePacketSorted(stream, pkt, keepExistingAudio);
				}
			}
		}

	}

	/**
	 * Counts of dropped packets per track since the last accepted one of that track; more than 10
	 * on either track triggers resetStream.
	 */
	private int audioDropCount = 0;
	private int videoDropCount = 0;
	private boolean audioDropWarned = false;
	private boolean videoDropWarned = false;

	/**
	 * The plain fields hold the latest decoded configuration, attached to every holder built
	 * afterwards; the chunk fields hold the configuration sent for the current chunk, once each
	 * through the Sent flags, and are cleared when a chunk closes.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	/**
	 * Latest metadata packet, attached to every holder; metaDataSent makes the first written
	 * holder of each chunk pass it to setMetaData once.
	 */
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;

	/**
	 * Classifies the packet by FLV tag type (8 audio, 9 video, 18 data), updates codec and
	 * metadata state, enforces per-track timecode order, and passes each accepted packet to
	 * handleHolder. Exceptions are logged, and the drop-count check at the end still runs after
	 * one.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet, boolean keepExistingAudio)
	{
		try
		{
			long timecode = packet.getAbsTimecode();
			int packetType = packet.getType();
			int packetSize = packet.getSize();

			// Empty packets skip all processing but still reach the drop-count check.
			if (packetSize > 0)
			{
				boolean codecConfig = false;
				boolean keyFrame = false;
				// These locals hold values for this packet only; the same-named fields hold the
				// stream's publish codec IDs.
				int videoCodecId = -1;
				int audioCodecId = -1;
				boolean queuePacket = true;

				// Data packets are decoded as an AMF list to find stream metadata; a decode error
				// is only logged and the packet is still queued.
				if (packetType == 18)
				{
					try
					{
						byte[] data = packet.getData();
						if (data != null && data.length > 0)
						{
							int position = 0;
							// One leading zero byte, if present, is skipped before decoding.
							if (data[0] == 0)
							{
								position++;
							}
							AMFDataList dataList = new AMFDataList(data, position, data.length - position);
							if (dataList.size() > 1 && dataList.get(0).getType() == AMFData.DATA_TYPE_STRING)
							{
								// A first entry equal to this fixed name is removed so the check
								// below looks at the next string.
								if (dataList.getString(0).equals(FileChunk.getChars(44 + 65, "")))
								{
									dataList.remove(0);
								}

								if (dataList.size() > 1 && dataList.get(0).getType() == AMFData.DATA_TYPE_STRING)
								{
									// A match makes this packet the metadata attached to every
									// later holder, replacing any earlier one.
									if (dataList.getString(0).equalsIgnoreCase(FileChunk.getChars(-17 - -4, "")))
									{
										this.metaDataPacket = packet;
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.insert("", 102 - 55) + e.toString());
					}
				}

				// Without metadata from the stream, the provider's first onStreamStart packet is
				// used; it is asked again on each packet until one is found.
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> outPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(outPackets, timecode);
						if (outPackets.size() > 0)
						{
							AMFPacket metaPkt = outPackets.get(0);
							if (metaPkt != null)
								this.metaDataPacket = metaPkt;
						}
					}
				}

				// Codec IDs are taken from the stream only before the wait ends; an ID that
				// becomes known later is never picked up.
				if (!codecWaitDone)
				{
					if (this.videoCodecId == -1)
					{
						int videoCodec = stream.getPublishVideoCodecId();
						if (videoCodec != -1)
						{
							this.videoCodecId = videoCodec;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(592 / 180, "") + describeStream(stream) + Base64.insert("", 45 + 82) + FLVUtils.videoCodecToString(videoCodec));
						}
					}

					if (this.audioCodecId == -1)
					{
						int audioCodec = stream.getPublishAudioCodecId();
						if (audioCodec != -1)
						{
							this.audioCodecId = audioCodec;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 11 * 21) + describeStream(stream) + Base64.insert("", 34 - 32) + FLVUtils.audioCodecToString(audioCodec));
						}
					}
				}

				if (packetType == 9)
				{
					codecConfig = FLVUtils.isVideoCodecConfig(packet);
					keyFrame = FLVUtils.isVideoKeyFrame(packet);
					videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());

					// Video codec config
					if (codecConfig)
					{
						switch (videoCodecId)
						{
							case 7:
								// An FLV AVC tag has a flags byte, a packet type byte and three
								// composition-time bytes, so the AVCC record starts at offset 5;
								// packets of 5 bytes or fewer yield no configuration.
								H264CodecConfigInfo h264CodecConfigInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
								if (h264CodecConfigInfo != null)
								{
									// The record bytes are copied into a new array that is stored
									// in the codec info and later re-injected as a sequence header
									// at the start of each chunk's H.264 video.
									byte[] codecConfigData = new byte[packet.getSize() - 5];
									System.arraycopy(packet.getData(), 5, codecConfigData, 0, codecConfigData.length);

									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
									videoCodecInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
									videoCodecInfo.setVideoWidth(h264CodecConfigInfo.width);
									videoCodecInfo.setVideoHeight(h264CodecConfigInfo.height);
									videoCodecInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
									videoCodecInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
									videoCodecInfo.setFrameRate(h264CodecConfigInfo.frameRate);
									videoCodecInfo.setCodecConfig(codecConfigData);

									if (awaitingVideoConfig)
									{
										awaitingVideoConfig = false;
									}
								}
								break;
						}
					}

					// Until a key frame arrives, non-key video is not queued, so the first queued
					// video packet is always a key frame.
					if (waitingForKeyFrame)
					{
						if (keyFrame)
						{
							waitingForKeyFrame = false;
						}
						else
						{
							queuePacket = false;
						}
					}
				}
				else if (packetType == 8)
				{
					codecConfig = FLVUtils.isAudioCodecConfig(packet);
					audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());

					// AAC
					if (codecConfig && (audioCodecId == 10))
					{
						// An FLV AAC tag has a flags byte and a packet type byte, so the
						// AudioSpecificConfig starts at offset 2; at least 4 bytes are required.
						aacFrameInfo = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;

						if (aacFrameInfo != null)
						{
							byte[] codecConfigData = new byte[packet.getSize() - 2];
							System.arraycopy(packet.getData(), 2, codecConfigData, 0, codecConfigData.length);

							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacFrameInfo.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacFrameInfo.getSampleCount());
							audioCodecInfo.setAudioChannels(aacFrameInfo.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacFrameInfo.getSampleRate());
							audioCodecInfo.setCodecConfig(codecConfigData);

							if (awaitingAudioConfig)
							{
								awaitingAudioConfig = false;
							}
						}
					}
					else if (audioCodecId == 2 && audioCodecInfo == null && packet.getSize() >= 5)
					{
						byte headerBytes[] = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);
						int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, mp3HeaderData);
						if (syncHeader != 0)
						{
							MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3HeaderData);
							// Mode 3 yields one channel; every other mode yields two.
							int channels = 2;

							switch (mp3HeaderData.h_mode)
							{
								case 0:
									channels = 2;
									break;

								case 1:
									channels = 2;
									break;

								case 2:
									channels = 2;
									break;

								case 3:
									channels = 1;
									break;
							}

							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
							audioCodecInfo.setAudioChannels(channels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));

							if (awaitingAudioConfig)
							{
								String codecStr = audioCodecInfo.toCodecsStr();
								// Warns once when the derived object type is not 34.
								if (audioCodecInfo.getAudioObjectType() != 34)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.insert("", 5 * 7) + describeStream(stream) + FileChunk.getChars(51 + 32, "") + codecStr + Base64.insert("", 57 - -10));
								awaitingAudioConfig = false;
							}
						}
					}
				}
				else if (packetType == 18)
				{

				}
				else
				{
					// Packet types other than 8, 9 and 18 are never queued.
					queuePacket = false;
				}

				if (queuePacket)
				{
					if (packetType == 9)
					{
						// A backward video timecode is counted and logged once per clear, and the
						// packet is dropped.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (!videoDropWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.getChars(55 * 59, "") + describeStream(stream) + Base64.insert("", 53 * 13) + timecode + "" + lastVideoTimecode);
								videoDropWarned = true;
							}
							videoDropCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							videoDropCount = 0;

							if (queuePacket)
							{
								// The holder carries the packet's key flag, the latest video
								// configuration and the current metadata packet.
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, 9, videoCodecId, codecConfig, timecode);
								holder.setKey(keyFrame);
								holder.setCodecInfo(videoCodecInfo);
								holder.setMetaDataPacket(this.metaDataPacket);
								this.handleHolder(holder);
							}
						}
					}
					else if (packetType == 8)
					{
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (!audioDropWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.insert("", 61 - 46) + describeStream(stream) + Base64.insert("", 77 + 109) + timecode + "" + lastAudioTimecode);
								audioDropWarned = true;
							}
							audioDropCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							audioDropCount = 0;

							long orgTimecode = timecode;

							// AAC sample clock. Example at 44100 Hz: a first packet at 1000 ms
							// sets the clock to 44100 samples; with 1024 samples per frame the
							// next is predicted at 45124 samples, round(45124000 / 44100) = 1023
							// ms. A packet at 1023 or 1024 ms (delta at most 1) advances the clock
							// to 45124; one at 1030 ms resyncs it to round(1030 × 44100 / 1000) =
							// 45423. A change of sample rate restarts the clock, and the holder
							// keeps the packet's own timecode in every case.
							if (!codecConfig && audioCodecId == 10 && aacFrameInfo != null)
							{
								if (audioSampleRate == -1 || audioSampleRate != aacFrameInfo.getSampleRate())
								{
									audioSampleRate = aacFrameInfo.getSampleRate();
									audioSampleTimecode = Math.round((double) timecode * (double) audioSampleRate / 1000.0);
								}
								else
								{
									long sampleTimecode = audioSampleTimecode + aacFrameInfo.getSampleCount();

									long aacts = Math.round((double) (sampleTimecode * 1000) / (double) audioSampleRate);

									int tsDelta = (int) Math.abs(aacts - orgTimecode);
									if (debugAACTimecodes)
										System.out.println(Base64.insert("", 636 / 145) + tsDelta + Base64.insert("", 362 / 117) + aacts + "" + timecode + "" + audioSampleRate);

									if (tsDelta <= 1)
									{
										// keep the timecode in sync with the sample clock
										audioSampleTimecode = sampleTimecode;
									}
									else
									{
										// if the delta is too high sync the sample clock with the timecode
										audioSampleTimecode = Math.round((double) orgTimecode * (double) audioSampleRate / (double) 1000);
										if (debugAACTimecodes)
											System.out.println(FileChunk.getChars(41 * 23, "") + audioSampleTimecode);
									}

								}
							}

							if (queuePacket)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, 8, audioCodecId, codecConfig, timecode);
								holder.setCodecInfo(audioCodecInfo);
								holder.setMetaDataPacket(this.metaDataPacket);
								this.handleHolder(holder);
							}
						}
					}
					else if (packetType == 18 && (lastDataTimecode < 0 || timecode >= lastDataTimecode))
					{
						lastDataTimecode = timecode;
						if (queuePacket)
						{
							SanJosePacketHolder holder = new SanJosePacketHolder(packet, 18, -1, false, timecode);
							holder.setMetaDataPacket(this.metaDataPacket);
							this.handleHolder(holder);
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 43 * 45) + e.toString());
			e.printStackTrace();
		}

		// Example: 11 consecutive backward video packets raise videoDropCount to 11, so both
		// counters are zeroed and resetStream forces a fresh start; this check runs even when
		// handling threw.
		if (audioDropCount > 10 || videoDropCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.getChars(38 - 22, "") + describeStream(stream) + Base64.insert("", 23 * 51) + audioDropCount + "" + videoDropCount + FileChunk.getChars(-26 - -36, ""));
			audioDropCount = 0;
			videoDropCount = 0;

			resetStream(stream);
		}
	}

	/**
	 * queueHolder defers the holder into pendingHolders instead of writing it; flushQueue asks
	 * handleHolder to replay everything pending.
	 */
	class HandlerHolderResult
	{
		boolean queueHolder = false;
		boolean flushQueue = false;
	}

	/**
	 * The holder is queued before the flush, so it is replayed after the earlier pending holders
	 * in arrival order.
	 */
	public void handleHolder(SanJosePacketHolder holder)
	{
		try
		{
			HandlerHolderResult handlerHolderResult = handleHolderInternal(holder, false, pendingHolders.size());
			if (handlerHolderResult.queueHolder)
			{
				this.pendingHolders.add(holder);
			}

			if (handlerHolderResult.flushQueue)
			{
				List<SanJosePacketHolder> updatedPendingHolders = new ArrayList<SanJosePacketHolder>();

				// keep track of any holders that aren't flushed here
				for (SanJosePacketHolder pendingHolder : pendingHolders)
				{
					// Replayed holders are given a pending size of 0, so the maxSaveHolderSize
					// checks never fire during a flush; holders deferred again keep their order in
					// the new list.
					HandlerHolderResult pendingHandlerHolderResult = handleHolderInternal(pendingHolder, true, 0);
					if (pendingHandlerHolderResult.queueHolder)
						updatedPendingHolders.add(pendingHolder);
				}

				pendingHolders.clear();
				pendingHolders = updatedPendingHolders;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 48 - -61) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * End timecode (start plus duration) of the latest audio holder seen in the current chunk; a
	 * pending split waits until it reaches chunkKeyTimecode.
	 */
	private long lastAudioEndTime = -1;
	/**
	 * Decode timecode of the key frame chosen to start the next chunk, or -1.
	 */
	private long chunkKeyTimecode = -1;
	private boolean chunkSplitPending = false;

	/**
	 * Start timecode of the first holder handled after a chunk closes, or -1 until one arrives.
	 */
	private long chunkStartTimecode = -1;
	private long chunkFirstVideoTimecode = -1;
	/**
	 * Adjusted timecode at or after which a key frame splits the chunk, or -1 before the chunk's
	 * first key frame.
	 */
	private long chunkVideoDeadline = -1;
	/**
	 * Key frames counted in the current chunk; exceeding maxChunkKeyCount forces a split.
	 */
	private long keyFrameCount = 0;
	private boolean chunkOpen = false;
	/**
	 * Closing is deferred to the next holder so that endChunk receives that holder's start
	 * timecode as the chunk's end.
	 */
	private boolean chunkEndPending = false;
	private ISanJoseChunkWriter chunkWriter = null;

	private int audioPacketsInChunk = 0;
	private int videoPacketsInChunk = 0;
	@SuppressWarnings("unused")
	private int dataPacketsInChunk = 0;

	/**
	 * Decides for one holder whether to write it into the open chunk or defer it, and whether the
	 * chunk should close; chunk opening, closing and per-chunk resets all happen here, driven only
	 * by the sequence of holders.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean isQueued, int pendingHoldersListSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		long holderStartTimecode = holder.getTimecode();
		long holderEndTimecode = holderStartTimecode + holder.getDuration();
		int holderType = holder.getType();
		holder.getCodec();

		boolean chunkKeyPoint = false;

		long holderVideoTimecodeOffset = 0;
		if (holderType == 9 && holder.getPacket() != null)
		{
			AMFPacket packet = holder.getPacket();
			// Composition offset between presentation and decode time; zero for non-video holders.
			holderVideoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(packet); // video sample timecode offset from DTS
		}

		// this is used to make all of the video keyframes line up on chunk boundaries
		long holderAdjustedTimecode = holder.getTimecode();
		if (chunkBreakOnPTS)
			holderAdjustedTimecode += holderVideoTimecodeOffset;

		// wait for audio and video codec information before writing a chunk because we might not know one or the other until several packets in.
		if (codecWaitDone == false)
		{
			boolean queuePending = false;

			// The codec wait window is measured from the first holder's timecode.
			if (waitStartTimecode == -1)
			{
				waitStartTimecode = holderStartTimecode;
			}

			if (this.videoCodecId != -1 && this.audioCodecId != -1)
			{
				codecWaitDone = true;
				result.queueHolder = true;
				result.flushQueue = true;
				queuePending = true;
			}
			else if (pendingHoldersListSize > maxSaveHolderSize || (holderStartTimecode - waitStartTimecode) > waitForCodecTime)
			{
				codecWaitDone = true;
				result.queueHolder = true;
				result.flushQueue = true;
				queuePending = true;
			}
			else
			{
				result.queueHolder = true;
				queuePending = true;
			}

			if (queuePending)
			{
				return result;
			}
		}

		// if the chunk end is pending, close the chunk and reset the per-chunk state.
		if (chunkEndPending)
		{
			// The previous decision only marked the chunk; it closes here at this holder's start,
			// and per-chunk state is reset so the chunk after it starts fresh.
			finishChunk(holderStartTimecode);

			lastAudioEndTime = -1;
			chunkKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkFirstVideoTimecode = -1;
			chunkVideoDeadline = -1;

			chunkSplitPending = false;

			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;

			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;

			metaDataSent = false;
			keyFrameCount = 0;

			chunkEndPending = false;
		}

		// if a new chunk is starting then set the default starting timecode.
		if (chunkStartTimecode == -1)
		{
			// This holder becomes the reference point for the new chunk's duration and
			// backward-time checks.
			chunkStartTimecode = holderStartTimecode;
		}

		boolean prepareNewChunk = false;

		// select on track evaluation based on if there is both audio and video or only one then evaluate for chunk splits
		if (this.videoCodecId != -1 && this.audioCodecId != -1)
		{
			if (holderType == 9)
			{
				// During a pending split all video is deferred into the next chunk; a further key
				// frame also lets the split go ahead.
				if (chunkSplitPending)
				{
					// a split is pending: queue the video and note whether it is a key frame
					result.queueHolder = true;

					if (holder.isKey())
					{
						chunkKeyPoint = true;
					}
				}
				else
				{
					if (holder.isKey())
					{
						boolean qualifyAsSplit = false;
						// A change of video configuration at a key frame forces a split; the first
						// configuration seen becomes the chunk's.
						MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
						if (videoCodecInfo != null)
						{
							if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
								qualifyAsSplit = true;

							if (chunkVideoCodecInfo == null)
								chunkVideoCodecInfo = videoCodecInfo;
						}

						if (resetPending)
						{
							qualifyAsSplit = true;
							resetPending = false;
						}

						keyFrameCount++;

						// Example: a first key frame at adjusted 23500 ms with a 10000 ms target
						// gives (23500 / 10000 + 1) × 10000 = 30000, so the first key frame at or
						// past 30000 ms splits. A zero target throws ArithmeticException, which
						// handleHolder logs.
						if (chunkFirstVideoTimecode < 0)
						{
							chunkFirstVideoTimecode = holderAdjustedTimecode;
							chunkVideoDeadline = ((holderAdjustedTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
						}

						// A key frame earlier than the chunk start also splits, which covers
						// timecodes jumping backwards.
						if (qualifyAsSplit || keyFrameCount > maxChunkKeyCount || holderStartTimecode < chunkStartTimecode || holderAdjustedTimecode >= chunkVideoDeadline)
						{
							chunkKeyTimecode = holderStartTimecode;
							chunkSplitPending = true;
							result.queueHolder = true;
						}
					}
				}
			}
			else if (holderType == 8)
			{
				// Audio keeps going into the current chunk while a split is pending, until it
				// covers the key frame time.
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

				// find the last audio timecode end for splitting
				lastAudioEndTime = holderEndTimecode;
			}

			// if there is a split pending then make sure the last audio end is past the video key.
			if (chunkSplitPending && (pendingHoldersListSize > maxSaveHolderSize || chunkKeyPoint || lastAudioEndTime >= chunkKeyTimecode))
			{
				prepareNewChunk = true;
				if (holderType == 8)
					result.queueHolder = true;
			}
		}
		else if (this.videoCodecId != -1)
		{
			// Video-only streams split as soon as a key frame qualifies, deferring that key frame
			// into the next chunk.
			if (holder.isKey())
			{
				boolean qualifyAsSplit = false;
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(videoCodecInfo))
						qualifyAsSplit = true;

					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = videoCodecInfo;
				}

				if (resetPending)
				{
					qualifyAsSplit = true;
					resetPending = false;
				}

				keyFrameCount++;

				if (chunkFirstVideoTimecode < 0)
				{
					chunkFirstVideoTimecode = holderAdjustedTimecode;
					chunkVideoDeadline = ((holderAdjustedTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
				}

				if (qualifyAsSplit || keyFrameCount > maxChunkKeyCount || holderStartTimecode < chunkStartTimecode || holderAdjustedTimecode >= chunkVideoDeadline)
				{
					chunkKeyTimecode = holderStartTimecode;
					chunkSplitPending = true;
					prepareNewChunk = true;
					result.queueHolder = true;
				}
			}
		}
		else
		{
			// audio only: split when the chunk reaches its target duration
			boolean qualifyAsSplit = false;

			if (resetPending)
			{
				qualifyAsSplit = true;
				resetPending = false;
			}

			// Example: a chunk starting at 0 with a 10000 ms target and an audio holder ending at
			// 10020 ms writes that holder into the current chunk and marks the chunk to close at
			// the next holder; an end before the chunk start also splits.
			if (qualifyAsSplit || pendingHoldersListSize > maxSaveHolderSize || (holderEndTimecode < chunkStartTimecode || (holderEndTimecode - chunkStartTimecode) >= chunkDurationTarget))
			{
				prepareNewChunk = true;
			}
		}

		// if the holder is not queued then start or add to the open chunk.
		if (!result.queueHolder)
		{
			// A chunk is opened lazily, when its first holder is actually written, at
			// chunkStartTimecode.
			if (!chunkOpen)
			{
				beginChunk(chunkStartTimecode);
				chunkOpen = true;
			}

			// write the metadata to the chunk writer
			if (!metaDataSent)
			{
				// Metadata is sent once per chunk, stamped with this holder's timecode.
				AMFPacket metaPkt = holder.getMetaDataPacket();
				if (metaPkt != null)
				{
					SanJosePacketHolder metaPktHolder = new SanJosePacketHolder(metaPkt, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metaPktHolder);
					metaDataSent = true;
				}
			}

			// write the audio codec information
			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();

			// Codec information goes to the writer once per chunk, before any packet of that
			// chunk.
			if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}

			// write the video codec information
			if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}

			// add to the current chunk using the track type and chunk writers player type configuration
			boolean packetizeHolder = true;
			// The writer may decline a track; declined holders still shape split decisions but are
			// neither written nor counted.
			switch (holder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						packetizeHolder = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						packetizeHolder = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						packetizeHolder = false;
					break;
			}

			if (packetizeHolder)
			{
				this.addHolderToChunk(holder);
			}
		}

		if (prepareNewChunk)
		{
			if (chunkOpen == false)
			{
				System.out.println(FileChunk.getChars(-39 - -14, ""));
			}

			// The chunk is only marked here; the next holder closes it in finishChunk.
			if (chunkOpen)
			{
				chunkEndPending = true;
				chunkOpen = false;
			}

			// Flushing replays deferred holders right away, which closes this chunk and opens the
			// next.
			result.flushQueue = true;
		}

		return result;
	}

	/**
	 * Resetting the per-chunk counters makes the chunk's first H.264 video and first AAC audio
	 * receive an injected sequence header.
	 */
	private final void beginChunk(long timecode)
	{
		chunkWriter.startChunk(streamMode, videoCodecId, audioCodecId, timecode);
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}

	private final void finishChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
		audioPacketsInChunk = 0;
		videoPacketsInChunk = 0;
		dataPacketsInChunk = 0;
	}

	/**
	 * Writes the holder, preceded by a sequence header built from its codec info when it is the
	 * chunk's first H.264 video or first AAC audio; counters are updated even when no writer is
	 * set.
	 */
	private final void addHolderToChunk(SanJosePacketHolder holder)
	{
		int holderType = holder.getType();
		// write the first video sequence header to the chunk writer
		if (chunkWriter != null)
		{
			long holderPTS = holder.getTimecode();

			if (holderType == 9 && videoPacketsInChunk == 0 && holder.getCodec() == 7)
			{
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						// inject the AVC Sequence Header
						byte[] videoHeader = new byte[codecConfig.length + 5];
						// First byte 23 as written here; packet type 0 marks a sequence header,
						// composition bytes 2 to 4 stay zero, and the record follows at offset 5,
						// mirroring how it was parsed.
						videoHeader[0] = 23;
						videoHeader[1] = 0x00;
						System.arraycopy(codecConfig, 0, videoHeader, 5, codecConfig.length);

						// The injected packet takes the holder's timecode so it is written
						// immediately before the holder at the same time.
						AMFPacket videoPacket = new AMFPacket(9, 0, videoHeader.length);
						videoPacket.setAbsTimecode(holderPTS);
						videoPacket.addData(videoHeader, 0, videoHeader.length);

						SanJosePacketHolder videoCodecPacketHolder = new SanJosePacketHolder(videoPacket, 9, 7, false, holderPTS);

						chunkWriter.addToChunk(videoCodecPacketHolder);
					}
				}
			}

			if (holderType == 8 && audioPacketsInChunk == 0 && holder.getCodec() == 10)
			{
				MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				if (audioCodecInfo != null)
				{
					byte[] codecConfig = audioCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						// inject the AAC Sequence Header
						byte[] audioHeader = new byte[codecConfig.length + 2];
						// First byte 0xAF as written here, packet type 0 for a sequence header,
						// then the configuration from offset 2, mirroring how it was parsed.
						audioHeader[0] = (byte) 0xAF;
						audioHeader[1] = 0x00;
						System.arraycopy(codecConfig, 0, audioHeader, 2, codecConfig.length);

						AMFPacket audioPacket = new AMFPacket(8, 0, audioHeader.length);
						audioPacket.setAbsTimecode(holderPTS);
						audioPacket.addData(audioHeader, 0, audioHeader.length);

						SanJosePacketHolder audioCodecPacketHolder = new SanJosePacketHolder(audioPacket, 8, 10, false, holderPTS);

						chunkWriter.addToChunk(audioCodecPacketHolder);
					}
				}
			}

			// The holder itself is always written after any injected header.
			chunkWriter.addToChunk(holder);
		}

		if (holderType == 9)
		{
			videoPacketsInChunk++;
		}
		else if (holderType == 8)
		{
			audioPacketsInChunk++;
		}
		else
		{
			dataPacketsInChunk++;
		}
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Read only while the codec wait is still open.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be called before the first holder is written; beginChunk and the metadata and
	 * codec-info calls use the writer without a null check.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Also caps the deferred backlog during a pending split, forcing it through once exceeded.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Zero or less makes handlePacket bypass the sorter.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Read for every holder, so a change affects the next split decision.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

}
