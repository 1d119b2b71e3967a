/*
 * Encodes decoded audio for one named transcoder destination and publishes the results, or
 * forwards pass-through packets unchanged. init binds the worker to its destination's session
 * objects and shared lock. setupEncoder creates the native encoder, and initializeEncoder
 * configures it and builds Vorbis private data. Producers queue frames or packets under the lock.
 * run drains that queue, feeds samples to the native encoder and sends each output packet either
 * to the packet sorter or straight to the publisher. Codec config goes out before the first frame
 * whenever the destination requests it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String name = null;
	private TranscoderStreamDestinationAudio streamDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	
	/**
	 * Stays -1 until setupEncoder gets a handle; pass-through and disabled destinations never get
	 * one.
	 */
	private long encoderHandle = -1;
	
	/**
	 * FIFO of pending work, filled by the add methods and drained by run, always touched under
	 * lock.
	 */
	private List<TranscoderEncodeFrameHolder> encodeFrameHolders = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;

	private int codec = -1;
	/**
	 * Set only by initializeEncoder when the encoder reports headers; sendVorbisCodecConfig sends
	 * no codec config bytes while it is null.
	 */
	private byte[] privateData = null;
	private int channels = 0;
	private int sampleRate = 0;

	private TranscoderSessionAudioEncode encodeSession = null;

	/**
	 * Cleared after the first non-config pass-through packet, so the MP3 layer check runs once per
	 * worker.
	 */
	private boolean firstPacketPending = true;

	private ITranscoderWorkerSorterSender sortAdder = null;
	
	public TranscoderWorkerAudioEncoder()
	{
		super();
	}
	
	/**
	 * Must run before any other method: it resolves the session objects by destination name, and
	 * lock comes from the audio session, the same lock the add methods, isWorkWaiting and run use.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		super.init(liveStreamTranscoder);
		
		this.name = streamDestination.getDestination().getName();
		this.sessionAudio = this.transcodingSession.getSessionAudio();
		this.sessionDestination = this.transcodingSession.getSessionDestination(this.name);
		this.sortAdder = this.transcodingSession.getSortAdderWorker(this.name);
		this.lock = this.sessionAudio.getLock();
		
		this.passThrough = streamDestination.isPassThrough();
		this.disabled = streamDestination.isDisable();
		
		this.streamDestination = streamDestination;
		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		this.codec = streamDestination.getCodec();
		this.encodeSession = sessionAudio.getEncode(name);
	}
	
	/**
	 * The native calls must follow this order: sample rate, channels, quality, bitrate, then
	 * initialize, then headers. Any nonzero result logs a warning and stops, leaving the encoder
	 * partly configured.
	 */
	public void initializeEncoder(int channels,int sampleRate)
	{
		long res = 0;
		try
		{
			// Stored before the pass-through and disabled checks because the send methods divide
			// by sampleRate to build timecodes.
			this.channels = channels;
			this.sampleRate = sampleRate;

			if (streamDestination.isPassThrough())
				return;
			if (streamDestination.isDisable())
				return;

			res = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
			doNativeLogging();
			if (res != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 27*53)+name+FileChunk.getChars(860/126, "")+res);
				return;
			}

			res = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);
			doNativeLogging();
			if (res != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(6-(-30), "")+name+Base64.insert("", 35*29)+res);
				return;
			}
			
			res = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
			doNativeLogging();
			if (res != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 53*39)+name+FileChunk.getChars(-4-(-8), "")+res);
				return;
			}
			
			res = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());
			doNativeLogging();
			if (res != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(51-46, "")+name+FileChunk.getChars(579/104, "")+res);
				return;
			}
			
			res = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
			doNativeLogging();
			if (res != 0) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(44-(-9), "")+name+FileChunk.getChars(-33-(-60), "")+res);
				return;
			}
			
			List<TranscoderPacket> headers = new ArrayList<TranscoderPacket>();
			nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, headers);
			doNativeLogging();
	
			// Example: header packets of 30, 100 and 3000 bytes give totalSize 3130, a 3133-byte
			// array, and copies at offsets 3, 33 and 133.
			int totalSize = 0;
			
	        for (TranscoderPacket p : headers)
	        {
	            totalSize += p.len;
	        }
	        
	        // build private data for vorbis
	        if (totalSize > 0)
	        {
	            privateData =  new byte[totalSize+3];
	            int off = 3;
	            for (TranscoderPacket p : headers)
	            {
	                System.arraycopy(p.buffer, 0, privateData,off,(int)p.len);
	                off += p.len;
	            }
	            privateData[0] = 2;
	            // Only the low 8 bits of each length are kept. At least two headers are needed, or
	            // get(1) throws and the catch below logs it.
	            privateData[1] = (byte)(headers.get(0).len & 0xff);
	            privateData[2] = (byte)(headers.get(1).len & 0xff);
	            
				// Publishes the private data and encoder format into the shared encode session
				// under the audio lock, so readers under that lock never see one without the
				// other.
				synchronized(lock)
				{
					TranscoderSessionAudioEncode encode = sessionAudio.getEncode(name);
					if (encode != null)
					{
						encode.setAudioPrivateData(this.privateData);
						encode.setEncoderAudioInfo(channels, sampleRate);
					}
				}
	        }
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 876/126)+name+Base64.insert("", 62-32)+res);			
		}
	}

	/**
	 * Adds a native encoder for the destination codec unless pass-through or disabled. The encode
	 * session is marked set up and its listeners are notified in every case, even when adding
	 * fails and encoderHandle stays -1.
	 */
	public void setupEncoder()
	{
		long res = 0;
		try
		{
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				TranscoderLongByReference audioEncoderHandle = new TranscoderLongByReference();
				res = nativeSession.audioEncoderAdd(nativeObj,streamDestination.getCodec(),0,audioEncoderHandle);
				if (res != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(18+2, "")+res);
				}
				else
				{
					encoderHandle = audioEncoderHandle.value;
					
					// The handle number is registered as a log context key mapped to this
					// destination name before native logs are flushed.
					String codecName = Base64.insert("", 852/140)+encoderHandle;
					this.transcodingSession.addLogContextMap(codecName, name);
					doNativeLogging();
				}
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(633/112, "")+name+FileChunk.getChars(239/47, "")+res);			
		}

		encodeSession.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(encodeSession);
	}

	/**
	 * Builds one line from the bitrate and, when set, the codec info; codec ids 10 and 2 show the
	 * object type as an AAC profile name, others as a number. The line is logged only when
	 * getAndSetLogStop returns false.
	 */
	private final void logEncoderInfo()
	{
		MediaCodecInfoAudio mediaCodecInfo = encodeSession.getCodecInfo();
		
		StringBuffer logLine = new StringBuffer();
			logLine.append(FileChunk.getChars(-39-21, "")+name+Base64.insert("", 57*55));
			logLine.append(Base64.insert("", 8-44)+streamDestination.getBitrate()+Base64.insert("", 402/122));
			if (mediaCodecInfo != null)
			{
				logLine.append(FileChunk.getChars(7*45, "")+FLVUtils.audioCodecToString(mediaCodecInfo.getCodecId())+FileChunk.getChars(25*31, ""));
				logLine.append(Base64.insert("", 322/48)+((mediaCodecInfo.getCodecId() == 10 || mediaCodecInfo.getCodecId() == 2) ? AACUtils.profileObjectTypeToString(mediaCodecInfo.getAudioObjectType()) : (mediaCodecInfo.getAudioObjectType()+""))+FileChunk.getChars(710/181, ""));
				logLine.append(Base64.insert("", 55-2)+mediaCodecInfo.getAudioSampleFrequency()+Base64.insert("", 3*3));
				logLine.append(Base64.insert("", 61*31)+mediaCodecInfo.getAudioChannels());
			}
		if (!streamDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(logLine.toString()+"",null,Base64.insert("", -33-15),"",200,liveStreamTranscoder.getStreamName());
	}

	/**
	 * Both add methods queue under lock and call runIfNeeded while still holding it, so queueing
	 * and scheduling happen as one step.
	 */
	public void addPassThroughPacket(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			encodeFrameHolders.add(new TranscoderEncodeFrameHolder(amfPacket));
			runIfNeeded();
		}
	}
	
	public void addEncoderFrame(TranscoderDecodedFrame decodeNextFrame)
	{
		synchronized(lock)
		{
			encodeFrameHolders.add(new TranscoderEncodeFrameHolder(decodeNextFrame));
			runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		// Reports no work once the worker is inactive, even if holders remain queued.
		synchronized(lock)
		{
			if (!active)
				return false;
			return (encodeFrameHolders.size() > 0);
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Forwards the packet unchanged, with its own absolute timecode, to the packet sorter when the
	 * session has one, or else to the publisher under the destination lock. It returns true once
	 * either route is taken, even when no publisher exists.
	 */
	public boolean sendPassThroughPacket(AMFPacket pkt) {
		boolean res = false;
		
		try{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortAdder, 8, pkt.getAbsTimecode());
				holder.addFragment(pkt.getData(),0,pkt.getSize());
				packetSorter.addAudioPacket(name,holder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addAudioData(pkt.getData(),0,pkt.getSize(),pkt.getAbsTimecode());
				}
			}
			res = true;
			
			// On the first non-config packet, codec 2 is checked for its MP3 layer and a warning
			// is logged when the layer is below 3.
			if (firstPacketPending && !FLVUtils.isAudioCodecConfig(pkt))
			{
				int codecId = FLVUtils.getAudioCodec(pkt);
				if (codecId == 2)
				{
					int mp3Layer = FLVUtils.getAudioMP3Layer(pkt);
					if (mp3Layer < 3)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(55*49, "")+name+FileChunk.getChars(13*57, "")+mp3Layer+Base64.insert("", -17-56));
				}
				firstPacketPending = false;
			}
			
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", -49-38)+name+Base64.insert("", 84+2)+e.toString());
		}
		return res;
	}

	public boolean sendAACFrame(TranscoderPacket readPacket)
	{
		return sendAACFrame(readPacket,null);
	}

	/**
	 * With no codec config, sends the encoded frame with its first 7 bytes removed, behind a
	 * two-byte prefix whose second byte is 1. With a config array, sends that array whole from
	 * offset 0, since the caller has already put in its own prefix.
	 */
	public boolean sendAACFrame(TranscoderPacket readPacket, byte[] audioCodecConfig)
	{
		boolean res = false;
		
		try{
			// Packets of 7 bytes or fewer hold no data past the stripped header and are dropped
			// with false.
			if (readPacket.buffer == null || readPacket.len <= 0 || readPacket.len <= 7)
				return res;
			
			byte[] header = null;
			byte[] data = null;
			int dataOffset = 0;
			int dataLen = 0;
			if (audioCodecConfig == null)
			{
				// skip the 7 byte ADTS header
				data = readPacket.buffer;
				dataOffset = 7;
				dataLen = (int)(readPacket.len - dataOffset);
				header = new byte[2];
				header[0] = -81;
				header[1] = 1;
			}
			else
			{
				data = audioCodecConfig;
				dataLen = data.length;
			}
			long timecode = readPacket.timecode;
			// Converts a sample count to milliseconds: at 44100 Hz, 1024 samples give
			// (10240000+5)/441000 = 23. A sampleRate of 0 throws here, and the outer catch returns
			// false.
			timecode = ((timecode * 10000)+5) / (10*sampleRate);

			try{
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortAdder, 8, timecode);
					if (header != null)
						holder.addFragment(header,0,header.length);
					holder.addFragment(data,dataOffset,dataLen);
					packetSorter.addAudioPacket(name,holder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							// The publisher needs the total size up front, so the prefix and data
							// lengths are summed before the incremental adds.
							int len = dataLen + (header == null ? 0 : header.length);
							publisher.startAudioData(len,timecode);
							if (header != null)
								publisher.addAudioDataInc(header,0,header.length);
							publisher.addAudioDataInc(data,dataOffset,dataLen);
						}
					}
				}
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(85-71, "")+name+FileChunk.getChars(11*55, "")+e.toString());
			}			
			// True is returned even when the inner catch logged a delivery failure; only errors
			// before delivery give false.
			res = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(-28-10, "")+name+FileChunk.getChars(-27-27, "")+e.toString());
			e.printStackTrace();
		}
		return res;
	}

	public boolean sendVorbisFrame(TranscoderPacket readPacket)
	{
		return sendVorbisFrame(readPacket,null);
	}

	/**
	 * Same flow as sendAACFrame, but the whole buffer is sent, with no header strip, and the frame
	 * prefix starts with -112. Note that data.length is used rather than readPacket.len.
	 */
	public boolean sendVorbisFrame(TranscoderPacket readPacket, byte[] audioCodecConfig)
	{
		boolean res = false;
		
		try{
			if (readPacket.buffer == null || readPacket.len <= 0)
				return res;
			
			byte[] header = null;
			byte[] data = null;
			if (audioCodecConfig == null)
			{
				data = readPacket.buffer;
				header = new byte[2];
				header[0] = -112;
				header[1] = 1;
			}
			else
			{
				data = audioCodecConfig;
			}
			long timecode = readPacket.timecode;
			timecode = ((timecode * 10000)+5) / (10*sampleRate);

			try{
				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortAdder, 8, timecode);
					if (header != null)
						holder.addFragment(header,0,header.length);
					holder.addFragment(data,0,data.length);
					packetSorter.addAudioPacket(name,holder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							int len = data.length + (header == null ? 0 : header.length);
							publisher.startAudioData(len,timecode);
							if (header != null)
								publisher.addAudioDataInc(header,0,header.length);
							publisher.addAudioDataInc(data,0,data.length);
						}
					}
				}
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 9*45)+name+FileChunk.getChars(108+74, "")+e.toString());
			}			
			res = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 332/55)+name+FileChunk.getChars(-5-7, "")+e.toString());
		}
		return res;
	}

	/**
	 * Describes the encoder output as codec 9 with the stored channels and sample rate, records it
	 * in the encode session and destination, notifies listeners and logs it. Only then does it
	 * send the WebM-style config through sendVorbisFrame.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket readPacket)
	{
		boolean res = false;
		try{
			MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
			mediaCodecInfo.setCodecId(9);
			mediaCodecInfo.setAudioChannels(channels);
			mediaCodecInfo.setAudioSampleFrequency(sampleRate);
			if (privateData != null)
				mediaCodecInfo.setCodecConfig(privateData);
			
			long timecode = readPacket.timecode;
			timecode = ((timecode * 10000)+5) / (10*sampleRate);

			encodeSession.setCodecInfo(mediaCodecInfo);
			sessionDestination.updateEncodeCodecInfoAudio(timecode, mediaCodecInfo);
			
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(encodeSession, mediaCodecInfo);
			logEncoderInfo();
			
			byte[] audioCodecConfig = WebMUtils.audioCodecConfigToWebMTrack(mediaCodecInfo, 0, 2);
			// The first two bytes returned for arguments 0 and 2 are overwritten with the config
			// prefix; the second byte 0 marks config, where frames use 1.
			audioCodecConfig[0] = -97;
			audioCodecConfig[1] = 0;
			sendVorbisFrame(readPacket,audioCodecConfig);
			
			res = true;
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(51*61, "")+name+Base64.insert("", 14+54)+e.toString());
		}
		return res;
	}

	/**
	 * Reads the codec parameters from the header at the start of the first encoded packet, before
	 * any stripping. It builds the 2-byte config from them and publishes codec info with that
	 * packet's timecode. It returns false if the packet is empty or holds no frame header.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket readPacket)
	{
		boolean res = false;
		try{
			if (readPacket.buffer == null)
				return res;			
			AACFrame aacFrame = AACUtils.decodeFrame(readPacket.buffer, 0);
			if (aacFrame == null)
				return res;
			
			byte[] codecConfigAAC = new byte[2];
			AACUtils.encodeAACCodecConfig(aacFrame, codecConfigAAC, 0);
			
			MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
			mediaCodecInfo.setCodecId(10);
			mediaCodecInfo.setAudioChannels(channels);
			mediaCodecInfo.setAudioSampleFrequency(sampleRate);
			mediaCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
			mediaCodecInfo.setCodecConfig(codecConfigAAC);

			long timecode = readPacket.timecode;
			timecode = ((timecode * 10000)+5) / (10*sampleRate);

			encodeSession.setCodecInfo(mediaCodecInfo);
			sessionDestination.updateEncodeCodecInfoAudio(timecode, mediaCodecInfo);
			
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(encodeSession, mediaCodecInfo);
			logEncoderInfo();

			// Example: config bytes b0, b1 become {-81, 0, b0, b1}, which sendAACFrame sends whole
			// because a config array is given.
			byte[] audioCodecConfig = new byte[2+codecConfigAAC.length];
			audioCodecConfig[0] = -81;
			audioCodecConfig[1] = 0;
			System.arraycopy(codecConfigAAC,0,audioCodecConfig, 2, codecConfigAAC.length);
			sendAACFrame(readPacket, audioCodecConfig);
			
			res = true;
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(-45-31, "")+name+FileChunk.getChars(100-43, "")+e.toString());
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Does nothing when the destination has no publisher yet.
	 */
	public void setPublishCodec(int codec) {
		synchronized(sessionDestination.getLock()) {
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishAudioCodecId(codec);
		}
	}

	/**
	 * Processes at most maxCycleCount+1 holders per call, since the check is count >
	 * maxCycleCount. It then yields so other work can run.
	 */
	public void run()
	{
		int count = 0;
		TranscoderEncodeFrameHolder nextFrameHolder = null;
		
		long totalSessionFrames = sessionAudio.getDecoderTotalFrames();
		
		while(true)
		{
			try{
				boolean mustBreak = false;
				synchronized(lock)
				{
					if (!active || count > maxCycleCount)
						mustBreak = true;
					else if (encodeFrameHolders.size() > 0)
					{
						nextFrameHolder = encodeFrameHolders.remove(0);
						count++;
					}
					else 
						mustBreak = true;
					
					// isRunning is cleared and runIfNeeded called under the same lock the add
					// methods hold, so work queued at this moment is not missed.
					if (mustBreak)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
				
				// A holder carries either a decoded frame or a pass-through packet; each kind is
				// handled below.
				if (nextFrameHolder.encoderNextFrame != null)
				{
					boolean doEncode = true;
					if (disabled)
						doEncode = false;

					if (doEncode)
					{
						try{
							incFrameCount();
							
							List<TranscoderPacket> readPackets = new ArrayList<TranscoderPacket>();
							// The decoder frame number is mapped into the session's frame ring:
							// with 8 total frames, frame 11 uses slot 3. A total of 0 throws, and
							// the catch below logs it.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, (nextFrameHolder.encoderNextFrame.decoderNextFrame % totalSessionFrames),readPackets);
							doNativeLogging();
							
							for(TranscoderPacket readPacket : readPackets)
							{
								boolean sendCodecConfig = sessionDestination.isSendPublisherCodecConfigAudio();
								// When the destination asks for codec config, it is sent before
								// this packet's data. If sending fails, the flag stays true, this
								// packet is not sent as a frame, and the next packet tries again.
								if (sendCodecConfig)
								{
									setPublishCodec(codec);
									switch(codec)
									{
										case 10:
											if (sendAACCodecConfig(readPacket))
												sendCodecConfig = false;
											break;
										case 9:
											if (sendVorbisCodecConfig(readPacket))
												sendCodecConfig = false;
											break;
										default:
											// Codecs other than 10 and 9 clear the flag with no
											// config, and the switch below sends nothing for them.
											sendCodecConfig = false;
											break;
									}
									sessionDestination.setSendPublisherCodecConfigAudio(sendCodecConfig);
								}
								if (!sendCodecConfig)
								{
									switch(codec)
									{
										case 10:
											sendAACFrame(readPacket);
											break;
										case 9:
											sendVorbisFrame(readPacket);
											break;
									}
								}
							}
							
						} catch(Exception e) {
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(104+99, "")+name+Base64.insert("", 118-53)+e.toString());
						}
					}
					// The frame is released back to the decoder even when disabled or when
					// encoding threw, so its slot does not stay held.
					audioDecoderWorker.markEncoderFrameDone(nextFrameHolder.encoderNextFrame.decoderNextFrame);
				}
				
				if (nextFrameHolder.packet != null)
					sendPassThroughPacket(nextFrameHolder.packet);
				// Runs after every holder, whichever kind it carried.
				sessionDestination.sendOnMetadataUpdate();
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.insert("", 87+123)+e.toString());
				e.printStackTrace();
			}
		}
	}
	
	public boolean isPassThrough() {
		return passThrough;
	}
}
