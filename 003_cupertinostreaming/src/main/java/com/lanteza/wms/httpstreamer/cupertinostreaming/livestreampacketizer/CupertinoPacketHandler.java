/*
 * Turns a live stream's audio (type 8), video (type 9) and data (type 18) packets into chunks for
 * an ICupertinoChunkWriter. handlePacket can first reorder packets through a
 * LiveReceiverPacketSorter. The three-argument handlePacket then drops out-of-order packets,
 * parses codec configuration, smooths audio timestamps and groups audio before passing holders to
 * handleHolder. handleHolder runs handleHolderInternal, which either writes a holder into the
 * current chunk or asks for it to be kept in pendingHolders, and replays that list whenever a
 * chunk boundary or codec resolution calls for it. setChunkWriter must be called before codecs
 * resolve, because the writer is dereferenced from then on.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> ownClass = CupertinoPacketHandler.class;

	/**
	 * Outcome of one handleHolderInternal call. addToPending means the holder was not written and
	 * handleHolder must keep it in pendingHolders; flushPending means handleHolder must replay
	 * every pending holder.
	 */
	class HandlerHolderResult
	{
		boolean addToPending = false;
		boolean flushPending = false;
	}

	/**
	 * Set by resetStream. The next video key frame that is considered, or in the audio-only branch
	 * the next holder, forces a new chunk and clears this flag.
	 */
	private boolean chunkBreakPending = false;
	
	/**
	 * Until a key frame arrives, video packets are dropped; a codec-config packet among them is
	 * parked in pendingVideoPacket instead.
	 */
	private boolean waitingForKeyFrame = true;
	
	/**
	 * Last accepted timecode per track in milliseconds, where -1 means none yet; a packet older
	 * than this value is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;
	/**
	 * AAC config from the latest audio config packet; its sample rate and sample count drive the
	 * AAC timestamp smoothing.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Sample rate that audioSampleTimecode is counted in; -1 until the first AAC frame after a
	 * config, and a rate change restarts the count.
	 */
	private int lastAudioSampleRate = -1;
	/**
	 * Running AAC position in samples, so that 48000 at 48000 Hz means 1000 ms.
	 */
	private long audioSampleTimecode = -1;

	/**
	 * MP3 counterparts of lastAudioSampleRate and audioSampleTimecode, taken from each frame's own
	 * header.
	 */
	private int lastMp3Frequency = -1;
	private long mp3SampleTimecode = -1;

	/**
	 * Collects audio holders until audioGroupCount is reached, then goes to handleHolder as one
	 * holder carrying the first packet's timecode and PTS.
	 */
	private CupertinoPacketHolder audioGroupHolder = null;
	/**
	 * Codec ids read from the publishing stream; -1 means not known yet.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * While false, handleHolderInternal only buffers holders in pendingHolders and writes nothing.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first holder seen while codecs are unresolved; the codec wait is measured
	 * from it.
	 */
	private long firstTimecode = -1;
	/**
	 * Mode passed to the writer's startChunk; it switches to the MP3 or AAC mode when no video
	 * will be packetized.
	 */
	private int chunkStartMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;

	/**
	 * Holders held back during the codec wait or a chunk split, in arrival order, replayed by
	 * handleHolder on a flush.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	
	
	private int audioGroupCount = LiveStreamPacketizerCupertino.AUDIOGROUPCOUNT;
	/**
	 * Codec wait limit in milliseconds of timecode, measured from firstTimecode.
	 */
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = LiveStreamPacketizerCupertino.CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = LiveStreamPacketizerCupertino.CHUNKDURATIONTOLERANCE;
	
	/**
	 * Caps pendingHolders during the codec wait; a larger pending list also forces a chunk split.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * A key frame beyond this many in one chunk forces a new chunk.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, a video holder's composition offset is added to its timecode for chunk boundary
	 * checks only.
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * A value of zero or less skips the packet sorter.
	 */
	private int packetSortTime = 0;
	
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * Scratch buffer for the four MP3 header bytes, allocated on first use and reused for each
	 * later MP3 packet.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;
	
	private boolean enableDataEvents = true;
	
	/**
	 * Codec info sent to the writer for the current chunk, together with flags that ensure it is
	 * sent once per chunk; both are cleared when a chunk ends.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	
	//chunk settings
	private long lastAudioEndTimecode = -1;
	/**
	 * Timecode of the key frame that opened the pending split; an audio holder that ends at or
	 * after it completes the split.
	 */
	private long chunkStartTimecode = -1;
	private boolean chunkStarted = false;
	/**
	 * Timecode of the first holder since the last chunk end; startChunk is called with it.
	 */
	private long chunkFirstTimecode = -1;
	private long firstKeyTimecode = -1;
	/**
	 * First multiple of chunkDurationTarget above the chunk's first key timecode. For example,
	 * with a target of 10000 and a first key at 12345, (1+1)*10000 gives 20000.
	 */
	private long nextChunkBoundary = -1;
	private long chunkKeyCount = 0;
	/**
	 * startChunkSent means a chunk is open in the writer; endChunkPending defers closing it until
	 * the next holder, so that holder's timecode becomes the end timecode.
	 */
	private boolean startChunkSent = false;
	private boolean endChunkPending = false;
	private ICupertinoChunkWriter chunkWriter = null;
	
	/**
	 * Codec-config video packet that arrived before the first key frame; it is emitted just before
	 * the next accepted video packet.
	 */
	private AMFPacket pendingVideoPacket = null;
	
	private boolean mediaValid = true;
	private String streamId = null;
	/**
	 * Consecutive backward-timecode drops per track; more than 10 on either track triggers
	 * resetStream.
	 */
	private int skippedAudioCount=0;
	private int skippedVideoCount=0;
	private boolean logAudioSkip = true;
	private boolean logVideoSkip = true;
	
	/**
	 * Latest parsed codec configuration, attached to every later holder of that track.
	 */
	private MediaCodecInfoAudio audioCodecConfig = null;
	private MediaCodecInfoVideo videoCodecConfig = null;
	
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	/**
	 * When the codec wait times out with no video id, the video id is set to 7 so that audio is
	 * still cut to fit video chunking.
	 */
	private boolean assumeStreamHasVideo = false;
			
	public CupertinoPacketHandler()
	{
	}

	/**
	 * Clears per-stream timing and skip state and logs the stream id. Unlike resetStream, it
	 * leaves chunkBreakPending as it is.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(FileChunk.getChars(97 + 46, "")+buildStreamId(stream)+"");
	}

	/**
	 * Restarts timing checks after a discontinuity: dropped counts, last timecodes and the sorter
	 * are cleared, video waits for a key frame again, and the next chunk is forced to break. Codec
	 * ids and the open chunk are kept.
	 */
	public void resetStream(IMediaStream stream)
	{
		skippedAudioCount=0;
		skippedVideoCount=0;
		logAudioSkip = true;
		logVideoSkip = true;		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitingForKeyFrame = true;
		chunkBreakPending = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetState()
	{
		skippedAudioCount=0;
		skippedVideoCount=0;
		logAudioSkip = true;
		logVideoSkip = true;		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		waitingForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Joins application name, instance name and stream name with empty separators, for log lines
	 * only.
	 */
	private final String buildStreamId(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}

	
	/**
	 * With sorting on, the packet is stamped with wall-clock time, and whatever the sorter
	 * releases for that time and packetSortTime is handled in the order returned, possibly
	 * nothing.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			this.handlePacketSorted(stream, packet);
		}
		else
		{
			long timecode = System.currentTimeMillis();
			packetSorter.addPacket(packet, timecode);
			List<AMFPacket> outPackets = packetSorter.getPackets(timecode, packetSortTime);
			if (outPackets.size() > 0)
			{
				for (AMFPacket outPacket : outPackets)
				{
					this.handlePacketSorted(stream, outPacket);
				}
			}
		}
	}
	
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		// Refreshed on every packet so that handleHolderInternal, which has no stream argument,
		// can log the id.
		streamId = buildStreamId(stream);
		if (mediaValid)
			handlePacket(stream, packet, false);
	}
	
	/**
	 * Validates one packet and turns it into holders. Packets go through codec discovery,
	 * type-specific config parsing, a per-track timecode ordering check and audio timestamp
	 * smoothing before handleHolder is called.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean ignoreToleranceCheck)
	{
		try
		{
			long timecode = packet.getAbsTimecode();
			int packetType = packet.getType();
			boolean isValid = false;
			int bytes = packet.getSize();
			// Empty packets are ignored completely, so they do not count as skips or timecodes.
			if (bytes > 0)
				isValid = true;
			
			if (isValid)
			{
				boolean isCodecConfig = false;
				boolean isKeyFrame = false;
				boolean isValid2 = true;
				
				// Codec ids are polled from the stream on each packet until found, and each is
				// logged once together with whether it is supported.
				if (!codecsResolved)
				{
					if (videoCodecId == -1)
					{
						int videoCodecId = stream.getPublishVideoCodecId();
						if (videoCodecId != -1)
						{
							this.videoCodecId = videoCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 61 * 19) + buildStreamId(stream) + Base64.insert("", 46 - 40) + FLVUtils.videoCodecToString(videoCodecId) + Base64.insert("", 303 / 95) + isValidVideoCodec(videoCodecId));
						}
					}
					
					if (audioCodecId == -1)
					{
						int audioCodecId = stream.getPublishAudioCodecId();
						if (audioCodecId != -1)
						{
							this.audioCodecId = audioCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(307 / 46, "") + buildStreamId(stream) + FileChunk.getChars(91 - 46, "") + FLVUtils.audioCodecToString(audioCodecId) + Base64.insert("", 3 + 53) + isValidAudioCodec(audioCodecId));
						}
					}
				}

				int videoCodec = -1;
				int audioCodec = -1;

				if (packetType == 9)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
					isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
					if (mediaValid)
					{
						// Codec id is read from the first payload byte; it stays -1 when
						// mediaValid is false, which makes the holder's codec unsupported later
						// on.
						videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
					}
					
					if (isCodecConfig)
					{
						H264CodecConfigInfo h264CodecInfo = null;
						
						switch (videoCodec)
						{
							case 7:
								// The AVC configuration record starts after the 5-byte FLV video
								// header, and those bytes from offset 5 onward are kept as the
								// codec config.
								h264CodecInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
								if (h264CodecInfo != null)
								{
									int dataSize = packet.getSize() - 5;
									byte[] data = new byte[dataSize];
									System.arraycopy(packet.getData(), 5, data, 0, data.length);
									videoCodecConfig = new MediaCodecInfoVideo();
									videoCodecConfig.setCodecId(7);
									videoCodecConfig.setVideoLevel(h264CodecInfo.levelIDC);
									videoCodecConfig.setVideoProfile(h264CodecInfo.profileIDC);
									videoCodecConfig.setVideoWidth(h264CodecInfo.width);
									videoCodecConfig.setVideoHeight(h264CodecInfo.height);
									videoCodecConfig.setDisplayWidth(h264CodecInfo.displayWidth);
									videoCodecConfig.setDisplayHeight(h264CodecInfo.displayHeight);
									videoCodecConfig.setFrameRate(h264CodecInfo.frameRate);
									videoCodecConfig.setCodecConfig(data);									
									
									// Logged once per handler; profile 66 with level 30 or below
									// goes to one log branch and every other combination to the
									// other.
									if (logVideoConfig)
									{
										String cmsg = Base64.insert("", 26 + 54)+h264CodecInfo.profileIDC + ""+h264CodecInfo.levelIDC;
										if (h264CodecInfo.profileIDC == 66 && (h264CodecInfo.levelIDC <= 30))
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", -29 - -37) + buildStreamId(stream) + Base64.insert("", 1 + 122) + cmsg + Base64.insert("", 65 - 31) + h264CodecInfo.toString());
										}
										else
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(-29 - -41, "") + buildStreamId(stream) + FileChunk.getChars(47 + 112, "") + cmsg + FileChunk.getChars(1603 / 253, "") + h264CodecInfo.toString());
										}
										logVideoConfig = false;
									}
								}
								break;
						}
						
					}
					
					// Non-key video before the first key frame is dropped, while a config packet
					// is parked so the decoder still gets it ahead of the key frame.
					if (waitingForKeyFrame)
					{
						if (isKeyFrame)
						{
							waitingForKeyFrame = false;
						}
						else
						{
							isValid2 = false;
							if (isCodecConfig)
							{
								pendingVideoPacket = packet;
							}
						}
					}
					
				}
				else if (packetType == 8)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					if (mediaValid)
					{
						audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
					}

					if (isCodecConfig && audioCodec == 10)
					{
						// AAC config follows the 2-byte FLV audio header; a packet shorter than 4
						// bytes gives no frame and leaves the previous aacFrame cleared.
						this.aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if (this.aacFrame != null)
						{
							int dataSize = packet.getSize() - 2;
							byte[] data = new byte[dataSize];
							System.arraycopy(packet.getData(), 2, data, 0, data.length);
							audioCodecConfig = new MediaCodecInfoAudio();
							audioCodecConfig.setCodecId(10);
							audioCodecConfig.setAudioObjectType(this.aacFrame.getProfileObjectType());
							audioCodecConfig.setAudioSamplesPerFrame(this.aacFrame.getSampleCount());
							audioCodecConfig.setAudioChannels(this.aacFrame.getChannels());
							audioCodecConfig.setAudioSampleFrequency(this.aacFrame.getSampleRate());
							audioCodecConfig.setCodecConfig(data);
							
							if (logAudioConfig)
							{
								String cmsg = Base64.insert("", 30 + 97)+this.aacFrame.getProfileObjectType();
								if (this.aacFrame.getChannels() <= 2 && this.aacFrame.getSampleRate() <= 48000)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(1145 / 176, "") + buildStreamId(stream) + FileChunk.getChars(-44 - 13, "") + cmsg + FileChunk.getChars(4 - 17, "") + this.aacFrame.toString());
								}
								else
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 217 / 52) + buildStreamId(stream) + FileChunk.getChars(43 + 120, "") + cmsg + Base64.insert("", 246 / 41) + this.aacFrame.toString());
								}	
								logAudioConfig = false;
							}
						}
					}

					// MP3 config is derived only once, from the header at bytes 1 to 4 of the
					// first MP3 packet that syncs, because a set audioCodecConfig skips this
					// block.
					if (audioCodec == 2 && audioCodecConfig == null && packet.getSize() >= 5)
					{
						int dataSize = 4;
						byte[] data = new byte[dataSize];
						MP3HeaderData header = new MP3HeaderData();
						System.arraycopy(packet.getData(), 1, data, 0, dataSize);

						int syncInt = MP3BufferedDecoder.syncHeader((byte) 0, data, header);
						if (syncInt != 0)
						{
							MP3BufferedDecoder.decodeHeader(syncInt, 0, header);
							int audioChannels = 2;
							// Mode 3 gives one channel; every other mode value leaves two.
							switch (header.h_mode)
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

							audioCodecConfig = new MediaCodecInfoAudio();
							audioCodecConfig.setCodecId(2);
							audioCodecConfig.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
							audioCodecConfig.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
							audioCodecConfig.setAudioChannels(audioChannels);
							audioCodecConfig.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));

							if (logAudioConfig)
							{
								String cmsg = audioCodecConfig.toCodecsStr();
								// Object type 34 is logged as info, any other value as a warning.
								if (audioCodecConfig.getAudioObjectType() == 34)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(93 + 34, "") + buildStreamId(stream) + FileChunk.getChars(112 - 37, "") + cmsg + Base64.insert("", 315 / 76));
								}
								else
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.insert("", 54 + 106) + buildStreamId(stream) + Base64.insert("", 55 * 57) + cmsg + Base64.insert("", 1399 / 212));
								}
								logAudioConfig = false;
							}
						}
					}
					
				}
				else if (packetType == 18)
				{
					
				}
				else
				{
					// Packet types other than audio, video and data are dropped.
					isValid2 = false;
				}
				
				if (isValid2)
				{
					if (packetType == 9)
					{
						// Equal timecodes are accepted. For example, with last 1000 a packet at
						// 990 is dropped and counted, and the count resets on the next in-order
						// video packet.
						if (lastVideoTimecode < 0 || timecode >= lastVideoTimecode)
						{
							lastVideoTimecode = timecode;
							skippedVideoCount = 0;
						}
						else
						{
							if (logVideoSkip)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.insert("", 41 * 53)+buildStreamId(stream)+Base64.insert("", 41 * 39)+timecode+""+lastVideoTimecode);
								logVideoSkip = false;
							}
							skippedVideoCount++;
							isValid2 = false;
						}
						
						if (isValid2)
						{
							// The parked config is emitted first, using the current packet's
							// timecode, so it precedes the key frame in the chunk.
							if (isValid2 && pendingVideoPacket != null)
							{
								CupertinoPacketHolder holder = new CupertinoPacketHolder(pendingVideoPacket, 9, videoCodec, true, timecode, timecode * 90L);
								pendingVideoPacket = null;
								this.handleHolder(holder);
							}
	
							// Video PTS is milliseconds times 90, so 1000 ms gives 90000.
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9, videoCodec, isCodecConfig, timecode, timecode * 90L);
							holder.setKey(isKeyFrame);
							holder.setCodecInfo(videoCodecConfig);
							this.handleHolder(holder);
						}								
					}
					else if (packetType == 8)
					{ 
						if (lastAudioTimecode < 0 || timecode >= lastAudioTimecode)
						{
							lastAudioTimecode = timecode;
							skippedAudioCount = 0;
						}
						else
						{
							if (logAudioSkip)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.getChars(982 / 227, "")+buildStreamId(stream)+Base64.insert("", 33 - 30)+timecode+""+lastAudioTimecode);	
								logAudioSkip = false;
							}
							skippedAudioCount++;
							isValid2 = false;
						}
						
						if (isValid2)
						{
							// 90 kHz presentation timestamp
							long ptstimecode = timecode * 90L;
							
							if (bytes >= 5 && audioCodec == 2)
							{
								// MP3 smoothing: while the frequency is unchanged, the next sample
								// position is predicted, and the sample-based PTS is used only if
								// it lands within 1 ms of the packet timecode.
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3Header = new MP3HeaderData();
								}
								
								int syncInt;
								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
								syncInt = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
								if (syncInt != 0)
								{
									MP3BufferedDecoder.decodeHeader(syncInt, 0, mp3Header);
									
									int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
									int frequency = MP3BufferedDecoder.frequency(mp3Header);
									
									if (lastMp3Frequency != -1 && lastMp3Frequency == frequency)
									{
										// Example at 44100 Hz with 1152 samples per frame: from
										// 44100 samples the next is 45252, which gives
										// round(1026.12) = 1026 ms; a packet at 1026 gets PTS
										// round(45252*90000/44100) = 92351 instead of 92340.
										long nextMp3TimeCode = mp3SampleTimecode + samplesPerFrame;
										long calculatedTimecode = Math.round(1000.0*nextMp3TimeCode / lastMp3Frequency);
										
										int variance = (int)Math.abs(calculatedTimecode - timecode);
										if (debugMP3Timecodes)
											System.out.println(FileChunk.getChars(1412 / 230, "")+variance+Base64.insert("", 18 - -54)+calculatedTimecode+""+timecode+""+lastMp3Frequency);

										if (variance <= 1)
										{											
											ptstimecode = Math.round((double)(nextMp3TimeCode * 90000L) / lastMp3Frequency);
											mp3SampleTimecode = nextMp3TimeCode;
										}
										else
										{											
											// Drift over 1 ms resyncs the sample position to the
											// packet timecode, and this packet keeps the plain
											// timecode*90 PTS.
											mp3SampleTimecode = Math.round((timecode*lastMp3Frequency)/1000.0);
											if (debugMP3Timecodes)
												System.out.println(FileChunk.getChars(23 * 23, "")+mp3SampleTimecode);
										}
									}
									else
									{
										lastMp3Frequency = frequency;
										mp3SampleTimecode = Math.round((timecode*lastMp3Frequency)/1000.0);
									}
								}
							}
							else if (!isCodecConfig && audioCodec == 10 && this.aacFrame != null)
							{
								if (lastAudioSampleRate != -1 && lastAudioSampleRate == this.aacFrame.getSampleRate())
								{
									// Example at 48000 Hz with 1024 samples: 48000 becomes 49024,
									// which gives round(1021.33) = 1021 ms, and a match sets PTS
									// to 49024*90000/48000 = 91920.
									long nextAudioTimeCode = audioSampleTimecode + this.aacFrame.getSampleCount();
									
									long calculatedTimecode = Math.round((1000.0*nextAudioTimeCode / lastAudioSampleRate));
									
									int variance = (int)Math.abs(calculatedTimecode - timecode);
									
									if (debugAACTimecodes)
										System.out.println(FileChunk.getChars(53 * 3, "")+variance+FileChunk.getChars(33 * 37, "")+calculatedTimecode+""+timecode+""+lastAudioSampleRate);
									
									if (variance <= 1)
									{
										ptstimecode = Math.round((double)(nextAudioTimeCode * 90000L) / lastAudioSampleRate);
										audioSampleTimecode = nextAudioTimeCode;
									}
									else
									{
										audioSampleTimecode = Math.round((timecode*lastAudioSampleRate)/1000.0);
										if (debugAACTimecodes)
											System.out.println(Base64.insert("", 706 / 145)+audioSampleTimecode);
									}
								}
								else
								{
									lastAudioSampleRate = this.aacFrame.getSampleRate();
									audioSampleTimecode = Math.round((timecode*lastAudioSampleRate)/1000.0);
								}							
							}
							
							if (isValid2)
							{							
								CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 8, audioCodec, isCodecConfig, timecode, ptstimecode);
								holder.setCodecInfo(audioCodecConfig);
								// A partial group stays here until more audio arrives.
								if (audioGroupHolder == null)
								{
									audioGroupHolder = new CupertinoPacketHolder(null, 8, audioCodec, false, timecode, ptstimecode);
									audioGroupHolder.setCodecInfo(audioCodecConfig);
								}
								audioGroupHolder.addHolder(holder);
								// With audioGroupCount at 1 or below, each audio holder goes out
								// on its own.
								if (audioGroupHolder.getPacketCount() >= audioGroupCount)
								{
									this.handleHolder(audioGroupHolder);
									audioGroupHolder = null;
								}
							}
						}
					}
					else if (packetType == 18)
					{
						// Data packets use the same ordering check but are not counted toward the
						// reset threshold.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
						}
						else
						{
							isValid2 = false;
						}
						
						if (isValid2)
						{
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 18, -1, isCodecConfig, timecode, timecode * 90L);
							// isKeyFrame is only set in the video branch, so it is false here.
							holder.setKey(isKeyFrame);
							this.handleHolder(holder);							
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed, and the skip-count check below still runs for
			// this packet.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(87 + 104, "") + e.toString());
			e.printStackTrace();
		}
		
		// More than 10 consecutive backward packets on either track are treated as a stream
		// restart.
		if (skippedAudioCount > 10 || skippedVideoCount>10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.getChars(61 - -34, "")+buildStreamId(stream)+Base64.insert("", 1264 / 214)+skippedAudioCount+""+skippedVideoCount+FileChunk.getChars(88 - 16, ""));
			skippedAudioCount = 0;
			skippedVideoCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * A holder marked pending is appended before any flush, so it is replayed together with the
	 * earlier ones. Each replay passes a pending size of 0, and holders that ask to be pending
	 * again are kept in order for the next flush.
	 */
	public void handleHolder(CupertinoPacketHolder holder)
	{
		try
		{
	        HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
	        if(result.addToPending)
	        {
	        	pendingHolders.add(holder);
	        }
	        if(result.flushPending)
	        {
	        	List<CupertinoPacketHolder> tempHolders = new ArrayList<CupertinoPacketHolder>();
	        	for(CupertinoPacketHolder curHolder : pendingHolders)
	        	{
	        		result = handleHolderInternal(curHolder, true, 0);
	    	        if(result.addToPending)
	    	        {
	    	        	tempHolders.add(curHolder);
	    	        }
	        	}
	        	// The list is swapped rather than edited in place because it is iterated above.
	        	pendingHolders.clear();
	        	pendingHolders = tempHolders;
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(821 / 162, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only codec id 7 counts as supported video, which is the id that gets H.264 config parsing.
	 */
	public boolean isValidVideoCodec(int videoCodecId)
	{
		switch(videoCodecId)
		{
			case 7:
				return true;
		}
		
		return false;
	}

	/**
	 * Codec ids 10 and 2 count as supported audio, the ids that get AAC and MP3 handling.
	 */
	public boolean isValidAudioCodec(int audioCodecId)
	{
		switch(audioCodecId)
		{
			case 10:
				return true;
			case 2:
				return true;
		}
		
		return false;
	}
	
	/**
	 * Decides for one holder whether to buffer it, write it, or split the chunk. The
	 * pendingHolderSize argument is the caller's pending count, or 0 during a replay, and it feeds
	 * the maxSaveHolderSize checks.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean flushChunk, int pendingHolderSize)
	{
	    HandlerHolderResult result = new HandlerHolderResult();
	    
	    long timecode = holder.getTimecode();
	    long keyTimecode = holder.getTimecode();
	    int holderType = holder.getType();
	    long videoOffset = 0;
	    
	    if(holderType == 9)
	    {
	    	if(holder.getPacket() != null)
	    	{
	    		// The composition offset of a video packet is added only to keyTimecode, so chunk
	    		// boundaries follow presentation time while writes keep the decode timecode.
	    		videoOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
	    	}
	    }

	    if(chunkBreakOnPTS)
	    {
	    	keyTimecode += videoOffset;
	    }
	    
	    // For an audio group, this is the end of the whole group.
	    long timecodeEnd = timecode + holder.getDuration();
	    int holderCodec = holder.getCodec();
	    
	    // get codecs if not resolved yet
	    if (!codecsResolved)
	    {
	    	boolean waitForCodec = false;
	    	
	    	if (firstTimecode == -1)
	    	{
	    		firstTimecode = timecode;
	    	}
	    	
	    	// Once both ids are known, this holder is buffered and a flush is requested, so
	    	// handleHolder replays everything, now resolved, and writes it.
	    	if (videoCodecId != -1 && audioCodecId != -1)
	    	{
	    		codecsResolved = true;
	        	waitForCodec = true;
	        	result.addToPending = true;
	    		result.flushPending = true;
	    	}
	    	else
	    	{
	    		// save until we have both codecs or until we reach wait time 
	    		if (pendingHolderSize <= maxSaveHolderSize && (timecode - firstTimecode) <= waitForCodecTime)
	    		{
	    			waitForCodec = true;
		    		result.addToPending = true;
	    		}
	    		else
	    		{
		    		// On timeout, codecs are treated as resolved with whatever ids are known, and
		    		// the flush writes the buffer.
		    		codecsResolved = true;
		    		result.addToPending = true;
		    		result.flushPending = true;

		    		if (assumeStreamHasVideo && videoCodecId == -1)
		    		{
		    			videoCodecId = 7;
		    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.insert("", 243 / 63), FileChunk.getChars(23 - -45, ""), StringUtils.valueOf(streamId), FLVUtils.videoCodecToString(videoCodecId)));
		    		}
		    		waitForCodec = true;
	    		}	    				    		
	    	}

	    	if (waitForCodec)
	    	{
	    		// once resolved, log unsupported codecs and pick the chunk mode
	    		if (codecsResolved)
	    		{
			    	if (videoCodecId != -1 && !isValidVideoCodec(videoCodecId))
			    	{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.insert("", 45 - -38), FileChunk.getChars(-36 - -41, ""), StringUtils.valueOf(streamId), FLVUtils.videoCodecToString(videoCodecId)));
			    	}
	
			    	if (videoCodecId != -1 && isValidVideoCodec(videoCodecId) && audioCodecId != -1 && !isValidAudioCodec(audioCodecId))
			    	{
 						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.insert("", 39 * 53), Base64.insert("", 1034 / 155), StringUtils.valueOf(streamId), FLVUtils.videoCodecToString(videoCodecId)+FileChunk.getChars(25 + 112, "")+FLVUtils.audioCodecToString(audioCodecId)));
			    	}
			    	
			    	if (audioCodecId != -1 && !isValidAudioCodec(audioCodecId))
			    	{
 						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.insert("", -6 - -44), FileChunk.getChars(25 * 33, ""), StringUtils.valueOf(streamId), FLVUtils.audioCodecToString(audioCodecId)));
			    	}
			    	
			    	// audio only
			    	if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
			    	{
			    		chunkStartMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;	    		
			    		return result;
			    	}
			    	if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
			    	{
			    		chunkStartMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
			    		return result;
			    	}
	    		}
	    		// This holder is not written during this call; the replay triggered by
	    		// flushPending handles it.
	    		return result;
	    	}
	    }
	    
	    // if packet has invalid data then skip
    	if ((holderType == 8 && !isValidAudioCodec(holderCodec))
    			|| (holderType == 9 && (!isValidVideoCodec(holderCodec) || chunkStartMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3) ))
	    {
	    }
	    else
	    {	
	    	boolean startNewChunk = false;
	    	
	    	// Closes the chunk marked by the previous split, at this holder's timecode, and clears
	    	// all per-chunk state, so a new chunk and new codec info follow.
	    	if (endChunkPending)
	    	{
	    		endChunk(timecode);
	    		
	    		lastAudioEndTimecode = -1;
	    		
	    		chunkStartTimecode = -1;
	    		
	    		chunkFirstTimecode = -1;
	    		
	    		firstKeyTimecode = -1;
	    		nextChunkBoundary = -1;
	    		chunkStarted = false;
	    		
	    		audioCodecInfo = null;
	    		audioCodecInfoSent = false;

	    		videoCodecInfo = null;
	    		videoCodecInfoSent = false;
	    		
	    		chunkKeyCount = 0;
	    		
	    		endChunkPending = false;
	    	}
	    	
	    	if (chunkFirstTimecode == -1)
	    	{
	    		chunkFirstTimecode = timecode;
	    	}
    	
		    // Audio with video. A key frame that meets a break condition opens a split, and later
		    // video is held back until audio reaches the split point. That way audio before the
		    // key frame stays in the old chunk.
		    if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		    {
		    	boolean markKeyFrame = false;
		    	
		    	if (holderType == 9)
		    	{
		    		// During a split, video is held pending; a further key frame forces the split
		    		// at once.
		    		if (chunkStarted)
		    		{
			    		result.addToPending = true;
		    			markKeyFrame = holder.isKey();
		    		}
		    		else
		    		{
		    			if (holder.isKey())
		    			{
				    		boolean newChunk = false;
				    		MediaCodecInfoVideo currentVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
			    			if (currentVideoCodecInfo != null)
			    			{
			    				// A change of video codec info between key frames forces a new
			    				// chunk, while the first info seen is kept for the chunk.
			    				if (videoCodecInfo != null && !videoCodecInfo.equals(currentVideoCodecInfo))
			    				{
			    					newChunk = true;
			    				}
			    				if (videoCodecInfo == null)
		    					{
			    					videoCodecInfo = currentVideoCodecInfo;
		    					}
			    			}
			    			
			    			if (chunkBreakPending)
			    			{
			    				chunkBreakPending = false;
			    				newChunk = true;
			    			}
			    			chunkKeyCount++;
			    			
			    			if (firstKeyTimecode < 0)
			    			{
			    				firstKeyTimecode = keyTimecode;
			    				// Example: the first key at 20000 with a target of 10000 gives a
			    				// boundary of 30000. A chunkDurationTarget of zero makes this
			    				// division throw, and handleHolder catches and logs the exception.
			    				nextChunkBoundary = ((firstKeyTimecode/chunkDurationTarget)+1)*chunkDurationTarget;
			    			}
	
			    			// A break happens on a codec change or a reset, on too many key
			    			// frames, on a timecode going earlier than the chunk's first, or when
			    			// the key reaches the boundary.
			    			if (newChunk 
			    					|| chunkKeyCount > maxChunkKeyCount
			    					|| timecode < chunkFirstTimecode
			    					|| keyTimecode >= nextChunkBoundary
			    					)
			    			{
				    			chunkStartTimecode = timecode;

				    			chunkStarted = true;
			    				result.addToPending = true;
			    			}
		    			}		    					    			
		    		}
		    	}
		    	else if (holderType == 8)
		    	{
		    		if (audioCodecInfo == null)
		    		{
		    			audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
		    		}
		    		lastAudioEndTimecode = timecodeEnd;
		    	}
		    	
		    	// split the chunk once audio has caught up with the chunk start
		    	if (chunkStarted && 
		    			(pendingHolderSize > maxSaveHolderSize
		    				|| markKeyFrame
		    				|| lastAudioEndTimecode >= chunkStartTimecode
		    			))
		    	{
		    		startNewChunk = true;
		    		if (holderType == 8)
		    		{
		    			result.addToPending = true;
		    		}
		    	}
		    }
		    else if (isValidVideoCodec(videoCodecId))
		    {	
	    		if (holder.isKey())
	    		{
				    boolean newChunk = false;
				    MediaCodecInfoVideo currentVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
			    	if (currentVideoCodecInfo != null)
			    	{
			    		if (videoCodecInfo != null && !videoCodecInfo.equals(currentVideoCodecInfo))
			    		{
			    			newChunk = true;
			    		}
			    		if (videoCodecInfo == null)
			    		{
			    			videoCodecInfo = currentVideoCodecInfo;
			    		}
			    	}
			    			
			    	if (chunkBreakPending)
			    	{
			    		chunkBreakPending = false;
			    		newChunk = true;
			    	}
			    	chunkKeyCount++;	    			
			    			
			    	if (firstKeyTimecode < 0)
			    	{
			    		firstKeyTimecode = keyTimecode;
			    		nextChunkBoundary = ((firstKeyTimecode/chunkDurationTarget)+1)*chunkDurationTarget;
			    	}

			    	if (newChunk 
			    			|| chunkKeyCount > maxChunkKeyCount
			    			|| timecode < chunkFirstTimecode
			    			|| keyTimecode >= nextChunkBoundary
			    			)
			    	{
			    		chunkStartTimecode = timecode;
			    		chunkStarted = true;
			    		startNewChunk = true;
			    		result.addToPending = true;
				    }	    							
	    		}
		    }
		    else
		    {
		    	// No supported video: the split is based on duration alone. The holder that
		    	// triggers it is still written into the old chunk, and the next holder closes that
		    	// chunk.
		    	boolean newChunk = false;
		    	if(chunkBreakPending)
		    	{
		    		chunkBreakPending = false;
		    		newChunk = true;
		    	}
		    	
		    	// check if this packet is started before chunk start time. if so then split chunk
		    	// or check if we've reached the target chunk duration
		    	if(newChunk || (pendingHolderSize > maxSaveHolderSize
    					|| (timecodeEnd < chunkFirstTimecode|| (timecodeEnd - chunkFirstTimecode) >= chunkDurationTarget)))
		    	{
		    		startNewChunk=true;
		    	}
		    }
	    	
		    // Write path: the chunk is opened lazily at chunkFirstTimecode, codec info is sent
		    // once per chunk, and holders of a kind the writer does not packetize are left out.
		    if(!result.addToPending)
		    {
			    if (!startChunkSent)
			    {
			    	startChunk(chunkFirstTimecode);
			    	startChunkSent = true;
			    }
	
			    if (holder.getType() == 8 && audioCodecInfo == null)
			    {
		    		audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			    }
			    
			    if (audioCodecInfo != null && !audioCodecInfoSent)
			    {
			    	chunkWriter.setCodecInfoAudio(audioCodecInfo);
			    	audioCodecInfoSent = true;
			    }
	
			    if (videoCodecInfo != null && !videoCodecInfoSent)
			    {
			    	chunkWriter.setCodecInfoVideo(videoCodecInfo);
			    	videoCodecInfoSent = true;
			    }
			    
			    boolean isValidHolder = true;
			    switch(holder.getType())
			    {
			    	case 8:
			    		if(!chunkWriter.isPacketizeAudio())
			    		{
			    			isValidHolder = false;
			    		}
			    		break;
			    	case 9:
			    		if(!chunkWriter.isPacketizeVideo())
			    		{
			    			isValidHolder = false;
			    		}
			    		break;
			    	case 18:
			    		if(!chunkWriter.isPacketizeData())
			    		{
			    			isValidHolder = false;
			    		}
			    		break;
			    	default:
			    		break;
			    }
			    
			    if(isValidHolder)
			    {
			    	addHolderToChunk(holder);
			    }
		    }
		    
		    // A chunk is only marked for closing if one is open; the flush replays the pending
		    // holders into the next chunk.
		    if (startNewChunk)
		    {
		    	if (startChunkSent)
		    	{
		    		// the open chunk is ended when the next holder arrives
			    	endChunkPending = true;
			    	startChunkSent = false;
		    	}
		    	result.flushPending = true;
		    }
	    }
	    
	    return result;
	}

	/**
	 * These wrappers require chunkWriter to have been set by setChunkWriter.
	 */
	private final void startChunk(long timecode)
	{
		chunkWriter.startChunk(chunkStartMode, videoCodecId, audioCodecId, timecode);
	}
	
	private final void endChunk(long timecode)
	{
	    chunkWriter.endChunk(timecode);
	}

	private final void addHolderToChunk(CupertinoPacketHolder holder)
	{
	    chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Audio holders per group before a group is passed on; 1 or less sends each audio holder
	 * alone.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Codec wait limit, in the milliseconds used by packet timecodes.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Chunk length in milliseconds; it sets key-frame boundary multiples and the audio-only
	 * duration limit.
	 */
	public void setChunkDurationTarget(int chunkDuration)
	{
		this.chunkDurationTarget = chunkDuration;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}
	
	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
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
	 * Pending-holder cap for the codec wait, and the threshold that forces a split.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}
	
	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}
	
	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}
	
	/**
	 * For example, with 50 the 51st key frame in a chunk starts a new one.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}
	
	public int getPacketSortTime()
	{
		return packetSortTime;
	}
	
	/**
	 * Sorting window passed to the packet sorter; zero or less sends packets straight through.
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
	 * Chooses whether chunk boundaries compare key frames by presentation time (true) or by decode
	 * time.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}
	
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	/**
	 * Makes a codec-wait timeout with no video id assume video codec 7.
	 */
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}

}
