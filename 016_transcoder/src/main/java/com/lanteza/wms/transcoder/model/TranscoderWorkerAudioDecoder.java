/*
 * Decodes incoming audio packets for a live transcoding session and passes each decoded frame to
 * the session's audio encoder workers. handlePacket queues packets under the session lock, and run
 * drains that queue, handing each packet to decodePacket outside the lock. decodePacket works out
 * codec info from a config packet or from the first data packets, creates the native decoder and
 * sets up the encoders. It then decodes a first frame to learn the output format, initializes the
 * encoders and allocates decoder buffers. Each later packet is decoded into a frame slot, and
 * every non-pass-through encoder is queued a notice for that slot.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{	
	private TranscoderStreamSourceAudio streamSource = null;
	private TranscoderWorkerAudioEncoder encoderWorker = null;
	private TranscoderSessionAudio session = null;
	/**
	 * Stays true until a packet carrying codec info has been handled; no shown code sets it back
	 * to true.
	 */
	private boolean decoderPending = true;
	private boolean encoderPending = true;
	/**
	 * Defaults to layer 3 and is overwritten from a parsed MP3 header before createAudioDecoder
	 * runs. For codec id 2 it is passed as the decoder implementation type.
	 */
	private int mp3Layer = 3;
	
	/**
	 * Must be called before any other method, because every synchronized block here uses the lock
	 * taken from the audio session.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStreamSourceAudio streamSource)
	{
		super.init(transcoder);
		session = transcodingSession.getSessionAudio();
		lock = session.getLock();
		this.streamSource = streamSource;
	}

	/**
	 * Creates the native decoder and then initializes it. A non-zero result from either step logs
	 * a warning and returns before the codec info is logged. The caller clears decoderPending
	 * either way, so a failure here is not retried.
	 */
	private final void createAudioDecoder(int audioCodecId)
	{
		try
		{
			long result = 0;
			
			int implType = liveStreamTranscoder.getDecoderAudioImplementation(audioCodecId); 
			// MP3 decoders are selected by the layer of the stream
			if (audioCodecId == 2)
				implType = mp3Layer;
			
			result = nativeSession.audioDecoderCreate(nativeObj, audioCodecId, implType);
			
			doNativeLogging();				
			if(result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 21 * 21) + result); 
				return;
			}
				
			result =nativeSession.audioDecoderInitialize(nativeObj);
			
			doNativeLogging();				
			if(result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(23 * 21, "") + result); 
				return;
			}
			
			MediaCodecInfoAudio audioInfo = session.getCodecInfo();
			StringBuffer sb = new StringBuffer();
			if (audioInfo != null)
			{
				sb.append(FileChunk.getChars(-23 - -29, "") + FLVUtils.audioCodecToString(audioInfo.getCodecId()) + FileChunk.getChars(-52 - 33, ""));
				// The object type is printed as a raw number for every codec except 10 and 2,
				// which go through the profile name lookup.
				sb.append(FileChunk.getChars(960 / 163, "") + ((audioInfo.getCodecId() != 10 && audioInfo.getCodecId() != 2) ? audioInfo.getAudioObjectType()+"" : AACUtils.profileObjectTypeToString(audioInfo.getAudioObjectType())) + FileChunk.getChars(639 / 169, ""));
				sb.append(FileChunk.getChars(1105 / 204, "") + audioInfo.getAudioSampleFrequency() + Base64.insert("", 31 * 61));
				sb.append(FileChunk.getChars(-64 - -40, "") + audioInfo.getAudioChannels());
			}
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString(), null, FileChunk.getChars(4 - 3, ""), "", 200, liveStreamTranscoder.getStreamName());
			streamSource.setLogStop(true);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.getChars(837 / 239, "") + e.toString()); 
		}	
	}

	/**
	 * Creates one buffer per decoder frame slot, then reserves memory for each slot according to
	 * the codec. A failed create returns before the allocate step runs.
	 */
	private final void allocateDecoderBuffers(int audioCodecId, int channels, int sampleRate)
	{
		try
		{
			long result = 0;
			
			result = nativeSession.audioDecoderBuffersCreate(nativeObj, session.getDecoderTotalFrames());
			
			doNativeLogging();
			
			if(result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(55 - 40, "") + result); 
				return;
			}
			long reserveMem = 1024;
			// MP3 (2) and AAC (10) use their sample-buffer constants; every other codec keeps the
			// default of 1024.
			switch(audioCodecId)
			{
				case 2:
					reserveMem = TranscoderSessionNative.MP3_SAMPLEBUFFER_SIZE;
					break;
				case 10:
					reserveMem = TranscoderSessionNative.AAC_SAMPLEBUFFER_SIZE;
					break;
			}

			result = nativeSession.audioDecoderBuffersAllocate(nativeObj, reserveMem, channels, sampleRate);
			
			doNativeLogging();
			
			if(result != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(337 / 56, "") + result); 
				return;
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.insert("", 37 - -31) + e.toString()); 
		}	
	}

	/**
	 * Returns false once the worker is inactive, whatever is still queued.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return session.isDecoderWorkWaiting();
		}
	}

	/**
	 * Queuing and the run decision happen under one lock, so a packet cannot arrive between the
	 * queue check and the start of a run.
	 */
	public void handlePacket(IMediaStream inStream, AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			session.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			runIfNeeded();			
		}
	}

	/**
	 * Reports that an encoder finished a frame, which can free a slot and restart decoding.
	 */
	public void markEncoderFrameDone(long encodeNextFrame)
	{
		synchronized(lock)
		{
			session.markEncoderFrameDone(encodeNextFrame);
			runIfNeeded();
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			session.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * Each pass picks the next free frame slot and a queued packet under the lock. It stops when
	 * the worker is inactive, when the cycle limit is passed, when no slot is free (a negative
	 * frame) or when the queue is empty. Because the check is <=, a maxCycleCount of 10 lets up to
	 * 11 decodable packets through per run.
	 */
	public void run()
	{
		int encodeLoopCnt = 0;
		
		while (true)
		{
			try
			{
				// check if we have a packet to run and stop running
				// once we run out of packets
				AMFPacket amfPacket = null;
				long decodeNextFrame = -1;
				boolean shouldDecode = true;
				boolean stopRunning = false;
				synchronized(lock)
				{
					if (active && (encodeLoopCnt <= maxCycleCount))
					{
						decodeNextFrame = session.getDecoderNextFrame();
						if (decodeNextFrame < 0)
							stopRunning = true;
						else
						{
							TranscoderAMFPacketHolder amfPacketHolder = session.popPacket();
							if(amfPacketHolder != null)
							{
								amfPacket = amfPacketHolder.packet;
								// with decoder filter 255 only codec config packets are decoded
								if (amfPacket != null && !FLVUtils.isAudioCodecConfig(amfPacket) && session.getDecoderFilter() == TranscoderSession.BEHINDFILTER_AUDIO_OFF)
									shouldDecode = false;
								// A packet dropped by the filter is still popped, so it is
								// discarded, but it does not count toward the cycle limit or use a
								// frame slot.
								if (shouldDecode)
									encodeLoopCnt++;
							}
							else
								stopRunning = true;
						}
					}
					else
						stopRunning = true;
					if (stopRunning)
					{
						// isRunning is cleared before runIfNeeded so that work still waiting, for
						// example after the cycle limit, can schedule a new run.
						isRunning = false;
						runIfNeeded();
						return;
					}					
				}
	
				// The decode runs outside the lock so that handlePacket and the encoder callbacks
				// are not blocked by native calls.
				if (shouldDecode)
					decodePacket(amfPacket, decodeNextFrame);
			}
			catch(Exception e)
			{
				// An exception is only logged, and the loop goes on to the next packet.
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.getChars(-47 - 22, "") + e.toString());
			}
		}
	}

	private final void decodePacket(AMFPacket amfPacket, long decodeNextFrame)
	{
		try
		{	
			long result = 0;
			long decoderTotalFrames = session.getDecoderTotalFrames();
			
			List<TranscoderWorkerAudioEncoder> encoderWorkers = transcodingSession.getAudioEncoderWorkers();
			
			boolean shouldDecode = true;
			// Only packets of type 8 are processed; any other type falls through without effect.
			if (amfPacket != null && amfPacket.getType() == 8)
			{
				// Pass-through encoders receive the raw packet. If every encoder is pass-through,
				// the slot is counted as sent and all encoder frames are marked done without
				// decoding. Codec info below is still parsed.
				if (session.getPassThroughCount() > 0)
				{
					int nonPassThroughCount = 0;
					Iterator<TranscoderWorkerAudioEncoder> it = encoderWorkers.iterator();
					while(it.hasNext())
					{
						TranscoderWorkerAudioEncoder encoder = it.next();
						if (encoder.isPassThrough())
							encoder.addPassThroughPacket(amfPacket);
						else
							nonPassThroughCount++;
					}
					
					if (nonPassThroughCount == 0)
					{
						synchronized(lock)
						{	
							session.incDecoderSentFrames();
							session.markEncoderAllFramesDone();
							shouldDecode = false;
							
						}
					}
				}

				boolean isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
	
				byte[] sourceBuffer = amfPacket.getData();
				
				int sourceBufferSize = amfPacket.getSize();
				// With two bytes or fewer there is no payload after the header. Pass-through
				// copies have already been handed out by this point.
				if(sourceBufferSize <= 2)
					return;

				// process audio stream info				
				int offset = 1;
				boolean gotNewMediaCodecInfo = false;
				MediaCodecInfoAudio audioInfo = null;
				long timecode = amfPacket.getAbsTimecode();
				// The codec id comes from the first tag byte. An AAC payload starts at byte 2
				// because byte 1 holds the AAC packet type; other codecs start at byte 1.
				int audioCodecId = FLVUtils.getAudioCodec(sourceBuffer[0]);
				if (audioCodecId == 10)
					offset = 2;
			
				// A config packet always counts as new codec info, even for a codec other than AAC
				// or when the AAC parse returns null.
				if (isCodecConfig)
				{
					result = 0;
					if (audioCodecId == 10)
					{
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(sourceBuffer, offset);
						if (aacFrame != null)
						{
							// Copies everything after the header, e.g. a 4-byte packet with offset
							// 2 yields 2 config bytes.
							byte[] audioCodecConfig = new byte[amfPacket.getSize()-offset];
							System.arraycopy(sourceBuffer, offset, audioCodecConfig, 0, audioCodecConfig.length);
	
							audioInfo = new MediaCodecInfoAudio();
							audioInfo.setCodecId(10);
							audioInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioInfo.setAudioChannels(aacFrame.getChannels());
							audioInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioInfo.setCodecConfig(audioCodecConfig);
							session.setCodecInfo(audioInfo);
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioInfo);
						}
					}
					gotNewMediaCodecInfo = true;
				}
				else if (decoderPending || encoderPending)
				{
					result = 0;
					switch (audioCodecId)
					{
						case 2:
							// Needs the tag byte plus a 4-byte MP3 header, which is copied from
							// bytes 1 to 4.
							if (amfPacket.getSize() < 5)
								break;
							byte[] header = new byte[4];
							MP3HeaderData mp3header = new MP3HeaderData();
							System.arraycopy(amfPacket.getData(), 1, header, 0, 4);
							
							int syncHeader = MP3BufferedDecoder.syncHeader((byte)0, header, mp3header);
							// When no sync header is found, no info is set and setup waits for a
							// later packet.
							if (syncHeader == 0)
								break;
							MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3header);	
													
							// Any mode outside 0 to 3 keeps the stereo default.
							int numChannels = 2;
							int mode = mp3header.h_mode;
							switch (mode)
							{
								case 0:
									numChannels = 2;	// ("Stereo");
									break;
								case 1:
									numChannels = 2;	// ("Joint stereo (Stereo)");
									break;
								case 2:
									numChannels = 2;	// ("Dual channel (2 mono channels)");
									break;
								case 3:
									numChannels = 1;	// ("Single channel (Mono)");
									break;
							}
							
							audioInfo = new MediaCodecInfoAudio();
							audioInfo.setCodecId(2);
							audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3header.h_layer));
							audioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3header));
							audioInfo.setAudioChannels(numChannels);
							audioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3header));
							// Stored here so that createAudioDecoder picks the decoder for this
							// layer.
							mp3Layer = mp3header.h_layer;
							session.setCodecInfo(audioInfo);
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioInfo);
							gotNewMediaCodecInfo = true;
							break;
						// Codecs 7 and 8 get fixed defaults instead of parsed values. Codec ids
						// not listed produce no info, so setup keeps waiting.
						case 7:
						case 8:
							audioInfo = new MediaCodecInfoAudio();
							audioInfo.setCodecId(audioCodecId);
							audioInfo.setAudioObjectType(0);
							audioInfo.setAudioSamplesPerFrame(1024);
							audioInfo.setAudioChannels(1);
							audioInfo.setAudioSampleFrequency(16000);
							session.setCodecInfo(audioInfo);
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioInfo);
							gotNewMediaCodecInfo = true;
							break;
						case 11:
							audioInfo = new MediaCodecInfoAudio();
							audioInfo.setCodecId(11);
							audioInfo.setAudioObjectType(1);
							audioInfo.setAudioSamplesPerFrame(320);
							audioInfo.setAudioChannels(1);
							audioInfo.setAudioSampleFrequency(16000);
							session.setCodecInfo(audioInfo);
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioInfo);
							gotNewMediaCodecInfo = true;
							break;
					}
				}
				
				if (shouldDecode)
				{
					// create and setup new audio decoders if needed
					int encoderCount = 0;
					if (gotNewMediaCodecInfo)
					{
						result = 0;
						if (decoderPending)
						{
							// The decoder is created only when encoders exist, yet decoderPending
							// is cleared in both cases, so this path does not create it later.
							if (session.getEncoderCount() > 0)
							{
								createAudioDecoder(audioCodecId);
								if (isCodecConfig)
								{
									// The AAC config is decoded straight after creation. A failure
									// returns before decoderPending is cleared, so the next packet
									// with codec info retries creation.
									result = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, sourceBuffer, offset, sourceBufferSize - offset);
									doNativeLogging();
									if (result != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(33 * 9, "") + result); 
										return;
									}
								}
							}
							decoderPending = false;
						}
		
						if (encoderPending)
						{
							Iterator<TranscoderWorkerAudioEncoder> it = encoderWorkers.iterator();
							while (it.hasNext())
							{
								TranscoderWorkerAudioEncoder encoder = it.next();
								encoder.setupEncoder();
							}
							encoderPending = false;
						}
					}
				
					// Data frames are decoded only after both setups have run and while at least
					// one encoder exists.
					if (!isCodecConfig && !decoderPending && !encoderPending && session.getEncoderCount() > 0)
					{
						// decoder and encoder workers should be setup now
						long decoderStatus = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
						doNativeLogging();
						
						// A status of 0 means no frame has been decoded yet. This packet then
						// first primes the decoder to learn the output format.
						if (decoderStatus == 0)
						{
							result=0;
							    
							if (audioCodecId == 7 || audioCodecId == 8)
							{
								// config block: marker byte, sample rate, channel count
								byte[] pcmAudioConfigInfo = new byte[9];
								int sampleRate = 8000;
								int channels = 1;
								
								// The sample rate defaults to 8000 but is replaced by the RTP
								// audio track's timescale when the stream has one. The block is 1
								// + 4 + 4 = 9 bytes.
								String streamName = liveStreamTranscoder.getStreamName();
								if (streamName != null)
								{
									IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
									if (stream != null)
									{
										RTPStream rtpStream = stream.getRTPStream();
										if (rtpStream != null)
										{
											RTPTrack track = rtpStream.getAudioTrack();
											if (track != null)
												sampleRate = track.getTimescale();
										}
									}
								}
								
								int pos = 0;
								pcmAudioConfigInfo[pos++] = 1;
								BufferUtils.intToByteArray(sampleRate, pcmAudioConfigInfo, pos, 4);
								pos += 4;
								BufferUtils.intToByteArray(channels, pcmAudioConfigInfo, pos, 4);
							    
							    result = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, pcmAudioConfigInfo, 0L, pcmAudioConfigInfo.length);
							}
							else
							{
								result = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, sourceBuffer, offset, sourceBufferSize-offset);
							}
							doNativeLogging();
	
							if (result != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 255 / 79) + result); 
								return;
							}	
							
							// If priming still has not produced a frame, the packet is consumed
							// without sending a frame, and the next packet tries again.
							decoderStatus = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
							
							if (decoderStatus == 0)
								return;
							
							// initialize the encoders with the decoded audio format
							TranscoderLongByReference sampleRate = new TranscoderLongByReference();
							nativeSession.audioDecoderGetSampleRate(nativeObj, sampleRate);
							doNativeLogging();
							int decoderSampleRate = (int)sampleRate.value;
							
							TranscoderLongByReference channels = new TranscoderLongByReference();
							nativeSession.audioDecoderGetChannels(nativeObj, channels);
							doNativeLogging();
							int decoderChannels = (int)channels.value;
		
							Iterator<TranscoderWorkerAudioEncoder> it = encoderWorkers.iterator();
							while (it.hasNext())
							{
								TranscoderWorkerAudioEncoder encoder = it.next();
								encoder.initializeEncoder(decoderChannels,decoderSampleRate);
							}
							
							// decoder buffers are allocated after the encoders have been initialized
							allocateDecoderBuffers(audioCodecId, decoderChannels,decoderSampleRate);
							// Records the decoded format on the session so that other users of the
							// session can read it.
							session.setDecoderAudioInfo(decoderChannels, decoderSampleRate);
						}

						// After priming, the same packet is decoded as a normal frame. The slot is
						// the frame number modulo the slot count, e.g. frame 17 with 8 slots lands
						// in slot 1.
						if (decoderStatus != 0)
						{
							result = nativeSession.audioDecoderDecodeFrame(nativeObj, sourceBuffer, offset, sourceBufferSize-offset, timecode, decodeNextFrame % decoderTotalFrames);
							doNativeLogging();
	
							if (result != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(600 / 159, "") + result); 
								return;
							}
							
							// Under the lock, the frame is counted as sent and one notice is
							// queued per non-pass-through encoder. The session records how many
							// encoders must consume this frame number.
							synchronized(lock)
							{
								session.incDecoderSentFrames();
								encoderCount = 0;
								Iterator<TranscoderWorkerAudioEncoder> it = encoderWorkers.iterator();
								while (it.hasNext())
								{
									TranscoderWorkerAudioEncoder encoder = it.next();
									if(encoder.isPassThrough())
										continue;
									encoderCount++;
									TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
									decodedFrame.decoderNextFrame = decodeNextFrame;
									encoder.addEncoderFrame(decodedFrame);
								}
								if (encoderCount > 0)
									session.addEncoderFrameCounter(decodeNextFrame, encoderCount);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// The error is logged with its stack trace and swallowed, so run moves on to the next
			// packet.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", -24 - -8) + e.toString());
			e.printStackTrace();
		}
	}
}
