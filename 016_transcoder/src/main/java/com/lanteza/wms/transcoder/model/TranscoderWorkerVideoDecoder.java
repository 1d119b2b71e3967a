/*
 * Receives video packets for a transcoding session, queues them in the shared session video state,
 * and on a worker thread feeds them one at a time to a native decoder, handing decoded frames to
 * the scaler worker. handlePacket and incDecoderCurrentFrame change session state under the
 * session lock and call runIfNeeded. run pops and filters packets under that lock, then calls
 * decodePacket outside it. The first codec config packet that arrives while encoders exist creates
 * and configures the native decoder, allocates encoder frame buffers sized to the source, and sets
 * up every video encoder; media packets before that are not submitted. pendingFrames pairs each
 * submitted packet's timecode and frame type with the next valid frame the decoder reports, in
 * first-in, first-out order.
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
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{

	/**
	 * Supplies the fourcc, GPU id, decoding parameters and parameter-logging flag used when the
	 * native decoder is created.
	 */
	private TranscoderStreamSourceVideo streamSource = null;
	/**
	 * Shared per-session video state; its lock, taken in init, guards the packet queue, counters
	 * and flags read and written here.
	 */
	private TranscoderSessionVideo sessionVideo = null;
	/**
	 * Receives each valid decoded frame; when null, frames are still counted as sent but are not
	 * forwarded.
	 */
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	
    /**
     * Cleared once the first codec config packet is handled while at least one encoder exists;
     * until then decodePacket returns before submitting media frames.
     */
    private boolean decoderPending = true;
    /**
     * Cleared after the first codec config packet that reaches encoder setup passes source width,
     * height and frame rate to every encoder.
     */
    private boolean encoderSetupPending = true;
	
    /**
     * One entry per packet submitted to the native decoder; the head is removed each time a ready
     * and valid frame comes out.
     */
    private List<TranscoderDecodedFrame> pendingFrames = new ArrayList<TranscoderDecodedFrame>();

	/**
	 * Must run before any other call: it binds this worker's lock to the session video lock, so
	 * this worker and the session video state share one monitor.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
	{
		super.init(liveStreamTranscoder);
		
		this.sessionVideo = transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
		this.streamSource = streamSource;
		
		this.videoScalerWorker = transcodingSession.getVideoScalerWorker();
	}
	
    /**
     * Creates a native buffer set sized to the encoder total frame count, then adds one buffer per
     * encoder frame size scaled from the source dimensions. If set creation fails, no buffers are
     * added; if one size fails, only that size is skipped and its frame index is left unset.
     */
    public void allocateEncoderBuffers(long videoStreamSourceWidth, long videoStreamSourceHeight)
    {
		// Allocate space for buffers that can hold decoded frames
		// Create decoded frames buffer set 
		long retCode = 0L;
		try
		{
			// If this call throws, retCode keeps its initial 0, so the check below passes and the
			// per-size loop still runs.
			retCode = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(
				Base64.insert("", -25 - 12) + e.toString());	
		}
		
		if (retCode != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
				FileChunk.getChars(-41 - 17, "") + sessionVideo.getEncoderTotalFrames());			
			return;
		}

		// add decoded frames
		try
		{
			for(TranscoderVideoFrameSizeHolder target : sessionVideo.getEncoderFrameSizes())
			{
				// Must precede the getActualWidth and getActualHeight reads below, which return
				// the size derived here from the source dimensions.
				target.calculateActualSize(videoStreamSourceWidth, videoStreamSourceHeight);
				
				TranscoderLongByReference frameIdx = new TranscoderLongByReference();
				// Starts at -1 so a native call that reports success without filling in an index
				// still fails the check below.
				frameIdx.value = -1L;
				
				TranscoderVideoFrameSize videoFrameSize = target.getVideoFrameSize();
				
				try
				{
					retCode = nativeSession.videoEncoderBufferAdd(nativeObj, target.getActualWidth(), target.getActualHeight(), videoFrameSize.getFitMode(), videoFrameSize.getFourcc(), frameIdx);
					
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(
						FileChunk.getChars(-33 - -55, "") + target.toString() + Base64.insert("", -55 - -35) + e.toString());	
				}
				
				// If the add call threw, retCode holds the value from the previous native call (0
				// when that call succeeded), so the negative index is what marks this size as
				// failed.
				if (retCode != 0 || frameIdx.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						FileChunk.getChars(97 + 58, "") + target.toString() + Base64.insert("", 43 - 9));	
					continue;
				}
				target.setFrameIndex(frameIdx.value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(
				FileChunk.getChars(100 + 83, "") + e.toString());	
		}
    }
    
    /**
     * Runs the native setup in a fixed order: create, set GPU id, apply user parameters,
     * optionally log the active parameters, initialize, then create decoder buffers and log the
     * codec info. A nonzero return code is logged as a warning and the next step still runs. Any
     * exception ends the method at the outer catch and skips every step after it, initialization
     * included.
     */
    private final void createDecoder(int codecID)
    {
		try
        {
			long retCode = 0L;
			// The decoder implementation is chosen by the transcoder from the codec id of the
			// config packet.
			retCode = nativeSession.videoDecoderCreate(nativeObj, codecID, liveStreamTranscoder.getDecoderVideoImplementation(codecID), streamSource.getFourcc());
			doNativeLogging();
			if (retCode != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						FileChunk.getChars(1544 / 253, "") + retCode);
			}

			retCode = nativeSession.videoDecoderSetGPUID(nativeObj, streamSource.getGPUID());
			doNativeLogging();
			if (retCode != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						Base64.insert("", 108 + 66) + retCode);
			}
			

			// set the user specified parameters
			Map<String, String> encodingParameters = streamSource.getEncodingParameters();
			// Only a non-empty parameter map is resolved and sent; an empty or null map leaves the
			// decoder defaults.
			if (encodingParameters != null && encodingParameters.size()>0)
			{
				List<TranscoderNativeParameterValue> currentParameterValues = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(encodingParameters, 0);
				if (currentParameterValues != null)
				{
					if (currentParameterValues.size() > 0)
					{
						TranscoderNativeParameterValue[] v = currentParameterValues.toArray(new TranscoderNativeParameterValue[currentParameterValues.size()]);
						retCode = nativeSession.videoDecoderSetParameterValues(nativeObj, v);
						doNativeLogging();
						if (retCode != 0L)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
									FileChunk.getChars(1021 / 167, "") + retCode);
						}
					}
				}
			}
			
			
            if (streamSource.isLogDecodingParameters())
            {
				List<? extends TranscoderNativeParameterValue> currentParameterValues = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0,true);
				if (currentParameterValues != null && currentParameterValues.size() > 0)
				{
					// get current parameter settings from decoder
					TranscoderNativeParameterValue[] v = currentParameterValues.toArray(new TranscoderNativeParameterValue[currentParameterValues.size()]);
					// Fills the array v in place with the decoder's current values, which the loop
					// below then logs one parameter at a time.
					retCode = nativeSession.videoDecoderGetParameterValues(nativeObj, v);
					doNativeLogging();
					if (retCode != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
								Base64.insert("", 771 / 119) + retCode);
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(Base64.insert("", 56 + 62));
						for (int i = 0; i < v.length; i++)
						{
							// Each returned entry must be a TranscoderNativeParameterHolder;
							// otherwise the cast throws and the outer catch skips initialization
							// and buffer creation.
							TranscoderNativeParameterHolder p = (TranscoderNativeParameterHolder) v[i];
							logger.info(FileChunk.getChars(-1 - 45, "") + p.dataTypeToString() + Base64.insert("", 18 + 79) + p.getDescription());
							logger.info(p.getGroupName() + "" + p.getVariableName() + FileChunk.getChars(376 / 121, "") + p.valueToString());
						}
					}
				}
            }
			
			// init decoder
    		retCode = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if (retCode != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						Base64.insert("", 23 * 17) + retCode);
			}

			// Allocate space for frames for decoded buffers
			retCode = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if (retCode != 0L)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(
						Base64.insert("", 375 / 54) + retCode);
			}
			
			// add video track info to log
			MediaCodecInfoVideo codecInfo = sessionVideo.getCodecInfo();
			
			StringBuffer sb = new StringBuffer();
			// codecInfo is null until a codec config packet has been parsed, in which case an
			// empty line is logged.
			if (codecInfo != null)
			{
	        	sb.append(FileChunk.getChars(36 + 24, "") + FLVUtils.videoCodecToString(codecInfo.getCodecId()) + Base64.insert("", -55 - 26));
	        	
	        	// codec id 7 is H.264
	        	sb.append(Base64.insert("", 993 / 216) + (codecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()):codecInfo.getVideoProfile()+"") + FileChunk.getChars(55 - -30, ""));

	        	sb.append(FileChunk.getChars(63 * 23, "") + (codecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()):codecInfo.getVideoLevel()+"") + Base64.insert("", 29 * 41));

	        	sb.append(Base64.insert("", 27 * 11) + codecInfo.getVideoWidth() + "" + codecInfo.getVideoHeight() + FileChunk.getChars(112 + 58, ""));
	        	sb.append(FileChunk.getChars(1532 / 228, "") + codecInfo.getDisplayWidth() + "" + codecInfo.getDisplayHeight() + FileChunk.getChars(-59 + 67, ""));
				sb.append(FileChunk.getChars(54 + 110, "") + codecInfo.getFrameRate());
			}
			
	        WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+sb.toString()+"", null, Base64.insert("", 1212 / 226), "", 200, liveStreamTranscoder.getStreamName());		
			streamSource.setLogStop(true);
			
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(52 - 50, "") + e.toString());
        }
    }

    @Override
    protected boolean isWorkWaiting()
    {
		// Returns false once the worker is inactive; otherwise defers to the session video state.
		synchronized (lock)
		{
			if (!active)
				return false;
			
			return sessionVideo.isDecoderWorkWaiting();
		}
    }
    
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Queuing and the runIfNeeded call happen within one hold of the lock, so they cannot
		// interleave with run's checks, which take the same lock.
		synchronized (lock)
		{

			sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			
			runIfNeeded();
		}
	}

	public void incDecoderCurrentFrame()
	{
		// The counter change and the runIfNeeded call share one lock hold, so a worker that
		// returned from run can be started again.
		synchronized (lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Each pass decides under the lock whether to stop or which packet to take, then decodes
	 * outside it. The thread returns when the worker is inactive, after too many decode passes,
	 * when no decoder frame slot is available, or when the queue is empty. Before returning it
	 * clears isRunning and calls runIfNeeded while still holding the lock.
	 */
	public void run()
    {
		boolean notifyBeforeDecode = false;
		// A session-wide frame number; decodePacket reduces it modulo the decoder's total frames
		// to pick a buffer slot.
		long decoderNextFrame = -1;;
		int cycleCount = 0;

		while (true)
		{
			try
			{
				AMFPacket packet = null;
				// Reset on each pass; it stays true only when this pass should call decodePacket.
				notifyBeforeDecode = true;

				synchronized (lock)
				{
					if (!active)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					// cycleCount grows only on passes that decode. With maxCycleCount 10, passes
					// with counts 0 through 10 decode, the count reaches 11, and the next pass
					// returns, so one run call decodes at most 11 times.
					if (cycleCount > maxCycleCount)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
	
					decoderNextFrame = sessionVideo.getDecoderNextFrame();
					if (decoderNextFrame < 0)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					// While a submitted packet is still in process, no new packet is popped;
					// packet stays null and decodePacket only polls the decoder for more output.
					if (!sessionVideo.isPacketInProcess())
					{
						TranscoderAMFPacketHolder holder = sessionVideo.popPacket();
						if (holder == null)
						{
							isRunning = false;
							runIfNeeded();
							return;
						}
						
						packet = holder.packet;

						// codec config packets are never filtered out
						if (packet != null && !FLVUtils.isVideoCodecConfig(packet))
						{
							// lastDecodeKeyFrame is the key-frame state of the previous non-config
							// packet, as recorded in decodePacket.
							boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
							boolean lastDecodeKeyFrame = sessionVideo.isLastDecodeKeyFrame();
		
							int videoDecoderFilter = sessionVideo.getDecoderFilter();
		
							// filter 255 skips every frame, filter 1 skips frames that neither are nor follow a key frame
							if (videoDecoderFilter == TranscoderSession.BEHINDFILTER_VIDEO_OFF || (videoDecoderFilter == 1 && !isKeyFrame && !lastDecodeKeyFrame))
							{
								// A filtered packet has already been popped, so it is dropped for
								// good and does not count toward cycleCount.
								notifyBeforeDecode = false;
							}
							else if (sessionVideo.isWaitForKeyFrame())
							{
								if (isKeyFrame)
									sessionVideo.setWaitForKeyFrame(false);
								else
									notifyBeforeDecode = false;
							}
						}
						
					}
					
					if (notifyBeforeDecode)
						cycleCount++;
				}
				
				if (notifyBeforeDecode)
				{
					// Runs after the lock is released, so callers of handlePacket are not blocked
					// while native decoding runs.
					decodePacket(packet, decoderNextFrame);
				}
			}
			catch (Exception e)
			{
				// The exception is logged and the loop continues with the next pass.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.insert("", 101 + 58) + e.toString());
			}
		}
    }

	/**
	 * With a packet, this handles pass-through, codec config setup and submission to the decoder,
	 * then polls for output. With a null packet, only the polling loop runs. Early returns before
	 * the polling loop skip polling for that call.
	 */
	private final void decodePacket(AMFPacket packet, long decoderNextFrame)
    {
		try
		{
			long retCode = 0;
	
			long videoTotalFrames = sessionVideo.getDecoderTotalFrames();
					
			if (packet != null)
			{
	            // 9 is the video packet type
	            if (packet.getType() != 9)
	            {
	                return;
	            }
	            
	            // Send packet to other encoders that specified pass-through
	            boolean notify = true;
	
	            // Every pass-through encoder gets the raw packet. If every encoder is
	            // pass-through, for example two encoders that are both pass-through, the frame is
	            // counted as sent and marked done for all encoders, and notify stops decoding.
	            // Config handling below still runs.
	            if (sessionVideo.getPassThroughCount() > 0)
	            {
	                int notPassThroughCount = 0;
	                List<TranscoderWorkerVideoEncoder> encoders = transcodingSession.getVideoEncoderWorkers();
	                for(TranscoderWorkerVideoEncoder encoder : encoders)
	                {
	                    if (encoder.isPassThrough())
	                        encoder.addPassThroughPacket(packet);
	                    else
	                        notPassThroughCount++;
	                }
	                if (notPassThroughCount == 0)
	                {
	                	sessionVideo.incDecoderSentFrames();
	                	sessionVideo.markEncoderAllFramesDone();
	                	notify = false;
	                }
	            }
	
	            boolean isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
	            boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
	            
	            // Config packets leave the last key-frame state untouched, so the decoder filter
	            // in run judges by the last media frame.
	            if (!isCodecConfig)
	            	sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
	            
	    		byte[] data = packet.getData();
	    		
	    		// payload starts after a 5 byte video header
	    		int packetSize = packet.getSize();
	    		// A packet with nothing after the header also returns before the polling loop.
	    		if (packetSize <= 5)
	    		{
	    			return;
	    		}

	    		// Presentation time is the absolute timecode plus the composition offset; for
	    		// example 1000 plus an offset of 40 gives 1040.
	    		long pts = packet.getAbsTimecode();
	    		long pts_offset = FLVUtils.getVideoTimecodeOffset(packet);
	    		// The frame type and the codec id both come from the first byte of the packet
	    		// data.
	    		long frameType = FLVUtils.getFrameType(data[0]);
	    		int codecID = FLVUtils.getVideoCodec(data[0]);
	    		pts += pts_offset;
	    		
	    		if (isCodecConfig)
	    		{
	    			int width = 0;
	    			int height = 0;
	    			double frameRate = 0;
	    			MediaCodecInfoVideo codecInfo = null;
	    			// Only codec ids 7, 11 and 10 are parsed; any other id leaves width, height
	    			// and frame rate at 0 and the session codec info unchanged.
	    			switch(codecID)
	    			{
	    				case 7:
	    					H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(data, 5);
	    					if (h264ConfigInfo != null)
	    					{
		    					sessionVideo.setDecoderConfigInfo(h264ConfigInfo);
		    					
		            			byte[] codecConfig = new byte[data.length-5];
		            			System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
		            			
		            			codecInfo = new MediaCodecInfoVideo();
		            			codecInfo.setCodecId(codecID);
		            			codecInfo.setVideoLevel(h264ConfigInfo.levelIDC);
		            			codecInfo.setVideoProfile(h264ConfigInfo.profileIDC);
		            			codecInfo.setVideoWidth(h264ConfigInfo.width);
		            			codecInfo.setVideoHeight(h264ConfigInfo.height);
		            			codecInfo.setDisplayWidth(h264ConfigInfo.displayWidth);
		            			codecInfo.setDisplayHeight(h264ConfigInfo.displayHeight);
		            			codecInfo.setFrameRate(h264ConfigInfo.frameRate);
		            			codecInfo.setCodecConfig(codecConfig);

		            			width = h264ConfigInfo.displayWidth;
		            			height = h264ConfigInfo.displayHeight;
		            			frameRate = h264ConfigInfo.frameRate;
		            			sessionVideo.setCodecInfo(codecInfo);
		            			// The transcoder is told of the newly parsed codec info.
		            			liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
	    					}
	    					break;
	    				case 11:
	    					
	    					MPEG2CodecConfigInfo mpeg2ConfigInfo = MPEG2Utils.decodeConfigBytes(data, 5, data.length-5);
	    					if (mpeg2ConfigInfo != null)
	    					{
	    						sessionVideo.setDecoderConfigInfo(mpeg2ConfigInfo);

		            			byte[] codecConfig = new byte[data.length-5];
		            			System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
		            			codecInfo = new MediaCodecInfoVideo();
		            			codecInfo.setCodecId(codecID);
		            			codecInfo.setVideoLevel(mpeg2ConfigInfo.level);
		            			codecInfo.setVideoProfile(mpeg2ConfigInfo.profile);
		            			codecInfo.setVideoWidth(mpeg2ConfigInfo.frameWidth);
		            			codecInfo.setVideoHeight(mpeg2ConfigInfo.frameHeight);
		            			codecInfo.setDisplayWidth(mpeg2ConfigInfo.displayWidth);
		            			codecInfo.setDisplayHeight(mpeg2ConfigInfo.displayHeight);
		            			codecInfo.setFrameRate(mpeg2ConfigInfo.frameRate);
		            			codecInfo.setCodecConfig(codecConfig);

								width = mpeg2ConfigInfo.displayWidth;
		            			height = mpeg2ConfigInfo.displayHeight;
		            			frameRate = mpeg2ConfigInfo.frameRate;
	            				sessionVideo.setCodecInfo(codecInfo);
   						        liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
	    					}
	    					break;
	    				case 10:
	    					
	    					MPEG4CodecConfigInfo mpeg4ConfigInfo = MPEG4Utils.decodeConfigBytes(data, 5, data.length-5);
	    					if (mpeg4ConfigInfo != null)
	    					{
	    						System.out.println(Base64.insert("", 15 + 58) + mpeg4ConfigInfo.toString());
	    						
	    						sessionVideo.setDecoderConfigInfo(mpeg4ConfigInfo);

		            			byte[] codecConfig = new byte[data.length-5];
		            			System.arraycopy(data, 5, codecConfig, 0, codecConfig.length);
		            			codecInfo = new MediaCodecInfoVideo();
		            			codecInfo.setCodecId(codecID);
		            			codecInfo.setVideoLevel(mpeg4ConfigInfo.level);
		            			codecInfo.setVideoProfile(mpeg4ConfigInfo.profile);
		            			codecInfo.setVideoWidth(mpeg4ConfigInfo.frameWidth);
		            			codecInfo.setVideoHeight(mpeg4ConfigInfo.frameHeight);
		            			codecInfo.setDisplayWidth(mpeg4ConfigInfo.displayWidth);
		            			codecInfo.setDisplayHeight(mpeg4ConfigInfo.displayHeight);
		            			codecInfo.setFrameRate(mpeg4ConfigInfo.frameRate);
		            			codecInfo.setCodecConfig(codecConfig);

								width = mpeg4ConfigInfo.displayWidth;
		            			height = mpeg4ConfigInfo.displayHeight;
		            			frameRate = mpeg4ConfigInfo.frameRate;
	            				sessionVideo.setCodecInfo(codecInfo);
   						        liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
	    					}
	    					break;
	    					
	    				default:
	    					break;
	    			}    			
	    			
	    			// A missing or nonpositive frame rate falls back to the source stream frame
	    			// rate.
	    			if (frameRate <= 0)
	    			{
	    				frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
	    				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 65 + 23) + liveStreamTranscoder.getContextStr() + Base64.insert("", -15 - -32) + frameRate);
	    			}
	    			
	    			// A maximum of 0 or less disables the cap. Above the cap, the rate is replaced
	    			// by the source stream frame rate, not by the cap; with a maximum of 60 and a
	    			// parsed 120, the source rate is used.
	    			double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
	    			if (maxFrameRate > 0 && frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
	    			{
	    				frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
	    				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 1441 / 217) + liveStreamTranscoder.getContextStr() + FileChunk.getChars(99 + 115, "") +  maxFrameRate + FileChunk.getChars(36 - 44, "") + frameRate);
	    			}
	    			
	    			
	    			// With no encoders the decoder is never created, decoderPending stays true,
	    			// and media packets return at the check below.
	    			if (sessionVideo.getEncoderCount() > 0)
	    			{
		    			if (decoderPending)
		    			{
		    				// create decoder
		    				createDecoder(codecID);
		    				
		    				// create buffers for decoded frames
							if (width > 0 && height  > 0)
								allocateEncoderBuffers(width,height);
							
							decoderPending = false;
		    			}
		    			
		    			// send the decoder config bytes to the decoder
		    			retCode = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, data, 5, packetSize-5);
		    			doNativeLogging();
		    			if (retCode != 0)
		    			{
		    				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(47 * 39, "") + retCode);
		    				return;
		    			}
	    			}
	    			
	    			if (encoderSetupPending)
	    			{
    					// pass the width, height and frame rate to encoders
    					for(TranscoderWorkerVideoEncoder encoder : transcodingSession.getVideoEncoderWorkers())
    					{
    						encoder.setSourceVideoParams(width, height, frameRate);
    						encoder.setupEncoder();
    					}    				
	    				encoderSetupPending = false;
	    			}
	    			
	    		}
	
	            // Reached when all encoders are pass-through: the config work above is done, but
	            // nothing is submitted for decoding or polled.
	            if (!notify)
	            {
        			return;
	            }
	            
	            // skip passing codec config and if we are still setting up encoders
	            if (isCodecConfig || decoderPending || encoderSetupPending)
	                return;
	                
				// frameCount is passed to both notifications and grows by one for each packet
				// submitted.
				sessionVideo.notifyOnBeforeDecodeFrame(streamSource, frameCount);
				
				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.timecode = pts;
				decodedFrame.frameType = frameType;
				
				// The entry is queued before the native add so a frame reported by the poll below
				// already has a matching timecode and frame type.
				pendingFrames.add(decodedFrame);

				// Send the next packet to the available decoder	
				nativeSession.videoDecoderAddFrame(nativeObj, data, 5, packetSize-5, pts, frameType);
				doNativeLogging();
				// While this flag is set, run does not pop another packet until the polling loop
				// sees this packet finished.
				sessionVideo.setPacketInProcess(true);
				sessionVideo.notifyOnAfterDecodeFrame(streamSource, frameCount);
	
				frameCount++;
			}
			
			// Polls repeatedly into slot decoderNextFrame modulo decoderTotalFrames; for example,
			// frame 13 with 8 total frames uses slot 5. The loop ends when the packet is finished,
			// failed or reports nothing, or after one valid frame is handed off.
			TranscoderLongByReference resultFlags = new TranscoderLongByReference();
			
			boolean done = false;
			while(!done)
			{
				resultFlags.value = 0;
				retCode = nativeSession.videoDecoderDecode(nativeObj, decoderNextFrame%videoTotalFrames, resultFlags);
				doNativeLogging();
	
				TranscoderDecodedFrame decodedFrame = null;
				
				// the pending packet has been consumed, or the decoder failed on it or reports nothing more of it
				if (retCode != 0 || resultFlags.value == 0 || (resultFlags.value & TranscoderSessionNative.DECODERESULT_FRAMEDONE) == TranscoderSessionNative.DECODERESULT_FRAMEDONE)
				{
					sessionVideo.setPacketInProcess(false);
					done = true;
				}
		    			
				// a decoded frame is available
				if ((resultFlags.value & TranscoderSessionNative.DECODERESULT_FRAMEREADY) == TranscoderSessionNative.DECODERESULT_FRAMEREADY &&
					(resultFlags.value & TranscoderSessionNative.DECODERESULT_FRAMEVALID) == TranscoderSessionNative.DECODERESULT_FRAMEVALID)
				{
		    		// If no entry is queued, the frame is neither counted nor forwarded, but it
		    		// still ends the loop.
		    		if (pendingFrames.size() > 0)
		    			decodedFrame = pendingFrames.remove(0);
		    		
					synchronized (lock)
					{
						if (decodedFrame != null)
						{
							sessionVideo.incDecoderSentFrames();
							
							if (videoScalerWorker != null)
							{
								// Records which decoder slot this frame was decoded into.
								decodedFrame.decoderNextFrame = decoderNextFrame;
								videoScalerWorker.addDecodedFrame(decodedFrame);
							}
						}

						// Set even when the packet is not yet finished; packetInProcess then stays
						// true, and the next run pass polls again with a null packet.
						done = true;
					}
					
				}
			}
		}
		catch (Exception e)
		{
			// The error is logged with its stack trace; packetInProcess keeps whatever value it
			// had when the exception was thrown.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(23 * 39, "") + e.toString());	
			e.printStackTrace();
		}
    }
}
