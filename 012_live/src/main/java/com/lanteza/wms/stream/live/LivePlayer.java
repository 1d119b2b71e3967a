/*
 * Streams the queued live packets of a source stream to one client, one pass per play call. When
 * playLen is zero, only the newest key frame is sent; otherwise every packet after the last
 * processed sequence number is forwarded. Each pass runs under the lock. It may wait for the
 * buffer to fill, picks a start point, sets a video filter and audio drop from how far
 * acknowledged writes lag, rebases timecodes and writes through packetOutput, which brackets a
 * call's output with burst markers. A switch queued by switchName is resolved within a pass and
 * completed by playAll. reset, resetNoLookup and close clear per-play state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Source of LiveTracker sequence numbers. Each new tracker pre-increments it, so the first
	 * tracker gets 1 and later ones are strictly larger, which lets trackerStartSeq tell older
	 * acknowledgements from current ones.
	 */
	protected long trackerSeqSource = 0; 

	/**
	 * The play wrapper. Nearly everything goes through its getParent() stream, whose client, name,
	 * properties, open state and message helpers this player uses.
	 */
	protected IMediaStreamPlay stream = null;
	/**
	 * Scratch buffer passed to every packetOutput call. checkWorkBuffer grows it to at least the
	 * client's send chunk size and never shrinks it.
	 */
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;

	/**
	 * Sequence number of the last queue packet processed. The next pass starts at index lastSeq -
	 * firstSeq + 1; -1 means start at the queue head.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet sent, subtracted from every later packet to form the
	 * outgoing timecode. It is -1 until the first packet and is forced to 0 when original
	 * timecodes are sent.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	/**
	 * sentPlayStart and sendPlayStop work as a pair. The first written packet sends play start and
	 * arms sendPlayStop, so a later play start first closes the previous play with a stop.
	 */
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	/**
	 * While true, video frames are skipped until a key frame arrives. It is set again after
	 * sequence gaps, under key-frame-only or no-video filtering, and when video is turned back on.
	 */
	protected boolean waitForKeyFrame = true;
	protected long lastTCOffset = 0;
	/**
	 * Video frame-type mask last chosen by throttling, where bit n allows frame type n+1. 0x07
	 * passes everything, 0x03 drops disposable frames, 0x01 keeps only key frames and 0x00 drops
	 * all video.
	 */
	protected int lastTCFilter = 0x07;
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Span in milliseconds of the instant-on start window. It is subtracted from the lag estimate
	 * so that media deliberately sent from behind live is not counted as delay.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * trackerSeq of the tracker that carried the first key frame. Acknowledgements from trackers
	 * numbered below it are ignored when lag is computed.
	 */
	protected long trackerStartSeq = -1;

	protected boolean sendStreamNotFound = true;
	/**
	 * When set, the first pass of a play sequence may hold back output until the queue covers the
	 * buffer time; see the check in playAllInternal.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	/**
	 * Wall-clock time of the first pass that started waiting for the buffer to fill, or -1 before
	 * that; reset re-arms it.
	 */
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper bound in milliseconds on the client buffer time the player waits to fill before
	 * sending.
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	/**
	 * Lag thresholds in milliseconds. Past each one the filter drops disposable frames, then all
	 * but key frames, then all video. Audio is dropped past behindDropAudio, which init defaults
	 * to the key-frame threshold.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;

	/**
	 * Receive flags captured when the first key frame was sent. Later passes compare them with the
	 * client's current choices to detect changes.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	protected double playStart = 0.0;
	protected double playLen = -1.0;
	protected int playTransition = 0;
	protected boolean playlistEnd = false;
	/**
	 * Set when a pass finds the queue empty. After that, instant-on start selection runs only if
	 * waitForBufferFill is also true.
	 */
	protected boolean bufferEmptyOnce = false;
	protected Object lock = new Object();

	/**
	 * Pending switch created by switchName. Each pass reads it once, and playAll clears it after
	 * the switch completes.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	
	protected boolean sendOriginalTimecodes = false;
	
	/**
	 * packetsSent counts packetOutput calls; startPacketsSent snapshots it at the start of each
	 * play call. Burst start therefore precedes a call's first packet, and burst end follows only
	 * calls that sent something.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	
	protected boolean referenceWrite = true;
	/**
	 * Ring of the last eight audio and video payload sizes plus their running total, whose average
	 * decides referenceWrite once enough samples exist.
	 */
	protected int avgPacketSizes[] = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;

	// Internal debug object for logging details about packet timecodes along with 
	// wall clock times.
	private class PacketTimecodeDebug {
		long videoWallStart = -1;
		long videoBaseTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
		long audioWallStart = -1;
		long audioBaseTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		long lastCallTime = -1;
	}

	// Controls whether the client is checked for burst capability.
	private boolean checkBurstCapable = true;

	/**
	 * Non-null only when the debug property is set or debug logging is enabled; every timing-log
	 * branch tests it.
	 */
	private PacketTimecodeDebug timecodeDebug = null;

	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Replacing the lock makes this player share its critical section with whatever object is
	 * passed. close, the reset paths and both send passes synchronize on the current value.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * True only when the stream has a client whose version test returns a non-negative result. The
	 * result gates the enhanced-seek marker packets around codec config and key frames.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			return client.testFlashVersion(new int[]{ }) >= 0;
		}
		return false;
	}

	/**
	 * Same client version test, deciding whether burst start and end markers are written. Play
	 * passes re-evaluate it only while checkBurstCapable is true.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			return client.testFlashVersion(new int[]{ }) >= 0;
		}
		return false;
	}

	/**
	 * Writes the stream's burst-start bytes straight to the output, outside packet counting. Write
	 * exceptions are caught and ignored, so the caller sees no error.
	 */
	protected void sendBurstStart(OutputStream outStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstStartStop = stream.getBurstStartStop(true);
			try
			{
				outStream.write(burstStartStop);
			}
			catch (Exception e)
			{
				// noop
			}
		}
	}
	
	/**
	 * Mirror of sendBurstStart with the end marker. The play methods call it once per call, and
	 * only when packetsSent moved.
	 */
	protected void sendBurstEnd(OutputStream outStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstStartStop = stream.getBurstStartStop(false);
			try
			{
				outStream.write(burstStartStop);
			}
			catch (Exception e)
			{
				// noop
			}
		}
	}

	/**
	 * Every packet write goes through here. When nothing has been sent yet in the current play
	 * call, the burst-start marker goes out first. The packet is then counted and written with the
	 * current referenceWrite choice, and the byte count it returns is added to the caller's
	 * writeLen.
	 */
	protected int packetOutput(OutputStream outStream, IMediaStream stream, AMFPacket amfpacket, long timeCode, AMFObj amfObj, byte[] workBuffer, int sendChunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(outStream, stream);
		
		packetsSent++;

		return StreamUtils.packetOutput(outStream, stream, amfpacket, timeCode, amfObj, workBuffer, sendChunkSize, referenceWrite);
	}

	/**
	 * Writes a switch transition at one timecode: an empty audio packet, a codec-7 video end
	 * header, play status 1 and a play start, another empty audio packet, then the optional data
	 * and video packets. Counters grow in the same slots as in playAllInternal, and the total
	 * bytes written are returned.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters, long timeCode, byte frameType, AMFPacket dataPacket, AMFPacket audioObjTerminatorPacket, AMFPacket amfpacket)
	{
		int writeLen = 0;
		int sendChunkSize = ((Client) stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		// A zero-length audio packet. It raises the audio packet count without adding bytes, and
		// the audio AMFObj is marked new afterwards.
		AMFPacket audioObjTerminator = new AMFPacket(8, stream.getSrc(), 0);
		if (audioObjTerminator != null)
		{
			counters[0] += 0;
			counters[1]++;
			writeLen += packetOutput(outStream, stream, audioObjTerminator, timeCode, audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true);
		}

		AMFPacket audioHeaderObjTerminator = null;
		// codec id 7 is H.264
		if ((frameType & 0x0f) == 7)
		{
			audioHeaderObjTerminator = new AMFPacket(9, stream.getSrc(), 5);
			if (audioHeaderObjTerminator != null)
			{
				byte[] data = new byte[5];
	            // Example: for codec 7 the first byte is 16 + 7 = 0x17, meaning frame type 1 and
	            // codec 7, followed by 2 and three zero bytes.
	            data[0] = (byte)(16 + ((byte)(frameType & 0x0f)));
	            data[1] = 2;
	            data[2] = 0;
	            data[3] = 0;
	            data[4] = 0;

	            audioHeaderObjTerminator.addData(data, 0, data.length);
			}
		}

		if (audioHeaderObjTerminator != null)
		{
			counters[2] += audioHeaderObjTerminator.getSize();
			counters[3]++;
			writeLen += packetOutput(outStream, stream, audioHeaderObjTerminator, timeCode, videoObj, workBuffer, sendChunkSize);
			videoObj.setNew(true);
		}

		// Status code 1 and then a play start with both flags true announce the new stream before
		// its media follows.
		writeLen += stream.sendPlayStatus(outStream, timeCode, 1, 0.0, 0.0);
		writeLen += stream.sendPlayStart(outStream, stream.getName(), true, true, timeCode, null);

		if (audioObjTerminator != null)
		{
			counters[0] += 0;
			counters[1]++;

			writeLen += packetOutput(outStream, stream, audioObjTerminator, timeCode, audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true);
		}

		if (dataPacket != null)
		{
			// Ahead of the data packet, a type-18 message built by createSeekMessage is sent with
			// a one-entry body at the same timecode.
			ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			respFunc.createSeekMessage(FileChunk.getChars(62 + 104, ""));
			respFunc.setSrc(stream.getSrc());
			respFunc.setType(18);
			respFunc.setTimecode(timeCode);
			AMFDataObj mediaDesc = new AMFDataObj();
			mediaDesc.put(FileChunk.getChars(38 - 35, ""), new AMFDataItem(FileChunk.getChars(-37 - -42, "")));
			respFunc.addBody(mediaDesc);
			writeLen += respFunc.write(outStream, true, sendChunkSize);

			writeLen += packetOutput(outStream, stream, dataPacket, timeCode, dataObj, workBuffer, sendChunkSize);
		}

		if (amfpacket != null)
		{
			// The first byte of a video packet holds the frame type in its high nibble and the
			// codec id in its low nibble. Only codec 7 gets the rebuilt header and, with enhanced
			// seek, markers around it.
			byte frameData = (byte)amfpacket.getFirstByte();
			AMFPacket videoHeaderObj = null;
			if ((frameData & 0x0f) == 7)
			{
				videoHeaderObj = new AMFPacket(9, stream.getSrc(), 5);
				if (videoHeaderObj != null)
				{
					byte[] data = new byte[5];
		            data[0] = (byte)(16 + ((byte)(frameData & 0x0f)));
		            data[1] = 2;
		            data[2] = 0;
		            data[3] = 0;
		            data[4] = 0;
		            videoHeaderObj.addData(data, 0, data.length);
				}
			}

	        // Output order is start marker, header, frame, end marker, so the header and frame sit
	        // between the two markers.
	        if (isEnhancedSeekCapable && null != videoHeaderObj)
	            writeLen += packetOutput(outStream, stream, getEnhanceSeekPacket(stream, frameData, true), timeCode, videoObj, workBuffer, sendChunkSize);

			if (videoHeaderObj != null)
			{
				counters[2] += videoHeaderObj.getSize();
				counters[3]++;

				writeLen += packetOutput(outStream, stream, videoHeaderObj, timeCode, videoObj, workBuffer, sendChunkSize);
			}

			counters[2] += amfpacket.getSize();
			counters[3]++;

			writeLen += packetOutput(outStream, stream, amfpacket, timeCode, videoObj, workBuffer, sendChunkSize);

		    if (isEnhancedSeekCapable && null != videoHeaderObj)
		        writeLen += packetOutput(outStream, stream, getEnhanceSeekPacket(stream, frameData, false), timeCode, videoObj, workBuffer, sendChunkSize);

		    if (audioObjTerminatorPacket != null)
				writeLen += packetOutput(outStream, stream, audioObjTerminatorPacket, timeCode, videoObj, workBuffer, sendChunkSize);
		}

		return writeLen;
	}
	
	/**
	 * Reads per-player tuning from the parent stream's properties. Each getter uses the field's
	 * current value as its fallback, and without properties only the debug flag changes. The
	 * values read here govern every later play pass.
	 */
	public void init(IMediaStream stream, MediaStreamMap map)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		
		isDebugLog = (WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled());
		
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(FileChunk.getChars(33 * 51, ""), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(FileChunk.getChars(49 * 45, ""), instantOn);
			instantOnBufferTime = props.getPropertyInt(Base64.insert("", 27 + 107), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(FileChunk.getChars(305 / 66, ""), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(FileChunk.getChars(683 / 161, ""), waitForBufferKeyFrame);
			
			behindDropDFrames = props.getPropertyInt(Base64.insert("", 8 - 7), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(FileChunk.getChars(28 + 118, ""), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(Base64.insert("", 46 - -21), behindDropKFrames);

			// The audio threshold first takes the key-frame threshold, so its own property is
			// optional. Example: with a key-frame threshold of 3000 and no audio property, audio
			// is dropped past 3000 ms of lag.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(FileChunk.getChars(41 * 15, ""), behindDropAudio);
			
			maximumLiveLatency = props.getPropertyInt(FileChunk.getChars(23 + 14, ""), maximumLiveLatency);
			
			sendOriginalTimecodes = props.getPropertyBoolean(FileChunk.getChars(3 * 33, ""), sendOriginalTimecodes);

			// The threshold feeds the size averaging at the end of playAllInternal. The boolean
			// sets the referenceWrite value used until more than 16 sizes have been sampled.
			referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.insert("", 87 + 91), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(FileChunk.getChars(-3 - 53, ""), referenceWrite);

			checkBurstCapable = props.getPropertyBoolean(Base64.insert("", 507 / 97), checkBurstCapable);

			// Timing logs turn on through this property or whenever debug logging is enabled.
			if (props.getPropertyBoolean(Base64.insert("", 39 + 81), false) || isDebugLog)
				timecodeDebug = new PacketTimecodeDebug();
		}
	}

	/**
	 * Maps the frame-type bits (0x30) of a video first byte to a mask bit: frame types 1, 2 and 3
	 * select bits 0, 1 and 2. Example: 0x27 has type 2, so it passes mask 0x03 but not 0x01.
	 */
	protected boolean testVideoFrame(int mask, int value)
	{
		return (mask & (1 << (((value & 0x30) >> 4) - 1))) != 0;
	}
	
	/**
	 * Reallocates only when the buffer is missing or smaller than the chunk size. Example: after a
	 * 4096-byte allocation, a later size of 128 keeps that buffer, while 8192 replaces it.
	 */
	protected void checkWorkBuffer(int sendChunkSize)
	{
		boolean addBuffer = false;

		if (workBuffer == null)
		{
			addBuffer = true;
		}
		else if (workBuffer.length < sendChunkSize)
		{
			addBuffer = true;
		}

		if (addBuffer)
			workBuffer = new byte[sendChunkSize];
	}
	
	/**
	 * Builds a two-byte video packet. Its first byte puts 5 in the high nibble and the frame's
	 * codec id in the low nibble; its second byte is 0 for start and 1 for end. For codec 7 that
	 * gives 0x57 followed by 0 or 1.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int frameData, boolean isStart)
	{
		AMFPacket videoObjHeaderTerminator = new AMFPacket(9, stream.getSrc(), 2);
		byte[] data = new byte[2];
		data[0] = (byte)(0x50 | ((byte)(frameData & 0x0f)));
		data[1] = (byte)(isStart?0:1);
		videoObjHeaderTerminator.addData(data, 0, data.length);
		return videoObjHeaderTerminator;
	}

	/**
	 * Handles playLen of zero by sending the stream's newest key frame once, at timecode 0. Play
	 * start, metadata, codec config and enhanced-seek markers come around it, then an empty audio
	 * packet, the codec-7 end header, play status 2 and a play stop. playlistEnd is set once a key
	 * frame exists, so later calls return 0. If no key frame exists yet, nothing is sent and the
	 * next call tries again.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		int writeLen = 0;

		if (!this.stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;

		// Snapshot used by packetOutput and by the check at the end of this call to bracket the
		// call's packets with burst markers.
		startPacketsSent = packetsSent;
		
		synchronized(lock)
		{			
			int sendChunkSize = ((Client) this.stream.getParent().getClient()).getSendChunkSize();
			checkWorkBuffer(sendChunkSize);

			// Unlike playAllInternal, which checks client capabilities once per play sequence,
			// this path re-reads them on every call.
			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
	
			if (checkBurstCapable)
				isBurstCapable = isBurstCapable(this.stream.getParent()); 
				
			AMFPacket lastKeyFrameObj = getLastKeyFrame(stream);
			if (lastKeyFrameObj != null)
			{
				long timeCode = 0;

				int videoCodec = FLVUtils.getVideoCodec(lastKeyFrameObj.getFirstByte());

				// Play start goes out once per play sequence. A pending play stop from an earlier
				// sequence is written first, so starts and stops stay paired.
				if (!sentPlayStart)
				{
					if (sendPlayStop)
					{
						writeLen += this.stream.getParent().sendPlayStop(outStream, timeCode, this.stream.getParent().getName());
						sendPlayStop = false;
					}
					
					writeLen += this.stream.getParent().sendLivePlayStart(outStream, this.stream.getParent().getName(), timeCode, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;

					this.stream.getParent().setSendPlayStopLogEvent(true);

					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 528 / 170), new Long(0L));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.insert("", 57 * 63), "", 200, this.stream.getParent().getName());
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);
				}

				// sendFirstKeyFrame is cleared at the end of this block, so metadata, the key
				// frame and the stop messages are written only once per reset.
				if (sendFirstKeyFrame)
				{
					IMediaStreamMetaDataProvider mdProvider = stream.getMetaDataProvider();
					if (mdProvider != null)
					{
						List<AMFPacket> dataList = new ArrayList<AMFPacket>();
						mdProvider.onStreamStart(dataList, 0);
						if (dataList.size() > 0)
						{
							ResponseFunction respFunc = null;
							respFunc = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							respFunc.createSeekMessage(FileChunk.getChars(65 + 21, ""));
							respFunc.setSrc(this.stream.getParent().getSrc());
							respFunc.setType(18);
							respFunc.setTimecode(timeCode);
							AMFDataObj mediaDesc = new AMFDataObj();
							mediaDesc.put(FileChunk.getChars(94 + 97, ""), new AMFDataItem(FileChunk.getChars(49 * 15, "")));
							respFunc.addBody(mediaDesc);
							writeLen += respFunc.write(outStream, true, sendChunkSize);

							int tmpLen = dataList.size();
							for (int i = 0; i < tmpLen; i++)
							{
								writeLen += packetOutput(outStream, this.stream.getParent(), dataList.get(i), timeCode, dataObj, workBuffer, sendChunkSize);
							}
						}
					}

					boolean sentVideoCodecConfig = false;
					if (sendFirstVideoFrame)
					{
						// The codec config for the key frame's absolute timecode goes out before
						// the frame. sendFirstVideoFrame stays cleared even when no config was
						// found.
						AMFPacket sendVideoConfigPacket = stream.getVideoCodecConfigPacket(lastKeyFrameObj.getAbsTimecode());
						if (sendVideoConfigPacket != null)
						{
							writeLen += packetOutput(outStream, this.stream.getParent(), sendVideoConfigPacket, timeCode, videoObj, workBuffer, sendChunkSize);
						}
						sendFirstVideoFrame = false;
						sentVideoCodecConfig = true;
					}
					

					if (sentVideoCodecConfig && isEnhancedSeekCapable)
						writeLen += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastKeyFrameObj.getFirstByte(), true), timeCode, videoObj, workBuffer, sendChunkSize);
					
					counters[2] += lastKeyFrameObj.getSize();
					counters[3]++;

					writeLen += packetOutput(outStream, this.stream.getParent(), lastKeyFrameObj, timeCode, videoObj, workBuffer, sendChunkSize);

					if (sentVideoCodecConfig && isEnhancedSeekCapable)
						writeLen += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastKeyFrameObj.getFirstByte(), false), timeCode, videoObj, workBuffer, sendChunkSize);

					AMFPacket audioObjTerminator = new AMFPacket(8, stream.getSrc(), 0);
					if (audioObjTerminator != null)
					{
						counters[0] += 0;
						counters[1]++;
						writeLen += packetOutput(outStream, this.stream.getParent(), audioObjTerminator, timeCode, audioObj, workBuffer, sendChunkSize);
						audioObj.setNew(true);
					}

					// codec id 7 is H.264
					if (videoCodec == 7)
					{
						// Five-byte codec-7 header: 23 is 0x17 (frame type 1, codec 7), followed
						// by 2 and three zero bytes. It counts as 5 video bytes.
						AMFPacket audioObjHeaderTerminator = new AMFPacket(9, stream.getSrc(), 5);
						if (audioObjHeaderTerminator != null)
						{
							counters[2] += 5;
							counters[3]++;

				            byte[] data = new byte[5];
				            data[0] = 23;
				            data[1] = 2;
				            data[2] = 0;
				            data[3] = 0;
				            data[4] = 0;
				            audioObjHeaderTerminator.addData(data, 0, data.length);

							writeLen += packetOutput(outStream, this.stream.getParent(), audioObjHeaderTerminator, timeCode, videoObj, workBuffer, sendChunkSize);
						}
					}

					// The stop log event and stop notification fire only while play start has them
					// armed, and this clears the flag so they fire once.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.getChars(-10 - 40, ""), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}

					writeLen += this.stream.getParent().sendPlayStatus(outStream, timeCode, 2, 0.0, 0.0);
					writeLen += this.stream.getParent().sendPlayStop(outStream, timeCode, this.stream.getParent().getName());

					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}
				playlistEnd = true;
			}
		}
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outStream, this.stream.getParent());
		return writeLen;
	}

	/**
	 * Overridable hooks that choose which queue, key frame and last packet the player reads.
	 * playAllInternal also reads the key frame straight from the stream when checking buffer fill.
	 */
	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}

	/**
	 * Scans from the newest packet back and returns the newest audio timecode at index 0 and video
	 * at index 1, each -1 when absent, stopping once both are found. Example: a list ending with
	 * video 900 after audio 880 returns {880, 900} after two packets.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> listPackets)
	{
		long[] timecodes = new long[2];
		timecodes[0] = -1;
		timecodes[1] = -1;
		for (int i = listPackets.size() - 1; i >= 0; i--)
		{
			AMFPacket packet = listPackets.get(i);
			int type = packet.getType();
			long tc = packet.getAbsTimecode();
			if (type == 8)
			{
				if (timecodes[0] == -1)
					timecodes[0] = tc;
			}
			else if (type == 9)
			{
				if (timecodes[1] == -1)
					timecodes[1] = tc;
			}
			if ((timecodes[0] >= 0) && (timecodes[1] >= 0))
				break;
		}
		return timecodes;
	}
	
	/**
	 * Runs one pass on the current stream. If that pass reached the switch point, it completes the
	 * switch, runs a second pass on the new stream in the same call and then closes the burst.
	 */
	protected int playAll(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		startPacketsSent = packetsSent;
		int writeLen = playAllInternal(stream, outStream, audioObj, videoObj, dataObj, counters);

		IMediaStream streamSwitch = null;

		LivePlayerSwitch liveSwitchCurrent = liveSwitch.get();
		
		if ((liveSwitchCurrent != null) && (liveSwitchCurrent.switchTimecodeFound))
		{
			// Arming sendPlaySwitch and both first-frame flags makes the next written packet carry
			// a play-switch message, the new stream's metadata and fresh codec config.
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			// The stored key-frame sequence is one below the key frame, so the next pass starts
			// exactly at that frame (start index = lastSeq - firstSeq + 1).
			lastSeq = liveSwitchCurrent.switchVideoKeyFrameSeq;
			((MediaStream) this.stream.getParent()).setJustName(liveSwitchCurrent.getName());
			streamSwitch = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			this.stream.getParent().getPlayer().switchPlay();
			liveSwitch.set(null);
		}

		if (streamSwitch != null)
			writeLen += playAllInternal(streamSwitch, outStream, audioObj, videoObj, dataObj, counters);

		if (startPacketsSent != packetsSent)
			sendBurstEnd(outStream, this.stream.getParent());
		return writeLen;
	}

	protected int playAllInternal(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		int writeLen = 0;

		if (!this.stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;

		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;

		// Audio, video and frame-rate preferences are read together under the parent stream's
		// monitor, so one pass uses a consistent set.
		synchronized(this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}

		long streamStart = System.currentTimeMillis();

		// Logs the wall-clock time since the previous pass; on the first pass this is 0.
		if(timecodeDebug != null) {
			long timeSinceLastCall = 0;
			if (timecodeDebug.lastCallTime >= 0)
				timeSinceLastCall = streamStart - timecodeDebug.lastCallTime;
			timecodeDebug.lastCallTime = streamStart;
			String strMsg = FileChunk.getChars(5 * 57, "") + this.stream.getParent().getContextStr() + Base64.insert("", 63 * 11) + timeSinceLastCall;
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(strMsg);
			else
				WMSLoggerFactory.getLogger(null).info(strMsg);
		}

		synchronized(lock)
		{
			// Read once, so the whole pass works with a single switch object even if switchName
			// replaces it meanwhile.
			LivePlayerSwitch liveSwitchCurrent = liveSwitch.get();

			int sendChunkSize;
			List playPackets = getPlayPackets(stream);
			AMFPacket lastKeyFrameObj = stream.getLastKeyFrame();

			// Client capabilities are checked once per play sequence. A client reporting live
			// repeater capabilities forces original timecodes.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());

				if (checkBurstCapable)
					isBurstCapable = isBurstCapable(this.stream.getParent());

				IClient client = this.stream.getParent().getClient();
				if ((client != null)
						&& (client.getLiveRepeaterCapabilities() > 0))
					sendOriginalTimecodes = true;
				
				checkStreamProperties = false;
			}

			Client client = ((Client) this.stream.getParent().getClient());
			sendChunkSize = client.getSendChunkSize();

			// Filters start fully open and change only when a usable acknowledgement exists.
			// Otherwise this pass sends everything and lastTCDiff stays 0.
			int newVideoFilter = 0x07;
			int newAudioFilter = 0x07;

			long lastTCDiff = 0;

			AMFPacket burstLastKeyFrameObj = null;
			LiveTracker liveTracker = null;
			ClientWriteListener writeListener = client.getWriteListener();
			// Key under which this stream's trackers are stored in, and read back from, the
			// client's response trackers.
			String fullSrc = Base64.insert("", 38 - 16) + this.stream.getParent().getSrc();

			int playPacketsSize = playPackets.size();
			// Leaving packetBlock early skips sending but still runs the size averaging, the debug
			// logging and the tracker bookkeeping below.
			packetBlock:
			{
				if (playPacketsSize == 0)
				{
					bufferEmptyOnce = true;
				}
				else
				{
					AMFPacket firstObj = (AMFPacket) playPackets.get(0);

					// Until the first key frame is sent, the pass holds off while the queue spans
					// less than bufferTime. Example: min(2000, 8000) gives 2000, so a queue from
					// 1000 to 2500 (1500 ms) waits. Once 2000 ms of wall time have passed since
					// waiting began, waiting ends unless waitForBufferKeyFrame is set.
					if ((waitForBufferFill) && (sendFirstKeyFrame))
					{
						boolean playStarted = true;
						long bufferTime = Math.min((long) this.stream.getParent().getBufferTime(), maximumLiveLatency);

						if (waitForBufferFillStarTime == -1)
						{
							waitForBufferFillStarTime = streamStart;
						}
						else if (((streamStart - waitForBufferFillStarTime) > bufferTime)
								&& (!waitForBufferKeyFrame))
						{
							playStarted = false;
						}

						if ((playStarted) && (bufferTime > 0))
						{
							AMFPacket lastObj = (AMFPacket) playPackets.get(playPacketsSize - 1);
							if ((lastObj.getAbsTimecode() - firstObj.getAbsTimecode()) < bufferTime)
							{
								break packetBlock;
							}

							// With waitForBufferKeyFrame set and no key frame known, more than two
							// queued video packets keep the pass waiting.
							if ((waitForBufferKeyFrame) && (lastKeyFrameObj == null))
							{
								int count = 0;
								for (int i = 0; i < playPacketsSize; i++)
								{
									AMFPacket playObj = (AMFPacket) playPackets.get(i);
									if (playObj.getType() == 9)
										count++;
									if (count > 2)
										break;
								}
								if (count > 2)
									break packetBlock;
							}
						}
					}

					long firstSeq = firstObj.getSeq();

					// Example: firstSeq 100 and lastSeq 104 give packetStart 5. A lastSeq older
					// than the queue gives a negative value, clamped to 0, and a lastSeq at or
					// past the newest packet sends nothing.
					int packetStart = (lastSeq == -1) ? 0 : (int)(lastSeq - firstSeq + 1);

					if (packetStart < 0)
						packetStart = 0;

					if (packetStart < playPacketsSize)
					{
						// Instant-on runs only before the first key frame is sent. It walks back
						// from the newest packet so that sending starts about one stream buffer
						// time behind live instead of at the queue head.
						if ((!bufferEmptyOnce || waitForBufferFill) && 
								((instantOn) && (sendFirstKeyFrame)))
						{
							long lastTimeCode = -1;
							int instantStart = playPacketsSize - 1;
							int instantEnd = -1;
							trackerBufferTime = 0;
							long streamBufferTime = this.stream.getParent().getBufferTime();
							
							// lastTimeCode is the newest audio or video timecode, and instantEnd
							// is the first packet found going back that is more than
							// streamBufferTime older. Example: newest 10000 and buffer 3000; a
							// packet at 6900 (3100 older) becomes instantEnd, and
							// trackerBufferTime ends as 3100.
							while (instantStart >= 0)
							{
								AMFPacket playObj = (AMFPacket) playPackets.get(instantStart);
								int type = playObj.getType();
								if ((type == 9)
										|| (type == 8))
								{
									long tcObj = playObj.getAbsTimecode();

									if (lastTimeCode == -1)
									{
										lastTimeCode = tcObj;
									}
									else
									{
										if ((instantEnd == -1))
											trackerBufferTime = lastTimeCode - tcObj;

										if ((instantEnd == -1)
												&& ((lastTimeCode - tcObj) > streamBufferTime))
											instantEnd = instantStart;
									}

									if (type == 9)
									{
										boolean videoKeyFrame = FLVUtils.isVideoKeyFrame(playObj);
										// With enhanced seek, the scan continues past instantEnd
										// to the next earlier key frame. When instantOnBufferTime
										// is positive it goes further back, until that key frame
										// is at least instantOnBufferTime older than the newest
										// packet. Without enhanced seek, the oldest key frame seen
										// down to instantEnd is kept and the scan stops at
										// instantEnd.
										if (isEnhancedSeekCapable)
										{
											if ((instantEnd != -1)
													&& (videoKeyFrame))
											{
												burstLastKeyFrameObj = playObj;
												if ((instantOnBufferTime <= 0)
														|| ((lastTimeCode - tcObj) >= instantOnBufferTime))
													break;
											}
										}
										else if (videoKeyFrame)
										{
											burstLastKeyFrameObj = playObj;
										}
									}

									if ((!isEnhancedSeekCapable)
											&& (instantEnd != -1))
										break;
								}
								instantStart--;
							}
							// When no packet is old enough, sending starts at the queue head.
							packetStart = (instantEnd < 0) ? 0 : instantEnd;
						}

						// A restart at index 0 whose first packet does not follow lastSeq means
						// packets were missed, so video waits for the next key frame.
						if (packetStart == 0
								&& lastSeq != -1
								&& ((
										(AMFPacket) playPackets.get(packetStart)
										).getSeq() != (lastSeq + 1)))
						    waitForKeyFrame = true;

						// Lag estimate: the timecode range of the last acknowledged tracker is
						// interpolated by bytes sent over its size. Example: range 1000 to 2000
						// with 300 of 600 bytes sent gives 1500. With a last sent timecode of 5000
						// and trackerBufferTime 0, the lag is 3500, which under the default
						// thresholds drops audio and all video.
						ClientResponseTracker lastTracker = writeListener.getLastTracker();
						LiveTracker tracker = (lastTracker == null) ? null : (LiveTracker)lastTracker.getInfo(fullSrc);
						if ((tracker != null)
								&& (lastSentLiveTracker != null)
							&& (tracker.trackerSeq >= trackerStartSeq))
						{
							long totalPbWritten = lastTracker.getSent();
							long totalPbLen = lastTracker.getSize();
							long trackerTC = tracker.firstTC + (tracker.lastTC - tracker.firstTC) * totalPbWritten / totalPbLen; 
							newVideoFilter = 0x07;
							newAudioFilter = 0x07;

							lastTCDiff = lastSentLiveTracker.lastTC - trackerTC - trackerBufferTime;
							if (!disableLowBandwidthThrottling)
							{
								if (lastTCDiff > behindDropAudio)
									newAudioFilter = 0x00;
								if (lastTCDiff > behindDropKFrames)
									newVideoFilter = 0x00;
								else if (lastTCDiff > behindDropPFrames)
									newVideoFilter = 0x01;
								else if (lastTCDiff > behindDropDFrames)
									newVideoFilter = 0x03;
							}

							if (lastTCFilter != newVideoFilter)
							{
								WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.getChars(508 / 103, "") + fullSrc + Base64.insert("", 33 - 42) + lastTCFilter + "" + newVideoFilter
										+ Base64.insert("", -16 - 14) + lastTCDiff
										+ Base64.insert("", 1248 / 197) + lastSentLiveTracker.lastTC
										+ Base64.insert("", 418 / 61) + tracker.lastTC
										+ FileChunk.getChars(37 * 49, "") + trackerBufferTime
										+ FileChunk.getChars(39 * 23, "") + lastTC);
							}

							lastTCFilter = newVideoFilter;
						}

						// Exposed through getLastTimecodeOffset; it is 0 whenever no
						// acknowledgement was usable in this pass.
						lastTCOffset = lastTCDiff;

						// receiveVideoFPS of -2 drops disposable frames and -3 keeps key frames
						// only; both only tighten an open filter. -3 also makes video wait for the
						// next key frame.
						if (receiveVideoFPS < -1)
						{
							if ((receiveVideoFPS == -2) && (newVideoFilter == 7))
								newVideoFilter = 3;
							else if ((receiveVideoFPS == -3) && ((newVideoFilter == 7) || (newVideoFilter == 3)))
							{
								newVideoFilter = 1;
								waitForKeyFrame = true;
							}
						}
						// Offsets between the two streams of up to 300 ms are treated as aligned.
						int switchTimecodeMax = 300;
						if (liveSwitchCurrent != null)
						{
							IMediaStream streamSwitch = this.stream.getParent().getStreams().getStream(liveSwitchCurrent.getName());
							List switchList = null;

							if (streamSwitch != null)
								switchList = streamSwitch.getPlayPackets();

							// switchMode -1 means undecided. Transition 12 forces mode 1;
							// otherwise the newest audio and video timecodes of both queues are
							// compared, and the difference with the smaller magnitude becomes the
							// offset. Example: differences of 5000 (video) and 5020 (audio) give
							// offset 5000, above 300, so mode 1 keeps it, while a 120 ms offset
							// gives mode 0 and offset 0. A missing or empty target queue gives
							// mode 1 with offset 0.
							if (liveSwitchCurrent.switchMode == -1)
							{
								if (liveSwitchCurrent.getPlayerTransition() == 12)
									liveSwitchCurrent.switchMode = 1;

								long switchTimecodeOffset = 0;
								if (liveSwitchCurrent.switchMode == -1)
								{
									int switchMode = 1;
									if ((switchList != null) && (switchList.size() > 0))
									{
										long[] timecodes = getLastPacketTimecodes(playPackets);
										long[] switchTimecodes = getLastPacketTimecodes(switchList);

										long audioDiff = -1;
										boolean hasAudio = false;
										long videoDiff = -1;
										boolean hasVideo = false;

										if ((timecodes[0] >= 0) && (switchTimecodes[0] >= 0))
										{
											audioDiff = switchTimecodes[0] - timecodes[0];
											hasAudio = true;
										}

										if ((timecodes[1] >= 0) && (switchTimecodes[1] >= 0))
										{
											videoDiff = switchTimecodes[1] - timecodes[1];
											hasVideo = true;
										}
										if ((hasAudio) && (hasVideo))
										{
											switchTimecodeOffset = Math.abs(videoDiff) < Math.abs(audioDiff) ? videoDiff : audioDiff;
										}
										else
										{
											if (hasVideo)
												switchTimecodeOffset = videoDiff;
											else
												switchTimecodeOffset = audioDiff;
										}
										if (Math.abs(switchTimecodeOffset) > switchTimecodeMax)
											switchMode = 1;
										else {
											switchMode = 0;
										}
									}
									liveSwitchCurrent.switchMode = switchMode;
								}
								if (liveSwitchCurrent.switchMode != -1) 
								{
									switch (liveSwitchCurrent.switchMode)
									{
									case 1: 
										liveSwitchCurrent.switchTimecodeOffset = switchTimecodeOffset;
										break;
									case 0: 
										liveSwitchCurrent.switchTimecodeOffset = 0L;
										break;
									}
								}
							}
							// Picks where to look in the target queue. timecodeMax is the larger
							// of the audio and video spans still to be sent from this queue. The
							// scan walks back from the target's newest packet until audio or video
							// covers that span, falling back to the target's first packet.
							if ((liveSwitchCurrent.lastSeq == -1L) && (switchList != null))
							{
								int switchPacketStartSeq = switchList.size();
								if (switchPacketStartSeq > 0)
								{
									long audioFirstTC = -1L;
									long audioLastTC = -1L;
									long videoFirstTC = -1L;
									long videoLastTC = -1L;
									for (int index = packetStart; index < playPacketsSize; index++)
									{
										AMFPacket seekObj = (AMFPacket)playPackets.get(index);
										int seekType = seekObj.getType();
										long seekTC = seekObj.getAbsTimecode();
										if (seekType == 8)
										{
											if (audioFirstTC == -1L)
												audioFirstTC = seekTC;
											audioLastTC = seekTC;
										}
										else if (seekType == 9)
										{
											if (videoFirstTC == -1L)
												videoFirstTC = seekTC;
											videoLastTC = seekTC;
										}
									}
									long timecodeMax = Math.max(videoLastTC - videoFirstTC, audioLastTC - audioFirstTC);
									long seekObjLast1 = -1L;
									long seekObjLast2 = -1L;
									int seekIndexSeek = -1;
									for (int index = switchPacketStartSeq - 1; index >= 0; index--)
									{
										AMFPacket seekObjLast = (AMFPacket)switchList.get(index);
										int seekType = seekObjLast.getType();
										long seekTC = seekObjLast.getAbsTimecode();
										if (seekType == 8)
										{
											if (seekObjLast1 == -1L)
											{
												seekObjLast1 = seekTC;
											}
											else if (seekObjLast1 - seekTC >= timecodeMax)
											{
												seekIndexSeek = index;
												break;
											}
										}
										else if (seekType == 9)
										{
											if (seekObjLast2 == -1L)
											{
												seekObjLast2 = seekTC;
											}
											else if (seekObjLast2 - seekTC >= timecodeMax)
											{
												seekIndexSeek = index;
												break;
											}
										}
									}
									if (seekIndexSeek < 0)
										seekIndexSeek = 0;
									AMFPacket seekObjSeek = (AMFPacket)switchList.get(seekIndexSeek);
									long seekSeqSeek = seekObjSeek.getSeq();
									
									liveSwitchCurrent.lastSeq = seekSeqSeek;
								}
							}

							// From just after that point the target queue is scanned to its end.
							// The last video key frame found sets switchVideoKeyFrameSeq to one
							// below its sequence and switchTimecodeTarget to its timecode plus the
							// offset. lastSeq advances as it goes, so a later pass resumes the
							// scan where this one stopped.
							if ((liveSwitchCurrent.lastSeq >= 0L) && (liveSwitchCurrent.switchVideoKeyFrameSeq < 0L))
							{
								if (switchList != null)
								{
									int switchListSize = switchList.size();
									if (switchListSize > 0)
									{
										AMFPacket switchFirstObj = (AMFPacket)switchList.get(0);
										long switchFirstSeq = switchFirstObj.getSeq();
										int switchStartOffset;
										if (liveSwitchCurrent.lastSeq == -1L)
											switchStartOffset = 0;
										else {
											switchStartOffset = (int)(liveSwitchCurrent.lastSeq - switchFirstSeq + 1L);
										}
										int switchStart;
										if (switchStartOffset < 0)
											switchStart = 0;
										else
											switchStart = switchStartOffset;
										if (switchStart < switchListSize)
										{
											AMFPacket switchObj = null;
											for (int switchIndex = switchStart; switchIndex < switchListSize; switchIndex++)
											{
												switchObj = (AMFPacket)switchList.get(switchIndex);
												long switchObjSeq = switchObj.getSeq();
												int switchObjType = switchObj.getType();
												liveSwitchCurrent.lastSeq = switchObjSeq;
												if ((switchObjType == 9) && 
														(FLVUtils.isVideoKeyFrame(switchObj)))
												{
													switchObj.getFirstByte();
													long switchObjTC = switchObj.getAbsTimecode();

													liveSwitchCurrent.switchVideoKeyFrameSeq = (switchObjSeq - 1L);
													liveSwitchCurrent.switchTimecodeTarget = (switchObjTC + liveSwitchCurrent.switchTimecodeOffset);
												}
											}
										}
									}
								}
							}
						}
						// After play has started, turning video back on makes the player wait for
						// a key frame before resuming video.
						if ((!sendFirstKeyFrame) && (lastReceiveVideo != receiveVideo))
						{
							if (receiveVideo)
								waitForKeyFrame = true;
							lastReceiveVideo = receiveVideo;
						}
						checkWorkBuffer(sendChunkSize);
						long lastSentSeq = -1L;
						for (int burstIndex = packetStart; burstIndex < playPacketsSize; burstIndex++)
						{
							AMFPacket burstObj = (AMFPacket) playPackets.get(burstIndex);
							AMFObj objToWrite = null;
							long tcObj = burstObj.getAbsTimecode();

							long timeCode = 0;

							int objType = burstObj.getType();
							int dataLength = 0;

							// Once a video packet reaches the target timecode and a target key
							// frame is known, sending stops here so playAll can switch streams at
							// this point.
							if (liveSwitchCurrent != null)
							{
								if ((objType == 9) 
										&& (liveSwitchCurrent.switchVideoKeyFrameSeq >= 0)
								        && (tcObj >= liveSwitchCurrent.switchTimecodeTarget) 
										&& (!liveSwitchCurrent.switchTimecodeFound)) {
									liveSwitchCurrent.switchTimecodeFound = true;
								}
								if (liveSwitchCurrent.switchTimecodeFound)
									break;
							}
							switch (objType)
							{
							// Audio is sent only when the client wants it and lag has not dropped
							// it. The first packet sent of any type fixes firstPacketTC, and audio
							// with a negative rebased timecode is skipped.
							case 8:
								if ((receiveAudio) && (newAudioFilter > 0))
								{
									if (firstPacketTC == -1)
									{
										timeCode = 0;
										firstPacketTC = tcObj;
										if (sendOriginalTimecodes)
											firstPacketTC = 0;
									}
									else
									{
										// Example: firstPacketTC 50000 and a packet at 50040 give
										// timecode 40. With original timecodes firstPacketTC is 0,
										// so 50040 is sent unchanged.
										timeCode = tcObj - firstPacketTC;
									}
									if (timeCode >= 0)
									{
										objToWrite = audioObj;
										lastTC = timeCode;
										lastAudioTC = timeCode;
										dataLength = burstObj.getSize();
										counters[0] += dataLength;
										counters[1]++;
									}
								}
								break;
							case 9:
								int frameData = burstObj.getFirstByte();
								
								int videoCodec = FLVUtils.getVideoCodec(frameData);
								
								// H.264 packets (codec id 7) are processed even when video is off;
								// they are then sent truncated to their 5-byte header.
								if ((receiveVideo) || (videoCodec == 7))
								{
									// Filter 0x07 passes every frame without checking its type;
									// other masks go through testVideoFrame.
									boolean frameFilter = newVideoFilter == 0x07;
									if (!frameFilter)
										frameFilter = testVideoFrame(newVideoFilter, frameData);

									if (frameFilter)
									{
										if (waitForKeyFrame)
										{
											boolean keyFrame = FLVUtils.isVideoKeyFrame(burstObj);
											if (keyFrame)
											{
												WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.getChars(-45 - -62, ""));
												waitForKeyFrame = false;
											}
											else
											{
												// This break leaves only the switch, so the frame is
												// not written but still advances lastSentSeq.
												break;
											}
										}
										if (firstPacketTC == -1)
										{
											timeCode = 0;
											firstPacketTC = tcObj;
											if (sendOriginalTimecodes)
												firstPacketTC = 0;
										}
										else
										{
											timeCode = tcObj - firstPacketTC;
										}
										if (timeCode >= 0)
										{
											objToWrite = videoObj;
											lastTC = timeCode;
											lastVideoTC = timeCode;

											if ((!receiveVideo) && (videoCodec == 7))
											{
												// Example: a 1200-byte frame goes out as its first 5
												// bytes and counts as 5 video bytes.
												int len = burstObj.getSize();
												len = Math.min(len, 5);
												AMFPacket newBurstObj = burstObj.clone();
												newBurstObj.truncatePacket(len);
												burstObj = newBurstObj;
											}

											dataLength = burstObj.getSize();
											counters[2] += dataLength;
											counters[3]++;

										}
									}
									else
									{
										// Frames removed by the filter are counted in slots 6 and
										// 7 and are not written.
										dataLength = burstObj.getSize();
										counters[6] += dataLength;
										counters[7]++;
									}
								}

								break;
							case 18:
							// Data packets are never filtered. Timecodes before the first packet
							// are clamped to 0 rather than skipped.
							case 15:
								if (firstPacketTC == -1)
								{
									timeCode = 0;
									firstPacketTC = tcObj;
									if (sendOriginalTimecodes)
										firstPacketTC = 0;
								}
								else
								{
									timeCode = tcObj - firstPacketTC;
									if (timeCode < 0)
										timeCode = 0;
								}

								objToWrite = dataObj;
								lastTC = timeCode;
								lastDataTC = timeCode;

								counters[4] += burstObj.getSize();
								counters[5]++;

								break;
							default:
								// Packets of other types are logged and neither written nor
								// counted, but they still advance lastSentSeq.
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(FileChunk.getChars(544 / 157, "") + burstObj.getType());
								break;
							}

							// Keep a running average of packet sizes; it decides whether reference writes are used
							if (dataLength>0)
							{
								// The slot replaced is count modulo 8. Example: at count 9, the
								// size in slot 1 leaves the total and the new size takes its
								// place.
								avgPacketSizeTotal-=avgPacketSizes[(int)(avgPacketSizeCount%avgPacketSizes.length)];
								avgPacketSizeTotal+=dataLength;
								avgPacketSizes[(int)(avgPacketSizeCount%avgPacketSizes.length)]=dataLength;
								avgPacketSizeCount++;
							}
							
							if (objToWrite != null)
							{
								// The first packet actually written in a play sequence triggers
								// play start, notifications and fresh AMFObj state, using that
								// packet's own timecode.
								if (!sentPlayStart)
								{
									if (sendPlayStop)
									{
										writeLen += this.stream.getParent().sendPlayStop(outStream, timeCode, this.stream.getParent().getName());
										sendPlayStop = false;
									}

									writeLen += this.stream.getParent().sendLivePlayStart(outStream, this.stream.getParent().getName(), timeCode, firstPacketTC);
									sentPlayStart = true;
									sendPlayStop = true;

									this.stream.getParent().setSendPlayStopLogEvent(true);

									WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(31 * 5, ""), new Long(0L));
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.insert("", 19 * 41), "", 200, this.stream.getParent().getName());
									this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

									dataObj.setNew(true);
									audioObj.setNew(true);
									videoObj.setNew(true);
								}

								// After a stream switch, the first written packet announces the
								// new name and sends the new stream's start metadata.
								if (sendPlaySwitch)
								{
									sendPlaySwitch = false;
									writeLen += this.stream.getParent().sendLivePlaySwitch(outStream, stream.getName(), timeCode);

									IMediaStreamMetaDataProvider mdProvider = stream.getMetaDataProvider();
									List<AMFPacket> dataList = new ArrayList<AMFPacket>();
									if (mdProvider != null)
										mdProvider.onStreamStart(dataList, burstObj.getAbsTimecode());
									if (dataList.size() > 0)
									{
										for(AMFPacket packet : dataList) {
											writeLen += packetOutput(outStream, this.stream.getParent(), packet, timeCode, dataObj, workBuffer, sendChunkSize);
										}
									}
								}

								// One tracker per pass records the absolute timecode range of the
								// packets written; it is published after the loop for later lag
								// estimates.
								if (liveTracker == null)
								{
									liveTracker = new LiveTracker();
									liveTracker.firstTC = tcObj;
								}

								liveTracker.lastTC = tcObj;

								boolean sendVideoCodec = false;

								// First write of a play sequence: metadata, then codec config and
								// a key frame ahead of the current packet, all at the current
								// packet's timecode.
								if (sendFirstKeyFrame)
								{
									IMediaStreamMetaDataProvider mdProvider = stream.getMetaDataProvider();
									if (mdProvider != null)
									{
										List<AMFPacket> dataList = new ArrayList<AMFPacket>();
										mdProvider.onStreamStart(dataList, burstObj.getAbsTimecode());
										if (dataList.size() > 0)
										{
											ResponseFunction respFunc = null;
											respFunc = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
											respFunc.createSeekMessage(Base64.insert("", 1185 / 236));
											respFunc.setSrc(this.stream.getParent().getSrc());
											respFunc.setType(18);
											respFunc.setTimecode(timeCode);
											AMFDataObj mediaDesc = new AMFDataObj();
											mediaDesc.put(Base64.insert("", 113 + 31), new AMFDataItem(Base64.insert("", 37 - 9)));
											respFunc.addBody(mediaDesc);
											writeLen += respFunc.write(outStream, true, sendChunkSize);

											for(AMFPacket packet : dataList)
												writeLen += packetOutput(outStream, this.stream.getParent(), packet, timeCode, dataObj, workBuffer, sendChunkSize);
										}
									}

									// true when the key frame was chosen by the instant-on scan
									boolean instantOnKeyFrame = true;
									// Without an instant-on key frame, the stream's newest key
									// frame is used. With video off, no key frame is sent at all.
									if (burstLastKeyFrameObj == null)
									{
										burstLastKeyFrameObj = getLastKeyFrame(stream);
										instantOnKeyFrame = false;
									}

									if (!receiveVideo)
										burstLastKeyFrameObj = null;

									if (burstLastKeyFrameObj != null)
									{
										if (sendFirstVideoFrame)
										{
											AMFPacket sendVideoConfigPacket = stream.getVideoCodecConfigPacket(burstLastKeyFrameObj.getAbsTimecode());
											if (sendVideoConfigPacket != null)
											{
												writeLen += packetOutput(outStream, this.stream.getParent(), sendVideoConfigPacket, timeCode, videoObj, workBuffer, sendChunkSize);
											}
											sendFirstVideoFrame = false;
											sendVideoCodec = true;
										}

										if (sendVideoCodec && isEnhancedSeekCapable)
											writeLen += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), burstLastKeyFrameObj.getFirstByte(), true), timeCode, videoObj, workBuffer, sendChunkSize);

										counters[2] += burstLastKeyFrameObj.getSize();
										counters[3]++;

										writeLen += packetOutput(outStream, this.stream.getParent(), burstLastKeyFrameObj, timeCode, videoObj, workBuffer, sendChunkSize);
										videoObj.setNew(true);

										// With enhanced seek and an instant-on key frame, the
										// non-disposable video frames between the key frame and
										// the current packet follow it at the current timecode.
										if (isEnhancedSeekCapable)
										{
											// Example: key frame seq 205 with firstSeq 200 gives
											// startIndex 6, the packet right after the key frame.
											int startIndex = (int)(burstLastKeyFrameObj.getSeq() - firstSeq + 1);

											if (instantOnKeyFrame)
										        waitForKeyFrame = false;

											if ((instantOnKeyFrame)
													&& (startIndex >= 0)
													&& (startIndex < playPacketsSize))
											{
												int frameCount = 0;

									            for (int i = startIndex; i < burstIndex; i++)
									            {
									            	AMFPacket seekObj = (AMFPacket) playPackets.get(i);
									            	if (seekObj.getType() == 9)
									            	{
												        int frameType = FLVUtils.getFrameType(seekObj.getFirstByte());
												        // frame type 3 is a disposable frame
												        if (frameType != 3)
												        {
													        counters[2] += seekObj.getSize();
													        counters[3]++;
													        writeLen += packetOutput(outStream, this.stream.getParent(), seekObj, timeCode, videoObj, workBuffer, sendChunkSize);
													        frameCount++;
												        }
									            	}
									            }
											}
										}

										if (sendVideoCodec && isEnhancedSeekCapable)
											writeLen += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), burstLastKeyFrameObj.getFirstByte(), false), timeCode, videoObj, workBuffer, sendChunkSize);

										sendVideoCodec = false;
									}
									// Only acknowledgements from this tracker onward drive
									// throttling. The receive flags are captured so later changes
									// can be detected.
									trackerStartSeq = liveTracker.trackerSeq;
									sendFirstKeyFrame = false;
									lastReceiveAudio = receiveAudio;
									lastReceiveVideo = receiveVideo;
									lastReceiveVideoFPS = receiveVideoFPS;
								}
								else if (lastReceiveAudio != receiveAudio)
								{
									// Turning audio back on sends a seek message; a change in
									// either direction is followed by an empty audio packet.
									if (receiveAudio)
										writeLen += this.stream.getParent().sendLivePlaySeek(outStream, this.stream.getParent().getName(), timeCode);

									AMFPacket audioObjTerminator = new AMFPacket(8, stream.getSrc(), 0);
									if (audioObjTerminator != null)
									{
										counters[0] += 0;
										counters[1]++;
										writeLen += packetOutput(outStream, this.stream.getParent(), audioObjTerminator, timeCode, audioObj, workBuffer, sendChunkSize);
									}

									lastReceiveAudio = receiveAudio;
								}
								// After a reset or a switch, the first audio or video packet
								// written is preceded by its codec config, looked up at its
								// timecode. Audio also gets an empty audio packet first.
								if ((sendFirstAudioFrame) || (sendFirstVideoFrame))
								{
									if ((objType == 8) && (sendFirstAudioFrame))
									{
										AMFPacket audioObjHeaderTerminator = new AMFPacket(8, stream.getSrc(), 0);
										if (audioObjHeaderTerminator != null)
										{
											counters[0] += 0;
											counters[1]++;
											writeLen += packetOutput(outStream, this.stream.getParent(), audioObjHeaderTerminator, timeCode, audioObj, workBuffer, sendChunkSize);
											audioObj.setNew(true);
										}

										AMFPacket sendAudioConfigPacket = stream.getAudioCodecConfigPacket(burstObj.getAbsTimecode());
										if (sendAudioConfigPacket != null)
										{
											writeLen += packetOutput(outStream, this.stream.getParent(), sendAudioConfigPacket, timeCode, objToWrite, workBuffer, sendChunkSize);
										}
										sendFirstAudioFrame = false;
									}
									else if ((objType == 9) && (sendFirstVideoFrame))
									{
										AMFPacket sendVideoConfigPacket = stream.getVideoCodecConfigPacket(burstObj.getAbsTimecode());
										if (sendVideoConfigPacket != null)
										{
											writeLen += packetOutput(outStream, this.stream.getParent(), sendVideoConfigPacket, timeCode, objToWrite, workBuffer, sendChunkSize);
										}
										sendFirstVideoFrame = false;
										sendVideoCodec = true;
									}
								}

								// The last of the first 30 packets of a type becomes the baseline.
								// After that, each packet logs its flags, size, timecode, gap from
								// the previous packet, wall time and clockDiff. Example: baseline
								// wall 10000 and timecode 2000, with a packet at timecode 5000 and
								// wall 13100, gives -100, meaning 100 ms behind.
								if(timecodeDebug != null) {
									long now = System.currentTimeMillis();

									if (objType == 8) {
										if (timecodeDebug.audioCount < 30) {
											// Record the baseline during the first packets.
											timecodeDebug.audioWallStart = now;
											timecodeDebug.audioBaseTC = timeCode;
											timecodeDebug.audioCount++;
											timecodeDebug.audioLastTC = timeCode;
										} else {
											String flags = StringUtils.intToHexStr(burstObj.getFirstByte() & 0xff, 2);
											String info = StringUtils.intToStr(burstObj.getSize(), 5);

											// + means ahead of clock, - means behind
											long clockDiff = (timecodeDebug.audioWallStart + (timeCode - timecodeDebug.audioBaseTC)) - now;

											// A leading space keeps positive values aligned with negative ones.
											String diffStr = (clockDiff)+"";
											if (clockDiff > 0) diffStr = ' '+diffStr;

											long gap = (timeCode - timecodeDebug.audioLastTC);

											String msg = FileChunk.getChars(1 + 37, "") + this.stream.getParent().getContextStr() + Base64.insert("", 473 / 149) + flags + Base64.insert("", -54 - -18) + info + FileChunk.getChars(-19 - -48, "") + timeCode + "" + gap + "" + now + "" + diffStr;
											if (isDebugLog)
												WMSLoggerFactory.getLogger(null).debug(msg);
											else
												WMSLoggerFactory.getLogger(null).info(msg);
											timecodeDebug.audioLastTC = timeCode;
										}
									}
									else if (objType == 9) {

										if (timecodeDebug.videoCount < 30) {

											// Record the baseline during the first packets.
											timecodeDebug.videoWallStart = now;
											timecodeDebug.videoBaseTC = timeCode;
											timecodeDebug.videoLastTC = timeCode;
											timecodeDebug.videoCount++;
										} else {

											String flags = StringUtils.intToHexStr(burstObj.getFirstByte() & 0xff, 2);
											String info = StringUtils.intToStr(burstObj.getSize(), 5);

											// + means ahead of clock, - means behind
											long clockDiff = (timecodeDebug.videoWallStart + (timeCode - timecodeDebug.videoBaseTC)) - now;

											// A leading space keeps positive values aligned with negative ones.
											String diffStr = (clockDiff)+"";
											if (clockDiff > 0) diffStr = ' '+diffStr;

											long gap = (timeCode - timecodeDebug.videoLastTC);

											String msg = FileChunk.getChars(607 / 158, "") + this.stream.getParent().getContextStr() + FileChunk.getChars(66 + 16, "") + flags + Base64.insert("", 41 * 31) + info + Base64.insert("", 13 * 13) + timeCode + "" + gap + "" + now + "" + diffStr;
											if (isDebugLog)
												WMSLoggerFactory.getLogger(null).debug(msg);
											else
												WMSLoggerFactory.getLogger(null).info(msg);

											timecodeDebug.videoLastTC = timeCode;
										}
									}
								}

								// Enhanced-seek markers wrap the packet only when its codec config
								// was just sent in this iteration.
								if (sendVideoCodec && isEnhancedSeekCapable)
									writeLen += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), burstObj.getFirstByte(), true), timeCode, objToWrite, workBuffer, sendChunkSize);

								writeLen += packetOutput(outStream, this.stream.getParent(), burstObj, timeCode, objToWrite, workBuffer, sendChunkSize);

								if (sendVideoCodec && isEnhancedSeekCapable)
									writeLen += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), burstObj.getFirstByte(), false), timeCode, objToWrite, workBuffer, sendChunkSize);
							}
							
							// Recorded even for packets that were not written, so skipped and
							// filtered packets are not revisited on the next pass.
							lastSentSeq = burstObj.getSeq();

							// Example: playLen 30000.4 rounds to 30000, so the first packet with a
							// timecode of at least 30000 ends play with status 2 and a stop. Later
							// passes then return 0.
							if ((playLen > 0) && (timeCode >= Math.round(playLen)))
							{
								if (this.stream.getParent().isSendPlayStopLogEvent())
								{
									this.stream.getParent().setSendPlayStopLogEvent(false);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.getChars(24 - -54, ""), "", 200, this.stream.getParent().getName());
									this.stream.getParent().notifyActionStop();
								}

								writeLen += this.stream.getParent().sendPlayStatus(outStream, timeCode, 2, 0.0, 0.0);
								writeLen += this.stream.getParent().sendPlayStop(outStream, timeCode, this.stream.getParent().getName());
								playlistEnd = true;
								break;
							}
						}

						// Under key-frame-only or no-video filtering, later video must restart on
						// a key frame.
						if ((newVideoFilter == 0) || (newVideoFilter == 1))
							waitForKeyFrame = true;

						// lastSeq stays as it was when nothing was processed, for example while
						// waiting for the buffer to fill.
						if (lastSentSeq != -1)
							lastSeq = lastSentSeq;
					}
				}
			}

			// The average is used only after more than 16 samples. Example: eight sizes totalling
			// 4800 average 600, which with a threshold of 500 turns reference writes on. A
			// threshold of 0 or less leaves referenceWrite unchanged.
			long bytesPerPacket = 0;
			if(avgPacketSizeCount > (avgPacketSizes.length*2)) {
				bytesPerPacket = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold>0)
					referenceWrite = (bytesPerPacket >= referenceWritePacketSizeThreshold);
			}

			if (isDebugLog)
			{
				long streamEnd = System.currentTimeMillis();
				long ellapsedTime = lastSendTime == -1 ? 0 : streamEnd - lastSendTime;
				lastSendTime = streamEnd;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.getChars(41 * 35, "") + this.stream.getParent().getClientId() + Base64.insert("", 766 / 166) + writeLen + "" + bytesPerPacket + Base64.insert("", 45 * 43) + newVideoFilter + FileChunk.getChars(93 + 112, "") + ellapsedTime + Base64.insert("", 93 + 56) + lastTCDiff + FileChunk.getChars(667 / 101, "") + referenceWrite);
			}

			// The tracker's length is this pass's byte count. It is stored as pending under
			// fullSrc and kept as lastSentLiveTracker for the next lag estimate.
			if (liveTracker != null)
			{
				liveTracker.totalLen = writeLen;
				lastSentLiveTracker = liveTracker;
				writeListener.getPendingTracker().putInfo(fullSrc, liveTracker);
			}
		}
		return writeLen;
	}

	/**
	 * playLen of exactly 0 selects single key-frame mode; any other value, including the default
	 * -1, plays continuously.
	 */
	public int play(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		int newWriteLen = 0;
		int writeLen = 0;
		
		if (playLen == 0.0)
			newWriteLen = playKeyFrame(stream, outStream, audioObj, videoObj, dataObj, counters);
		else {
			newWriteLen = playAll(stream, outStream, audioObj, videoObj, dataObj, counters);
		}

		writeLen += newWriteLen;

		return (writeLen);
	}

	/**
	 * Looks up the source by the parent's current name, which a completed switch has changed.
	 * Returns 0 when the parent is closed or no stream has that name.
	 */
	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		int writeLen = 0;

		if (!this.stream.getParent().isOpen())
			return writeLen;

		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
			writeLen += play(stream, outStream, audioObj, videoObj, dataObj, counters);

		return writeLen;
	}

	/**
	 * Returns true exactly when the parent stream is open.
	 */
	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
			return false;

		return true;
	}

	/**
	 * Sends stream-not-found at most once until a reset re-arms it, and reports whether the named
	 * stream exists.
	 */
	public boolean play()
	{
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream == null && sendStreamNotFound)
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		sendStreamNotFound = false;

		return stream != null;
	}

	/**
	 * Clears only lastSeq, so the next pass starts at the queue head while the rest of the play
	 * state is kept.
	 */
	public void close()
	{
		synchronized (lock)
		{
			lastSeq = -1;
		}
	}

	/**
	 * Restores per-play state under the same lock the send passes use. With checkCurrentStream,
	 * lastSeq becomes the newest queued packet, so playback resumes with packets that arrive after
	 * the reset; otherwise it starts from the queue head.
	 */
	protected void resetInternal(boolean fullReset, boolean checkCurrentStream)
	{
		synchronized (lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;

			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			liveSwitch.set(null);
			sendPlaySwitch = false;

			if (checkCurrentStream)
			{
				IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (stream != null)
				{
					AMFPacket lastPacketObj = getLastPacket(stream);
					if (lastPacketObj != null)
						lastSeq = lastPacketObj.getSeq();
				}
			}
		}
	}

	/**
	 * Fires any pending stop log event, logging lastTC, before clearing state, then positions
	 * playback at the newest queued packet.
	 */
	public void reset(boolean fullReset)
	{
		if (this.stream.getParent().isSendPlayStopLogEvent())
		{
			this.stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -13 - -15), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.insert("", 4 - 40), "", 200, this.stream.getParent().getName());
			this.stream.getParent().notifyActionStop();
		}

		resetInternal(fullReset, true);
	}

	/**
	 * Same stop handling as reset, but it leaves lastSeq at -1 so the next pass starts at the
	 * queue head.
	 */
	public void resetNoLookup()
	{
		if (this.stream.getParent().isSendPlayStopLogEvent())
		{
			this.stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(49 * 37, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.getChars(69 + 125, ""), "", 200, this.stream.getParent().getName());
			this.stream.getParent().notifyActionStop();
		}

		resetInternal(true, false);
	}

	/**
	 * Only queues a switch; the switch itself happens later inside a play pass. For stream types
	 * whose definition marks them live, the name is first mapped through the media caster helper.
	 */
	public void switchName(String streamName, String param1, String param2, String param3, double playStart, double playLen, int playTransition)
	{
		IMediaStream myStream = stream.getParent();
		IApplicationInstance appInstance = myStream.getStreams().getAppInstance();
		String streamType = stream.getParent().getStreamType();		
		boolean isLiveStreamType = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
			isLiveStreamType = streamDef.getProperties().getPropertyBoolean(Base64.insert("", 9 * 5), isLiveStreamType);
			
		if (isLiveStreamType)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, myStream.getClient(), streamName);

		liveSwitch.set(new LivePlayerSwitch(streamName, param1, playTransition));
	}

	/**
	 * Stores the play window. playLen 0 later selects key-frame mode, and a positive playLen ends
	 * play once that rebased timecode is reached.
	 */
	public void setName(String streamName, String param1, String param2, String param3, double playStart, double playLen, int playTransition)
	{
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
	}

	public void pause(int pause, long timecode)
	{
	}

	public void pauseRaw(int pause, long timecode)
	{
	}

	public void seek(int timecode)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void startPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void stopName(String streamName, String param1, String param2, String param3, double playStart, double playLen, int playTransition)
	{
	}

	/**
	 * Publishes lastTC, clamped at 0, as a global log value unless one is already set.
	 */
	public void updateLoggingValues()
	{
		long now = lastTC;
		if (now < 0)
			now = 0;

		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.getChars(604 / 120, "")))
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-15 - -43, ""), new Long(now));
	}

	public void shutdown()
	{
		
	}

	public double length()
	{
		return 0.0D;
	}

	public long size()
	{
		return 0L;
	}

	/**
	 * Lag in milliseconds measured on the last pass; 0 when no acknowledgement was usable.
	 */
	public long getLastTimecodeOffset()
	{
		return this.lastTCOffset;
	}

	public long getLastSentVideoTC()
	{
		return this.lastVideoTC;
	}

	public long getLastSentAudioTC()
	{
		return this.lastAudioTC;
	}

	public long getLastSentDataTC()
	{
		return this.lastDataTC;
	}

	/**
	 * Returns the mask chosen by throttling; adjustments made for receiveVideoFPS are not
	 * reflected here.
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}

	/**
	 * Describes one pass's output: its byte length and the first and last absolute timecodes
	 * written. trackerSeq orders the trackers this player creates.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		public LiveTracker()
		{
			trackerSeq = ++trackerSeqSource;
		}
	}
}
