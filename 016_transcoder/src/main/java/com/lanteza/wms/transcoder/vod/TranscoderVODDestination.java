/*
 * Re-encodes the video packets of a VOD rendition to H.264 through a native transcoder session and
 * writes the encoded frames back into the caller's AMFPacket objects. transcode is the batch path:
 * it merges defaults with the JSON in transcoderData, collects every non-config video packet, and
 * creates a native instance with init. It then hands all frames to vodTranscodeFrames in one call,
 * destroys the instance with shutdown, and maps outputs back to inputs by index. transcode2 is a
 * per-frame path. It lazily builds one instance, decoder and encoder with fixed 800x600 settings,
 * dumps an Annex B copy of the input to a file, and pushes each frame through decode then encode.
 * Almost every native call is followed by doNativeLogging; nativeSession and instanceHandle are
 * shared by all methods, set by init and cleared by shutdown.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderWorkerVideoDecoder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.VHostUtils;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TranscoderVODDestination 
{

	/**
	 * Label appended to the session's context string by getContextStr and used directly in the
	 * encoder warnings of setupEncoder and transcode2.
	 */
	private String name = FileChunk.getChars(1094 / 157, ""); 			
	/**
	 * Must be set before any logging path runs, because getContextStr dereferences it and would
	 * throw NullPointerException while null.
	 */
	private TranscoderVODSession session = null;
	/**
	 * Raw JSON rendition settings parsed by parseTranscoderData; while null, transcode keeps its
	 * passthrough defaults and leaves the packets untouched.
	 */
	private String transcoderData = null;
	private MediaListRendition rendition = null;
	
	/**
	 * One-shot flags used only by transcode2: the instance is created on its first call, and the
	 * decoder and encoder on the first codec config packet seen.
	 */
	private boolean needsInit = true;
	private boolean needsDecoderInit = true;
	private boolean needsEncoderSetup = true;
	private TranscoderSessionNative nativeSession	= null;
	/**
	 * Native instance handle; 0 means no instance exists, which is what shutdown and the failure
	 * check in init rely on.
	 */
	private long instanceHandle = 0;
	/**
	 * Receives the handle of the encoder frame buffer added in allocateEncoderBuffers; transcode2
	 * passes its value to videoEncoderAddFrame.
	 */
	private TranscoderLongByReference encoderBufferRef = new TranscoderLongByReference();
	/**
	 * Stays -1 until videoEncoderAdd succeeds in setupEncoder; every later encoder call is
	 * addressed with it.
	 */
	private long encoderHandle = -1;
	private TranscoderLongByReference spareRef = new TranscoderLongByReference();
	
	/**
	 * Built from the input AVCC record in transcode2; setupEncoder reads its frame rate, so it has
	 * to be filled before the encoder is set up.
	 */
	private MediaCodecInfoVideo codecInfo = null;
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public TranscoderVODSession getSession()
	{
		return session;
	}
	public void setSession(TranscoderVODSession session)
	{
		this.session = session;
	}
	public String getTranscoderData()
	{
		return transcoderData;
	}
	public void setTranscoderData(String transcoderData)
	{
		this.transcoderData = transcoderData;
	}
	public MediaListRendition getRendition()
	{
		return rendition;
	}
	public void setRendition(MediaListRendition rendition)
	{
		this.rendition = rendition;
	}
	
	/**
	 * Prefixes this destination's name with the session's context string; every log message in the
	 * class goes through it.
	 */
	public String getContextStr()
	{
		return (session.getContextStr()+""+this.name);
	}
	
	/**
	 * Drains the log statements the native instance has queued for instanceHandle and forwards
	 * them to the server log. It needs nativeSession to exist, so it must not run before init.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(instanceHandle, logStatements);
		if (logStatements.size()>0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for(TranscoderLogStatement logStatement : logStatements)
			{
				// Default context used when the statement's contextType is negative; otherwise the
				// full context string of this destination is substituted.
				String ctxStr = Base64.insert("", 14 + 9);
				if (logStatement.contextType >= 0)
					ctxStr = this.getContextStr();
				// Rewrites the statement in place: a fixed token inside the native text is
				// replaced by the context string, and a prefix is added.
				logStatement.statement = FileChunk.getChars(67 + 81, "")+logStatement.statement.replace(Base64.insert("", 38 - -30), ctxStr);
				
				// Levels 1 to 5 map to debug, info, warn, error and fatal; any other level is
				// dropped silently.
				switch(logStatement.level)
				{
					case 1:
						logger.debug(logStatement.statement);
						break;
					case 2:
						logger.info(logStatement.statement);
						break;
					case 3:
						logger.warn(logStatement.statement);
						break;
					case 4:
						logger.error(logStatement.statement);
						break;
					case 5:
						logger.fatal(logStatement.statement);
						break;						
				}
			}
		}
	}	
		
	/**
	 * Destroys the native instance if one exists and resets the handle, so a second call does
	 * nothing. If destroyInstance throws, the handle keeps its old value, because the reset is
	 * skipped.
	 */
	public void shutdown()
	{
		try 
		{
			if (instanceHandle != 0)
				nativeSession.destroyInstance(instanceHandle);
			instanceHandle = 0;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.insert("", 36 + 21)+getContextStr()+Base64.insert("", 59 * 15)+e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Creates a new TranscoderSessionNative on every call, replacing any previous one, then
	 * creates an instance on it and flushes its startup logs. transcode calls this once per batch;
	 * transcode2 calls it only once per destination.
	 */
	public void init()
	{
		try 
		{
			nativeSession = new TranscoderSessionNative();

			if (nativeSession == null) 
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", -18 - -14)+getContextStr()+FileChunk.getChars(120 + 103, ""));		
			else
			{
				this.instanceHandle = nativeSession.createInstance();
				doNativeLogging();
				
				// A zero handle means instance creation failed; the license step below is then
				// skipped and later native calls run against handle 0.
				if (this.instanceHandle == 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 28 - -23)+getContextStr()+Base64.insert("", 126 - 85));		
				else
				{			
					// Two entries of the shared MediaStreamBase.sinfo table are combined through
					// RTMPRequestAdapter.fS into a string. The native license challenge is
					// answered only when that string contains the expected text built on the next
					// line.
					String nSent = (String)MediaStreamBase.sinfo.get("");
					Object ref = MediaStreamBase.sinfo.get("");
					String refStr = RTMPRequestAdapter.fS(((BigInteger)ref).toByteArray(), nSent);
					if (refStr.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.getChars(715 / 170, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
					{
					    // answer the native license challenge
					    TranscoderLongByReference licenseChallenge = new TranscoderLongByReference();
					    nativeSession.getLicenseChallenge(instanceHandle, licenseChallenge);
					    byte[] licenseKeyBuffer = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
				        byte[] licenseBuffer = BufferUtils.longToByteArray(licenseChallenge.value);
					    // The 64-bit challenge is handled as 8 bytes; bytes 3 and 5 pick the start
					    // offsets into the challenge and the 16-byte key. Sixteen XOR rounds wrap
					    // modulo 8, so each challenge byte is XORed twice; with kx = 6 the rounds
					    // touch indices 6, 7, 0, 1 and so on around the array twice.
					    int kx = licenseBuffer[3] & 0xFF;
					    int kx2 = licenseBuffer[5] & 0xFF;
				        for(int c=0;c<16;c++)
				        	licenseBuffer[(kx+c)%8] = (byte)((licenseBuffer[(kx+c)%8]) ^ (licenseKeyBuffer[(kx2+c)%16]));
				        // The transformed bytes are packed back into a long and returned to the
				        // native instance as its license response.
				        long licenseResonse = BufferUtils.byteArrayToLong(licenseBuffer);
				        nativeSession.setLicenseResponse(instanceHandle, licenseResonse);
					}									
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.getChars(41 - 27, "")+getContextStr()+Base64.insert("", 1274 / 186)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the native decoder in the order create, GPU selection, initialize and buffer
	 * allocation. It asks for YV12 output, lets the native side pick the GPU (-1), and uses one
	 * buffer. A nonzero status is only logged, so later steps still run after an earlier one
	 * fails.
	 */
	private final void initVideoDecoder(int videoCodec)
	{
        long nativeStatus = 0;
        
		// init decoder
		try 
		{
			nativeStatus = nativeSession.videoDecoderCreate(instanceHandle, videoCodec, 0, TranscoderStream.FOURCC_YV12);
			doNativeLogging();
			if (nativeStatus != 0) WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(25 * 47, "")+nativeStatus);

			nativeStatus = nativeSession.videoDecoderSetGPUID(instanceHandle, -1);
			doNativeLogging();
			if (nativeStatus != 0) WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-43 - -10, "")+nativeStatus);

			nativeStatus = nativeSession.videoDecoderInitialize(instanceHandle);
			doNativeLogging();
			if (nativeStatus != 0) WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(559 / 114, "")+nativeStatus);
						
	        nativeStatus = nativeSession.videoDecoderBuffersCreate(instanceHandle, 1);
	        doNativeLogging();
	        if (nativeStatus != 0) WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(81 + 52, "")+nativeStatus);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.insert("", -14 - 45)+e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Creates one encoder buffer set, then adds a single buffer entry of 800x600, count 5, YV12,
	 * whose handle lands in encoderBufferRef. If the create call returns a nonzero status, the add
	 * is skipped. If it throws, the status stays 0 and the add is still attempted.
	 */
	public void allocateEncoderBuffers()
	{
        long videoEncoderBufferSetsStatus = 0;
		try 
		{
	        videoEncoderBufferSetsStatus = nativeSession.videoEncoderBufferSetsCreate(instanceHandle, 1);
	        doNativeLogging();
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 51 - 27)+e.toString());
		}

		if (videoEncoderBufferSetsStatus != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(114 + 89, ""));
			return;
		}
		
        try 
        {
	        // Reset before the add, so the field does not carry a handle from an earlier call into
	        // this one.
	        encoderBufferRef.value = -1;
        	int width = 800;
        	int height = 600;
        	int count = 5;
        	int pixelFormat = TranscoderStream.FOURCC_YV12;
			try 
			{
				nativeSession.videoEncoderBufferAdd(instanceHandle, width, height, count, pixelFormat, encoderBufferRef);
				doNativeLogging();
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 243 / 62)+e.toString());
			}    
		} 
		catch (Exception e1) 
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 1501 / 242)+e1.toString());
			e1.printStackTrace();
		}

	}
	

	/**
	 * Configures the encoder step by step: add, defaults, frame rate from codecInfo, 800000 bit/s,
	 * 800x600, key frame follow, GPU -1, initialize. The first nonzero status logs a warning and
	 * returns, leaving the remaining steps undone. A null codecInfo throws at the frame rate step
	 * and ends in the catch warning.
	 */
	public void setupEncoder(int outputCodec)
	{
        long nativeStatus = 0;
		try
		{
			TranscoderLongByReference encoderRef = new TranscoderLongByReference();
	        nativeStatus = nativeSession.videoEncoderAdd(instanceHandle, outputCodec, 0, encoderRef);
	        if (nativeStatus != 0) 
	        {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", -24 - -8)+name+Base64.insert("", 928 / 250)+FLVUtils.videoCodecToString(outputCodec));
	        	return;
	        }
	        // Stored only after the add succeeded; on failure encoderHandle keeps its previous
	        // value, -1 on a first setup.
	        encoderHandle = encoderRef.value;
	        
	        doNativeLogging();

	        nativeStatus = nativeSession.videoEncoderSetDefaults(instanceHandle, encoderHandle, 0, 0);
	        doNativeLogging();
	        if (nativeStatus != 0) 
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-49 - 13, "")+name+Base64.insert("", 55 * 45)+FLVUtils.videoCodecToString(outputCodec)+Base64.insert("", 470 / 90)+nativeStatus);
	        	return;
	        }
	        
	        nativeStatus = nativeSession.videoEncoderSetFrameRate(instanceHandle, encoderHandle, this.codecInfo.getFrameRate());
	        doNativeLogging();
	        if (nativeStatus != 0) 
	        {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(658 / 135, "")+name+Base64.insert("", -35 - -26)+FLVUtils.videoCodecToString(outputCodec)+FileChunk.getChars(41 * 5, "")+nativeStatus);
	        	return;
	        }

	        nativeStatus = nativeSession.videoEncoderSetBitrate(instanceHandle, encoderHandle, 800000);
	        doNativeLogging();
	        if (nativeStatus != 0) 
	        {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(49 - 27, "")+name+FileChunk.getChars(39 * 5, "")+FLVUtils.videoCodecToString(outputCodec)+FileChunk.getChars(38 + 49, "")+nativeStatus);
	        	return;
	        }
	        
        	int width = 800;
        	int height = 600;
	        nativeStatus = nativeSession.videoEncoderSetFrameSize(instanceHandle, encoderHandle, width, height);
	        doNativeLogging();
	        if (nativeStatus != 0) 
	        {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-43 - 56, "")+name+FileChunk.getChars(22 + 67, "")+FLVUtils.videoCodecToString(outputCodec)+FileChunk.getChars(36 - -63, "")+nativeStatus);
	        	return;
	        }
	        
	        // Fixed at true, so 1 is always passed for key frame follow.
	        boolean encodeKFSync = true;
	        nativeStatus = nativeSession.videoEncoderSetKeyFrameFollow(instanceHandle, encoderHandle, (encodeKFSync) ? 1 : 0);
	        doNativeLogging();
	        if (nativeStatus != 0) 
	        {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-35 - 61, "")+name+Base64.insert("", 571 / 181)+FLVUtils.videoCodecToString(outputCodec)+FileChunk.getChars(112 + 103, "")+nativeStatus);
	        	return;
	        }
	        
	        long gpuID = -1;
	        
	        nativeStatus = nativeSession.videoEncoderSetGPUID(instanceHandle, encoderHandle, gpuID);
	        doNativeLogging();
	        if (nativeStatus != 0) 
	        {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 12 - -9)+name+FileChunk.getChars(-36 - -55, "")+FLVUtils.videoCodecToString(outputCodec)+FileChunk.getChars(-63 - 24, "")+nativeStatus);
	        	return;
	        }

	        nativeStatus = nativeSession.videoEncoderInitialize(instanceHandle, encoderHandle);
	        doNativeLogging();
	        if (nativeStatus != 0) 
	        {
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(58 - 7, "")+name+Base64.insert("", 7 * 49)+FLVUtils.videoCodecToString(outputCodec)+Base64.insert("", 23 * 5)+nativeStatus);
	        	return;
	        }
	        
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 1107 / 217)+name+Base64.insert("", 60 - 5)+nativeStatus);
		    e.printStackTrace();
		}
		
	}	
	
	/**
	 * Counts transcode2 calls on this destination; the count becomes part of the dump file name,
	 * so each call writes to its own file.
	 */
	int transcodeCount = 0;
	
	/**
	 * Per-frame transcode. Config packets refresh codecInfo and trigger one-time decoder and
	 * encoder setup. Every other video packet is dumped as Annex B, decoded and re-encoded, and
	 * each encoded frame replaces the data of the oldest input still waiting for one. Output is
	 * fixed to codec 7, the FLV id for H.264.
	 */
	public void transcode2(List<AMFPacket> packets)
	{
		AMFPacket configPkt = null;
		int outputCodec = -1;
		
		outputCodec = 7;
		List<AMFPacket> inPackets = new ArrayList<AMFPacket>();
		String root = FileChunk.getChars(71 + 34, "");
		transcodeCount++;
		
		long startTime = System.currentTimeMillis();		
		
		byte[] annexbHeader = null;
		RandomAccessFile rafOut = null;
		try
		{
			// The dump file is opened before anything else; if opening throws, the outer catch
			// logs it and no packet is processed.
			rafOut = new RandomAccessFile(root+FileChunk.getChars(19 * 17, "")+transcodeCount+FileChunk.getChars(37 * 27, ""), Base64.insert("", 339 / 95));
			if (needsInit)
			{
				init();
				needsInit = false;
			}
			
			// Only type 9 (FLV video) packets are handled; audio and data packets fall through the
			// switch unchanged.
			for(AMFPacket packet : packets)
			{
				int packetType = packet.getType();
				long timeCode = packet.getAbsTimecode();
				int packetLen = packet.getSize();
				byte[] buffer = packet.getData();
				
				
				switch(packetType)
				{
					case 9: // video
					{
						long result = 0;
						// Video payloads start with the 5-byte FLV video tag header (frame type
						// and codec, AVC packet type, 3-byte composition time), so AVCC or NAL
						// data is read from offset 5.
						if (FLVUtils.isVideoCodecConfig(packet))
						{
							configPkt = packet;
							
							if (rafOut != null)
							{
								H264CodecConfigParts codecParts = H264Utils.breakApartAVCC(buffer, 5, packetLen-5);
								if (codecParts != null)
								{
									// Only the first PPS is used. The header holds a start code, a
									// two-byte access unit delimiter, then start code plus SPS and
									// start code plus PPS; with a 20-byte SPS and 4-byte PPS the
									// array is 4+2+20+4+4+4 = 38 bytes, the last 4 left zero.
									byte[] pps0 = codecParts.ppss.get(0);
									// start code + access unit delimiter + start code + SPS + start code + PPS
									annexbHeader = new byte[4+2+codecParts.sps.length+4+pps0.length+4];
									
									int bufPos = 0;
									// The array is zero-filled on creation, so setting byte 3
									// yields the start code 00 00 00 01; the same pattern recurs
									// before SPS and PPS.
									annexbHeader[bufPos+3] = 1;
									bufPos+=4;
									annexbHeader[bufPos+0] = 9;
									annexbHeader[bufPos+1] = 0;
									bufPos+=2;
									annexbHeader[bufPos+3] = 1;
									bufPos+=4;
									System.arraycopy(codecParts.sps, 0, annexbHeader, bufPos, codecParts.sps.length);
									bufPos+=codecParts.sps.length;									
									
									annexbHeader[bufPos+3] = 1;
									bufPos+=4;
									System.arraycopy(pps0, 0, annexbHeader, bufPos, pps0.length);
									bufPos+=pps0.length;									
								}							
							}							
							
							// Re-read on every config packet, so a later config replaces the
							// stream properties used by a later encoder setup.
							H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(buffer, 5);
							if (configInfo != null)
							{
								this.codecInfo = new MediaCodecInfoVideo();
						       	byte[] codecConfig = new byte[buffer.length-5];
						       	System.arraycopy(buffer, 5, codecConfig, 0, codecConfig.length);							
								codecInfo.setCodecId(outputCodec);
								codecInfo.setVideoLevel(configInfo.levelIDC);
								codecInfo.setVideoProfile(configInfo.profileIDC);
						       	codecInfo.setVideoWidth(configInfo.width);
						       	codecInfo.setVideoHeight(configInfo.height);
						       	codecInfo.setDisplayWidth(configInfo.displayWidth);
						       	codecInfo.setDisplayHeight(configInfo.displayHeight);						       	
						       	codecInfo.setFrameRate(configInfo.frameRate);
						       	codecInfo.setCodecConfig(codecConfig);
							}
							
							// The decoder is created once per destination; a later config packet,
							// even in a later call, only feeds its config to the existing decoder.
							if (needsDecoderInit)
							{
								initVideoDecoder(outputCodec);
								needsDecoderInit = false;
							}
							// Buffers come before the encoder, and both need the codecInfo filled
							// just above for the frame rate.
							if (needsEncoderSetup)
							{
								allocateEncoderBuffers();
								
								setupEncoder(outputCodec);
								
								needsEncoderSetup = false;
							}
							
							// decode codec config
					        result = nativeSession.videoDecoderDecodeCodecConfig(instanceHandle, buffer, 5, packetLen-5);
							doNativeLogging();
							// A nonzero status from decoding the config is only logged; the packet
							// still stays pending as configPkt for the rewrite below.
							if (result != 0) 
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 21 * 37)+this.getContextStr()+Base64.insert("", 12 - -28)+result);
							}	
						}
						else
						{

							// The FLV frame type is 1 for key frames, 2 for inter frames and 3 for
							// disposable inter frames.
							boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
							
							int frameType = FLVUtils.getVideoFrameType(packet);
							
							// annexbHeader is local and set only by a config packet, so frames
							// before the first config packet in this call are not dumped.
							if (annexbHeader != null && rafOut != null)
							{
								// primary_pic_type of the access unit delimiter
								switch(frameType)
								{
									case 1:
									{
										// Byte 5 is the delimiter payload: primary_pic_type in the
										// top three bits plus the stop bit, so 0x10, 0x30 and 0x50
										// give types 0, 1 and 2. Any other frame type keeps the
										// previous value.
										annexbHeader[5] = (byte)0x10;
									}
									break;									
									case 2:
									{
										annexbHeader[5] = (byte)0x30;
									}
									break;
									case 3:
									{
										annexbHeader[5] = (byte)0x50;
									}
									break;
								}
								rafOut.write(annexbHeader);
								
								int nalStart = 5;
								
								// Walks the 4-byte length prefixes of the AVCC payload and writes
								// each NAL unit behind a start code. For packetLen 30 and one NAL
								// of length 21 at offset 5, nalStart moves to 9, 9+21 = 30 fits,
								// the unit is written, and the loop ends at 30. A truncated length
								// or NAL stops the walk.
								while(true)
								{
									if (nalStart+4 > packetLen)
										break;
									
									int nalLen = BufferUtils.byteArrayToInt(buffer, nalStart, 4);
									nalStart+=4;
									if (nalStart+nalLen > packetLen)
										break;
									
									rafOut.write(annexbHeader, 0, 4);
									rafOut.write(buffer, nalStart, nalLen);
									
									nalStart+=nalLen;
									
									if (nalStart >= packetLen)
										break;
								}
							}							
							
							long outFrameHandle = 0;
							// decode video frame
							List<TranscoderPacket> outPackets2 = new ArrayList<TranscoderPacket>();
					        // The input packet is queued so that encoded output, which may come
					        // out later, can be written back into it in arrival order.
					        nativeSession.videoDecoderAddFrame(instanceHandle, buffer, 5, packetLen-5, timeCode, frameType);
							doNativeLogging();
							inPackets.add(packet);							
							
							
							TranscoderLongByReference decoderResult = new TranscoderLongByReference();
							boolean piperunFinished = false;
							boolean pulledImage = false;
							// Runs the decode pipeline until a frame is both done and pulled; it
							// leaves early when a run reports neither done nor ready, meaning more
							// input is needed. A ready frame without the valid flag is not encoded
							// and does not end the loop by itself.
							do
							{
								decoderResult.value = 0;
								// 1 run the pipeline
								nativeSession.videoDecoderDecode(instanceHandle, outFrameHandle, decoderResult);
								doNativeLogging();
								// neither finished nor a frame ready: the decoder needs more input for this frame
								if ((decoderResult.value & (TranscoderSessionNative.DECODERESULT_FRAMEDONE | TranscoderSessionNative.DECODERESULT_FRAMEREADY)) == 0)
									break;
								if ((decoderResult.value & TranscoderSessionNative.DECODERESULT_FRAMEDONE) == TranscoderSessionNative.DECODERESULT_FRAMEDONE)
								{
									pulledImage = true;
									piperunFinished = true;
								}
								
								if ((decoderResult.value & TranscoderSessionNative.DECODERESULT_FRAMEREADY) == TranscoderSessionNative.DECODERESULT_FRAMEREADY && (decoderResult.value & TranscoderSessionNative.DECODERESULT_FRAMEVALID) == TranscoderSessionNative.DECODERESULT_FRAMEVALID)
					            {
					                // Encoder frame type mirrors the FLV codes: 1 for a key frame,
					                // 2 otherwise.
					                int encodeFrameType = isKeyFrame ? 1 : 2;
					                
									try 
									{
										// call transferFrame
										nativeSession.videoDecoderTransferFrame(instanceHandle, outFrameHandle, outFrameHandle);
										doNativeLogging();
									} 
									catch (Exception e1) 
									{
										WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(15 * 47, "")+e1.toString());
									}
									
									long encodedSpareRef = encoderBufferRef.value;
									// The encoder takes the frame from outFrameHandle and uses the
									// buffer handle obtained in allocateEncoderBuffers.
									long encoderResult = nativeSession.videoEncoderAddFrame(instanceHandle, encoderHandle, outFrameHandle, encodedSpareRef, encodeFrameType);
									doNativeLogging();
									if (encoderResult != 0) 
							        {
										WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.getChars(2 - 13, "")+name+Base64.insert("", -6 - -5)+encoderResult);
							        }
									
							        // Encoded frames are appended to outPackets2, which can hold
							        // several frames or none for one input.
							        long videoEncoderGetEncodedFramesStatus = nativeSession.videoEncoderGetEncodedFrames(instanceHandle, encoderHandle, outPackets2);
							        doNativeLogging();				        
							        if (videoEncoderGetEncodedFramesStatus != 0) 
							        {
										WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.getChars(-29 + 68, "")+name+FileChunk.getChars(25 + 117, "")+videoEncoderGetEncodedFramesStatus);
							        }	
							        
							        pulledImage = true;
								}
							}
							while(!pulledImage || !piperunFinished);

							for(TranscoderPacket outPkt : outPackets2)
							{
								// The first encoded frame after a config packet supplies the new
								// SPS and PPS. configPkt is cleared whether or not extraction
								// worked, so only one attempt is made per config packet.
								if (configPkt != null)
								{
									if (outPkt.buffer != null && outPkt.len > 0)
									{
								        RTPPacketCodecConfigInfo outConfigInfo = H264Utils.extractCodecConfigFromFrame(outPkt.buffer, 0, (int)outPkt.len);
								    	if (outConfigInfo != null)
								    	{
								            byte[] codecConfig = H264Utils.codecConfigInfoToAVCC(outConfigInfo);
								            if (codecConfig != null)
								            {
								                H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(codecConfig, 0);
								                if (configInfo != null)
								                {
								    				MediaCodecInfoVideo cInfo = new MediaCodecInfoVideo();
												    cInfo.setCodecId(7);
								    				cInfo.setVideoLevel(configInfo.levelIDC);
								    				cInfo.setVideoProfile(configInfo.profileIDC);
									    			cInfo.setVideoWidth(configInfo.width);
									    			cInfo.setVideoHeight(configInfo.height);
									    			cInfo.setDisplayWidth(configInfo.displayWidth);
									    			cInfo.setDisplayHeight(configInfo.displayHeight);						       	
									    			cInfo.setFrameRate(configInfo.frameRate);
									    			cInfo.setCodecConfig(codecConfig);
									    			
										            // FLV video tag header: key frame, sequence header
										            byte[] headerBuffer = new byte[5+codecConfig.length];
										            // 0x10 + 7 = 0x17, key frame with H.264; byte 1 set
										            // to 0 marks an AVC sequence header with composition
										            // time 0.
										            headerBuffer[0] = (byte)(outputCodec + 0x10);
										            headerBuffer[1] = 0;
										            headerBuffer[2] = (byte)((0>>16) & 0xFF);
										            headerBuffer[3] = (byte)((0>>8) & 0xFF);
										            headerBuffer[4] = (byte)((0) & 0xFF);			

										            System.arraycopy(codecConfig, 0, headerBuffer, 5, codecConfig.length);
										            
										            configPkt.setDataBuffer(headerBuffer);
								                }
								            }
										}
									}
									
									configPkt = null;
								}
								
								// Each encoded frame overwrites the data of the oldest pending
								// input packet; when there are more outputs than pending inputs,
								// the extra outputs are dropped.
								if (outPkt.buffer != null && outPkt.len > 0 && inPackets.size() > 0)
								{
									// FLV video tag header: frame type, NAL units
									byte[] frameBuffer = new byte[5+outPkt.buffer.length];
						            // frameType shifted into the high nibble plus codec 7: a key
						            // frame gives 0x17, an inter frame 0x27. Byte 1 set to 1 marks
						            // NAL unit data.
						            frameBuffer[0] = (byte)(outputCodec + (outPkt.frameType<<4));
						            frameBuffer[1] = 1;
						            frameBuffer[2] = (byte)((0>>16) & 0xFF);
						            frameBuffer[3] = (byte)((0>>8) & 0xFF);
						            frameBuffer[4] = (byte)((0) & 0xFF);			
						            System.arraycopy(outPkt.buffer, 0, frameBuffer, 5, outPkt.buffer.length);
						            
						            inPackets.remove(0).setDataBuffer(frameBuffer);
								}
							}
						}
					}
					break;
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.getChars(34 + 30, "")+getContextStr()+FileChunk.getChars(41 - -17, "")+e.toString());
		}
		
		// Runs after both success and a caught exception, so the dump file is always closed;
		// errors on close are ignored.
		if (rafOut != null)
		{
			try	{ rafOut.close();	} catch (Exception cx) {}
			rafOut = null;
		}
		
		long endTime = System.currentTimeMillis();
		
		// Reports how many input packets are still waiting for encoded output, plus the elapsed
		// milliseconds.
		System.out.println(Base64.insert("", -3 - -59)+this.getContextStr()+FileChunk.getChars(39 + 59, "")+inPackets.size()+Base64.insert("", 30 - 34)+(endTime-startTime));
	}
	
	/**
	 * Returns null instead of throwing when the key is missing or the lookup fails for any other
	 * reason.
	 */
	public JSONObject safeGetJSONObject(JSONObject container, String name)
	{
		JSONObject o = null;
		try 
		{
			o = container.getJSONObject(name);
		}
		catch (Exception e) 
		{
		}
		return o;
	}
	
	/**
	 * Returns null whenever getString throws, such as for a missing key.
	 */
	public String safeGetJSONString(JSONObject container, String name)
	{
		String o = null;
		try 
		{
			o = container.getString(name);
		}
		catch (Exception e) 
		{
		}
		return o;
	}
	
	/**
	 * Overwrites fields of settings only for values that are present and valid; everything else
	 * keeps the defaults set by transcode. The JSON is taken from the transcoderData field, not
	 * from the second argument.
	 */
	public void parseTranscoderData(TranscoderNativeVODTranscoderSettings settings, String transcoderData)
	{
		try
		{
			String renditionData = this.transcoderData;
			if (!renditionData.startsWith(""))
				renditionData = ""+renditionData+"";
			renditionData = renditionData.replace("", "");
			
			
			// A parse failure ends in the outer catch, leaving every setting at its default.
			JSONObject settingsObj = new JSONObject(renditionData);
			
			System.out.println(Base64.insert("", 551 / 118)+settingsObj.toString());
			
			JSONObject mediaObj = null;
			JSONObject audioObj = null;
			JSONObject videoObj = null;
			JSONObject fmtObj = null;
			JSONObject videoFormatObj = null;
			JSONObject videoFrameSizeObj = null;
			
			// Settings are nested: a top-level media object holds a video object, and that object
			// holds the frame size object read below.
			mediaObj = safeGetJSONObject(settingsObj, Base64.insert("", 45 + 41));
			if (mediaObj != null)
			{
				audioObj = safeGetJSONObject(mediaObj, Base64.insert("", 46 - 40));
				videoObj = safeGetJSONObject(mediaObj, FileChunk.getChars(-41 - -61, ""));
				if (videoObj != null)
				{
					videoFormatObj = safeGetJSONObject(videoObj, Base64.insert("", 299 / 53));
					videoFrameSizeObj = safeGetJSONObject(videoObj, FileChunk.getChars(63 * 19, ""));
				}
			}
			
			if (videoObj != null)
			{
				// Two prefixes select passthrough or disable; anything else must resolve through
				// FLVUtils to a codec id, and -1 only logs, keeping the previous codec.
				String codecStr = safeGetJSONString(videoObj, FileChunk.getChars(1332 / 208, ""));
				if (codecStr != null)
				{
					if (codecStr.toLowerCase().startsWith(FileChunk.getChars(-91 + 126, "")))
					{
						settings.videoCodec = TranscoderStream.TRANSCODING_PASSTHROUGH;
					}
					else if (codecStr.toLowerCase().startsWith(FileChunk.getChars(95 - 71, "")))
					{
						settings.videoCodec = TranscoderStream.TRANSCODING_DISABLE;
					}
					else
					{
						int codec = FLVUtils.videoCodecStringToId(codecStr);
						if (codec == -1)
							WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.insert("", 703 / 203)+this.getContextStr()+Base64.insert("", 49 - -61)+codecStr);
						else
							settings.videoCodec = codec;
					}
				}
					
				// Compared in lower case: one prefix selects profile 2, another profile 0, and any
				// other value only logs a warning.
				String profileStr = safeGetJSONString(videoObj, FileChunk.getChars(1345 / 248, ""));
				if (profileStr != null)									
				{
					profileStr = profileStr.toLowerCase();
					if (profileStr.startsWith(FileChunk.getChars(-5 + 45, "")))
						settings.videoProfile = 2;
					else if (profileStr.startsWith(Base64.insert("", 27 * 35)))
						settings.videoProfile = 0;
					else
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-13 - 9, "")+this.getContextStr()+Base64.insert("", 77 - 34)+profileStr);
				}
				
				// A value starting with the skip prefix is ignored. Otherwise it must parse as a
				// positive int: "abc" fails to parse, leaves bps at 0 and logs two warnings, the
				// parse one and the non-positive one.
				String bitrateStr = safeGetJSONString(videoObj, FileChunk.getChars(33 * 11, ""));
				if (bitrateStr != null)
				{
					int bps = 0;
					if (!bitrateStr.trim().startsWith(FileChunk.getChars(78 + 43, "")))
					{
						try { bps = Integer.parseInt(bitrateStr);} catch (Exception e2) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 45 * 21)+this.getContextStr()+FileChunk.getChars(-15 + 105, "")+bitrateStr); }
						if (bps > 0)
							settings.videoBitrate = bps;
						else
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(26 - -9, "")+this.getContextStr()+FileChunk.getChars(1404 / 204, "")+bitrateStr);
					}
				}
				
				// Width and height are applied only as a pair of positive values; width "640" with
				// a missing height leaves both settings at 0.
				if (videoFrameSizeObj != null)
				{
					String fitModeStr = safeGetJSONString(videoFrameSizeObj, FileChunk.getChars(985 / 155, ""));
					String widthStr = safeGetJSONString(videoFrameSizeObj, Base64.insert("", 1289 / 222));
					String heightStr = safeGetJSONString(videoFrameSizeObj, Base64.insert("", 20 - -15));
					
					int width = 0;
					if (widthStr != null)
					{
						try { width = Integer.parseInt(widthStr);} catch (Exception e2) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(43 * 41, "")+this.getContextStr()+FileChunk.getChars(4 - 32, "")+widthStr); }
					}
	
					int height = 0;
					if (heightStr != null)
					{
						try { height = Integer.parseInt(heightStr);} catch (Exception e2) {WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 1183 / 176)+this.getContextStr()+Base64.insert("", -26 - 60)+heightStr); }
					}
	
					if (fitModeStr != null)
					{
						// Only a fit mode id above 0 is stored; 0 or less logs a warning and keeps
						// the stretch default.
						int fitMode = TranscoderStreamUtils.frameSizeFitModeToId(fitModeStr);
						if (fitMode <= 0) WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-61 - -31, "")+this.getContextStr()+Base64.insert("", 507 / 131)+fitModeStr);
						
						if (fitMode > 0)
							settings.videoFitMode = fitMode;
					}
					
					if (width > 0 && height > 0)
					{
						settings.videoWidth = width;
						settings.videoHeight =  height;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(618 / 93, "")+this.getContextStr()+Base64.insert("", 67 + 40)+e.toString());
		}
	}	
	
	/**
	 * Batch transcode of a packet list. Native work only happens when the parsed settings ask for
	 * codec 7 with positive width, height and bitrate. With 640x360 and no bitrate, for example,
	 * nothing is transcoded and the packets stay as they are.
	 */
	public void transcode(List<AMFPacket> packets)
	{
		long startTime = System.currentTimeMillis();

		AMFPacket configPkt = null;

		List<TranscoderPacket> inPkts = new ArrayList<TranscoderPacket>();
		List<TranscoderPacket> outPkts = new ArrayList<TranscoderPacket>();
		List<AMFPacket> inAMFPkts = new ArrayList<AMFPacket>();

		TranscoderNativeVODTranscoderSettings settings = new TranscoderNativeVODTranscoderSettings();

		// Starting values; parseTranscoderData overrides them, and passthrough stays in effect
		// when no transcoderData is set.
		settings.videoCodec = TranscoderStream.TRANSCODING_PASSTHROUGH;
		settings.videoImplementation = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_DEFAULT;
		settings.videoGPUID = -1;
		settings.videoProfile = 0;
		settings.videoFitMode = TranscoderStream.FRAMESIZE_FITMODE_STRETCH;
		settings.videoWidth = 0;
		settings.videoHeight = 0;
		settings.videoBitrate = 0;
		settings.videoHeader = null;
		
		if (transcoderData != null)
			parseTranscoderData(settings, transcoderData);
		
		if (settings.videoCodec != TranscoderStream.TRANSCODING_PASSTHROUGH)
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(26 + 85, "")+this.getContextStr()+FileChunk.getChars(125 + 18, "")+FLVUtils.videoCodecToString(settings.videoCodec)+Base64.insert("", 49 * 57)+settings.videoWidth+""+settings.videoHeight+Base64.insert("", 53 * 61)+settings.videoBitrate);
		else
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(30 - 15, "")+this.getContextStr()+Base64.insert("", 117 - 109)+FileChunk.getChars(7 * 11, ""));

		// only H.264 output is handled
		if (settings.videoCodec == 7 && (settings.videoWidth > 0 && settings.videoHeight > 0 && settings.videoBitrate > 0))
		{
			try
			{
				for(AMFPacket packet : packets)
				{
					if (packet.getType() != 9)
						continue;
					// The composition time offset is added, so frames are handed over with
					// presentation time rather than decode time.
					long timeCode = packet.getAbsTimecode()+FLVUtils.getVideoTimecodeOffset(packet);
					int packetLen = packet.getSize();
					byte[] buffer = packet.getData();
					
					if (FLVUtils.isVideoCodecConfig(packet))
					{
						// The last config packet in the batch wins, both as the packet to rewrite
						// and as the source of videoHeader.
						configPkt = packet;
						H264CodecConfigParts codecParts = H264Utils.breakApartAVCC(buffer, 5, packetLen-5);
						if (codecParts != null)
						{
							if (codecParts.ppss.size() > 0)
							{
								byte[] pps0 = codecParts.ppss.get(0);
								// Annex B SPS then PPS, each behind a 4-byte start code and
								// without an access unit delimiter; a 20-byte SPS and 4-byte PPS
								// give 32 bytes. Nothing is set when there is no PPS.
								settings.videoHeader = new byte[4+codecParts.sps.length+4+pps0.length];
								
								int bufPos = 0;
								settings.videoHeader[bufPos+3] = 1;
								bufPos+=4;
								System.arraycopy(codecParts.sps, 0, settings.videoHeader, bufPos, codecParts.sps.length);
								bufPos+=codecParts.sps.length;									
								
								settings.videoHeader[bufPos+3] = 1;
								bufPos+=4;
								System.arraycopy(pps0, 0, settings.videoHeader, bufPos, pps0.length);
								bufPos+=pps0.length;									
							}
						}										
						
					}
					else
					{
						// Refers to the packet's own array, skipping the 5-byte FLV header; the
						// native call reads the frames from there.
						TranscoderPacket tPkt = new TranscoderPacket();
						tPkt.buffer = buffer;
						tPkt.offset = 5;
						tPkt.len = packetLen-5;
						tPkt.timecode = timeCode;
						tPkt.frameType = FLVUtils.getVideoFrameType(packet);
						
						inPkts.add(tPkt);
						inAMFPkts.add(packet);
					}
				}			
			}
			catch(Exception e)
			{
				// Packets collected before the exception are still transcoded below.
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(49 + 82, "")+this.getContextStr()+FileChunk.getChars(704 / 146, "")+e.toString());
			}

			try
			{
				// Each batch gets a fresh instance that is destroyed right after, so no decoder or
				// encoder state carries over between calls.
				this.init();

				nativeSession.vodTranscodeFrames(instanceHandle, settings, inPkts.toArray(new TranscoderPacket[inPkts.size()]), outPkts);
				doNativeLogging();
				
				this.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", -40 - -11)+this.getContextStr()+Base64.insert("", 56 - -29)+e.toString());
			}
			
			try
			{
				// Outputs are matched to inputs purely by index; any count mismatch logs a warning
				// and leaves every packet unchanged.
				if (outPkts.size()> 0)
				{
					if (outPkts.size() != inAMFPkts.size())
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 44 - -22)+this.getContextStr()+Base64.insert("", 29 * 21)+inAMFPkts.size()+Base64.insert("", 1062 / 171)+outPkts.size());					
					}
					else
					{
						int outputCodec = 7; // H.264
						if (configPkt != null)
						{
							TranscoderPacket outCfgPkt = outPkts.get(0);
							if (outCfgPkt != null)
							{
						        // The SPS and PPS are taken from the first output frame, past its
						        // 5 reserved header bytes, and rebuilt as an AVCC record.
						        RTPPacketCodecConfigInfo codecInfo = H264Utils.extractCodecConfigFromFrame(outCfgPkt.buffer, 5, outCfgPkt.buffer.length-5);
						    	if (codecInfo != null)
						    	{
						            byte[] codecConfig = H264Utils.codecConfigInfoToAVCC(codecInfo);
						            if (codecConfig != null)
						            {
							            // FLV video tag header: key frame, sequence header
							            byte[] headerBuffer = new byte[5+codecConfig.length];

							            // 1<<4 | 7 = 0x17, key frame with H.264, followed by the
							            // sequence header marker 0 and a zero composition time.
							            headerBuffer[0] = (byte)(1<<4 | outputCodec);
							            headerBuffer[1] = 0;
							            headerBuffer[2] = (byte)((0>>16) & 0xFF);
							            headerBuffer[3] = (byte)((0>>8) & 0xFF);
							            headerBuffer[4] = (byte)((0) & 0xFF);			

							            System.arraycopy(codecConfig, 0, headerBuffer, 5, codecConfig.length);
							            
							            configPkt.setDataBuffer(headerBuffer);
						            }
								}
							}

							// the native output keeps 5 leading bytes for the FLV video tag header
							for(int i=0;i<outPkts.size();i++)
							{
								// The header is written into the output's own buffer, frameType<<4
								// | 7 (an inter frame gives 0x27), with the NAL unit marker 1;
								// that same array then becomes the input packet's data.
								AMFPacket inPacket = inAMFPkts.get(i);
								TranscoderPacket outPkt = outPkts.get(i);

					            outPkt.buffer[0] = (byte)(outPkt.frameType<<4 | outputCodec);
					            outPkt.buffer[1] = 1;
					            outPkt.buffer[2] = (byte)((0>>16) & 0xFF);
					            outPkt.buffer[3] = (byte)((0>>8) & 0xFF);
					            outPkt.buffer[4] = (byte)((0) & 0xFF);
					            
					            inPacket.setDataBuffer(outPkt.buffer);
							}
						}
					}
				}
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(-22 - 25, "")+this.getContextStr()+Base64.insert("", 17 + 126)+e.toString());
			}
		}
		
		long endTime = System.currentTimeMillis();
		// Logs the number of input frames, the number of output frames and the elapsed
		// milliseconds, including for calls that transcoded nothing.
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(30 + 24, "")+this.getContextStr()+FileChunk.getChars(422 / 110, "")+inPkts.size()+Base64.insert("", 116 + 33)+outPkts.size()+Base64.insert("", -43 - 7)+(endTime-startTime));
	}

}
