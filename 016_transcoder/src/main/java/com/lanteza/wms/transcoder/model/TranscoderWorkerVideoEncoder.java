/*
 * Encodes one transcoder video destination: decoded frames from the shared scaler are queued,
 * passed through a native encoder, and the resulting H.264 or VP8 packets get a five-byte FLV
 * video header and go either to the session's packet sorter or straight to the destination's
 * publisher. Pass-through destinations skip the encoder and forward their original packets through
 * the same queue. init must run first to register the output frame size and bind the session
 * objects; setupEncoder then configures the native encoder and marks the encode as set up. run
 * takes items off the queue under the session video lock, and encodes and sends them outside it. A
 * codec configuration packet is sent ahead of encoded frames whenever the destination asks for
 * one, and is retried on later packets until it goes out.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one named destination; the queue, the skip counter and the native encoder
 * handle all belong to that destination.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationVideo destinationVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;	
	private TranscoderWorkerVideoScaler videoScalerWorker = null;

	/**
	 * Stays -1 until setupEncoder finds the registered frame size; run passes it to the native
	 * encoder as the buffer slot to read from.
	 */
	private long frameSizeIndex = -1;
	/**
	 * Stays -1 until videoEncoderAdd succeeds; every later native encoder call is keyed by this
	 * handle.
	 */
	private long encoderHandle = -1;
	/**
	 * Passed unchanged to videoEncoderSetDefaults together with profileId; nothing shown here
	 * assigns it.
	 */
	private long defaultsFlags = 0;
	private long profileId = 0;

	/**
	 * Holds pass-through packets and decoded-frame references in arrival order; it is only read or
	 * changed while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	
	private boolean passThrough = false;
	private boolean disabled = false;
	
	private int codecId = -1;
	/**
	 * Fixed per-destination skip count; run adds the encode's runtime skip count to it before
	 * deciding whether a frame passes.
	 */
	private int skipFrameCount = 0;
	
	private TranscoderSessionVideoEncode encode = null;

	private long lastTimecode = -1;

	private boolean keyFrameIntervalFollowSource = true;
	/**
	 * Overwritten in init; used only when keyFrameIntervalFollowSource is false, to force a key
	 * frame every keyFrameInterval encoded frames.
	 */
	private int keyFrameInterval = 60;
	
	private ITranscoderWorkerSorterSender sortAdderWorker = null;
	
	public TranscoderWorkerVideoEncoder()
	{
		super();
	}
	
	/**
	 * Binds this worker to the session objects for the destination. It also adopts the session
	 * video lock, so queue access and decoder parameter updates are serialized with other users of
	 * that lock. For encoding destinations it registers the output frame size with the session
	 * video so the scaler produces frames at that size.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo destinationVideo)
	{
		super.init(liveStreamTranscoder);
		
		this.destinationName = destinationVideo.getDestination().getName();

		this.sessionVideo = transcodingSession.getSessionVideo();
		this.sessionDestination = transcodingSession.getSessionDestination(destinationName); 
		this.sortAdderWorker = transcodingSession.getSortAdderWorker(destinationName);
		this.lock = sessionVideo.getLock();
		
		this.passThrough = destinationVideo.isPassThrough();
		this.disabled = destinationVideo.isDisable();
		
		
		// Pass-through and disabled destinations never encode, so no scaled frame size is
		// requested for them and frameSize stays null.
		if (!passThrough && !disabled)
		{
			frameSize = new TranscoderVideoFrameSize(
					destinationVideo.getFrameSizeWidth(),
					destinationVideo.getFrameSizeHeight(),
					destinationVideo.getFrameSizeFitMode(),
					destinationVideo.getCrop(),
					destinationVideo.getSrcRect(),
					destinationVideo.getFourcc()
					);
			sessionVideo.addEncoderFrameSize(frameSize);
		}

		this.destinationVideo = destinationVideo;
		
		videoScalerWorker = transcodingSession.getVideoScalerWorker();
		

		// The profile setting is turned into a numeric id here, once, and handed to the native
		// encoder during setupEncoder.
		profileId = TranscoderStreamUtils.videoProfileToId(destinationVideo.getProfile());

		codecId = destinationVideo.getCodec();
		
		skipFrameCount = destinationVideo.getSkipFrameCount();
		
		encode = sessionVideo.getEncode(destinationName);
		this.keyFrameIntervalFollowSource = destinationVideo.isKeyFrameIntervalFollowSource();
		this.keyFrameInterval = destinationVideo.getKeyFrameIntervalInterval();
	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}
	
	/**
	 * setupEncoder passes the frame rate stored here to the native encoder and copies it into the
	 * encode, and sendVP8CodecConfig reports it, so it should be set before those run.
	 */
	public void setSourceVideoParams(int width, int height, double frameRate)
	{
		synchronized(lock)
		{
			sessionVideo.setDecoderWidth(width);
			sessionVideo.setDecoderHeight(height);
			sessionVideo.setDecoderFrameRate(frameRate);
		}
	}
	
	/**
	 * Adds, configures and initializes the native encoder in a fixed order: buffer crop or source
	 * rect, add, defaults, frame rate, bitrate, frame size, key-frame follow, GPU id, optional
	 * parameters, then initialize. Initialize comes last so every setting is in place when it
	 * runs. An exception is logged with the last native status and then handled like a failed
	 * step.
	 */
	public void setupEncoder()
	{
		long status = 0;
		try
		{
			// a failed step skips the remaining steps, but setup is still marked done below
			setup:
			if (!destinationVideo.isPassThrough() && !destinationVideo.isDisable())
			{
				// Looks up the slot the session assigned to the size registered in init; without
				// it the encoder has no input buffer, so setup stops here.
				TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
				if (frameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(329 / 89, "") + this.destinationName + Base64.insert("", 9 * 15) + frameSize.toString()); 
					break setup;
				}
				frameSizeIndex = frameSizeHolder.getFrameIndex();
				destinationVideo.setFrameSizeIndex(frameSizeIndex);
				
				// set crop, or srcRect if there is no crop
				int[] crop = destinationVideo.getCrop();
				int[] srcRect = destinationVideo.getSrcRect();
				
				// The native calls take long arrays, so the four int values are widened one by
				// one; both arrays are assumed to hold at least four entries.
				if (crop != null)
				{
					long[] cropL = new long[4];
					for(int i=0; i<4; i++)
						cropL[i] = crop[i];
					nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, cropL);
				}
				else if (srcRect != null)
				{
					long[] srcRectL = new long[4];
					for(int i=0; i<4; i++)
						srcRectL[i] = srcRect[i];
					nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, srcRectL);
				}
						
				TranscoderLongByReference encoderIndexRef = new TranscoderLongByReference();
				status = nativeSession.videoEncoderAdd(nativeObj, destinationVideo.getCodec(), destinationVideo.getImplementation(), encoderIndexRef);
				if (status != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(19 + 105, "") + this.destinationName + FileChunk.getChars(109 - 1, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec()));
					break setup;
				}
				encoderHandle = encoderIndexRef.value;
				// Maps the native handle to the destination name so native log lines can be
				// attributed to this destination.
				this.transcodingSession.addLogContextMap(FileChunk.getChars(127 / 39, "")+encoderHandle, this.destinationName);
				doNativeLogging();

				status = nativeSession.videoEncoderSetDefaults(nativeObj, encoderHandle, profileId, defaultsFlags);
				doNativeLogging();
				if (status != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-21 + 118, "") + this.destinationName + Base64.insert("", 126 - 115) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.insert("", 41 * 23) + status);
					break setup;
				}

				status = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderHandle, sessionVideo.getDecoderFrameRate());
				doNativeLogging();
				if (status != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-49 - 54, "") + this.destinationName + Base64.insert("", 102 + 91) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.insert("", -25 - -61) + status);
					break setup;
				}
				
				
				status = nativeSession.videoEncoderSetBitrate(nativeObj, encoderHandle, destinationVideo.getBitrate());
				doNativeLogging();
				if (status != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 1027 / 182) + this.destinationName + Base64.insert("", 60 + 6) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.insert("", -56 - 51) + status);
					break setup;
				}

				status = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderHandle, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
				doNativeLogging();
				if (status != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 15 * 37) + this.destinationName + Base64.insert("", 39 * 5) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.insert("", 94 - 90) + status);
					break setup;
				}

				// Passes 1 when the destination follows the source's key frames and 0 otherwise;
				// when it does not follow, run sets key frames itself through frameFlags.
				status = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderHandle, (destinationVideo.isKeyFrameIntervalFollowSource() ? 1 : 0));
				doNativeLogging();
				if (status != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 63 - 3) + this.destinationName + Base64.insert("", 33 * 55) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + FileChunk.getChars(1181 / 218, "") + status);
					break setup;
				}

				status = nativeSession.videoEncoderSetGPUID(nativeObj, encoderHandle, destinationVideo.getGPUID());
				doNativeLogging();
				if (status != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(25 * 7, "") + this.destinationName + FileChunk.getChars(-49 - -41, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.insert("", 341 / 52) + status);
					break setup;
				}
				
				Map<String, String> encodingParameters = destinationVideo.getEncodingParameters();
				// Custom parameters are resolved for the chosen implementation; a failure to apply
				// them is logged but does not stop setup, unlike the other steps.
				if (encodingParameters != null && encodingParameters.size() > 0)
				{
		            List<TranscoderNativeParameterValue> nativeParameters = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, destinationVideo.getImplementation());
		            if (nativeParameters != null && nativeParameters.size() > 0)
		            {
		            	TranscoderNativeParameterValue[] parameters = nativeParameters.toArray(new TranscoderNativeParameterValue[nativeParameters.size()]);
		            	
		            	status = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderHandle, parameters);
		    			doNativeLogging();
		    			if (status != 0)
		    			{
		    				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(408 / 65, "") + this.destinationName + FileChunk.getChars(-2 + 69, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.insert("", 5 + 55) + status);
		    			}
		            }	            
				}
				
				// Log what parameters are available for the encoder
				if (destinationVideo.isLogEncodingParameters())
				{
					// Reads back the current value of every parameter the implementation exposes
					// and logs each one's type, description, name and value; it is diagnostic only
					// and does not alter the encoder.
					List<? extends TranscoderNativeParameterValue> nativeParameters = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(destinationVideo.getImplementation(), true);
		            if (nativeParameters != null && nativeParameters.size() > 0)
		            {
		            	TranscoderNativeParameterValue[] parameters = nativeParameters.toArray(new TranscoderNativeParameterValue[nativeParameters.size()]);
		            	
		            	status = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderHandle, parameters);
		    			doNativeLogging();
		    			if (status != 0)
		    			{
		    				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(1151 / 189, "") + this.destinationName + Base64.insert("", 1112 / 205) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.insert("", 7 - 50) + status);
		    			}
		    			else
		    			{
		    				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		    				logger.info(FileChunk.getChars(39 - 1, "") + this.destinationName + Base64.insert("", 9 * 61));
		    				for(int i=0; i<parameters.length; i++)
		    				{
		    					// The cast assumes the list returned for logging holds
		    					// TranscoderNativeParameterHolder instances.
		    					TranscoderNativeParameterHolder pv = (TranscoderNativeParameterHolder)parameters[i];
		    					logger.info(Base64.insert("", 1132 / 224) + pv.dataTypeToString() + Base64.insert("", 1188 / 171) + pv.getDescription());
		    					logger.info(pv.getGroupName() + "" + pv.getVariableName() + Base64.insert("", -28 - 37) + pv.valueToString());
		    				}	    				
		    			}
		            }	            
				}
	
				status = nativeSession.videoEncoderInitialize(nativeObj, encoderHandle);
				doNativeLogging();
				if (status != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(21 * 17, "") + this.destinationName + Base64.insert("", -2 - 14) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + FileChunk.getChars(49 - -9, "") + status);
					break setup;
				}

				// Lock order is the session video lock first, then the encode's own lock, matching
				// how the encode is reached through sessionVideo.
				synchronized(lock)
				{
					// Publishes the actual encoded size and the decoder frame rate on the encode,
					// so other code sees the real output dimensions rather than the requested
					// ones.
					TranscoderSessionVideoEncode encode = this.sessionVideo.getEncode(destinationName);
					if (encode != null)
					{
						synchronized(encode.getLock())
						{
							encode.setEncoderWidth((int)frameSizeHolder.getActualWidth());
							encode.setEncoderHeight((int)frameSizeHolder.getActualHeight());
							encode.setEncoderFrameRate(sessionVideo.getDecoderFrameRate());									
						}
					}
				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 49 + 97) + this.destinationName + FileChunk.getChars(-89 + 99, "") + status);			
		}
		
		encode.setSetup(true);
		this.liveStreamTranscoder.notifySessionVideoEncodeSetup(encode);
	}
	
	/**
	 * Builds one line with destination, bitrate and, once codec info exists, codec, profile,
	 * level, coded and display sizes and frame rate. H.264 profile and level are printed by name,
	 * and other codecs by number. It is logged only when getAndSetLogStop returns false.
	 */
	private final void logEncoderInfo()
	{    
		MediaCodecInfoVideo ec = encode.getCodecInfo();

		StringBuffer logBuf = new StringBuffer();
		logBuf.append(FileChunk.getChars(86 - 70, "") + this.destinationName + FileChunk.getChars(374 / 83, ""));
		logBuf.append(Base64.insert("", 327 / 60) + destinationVideo.getBitrate() + Base64.insert("", 730 / 216));
			
		if (ec != null)
		{
			// codec id 7 is H.264
			logBuf.append(FileChunk.getChars(-40 - 3, "") + FLVUtils.videoCodecToString(ec.getCodecId()) + Base64.insert("", 116 - 16));
			logBuf.append(Base64.insert("", 689 / 201) + ((ec.getCodecId() == 7) ? H264Utils.profileIDCToString(ec.getVideoProfile()):(ec.getVideoProfile()+"")) + Base64.insert("", 77 - 43));
			logBuf.append(FileChunk.getChars(588 / 119, "") + ((ec.getCodecId() == 7) ? H264Utils.levelIDCToString(ec.getVideoLevel()) : (ec.getVideoLevel()+"")) + FileChunk.getChars(106 + 82, ""));
			logBuf.append(FileChunk.getChars(117 + 105, "") + ec.getVideoWidth() + "" + ec.getVideoHeight() + FileChunk.getChars(59 * 25, ""));
			logBuf.append(FileChunk.getChars(-56 - -19, "") + ec.getDisplayWidth() + "" + ec.getDisplayHeight() + Base64.insert("", 388 / 95));
			logBuf.append(Base64.insert("", -22 - 32) + ec.getFrameRate());
		}
		if (!this.destinationVideo.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(logBuf.toString(), null, FileChunk.getChars(200 / 57, ""), "", 200, this.liveStreamTranscoder.getStreamName());
	}
	
	/**
	 * Pass-through packets are queued like decoded frames so they stay in order with this
	 * destination's other work.
	 */
	public void addPassThroughPacket(AMFPacket avPacket)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(avPacket));
			runIfNeeded();
		}
	}
	
	/**
	 * Wakes the worker through runIfNeeded while still holding lock, so the queued frame is
	 * visible to run.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame nextFrame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(nextFrame));
			runIfNeeded();
		}
	}

	/**
	 * Reports no work when the worker is inactive, even if frames are still queued.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return frameQueue.size() > 0;
		}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}
	
	/**
	 * Wraps one encoded H.264 access unit in the five-byte FLV video header and sends it. It
	 * returns true whenever the packet had data, even if sending threw, because the inner catch
	 * only logs. An empty or null buffer returns false and sends nothing.
	 */
	public boolean sendH264Frame(TranscoderPacket packet)
	{
		boolean status = false;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				int compositionTime = 0;
				// Only sendH264Frame records this timecode.
				this.lastTimecode = packet.timecode;
					
				byte[] header = new byte[5];
				// FLV layout: frame type in the high nibble, codec id in the low nibble. For
				// example, codec 7 with frame type 1 gives 0x17. Byte 1 set to 1 marks coded data
				// rather than configuration.
				header[0] = (byte)(this.codecId + (packet.frameType << 4));
				header[1] = (byte)1;
				header[2] = (byte)((compositionTime >> 16) & 0xff);	// composition time
				header[3] = (byte)((compositionTime >> 8) & 0xff);
				header[4] = (byte)(compositionTime & 0xff);

				// send the data to startVideoData/addVideoData
				try
				{
					// With a packet sorter, the header and payload are kept as separate fragments
					// and ordered by timecode before delivery. Without one, they are written
					// straight to the publisher under the destination lock, and dropped if there
					// is no publisher.
					TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this.sortAdderWorker, 9, packet.timecode);
						packetSorterHolder.addFragment(header, 0, header.length);
						packetSorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorterSession.addVideoPacket(this.destinationName, packetSorterHolder);
					}
					else
					{
						synchronized(this.sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(header.length + packet.len), packet.timecode);
								publisher.addVideoDataInc(header, 0, header.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(53 - 59, "") + this.destinationName + Base64.insert("", 38 - -64) + e.toString());
				}
				
				status = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 3 + 29) + this.destinationName + FileChunk.getChars(36 - 8, "") + e.toString());
		}
		
		return status;
	}
	
	/**
	 * Same framing and routing as sendH264Frame, with composition time always zero and no timecode
	 * tracking.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean status = false;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] header = new byte[5];
				header[0] = (byte)(this.codecId + (packet.frameType << 4));
				header[1] = (byte)1;
				header[2] = (byte)(0);	// composition time
				header[3] = (byte)(0);
				header[4] = (byte)(0);

				// send the data to startVideoData/addVideoData
				try
				{
					TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this.sortAdderWorker, 9, packet.timecode);
						packetSorterHolder.addFragment(header, 0, header.length);
						packetSorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorterSession.addVideoPacket(this.destinationName, packetSorterHolder);
					}
					else
					{
						synchronized(this.sessionDestination.getLock())
						{
							Publisher publisher = this.sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(header.length + packet.len), packet.timecode);
								publisher.addVideoDataInc(header, 0, header.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 67 - 61) + this.destinationName + FileChunk.getChars(774 / 111, "") + e.toString());
				}

				status = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 63 * 43) + this.destinationName + Base64.insert("", 101 + 33) + e.toString());
		}
		
		return status;
	}

	/**
	 * The queued packet already carries a complete video body, so it is sent as is with its
	 * absolute timecode and no new header.
	 */
	public boolean sendPassThroughPacket(AMFPacket avPacket)
	{
		boolean status = false;

		try
		{
			// send the data to startVideoData/addVideoData
			TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
			if (packetSorterSession != null)
			{
				TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this.sortAdderWorker, 9, avPacket.getAbsTimecode());
				packetSorterHolder.addFragment(avPacket.getData(), 0, avPacket.getSize());
				packetSorterSession.addVideoPacket(this.destinationName, packetSorterHolder);
			}
			else
			{
				synchronized(this.sessionDestination.getLock())
				{
					Publisher publisher = this.sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addVideoData(avPacket.getData(), 0, avPacket.getSize(), avPacket.getAbsTimecode());
					}
				}
			}
			status = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 55 * 35) + this.destinationName + Base64.insert("", 44 + 54) + e.toString());
		}

		return status;
	}
	
	/**
	 * Builds VP8 codec info from the scaled output size (display size equals coded size) and the
	 * decoder frame rate, which is left unset when not positive. It stores this on the encode,
	 * updates the destination, notifies listeners and logs it. It then sends the WebM track data
	 * as a configuration packet. Returns false only when building the info throws; send errors are
	 * logged and still count as success.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean status = false;

		try
		{
			MediaCodecInfoVideo ci = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
			
			ci.setCodecId(8);
			
			int fsWidth = (int) frameSizeHolder.getActualWidth();
			int fsHeight = (int) frameSizeHolder.getActualHeight();

			ci.setVideoWidth(fsWidth);
			ci.setVideoHeight(fsHeight);
			ci.setDisplayWidth(fsWidth);
			ci.setDisplayHeight(fsHeight);
			
			double frameRate = sessionVideo.getDecoderFrameRate();
			if (frameRate > 0.0)
				ci.setFrameRate(frameRate);
			
			this.encode.setCodecInfo(ci);

			// update the destination about the new codec info
			this.sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, ci);

			// notify of new codec info
			this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(encode, ci);

			logEncoderInfo();

			// The first five bytes of the returned track data are overwritten with the local
			// stream header below, so the track data must reserve them.
			byte[] data = WebMUtils.videoCodecConfigToWebMTrack(ci, 0, 5);
			// patch in Wowza local stream specific header
			data[0] = 0x18;	// key frame, codec id 8
			data[1] = 0;    // is config (frame type)
			data[2] = 0;    // composition time
			data[3] = 0;    // composition time
			data[4] = 0;    // composition time
			
			try
			{
				TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
				if (packetSorterSession != null)
				{
					TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this.sortAdderWorker, 9, packet.timecode);
					packetSorterHolder.addFragment(data, 0, data.length);
					packetSorterSession.addVideoPacket(this.destinationName, packetSorterHolder);
				}
				else
				{
					synchronized(this.sessionDestination.getLock())
					{
						Publisher publisher = this.sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(data.length, packet.timecode);
							publisher.addVideoDataInc(data, 0, data.length);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 5 * 9) + this.destinationName + Base64.insert("", 1126 / 167) + e.toString());				
			}
			status = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(7 * 5, "") + this.destinationName + Base64.insert("", 308 / 73) + e.toString());			
		}

		return status;
	}

	/**
	 * Pulls the parameter sets out of an encoded frame, packs them as an AVCC record, then decodes
	 * that record again to fill in profile, level, sizes and frame rate. It returns true only if
	 * every stage produced a result. A frame without parameter sets therefore leaves the
	 * configuration pending for the next packet.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean status = false;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				RTPPacketCodecConfigInfo ci = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
				if (ci != null)
				{
					byte[] content = H264Utils.codecConfigInfoToAVCC(ci);
					if (content != null)
					{
						H264CodecConfigInfo h264ci = H264Utils.decodeAVCC(content, 0);
						if (h264ci != null)
						{
							MediaCodecInfoVideo newci = new MediaCodecInfoVideo();
							
							newci.setCodecId(7);
							
							newci.setVideoLevel(h264ci.levelIDC);
							newci.setVideoProfile(h264ci.profileIDC);
							newci.setVideoWidth(h264ci.width);
							newci.setVideoHeight(h264ci.height);
							newci.setDisplayWidth(h264ci.displayWidth);
							newci.setDisplayHeight(h264ci.displayHeight);
							newci.setFrameRate(h264ci.frameRate);
							newci.setCodecConfig(content);
							
							this.encode.setCodecInfo(newci);
							
							// update the destination about the new codec info
							this.sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, newci);

							// notify of new codec info
							this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(encode, newci);
							
							logEncoderInfo();

							int compositionTime = 0;
							byte[] header = new byte[5];
							// Frame type 1 (key frame) in the high nibble and a zero second byte
							// mark this as a configuration packet rather than frame data.
							header[0] = (byte)(this.codecId + (1 << 4));
							header[1] = (byte)0;
							header[2] = (byte)((compositionTime >> 16) & 0xff);	// composition time
							header[3] = (byte)((compositionTime >> 8) & 0xff);
							header[4] = (byte)(compositionTime & 0xff);

							try
							{
								TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
								if (packetSorterSession != null)
								{
									TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(this.sortAdderWorker, 9, packet.timecode);
									packetSorterHolder.addFragment(header, 0, header.length);
									packetSorterHolder.addFragment(content, 0, content.length);
									packetSorterSession.addVideoPacket(this.destinationName, packetSorterHolder);
								}
								else
								{
									synchronized(this.sessionDestination.getLock())
									{
										Publisher publisher = this.sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(header.length + content.length, packet.timecode);
											publisher.addVideoDataInc(header, 0, header.length);
											publisher.addVideoDataInc(content, 0, content.length);
										}
									}
								}	
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", -23 - -44) + this.destinationName + Base64.insert("", 77 + 60) + e.toString());
							}
							status = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(369 / 93, "") + this.destinationName + FileChunk.getChars(1213 / 203, "") + e.toString());
		}

		return status;
	}
	
	/**
	 * Sets the publishing stream's video codec id before the first configuration goes out; nothing
	 * happens when there is no publisher.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(this.sessionDestination.getLock())
		{
			Publisher publisher = this.sessionDestination.getPublisher();
			if (publisher != null)
			{
				IMediaStream stream = publisher.getStream();
				stream.setPublishVideoCodecId(codecId);
			}
		}
	}

	/**
	 * Processes queued items until the queue is empty, the worker goes inactive, or more than
	 * maxCycleCount items have been handled in this call. The exit decision, the isRunning reset
	 * and the runIfNeeded call all happen under lock, so adders and this check see one consistent
	 * state.
	 */
	public void run()
	{
		int cycleCount = 0;
		
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder encoderFrameHolder = null;
	
				boolean fExit = false;
				synchronized(lock)
				{
					if (!active || cycleCount > this.maxCycleCount)
						fExit = true;
					else
					{
						if (frameQueue.size() > 0)
						{
							encoderFrameHolder = frameQueue.remove(0);
							cycleCount++;
						}
						else
							fExit = true;
					}                     
	
					if (fExit)
					{
						this.isRunning = false;               
						this.runIfNeeded();
						return;
					}
				}

				// skip if no frame to encode
				if (encoderFrameHolder.encoderNextFrame != null)
				{
					boolean fPassFrame = true;

					synchronized(lock)
					{
						// Skip rule: key-frames-only passes only frame type 1. Otherwise, with fsc
						// > 0, a key frame or reaching fsc skipped frames resets the counter and
						// passes the frame. Example with fsc = 2 and no key frames: counter 0→1
						// skip, 1→2 skip, then 2≥2 resets to 0 and passes, so one frame in three
						// is encoded. The counter lives on the encode so it survives across calls.
						int fsc = this.skipFrameCount + encode.getSkipFrameCount(); 
						boolean fKeyFramesOnly = encode.isKeyFramesOnly();
						int skipFrames = encode.getFramesSkipped();
						if (fKeyFramesOnly)
						{
							skipFrames = 0;
							if (encoderFrameHolder.encoderNextFrame.frameType != 1)
								fPassFrame = false;								
						}
						else if (fsc > 0)
						{
							if (encoderFrameHolder.encoderNextFrame.frameType == 1 || skipFrames >= fsc)
								skipFrames = 0;
							else
							{
								skipFrames++;
								fPassFrame = false;
							}
						}
						else
							skipFrames = 0;
						if (this.disabled)
							fPassFrame = false;
						encode.setFramesSkipped(skipFrames);
					}
					
					if (fPassFrame)
					{		
						try
						{
							List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
							{
								long frameFlags = 0;
								// The value from incFrameCount serves both as the encoder timecode
								// for the notifications and as the count for forced key frames.
								long encoderTimecode = incFrameCount();
								if (!this.keyFrameIntervalFollowSource)
								{
									// With an interval of 60, encoder timecodes 0, 60 and 120 get
									// flag 1 and every other frame gets flag 2; flag 0 is used
									// when the source decides key frames.
									frameFlags = ((encoderTimecode % this.keyFrameInterval) == 0 ? 1 : 2);
								}
								// The scaler's frame number is mapped onto its ring of frame
								// buffers. For example, frame 17 with 8 total buffers gives slot
								// 1.
								int frameIndex = (int)(encoderFrameHolder.encoderNextFrame.encoderNextFrame % this.sessionVideo.getEncoderTotalFrames());
								
								encode.notifyOnBeforeEncodeFrame(destinationVideo, encoderTimecode);
								
								long status = 0;
								status = nativeSession.videoEncoderAddFrame(nativeObj, encoderHandle, frameIndex, frameSizeIndex, frameFlags);
								doNativeLogging();
								if (status != 0)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.insert("", 70 + 73) + this.destinationName + FileChunk.getChars(27 * 53, "") + status);
								
								// Encoder output may lag its input, so a call can return zero, one
								// or several packets, and none of them is tied to the frame just
								// added.
								status = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderHandle, packetList);
								doNativeLogging();
								if (status != 0)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.insert("", -56 + 117) + this.destinationName + Base64.insert("", 96 + 57) + status);
								
								// Check for any frame grabs
								if (destinationVideo.isFrameGrabAvailable())
								{
									List<TranscoderFrameGrabHolder> frameGrabList = this.destinationVideo.getAndClearPendingFrameGrabs();
									Iterator<TranscoderFrameGrabHolder> frameGrabIter = frameGrabList.iterator();
									while(frameGrabIter.hasNext())
									{
										TranscoderFrameGrabHolder frameGrabHolder = frameGrabIter.next();

										TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
										
										videoFrame.setWidth(frameGrabHolder.width);
										videoFrame.setHeight(frameGrabHolder.height);

										nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, frameIndex, frameSizeIndex, videoFrame);
										
										// Grab image later
										if (videoFrame.bytes != null)
										{
											TranscoderFrameGrabRunner grabRunner = new TranscoderFrameGrabRunner(frameGrabHolder, videoFrame);
											this.liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(grabRunner);
										}
									}									
								}
								
								encode.notifyOnAfterEncodeFrame(destinationVideo, encoderTimecode);
							}
	
							Iterator<TranscoderPacket> packetListIter = packetList.iterator();
							while(packetListIter.hasNext())
							{
								TranscoderPacket packet = packetListIter.next();
								
								// The destination's flag decides whether a configuration must
								// precede this packet. A failed send keeps the flag set, so this
								// packet is dropped and the next one retries. Codecs other than 7
								// and 8 clear the flag without sending anything.
								boolean fNeedCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
								if (fNeedCodecConfig)
								{
									this.setPublishCodec(codecId);
									switch(codecId)
									{
										case 7:
											fNeedCodecConfig = !this.sendH264CodecConfig(packet);
											break;
										case 8:
											fNeedCodecConfig = !this.sendVP8CodecConfig(packet);
											break;
										default:
											fNeedCodecConfig = false;
											break;
									}
									this.sessionDestination.setSendPublisherCodecConfigVideo(fNeedCodecConfig);
								}
								// Only reached once no configuration is pending, so a packet whose
								// configuration was just sent also goes out; other codec ids
								// produce no frame output.
								if (!fNeedCodecConfig)
								{
									switch(codecId)
									{
										case 7:
											this.sendH264Frame(packet);
											break;
										case 8:
											this.sendVP8Frame(packet);
											break;
									}
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.insert("", 92 + 96) + this.destinationName + FileChunk.getChars(21 * 21, "") + e.toString());
						}
					}
						
					// Runs even for skipped or failed frames, so the scaler always gets its buffer
					// slot back for reuse.
					videoScalerWorker.markEncoderFrameDone(encoderFrameHolder.encoderNextFrame.encoderNextFrame);
				}
				
				if (encoderFrameHolder.packet != null)
				{
					// send the data to startVideoData/addVideoData
					this.sendPassThroughPacket(encoderFrameHolder.packet);
				}
				
				// Called after every queued item, encoded or passed through.
				this.sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				// Errors are logged and the loop continues with the next queued item instead of
				// ending the worker.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(18 - -15, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
