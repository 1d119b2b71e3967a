/*
 * Runs one live transcoding session: it takes packets from a source stream, decodes them once and
 * fans the results out to per-destination video, audio and data encoder workers. init must run
 * first: it reads threshold properties, creates the native session handle, starts the optional
 * packet sorter and builds workers and destination sessions keyed by destination name.
 * handlePacket and handleOnMetadata then route each packet, set up destinations lazily on the
 * first call and feed source bitrate detection. A periodic "behind filter" thins or drops decoding
 * when queued packets age. shutdown tears everything down in a fixed order: sorter, workers,
 * native handle, destinations.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{
	//
	// Behind Filter
	//
	public static final int BEHINDFILTER_VIDEO_ALL			= 0x00;
	/**
	 * Video levels of the behind filter, ordered from least to most aggressive; updateBehindFilter
	 * picks one from the average lag and maps it to a decoder filter value plus an encoder
	 * skip-frame count.
	 */
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME	= 0x01;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME	= 0x02;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME	= 0x03;
	public static final int BEHINDFILTER_VIDEO_KEYONLY		= 0x04;
	public static final int BEHINDFILTER_VIDEO_OFF			= 0xff;

	/**
	 * Audio has only two levels: decode everything or decode nothing once the audio-off threshold
	 * is reached.
	 */
	public static final int BEHINDFILTER_AUDIO_ALL			= 0x00;
	public static final int BEHINDFILTER_AUDIO_OFF			= 0xff;

	// Transcoder count 
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	/**
	 * Indexes into the array returned by getEncoderCounts; TOTAL is that array's length, not a
	 * counter.
	 */
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;
	
	/**
	 * Guards the source bitrates and their availability flags, the detected codecs, the
	 * processed-packet counters, the last-packet time and the active timeout; both readers and
	 * writers synchronize on it.
	 */
	private Object lock = new Object();
	/**
	 * Upper bound in milliseconds on how long shutdownWorkers(true) polls for workers to stop.
	 */
	private int waitForShutdownTimeout = 3000;

	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder transcoder = null;
	/**
	 * Native handle from createInstance; 0 means no instance. It is passed to every native call
	 * and reset to 0 in shutdown so the instance is destroyed at most once.
	 */
	private long nativeObj = 0;
	private TranscoderStream transcoderStream = null;
	
	private TranscoderWorkerVideoDecoder videoDecoder = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	private TranscoderWorkerAudioDecoder audioDecoder = null;
	
	/**
	 * Worker maps keyed by destination name, filled in init with one entry per enabled destination
	 * that has the matching track; sortAdders gets one entry for every enabled destination.
	 */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoders = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoders = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoders = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderWorkerSortAdder> sortAdders = new HashMap<String, TranscoderWorkerSortAdder>();

	/**
	 * Destination sessions by name; initialized lazily on the first media or metadata packet, then
	 * reset, closed and shut down through the helpers below.
	 */
	private Map<String, TranscoderSessionDestination> destinationSessions = new HashMap<String, TranscoderSessionDestination>();
	
	private TranscoderSessionVideo						sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio						sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData						sessionData = new TranscoderSessionData();
	
	/**
	 * Set until the first packet or metadata arrives; it is cleared even when initDestinations
	 * throws, so destinations are initialized at most once.
	 */
	private boolean destinationsInitPending = true;
	
	/**
	 * Stays null unless the transcoder has packet sorting enabled; every sorter call is guarded by
	 * a null check.
	 */
	private TranscoderPacketSorterSession packetSorter = null;
	
	/**
	 * Time of the last behind-filter evaluation; -1 forces an evaluation on the first packet.
	 */
	private long lastBehindFilterCheck = -1;
	private long behindFilterIntervalMs = 1000;
	/**
	 * Ring buffer of the most recent lag samples, one per interval; its length (5) is both the
	 * averaging window and the warm-up count.
	 */
	private long[] behindFilterSamples = new long[5];
	private long behindFilterSum = 0;
	private long behindFilterCount = 0;
	private boolean behindFilterDisabled = false;
	/**
	 * Thresholds in milliseconds of average lag; init may override each from properties, and a
	 * value of 0 or less disables that level in updateBehindFilter.
	 */
	private int skip1Threshold = 1500;
	private int skip2Threshold = 2500;
	private int skip4Threshold = 3500;
	private int keyOnlyThreshold = 4000;
	private int videoOffThreshold = 6000;
	private int audioOffThreshold = 6000;
	
	/**
	 * Tier 3 bitrate source: measures bitrates from packets until it stops calculating, either on
	 * its own or when tiers 1 and 2 have already found both values.
	 */
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();

	private int behindFilterVideoState = BEHINDFILTER_VIDEO_ALL;
	private int behindFilterAudioState = BEHINDFILTER_AUDIO_ALL;

	private boolean unusedFlag = true;

	/**
	 * Both bitrates stay -1 until a tier supplies them; the Available flags record which are known
	 * so later tiers do not overwrite them.
	 */
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	/**
	 * Codec ids stay -1 until detected in handlePacket; once set they are never changed.
	 */
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	/**
	 * One-shot flags so an unsupported codec is warned about only once per session for each track
	 * type.
	 */
	private boolean warnAudioCodec = true;
	private boolean warnVideoCodec = true;
	
	/**
	 * Maps a key made of contextType and contextIndex concatenated as strings to a suffix appended
	 * to native log context; filled through addLogContextMap.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();
	
	private long audioPacketsProcessed = 0;
	private long videoPacketsProcessed = 0;
	private long lastMediaPacketTimecode = -1;
	
	private long sessionActiveTimeout = 500; // ms since last media packet processed to consider session inactive
	
	
	// Cycle behind filter through its states
	int cycleIntervalMs = 20000;
	/**
	 * Test mode for the behind filter: when cycleEnabled is true, the filter ignores real lag and
	 * steps through fixed lag values every cycleIntervalMs.
	 */
	long cycleStartTime = -1;
	int cycleIndex = 0;
	boolean cycleEnabled = false;
		
	/**
	 * Builds the session in two passes over the destinations: the first creates workers and
	 * encode-session entries and collects requested fourccs, the second initializes the encoder
	 * workers once the shared decoders exist. Native failures are logged, and setup continues
	 * without rethrowing.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStream ts)
	{
		this.transcoder = transcoder;
		this.transcoderStream = ts;
		
		// Init session bitrate calculator
		bitrateCalculator.init(transcoder, ts);
		
		// Load properties
		WMSProperties props = transcoder.getProperties();

		// Each property read passes the current default as its fallback, so unset properties leave
		// the field initializers in place.
		behindFilterDisabled = props.getPropertyBoolean(Base64.insert("", -53 - -16), behindFilterDisabled);
		skip1Threshold = props.getPropertyInt(Base64.insert("", -65 - 35), skip1Threshold);
		skip2Threshold = props.getPropertyInt(FileChunk.getChars(78 - 69, ""), skip2Threshold);
		skip4Threshold = props.getPropertyInt(FileChunk.getChars(63 * 23, ""), skip4Threshold);
		keyOnlyThreshold = props.getPropertyInt(FileChunk.getChars(-53 - -33, ""), keyOnlyThreshold);
		videoOffThreshold = props.getPropertyInt(Base64.insert("", 41 - -25), videoOffThreshold);
		audioOffThreshold = props.getPropertyInt(FileChunk.getChars(18 - 4, ""), audioOffThreshold);
		
		// Initialize native module
		try
		{
			// Construct a transcode session object
			nativeObj = nativeSession.createInstance();
			
			// Attempt to print log output to our own logger 
			this.doNativeLogging();
			
			// Validate success
			if (nativeObj == 0)
			{
				// Failed to get a valid handle to the native module, return error result
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(FileChunk.getChars(396 / 77, ""));
			}
			else
			{
				// Special processing for the license information
				String block = (String)MediaStreamBase.sinfo.get("");
				block = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), block);
				int p = block.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.getChars(27 * 7, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147)));
				if (p >= 0)
				{
					// The 8-byte challenge is transformed in place: ro and ko are read from bytes
					// 3 and 5 before any change, then 16 key bytes starting at index ko (wrapping
					// at 16) are XORed into challenge positions starting at ro (wrapping at 8).
					// Every challenge byte therefore receives two key bytes; with ro = 6, the
					// positions run 6,7,0,...,7. The key must hold at least 16 bytes, or the outer
					// catch logs the exception.
					TranscoderLongByReference challenge = new TranscoderLongByReference();
					this.nativeSession.getLicenseChallenge(nativeObj, challenge);
					byte key[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte ck[] = BufferUtils.longToByteArray(challenge.value);
					int ro = ck[3]&0xFF, ko = ck[5]&0xFF;
					for(int i0 = 0; i0 < 16; i0++)
					{
						ck[(ro+i0)%8] ^= key[(ko+i0)%16];
					}
					this.nativeSession.setLicenseResponse(nativeObj, BufferUtils.byteArrayToLong(ck));
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.insert("", 66 + 44) + e.toString());
			e.printStackTrace();
		}

		// Initialize the packet sorter (when enabled)
		startPacketSorter();
		
		// Only enabled destinations get a session, workers or notifications; disabled ones are
		// skipped in both passes.
		List<TranscoderStreamDestination> destinations = this.transcoderStream.getDestinations();

		int videoEncoderCount = 0;
		int audioEncoderCount = 0;
		int dataEncoderCount = 0;
		
		Iterator<TranscoderStreamDestination> di = destinations.iterator();
		// Collects each distinct fourcc requested by video destinations; duplicates collapse, so
		// two destinations asking for the same format count once.
		Set<Integer> videoFourCCSet = new HashSet<Integer>();
		while(di.hasNext())
		{
			TranscoderStreamDestination d = di.next();
			
			if (!d.isEnable())
				continue;
			
			TranscoderSessionDestination sessionDest = new TranscoderSessionDestination(this, d);
			// A repeated destination name replaces the earlier entry in this map and in the worker
			// maps below.
			this.destinationSessions.put(d.getName(), sessionDest);
			transcoder.notifySessionDestinationCreate(sessionDest);
			
			TranscoderStreamDestinationVideo videoDest = d.getVideo();
			if (videoDest != null)
			{
				// Create video encoding worker container
				TranscoderWorkerVideoEncoder videoEncoder = new TranscoderWorkerVideoEncoder();
				this.videoEncoders.put(d.getName(), videoEncoder);
				
				TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.addEncodeSession(d.getName());
				// The encode session shares the worker's lock object, so session state and worker
				// state are guarded by the same monitor.
				sessionVideoEncode.setLock(videoEncoder.getLock());

				videoFourCCSet.add(new Integer(videoDest.getFourcc()));
				
				videoEncoderCount++;
				
				transcoder.notifySessionVideoEncodeCreate(sessionVideoEncode);
			}
			
			TranscoderStreamDestinationAudio audioDest = d.getAudio();
			if (audioDest != null)
			{
				// Create audio encoding worker container
				TranscoderWorkerAudioEncoder audioEncoder = new TranscoderWorkerAudioEncoder();
				this.audioEncoders.put(d.getName(), audioEncoder);
				
				TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.addEncodeSession(d.getName());
				sessionAudioEncode.setLock(audioEncoder.getLock());
				
				audioEncoderCount++;
				
				transcoder.notifySessionAudioEncodeCreate(sessionAudioEncode);
			}
			
			TranscoderStreamDestinationData dataDest = d.getData();
			if (dataDest != null)
			{
				TranscoderWorkerDataEncoder dataEncoder = new TranscoderWorkerDataEncoder();
				this.dataEncoders.put(d.getName(), dataEncoder);
				
				TranscoderSessionDataEncode sessionDataEncode = sessionData.addEncodeSession(d.getName());
				sessionDataEncode.setLock(dataEncoder.getLock());
				
				dataEncoderCount++;
				
				transcoder.notifySessionDataEncodeCreate(sessionDataEncode);
			}
			
			// Every enabled destination gets a sort adder, even one with no video, audio or data
			// section.
			TranscoderWorkerSortAdder sortAdder = new TranscoderWorkerSortAdder();
			this.sortAdders.put(d.getName(), sortAdder);
		}
		
		// Override source four cc when only one distinct destination four cc has been detection
		if (videoFourCCSet.size() == 1)
		{
			// The set holds exactly one element here, so this loop just reads it out. When
			// destinations disagree on fourcc, the source fourcc is left unchanged.
			int fourcc = -1;
			for(Integer i : videoFourCCSet)
			{
				fourcc = i;
			}
			
			// NV12 (0x3231564E) is replaced by YV12 (0x32315659)
			if (fourcc == TranscoderStream.FOURCC_NV12)
				fourcc = TranscoderStream.FOURCC_YV12;
			
			this.transcoderStream.getSource().getVideo().setFourcc(fourcc);
		}
		
		TranscoderStreamSource sourceMedia = this.transcoderStream.getSource();
		TranscoderStreamSourceVideo sourceVideo = sourceMedia.getVideo();
		TranscoderStreamSourceAudio sourceAudio = sourceMedia.getAudio();

		// Initialize the video session
		{
			// Initialize session-wide data 
			sessionVideo.setDecoderTotalFrames(transcoder.getVideoDecodingBuffers());
			// Frame buffer counts come from the transcoder; the true-encode and pass-through
			// counts come from the stream definition.
			sessionVideo.setEncoderTotalFrames(transcoder.getVideoEncodingBuffers());
			sessionVideo.setEncoderCount(this.transcoderStream.getCountOfTrueVideoEncodes());
			sessionVideo.setPassThroughCount(this.transcoderStream.getCountOfPassThroughVideoEncodes());
		}

		// Initialize the audio session
		{
			// Initialize session-wide data 
			sessionAudio.setDecoderTotalFrames(transcoder.getAudioDecodingBuffers());
			// Audio sets decoder buffers only; no encoder frame total is set here, unlike video.
			sessionAudio.setEncoderCount(this.transcoderStream.getCountOfTrueAudioEncodes());
			sessionAudio.setPassThroughCount(this.transcoderStream.getCountOfPassThroughAudioEncodes());
		}

		// One common decoder and scaler shared by all destinations
		if (videoEncoderCount > 0 && sourceVideo != null)
		{
			// The decoder and scaler are created only when some enabled destination encodes video
			// and the source has video; otherwise they stay null, and handlePacket skips video
			// decoding.
			this.videoDecoder = new TranscoderWorkerVideoDecoder();
			this.videoScaler = new TranscoderWorkerVideoScaler();
			
			// Initialize the video decode worker
			this.videoDecoder.init(transcoder, sourceVideo);
			
			// Initialize the video scaling worker
			this.videoScaler.init(transcoder, sourceVideo);
		}
		
		if (audioEncoderCount > 0 && sourceAudio != null)
		{
			// Create and initialize the audio decoder worker
			this.audioDecoder = new TranscoderWorkerAudioDecoder();
			// Created under the same rule for audio; a null audioDecoder makes handlePacket skip
			// audio decoding and counting.
			this.audioDecoder.init(transcoder, sourceAudio);
		}
		
		// Initialize the destination encoder workers
		Iterator<TranscoderStreamDestination> ii = destinations.iterator();
		// Second pass: encoder workers are initialized only after the shared decoder and scaler
		// exist, using the workers created in the first pass.
		while(ii.hasNext())
		{
			TranscoderStreamDestination d = ii.next();
			if (!d.isEnable())
				continue;
			
			TranscoderStreamDestinationVideo videoDest = d.getVideo();
			if (videoDest != null)
			{
				// A lookup can miss if a later destination with the same name replaced the entry;
				// the init-notification is still sent.
				TranscoderWorkerVideoEncoder videoEncoder = videoEncoders.get(d.getName());
				if (videoEncoder != null)
					videoEncoder.init(transcoder, videoDest);
				
				transcoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(d.getName()));
			}

			TranscoderStreamDestinationAudio audioDest = d.getAudio();
			if (audioDest != null)
			{
				TranscoderWorkerAudioEncoder audioEncoder = audioEncoders.get(d.getName());
				if (audioEncoder != null)
					audioEncoder.init(transcoder, audioDest);

				transcoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(d.getName()));
			}
			
			TranscoderStreamDestinationData dataDest = d.getData();
			if (dataDest != null)
			{
				TranscoderWorkerDataEncoder dataEncoder = dataEncoders.get(d.getName());
				if (dataEncoder != null)
					dataEncoder.init(transcoder, dataDest);

				transcoder.notifySessionDataEncodeInit(sessionData.getEncode(d.getName()));
			}
			
			// Sort adders are initialized with the whole destination rather than a single track.
			TranscoderWorkerSortAdder sortAdder = this.sortAdders.get(d.getName());
			if (sortAdder != null)
				sortAdder.init(transcoder, d);
		}

		// Drains native log output produced while the workers were initialized.
		doNativeLogging();

		// extract stream info (bitrate, etc)
		IMediaStream stream = transcoder.getStream();
		// Bitrates are probed now from metadata or RTP; packet measurement in calculateBitrate
		// fills whatever remains.
		if (stream != null)
		{
			extractStreamInfo(stream);
		}
	}

	// Attempt to print log output to our own logger 
	public void doNativeLogging()
	{
		// Pulls pending log statements from the native instance and writes them to this class's
		// logger, substituting a context string into each.
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		
		this.nativeSession.getLogStatements(this.nativeObj, logStatements);
		
		if (logStatements.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for(TranscoderLogStatement stmt : logStatements)
			{
				String context = FileChunk.getChars(1275 / 188, "");
				// Statements with a negative contextType keep the default context; otherwise the
				// transcoder context is used, plus any suffix registered under the matching key.
				if (stmt.contextType >= 0)
				{
					context = transcoder.getContextStr();
					String ctxIndex = null;
					// The key is the two numbers concatenated as strings, e.g. contextType 2 and
					// contextIndex 7 give "27", so registrations must use the same format.
					String ctxKey = stmt.contextType + "" + stmt.contextIndex;
					synchronized(this.logContextMap)
					{
						ctxIndex = this.logContextMap.get(ctxKey);
					}
					if (ctxIndex != null)
						context += ""+ctxIndex;
				}

				// The placeholder in the native text is replaced by the resolved context, and a
				// fixed prefix is prepended.
				stmt.statement = FileChunk.getChars(76 + 116, "") + stmt.statement.replace(FileChunk.getChars(744 / 120, ""), context);
				
				// Levels 1 to 5 map from debug up to fatal; statements with any other level are
				// dropped silently.
				switch(stmt.level)
				{
					case 1:
						logger.debug(stmt.statement);
						break;
					case 2:
						logger.info(stmt.statement);
						break;
					case 3:
						logger.warn(stmt.statement);
						break;
					case 4:
						logger.error(stmt.statement);
						break;
					case 5:
						logger.fatal(stmt.statement);
						break;
				}
			}
		}
	}
	
	/**
	 * Exposes the monitor that guards the bitrate, codec and counter fields, so callers can group
	 * reads.
	 */
	public Object getLock()
	{
		return this.lock;
	}
	
	private final void startPacketSorter()
	{
		// The sorter thread is started only when sorting is enabled; it runs as a daemon and is
		// named from the application context plus stream name.
		if (this.transcoder.isSortPackets())
		{
			String sorterName = this.transcoder.getAppInstance().getContextStr()+""+this.transcoder.getStreamName();
			
			this.packetSorter = new TranscoderPacketSorterSession(this);
			this.packetSorter.setBufferSize(this.transcoder.getSortBufferSize());
			this.packetSorter.setFlushInterval(this.transcoder.getSortFlushInterval());
			this.packetSorter.setSorterName(sorterName);
			this.packetSorter.setName(FileChunk.getChars(386 / 60, "") + sorterName);
			this.packetSorter.setDaemon(true);
			this.packetSorter.start();
		}
	}
	
	private final void shutdownPacketSorter()
	{
		// Does nothing when sorting was never enabled.
		if (this.packetSorter != null)
			this.packetSorter.shutdown();
	}
	
	/**
	 * Initializes every destination session with the first stream seen; called once, guarded by
	 * destinationsInitPending.
	 */
	private final void initDestinations(IMediaStream stream)
	{
		Iterator<TranscoderSessionDestination> iter = this.destinationSessions.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination sessionDestination = iter.next();
			sessionDestination.init(stream);
		}
	}

	/**
	 * Called last from shutdown, after the workers and native instance are gone.
	 */
	private final void shutdownDestinations()
	{
		Iterator<TranscoderSessionDestination> iter = this.destinationSessions.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination sessionDestination = iter.next();
			sessionDestination.shutdown();
		}
	}

	/**
	 * Used by resetStream; an exception aborts the remaining destinations and is logged by the
	 * caller.
	 */
	private final void resetDestinations()
	{
		Iterator<TranscoderSessionDestination> iter = this.destinationSessions.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination sessionDestination = iter.next();
			sessionDestination.reset();
		}
	}

	/**
	 * Used by close; an exception stops the loop at the failing destination.
	 */
	private final void closeDestinations()
	{
		Iterator<TranscoderSessionDestination> iter = this.destinationSessions.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination sessionDestination = iter.next();
			sessionDestination.close();
		}
	}

	/**
	 * Metadata path: lazy destination init, sorter timecode, tier 3 bitrate feed, then
	 * pass-through to the data encoders. It does not run the behind filter or codec checks.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean isDeltaPacket)
	{
		if (this.destinationsInitPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch(Exception ex)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error(FileChunk.getChars(-60 - -40, "") + ex.toString());
			}
			this.destinationsInitPending = false;
		}

		// Metadata uses the caller-supplied timecode rather than the packet's absolute timecode.
		if (this.packetSorter != null)
			this.packetSorter.addDataSubmitTimecode(timecode);

		this.calculateBitrate(stream, packet);

		this.encodeOnMetadataPacket(stream, packet, timecode, isDeltaPacket);
	}
	
	/**
	 * Returns whether the packet's codec is one the transcoder accepts: a fixed list of audio and
	 * video codec ids, and always true for types 15 and 18. Any other packet type returns false.
	 */
	private final boolean checkPacketCodec(AMFPacket packet)
	{
		boolean codecOk = false;
		
		switch(packet.getType())
		{
			case 8: // audio
			{
				int codec = FLVUtils.getAudioCodec(packet);
				codecOk = codec == 10 || codec == 2 || codec == 11 || codec == 7 || codec == 8;
				// Zero-size packets never trigger the warning, and the flag makes it fire only
				// once per track type.
				if (packet.getSize() > 0 && !codecOk && warnAudioCodec)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 53 - 57) + transcoder.getAppInstance().getContextStr() + Base64.insert("", 429 / 86) + FLVUtils.audioCodecToString(codec));
					this.warnAudioCodec = false;
				}
				break;
			}
			case 9: // video
			{
				int codec = FLVUtils.getVideoCodec(packet);
				codecOk = codec == 7 || codec == 10 || codec == 11 || codec == 9;
				if (packet.getSize() > 0 && !codecOk && warnVideoCodec)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 620 / 175) + transcoder.getAppInstance().getContextStr() + Base64.insert("", 5 + 105) + FLVUtils.videoCodecToString(codec));
					this.warnVideoCodec = false;
				}
				break;
			}
			case 15:
			case 18:
				codecOk = true;
				break;
		}
		return codecOk;
	}
	
	/**
	 * Fills the source bitrates from stream metadata (tier 2) and then RTP tracks (tier 1); a
	 * value found first is not replaced. Once both are known, the packet-based calculator is
	 * switched off.
	 */
	public void extractStreamInfo(IMediaStream stream)
	{
		boolean haveAudioBitrate = false;
		boolean haveVideoBitrate = false;
	
		// The metadata provider is asked for start packets at the later of the audio and video
		// timecodes, floored at 0.
		long timecode = stream.getAudioTC();
		timecode = Math.max(timecode, stream.getVideoTC());
		if (timecode < 0)
			timecode = 0;

		// Attempt to pull the video and audio bitrate out of the media stream to get the video and audio encoding settings
		// Tier 1: Try to pull the bitrate out of an RTSP stream		
		// Tier 2: Try to pull the bitrate out of the FLV MetaData
		// Tier 3: Try to inspect the first N packets of AV data and calculate a bitrate
		
		// Tier 2 bitrate detection
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider != null)
		{
			List<AMFPacket> onMetaDataPackets = new ArrayList<AMFPacket>();
			metaDataProvider.onStreamStart(onMetaDataPackets, timecode);
			if (onMetaDataPackets.size() > 0)
			{
				OnMetadataBasic result = FLVUtils.getOnMetadataData(onMetaDataPackets.get(0));
				if (result != null)
				{
					// Metadata rates are multiplied by 1024 and truncated, e.g. audiodatarate 128
					// gives 131072.
					if (result.audiodatarate > 0 && !haveAudioBitrate)
					{
						synchronized(lock)
						{
							sourceAudioBitrate = (int)(result.audiodatarate*1024);
							sourceAudioBitrateAvailable = true;
						}
						// Listeners are notified outside the lock, with the value reread through
						// the synchronized getter.
						this.transcoder.notifyCalculateSourceAudioBitrate(this.getSourceAudioBitrate());
						haveAudioBitrate = true;
					}
					if (result.videodatarate > 0 && !haveVideoBitrate)
					{
						synchronized(lock)
						{
							sourceVideoBitrate = (int)(result.videodatarate*1024);
							sourceVideoBitrateAvailable = true;
						}
						this.transcoder.notifyCalculateSourceVideoBitrate(this.getSourceVideoBitrate());
						haveVideoBitrate = true;
					}
				}
			}
		}

		// Tier 1 bitrate detection
		RTPStream rtpStream = stream.getRTPStream();
		// RTP values only fill bitrates that metadata did not already supply, because the
		// have-flags are checked first.
		if (rtpStream != null)
		{
			RTPTrack videoTrack = rtpStream.getVideoTrack();
			if (videoTrack != null)
			{
				int videoBitrate = videoTrack.getBitrate();
				if (videoBitrate > 0 && !haveVideoBitrate)
				{
					synchronized(lock)
					{
						sourceVideoBitrate = videoBitrate;
						sourceVideoBitrateAvailable = true;
					}
					this.transcoder.notifyCalculateSourceVideoBitrate(this.getSourceVideoBitrate());
					haveVideoBitrate = true;
				}
			}
			// The audio bitrate is also read from the video track
			RTPTrack audioTrack = rtpStream.getVideoTrack();
			if (audioTrack != null)
			{
				int audioBitrate = audioTrack.getBitrate();
				if (audioBitrate > 0 && !haveAudioBitrate)
				{
					synchronized(lock)
					{
						sourceAudioBitrate = audioBitrate;
						sourceAudioBitrateAvailable = true;
					}
					this.transcoder.notifyCalculateSourceAudioBitrate(this.getSourceAudioBitrate());
					haveAudioBitrate = true;
				}
			}
		}

		// Measurement by packets stops only when both bitrates are known; with only one known, it
		// continues to fill the other.
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			this.bitrateCalculator.setCalculating(false);
	}
	
	/**
	 * Feeds packets to the calculator while it is running; on the packet that ends the
	 * calculation, only bitrates still unknown take the measured values, and listeners are
	 * notified once for each.
	 */
	public void calculateBitrate(IMediaStream stream, AMFPacket packet)
	{
		// Tier 3 bitrate detection
		if (this.bitrateCalculator.isCalculating())
		{
			this.bitrateCalculator.handlePacket(stream, packet);

			// When done calculating get the bitrate and notify listeners
			if (!this.bitrateCalculator.isCalculating())
			{
				boolean notifyVideo = false;
				boolean notifyAudio = false;
				synchronized(lock)
				{
					// Flags are flipped under the lock so a concurrent extractStreamInfo cannot
					// report the same bitrate twice.
					if (!sourceVideoBitrateAvailable)
					{
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateAvailable = true;
						notifyVideo = true;
					}
					if (!sourceAudioBitrateAvailable)
					{
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateAvailable = true;
						notifyAudio = true;
					}
				}
				if (notifyVideo)
					transcoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				if (notifyAudio)
					transcoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}
	}

	/**
	 * Main media path: codec warning, lazy destination init, behind-filter update, codec
	 * detection, bitrate feed, then dispatch by packet type. Exceptions during dispatch are logged
	 * and swallowed.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The result is not used here; the call only serves the one-time unsupported-codec
		// warnings.
		this.checkPacketCodec(packet);
	
		if (this.destinationsInitPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch(Exception ex)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error(Base64.insert("", -63 - -8) + ex.toString());
			}
			this.destinationsInitPending = false;
		}

		// One clock reading serves the behind filter and the last-packet timestamp for this
		// packet.
		long systime = System.currentTimeMillis();

		// Before possibly submitting the packet to the packet sorter check the source packet 
		// buffers to see if the transcoder is "behind" and take action if required.
		updateBehindFilter(systime);
		
		int type = packet.getType();
		
		// Detect the source audio and video codecs
		synchronized(this.lock)
		{
			// The codec id published by the stream is preferred; the packet header is read only
			// when the stream reports -1 and the packet has the matching type.
			if (this.sourceAudioCodec == -1)
			{
				int audioCodecId = stream.getPublishAudioCodecId();
				if (audioCodecId == -1 && type == 8)
					audioCodecId = FLVUtils.getAudioCodec(packet);
				if (audioCodecId != -1)
					sourceAudioCodec = audioCodecId;
			}
			
			if (this.sourceVideoCodec == -1)
			{
				int videoCodecId = stream.getPublishVideoCodecId();
				if (videoCodecId == -1 && type == 9)
					videoCodecId = FLVUtils.getVideoCodec(packet);
				if (videoCodecId != -1)
					sourceVideoCodec = videoCodecId;
			}
		}
		
		this.calculateBitrate(stream, packet);

		try
		{
			switch(type)
			{
				// Audio is counted and timestamped only when a decoder exists, so with no audio
				// destinations the packet reaches only the sorter.
				case 8: // audio

					// Submit the packet to the packet sorter										
					if (this.packetSorter != null)
						this.packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());
					if (this.audioDecoder != null)
					{
						incMediaPacketsAudioProcessed();
						touchMediaPacketsReceived(systime);
						this.audioDecoder.handlePacket(stream, packet);
					}
					break;

				case 9: // video

					// Submit the packet to the packet sorter										
					if (this.packetSorter != null)
						this.packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());
					if (this.videoDecoder != null)
					{
						incMediaPacketsVideoProcessed();
						touchMediaPacketsReceived(systime);
						this.videoDecoder.handlePacket(stream, packet);
					}
					break;

				// Data packets bypass the decoders and are handed straight to every active data
				// encoder.
				case 15:
				case 18:
					
					// Submit the packet to the packet sorter										
					if (this.packetSorter != null)
						this.packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());
					this.encodeDataPacket(stream, packet);
					break;
					
				default:
					break;
			}
		}
		catch(Exception ex)
		{
			// The log line carries the packet type so failures can be told apart by track.
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.getChars(53 - 23, "") + type + FileChunk.getChars(-24 - 20, "") + ex.toString());
		}
	}
	
	/**
	 * At most once per interval, this measures how old the oldest queued video or audio packet is,
	 * keeps a 5-sample moving average and maps it to video and audio decode levels. A level change
	 * reconfigures the decoders and encoders and is logged.
	 */
	protected void updateBehindFilter(long systime)
	{
		// The first call always evaluates; after that, an evaluation needs more than
		// behindFilterIntervalMs since the last, so 1000 means at most about once a second.
		if (this.lastBehindFilterCheck < 0 || (systime - this.lastBehindFilterCheck) > this.behindFilterIntervalMs)
		{
			this.lastBehindFilterCheck = systime;

			if (!this.behindFilterDisabled)
			{
				// Get current next packet to process from each track that is still alive
				long nextPacketTCMs = Long.MAX_VALUE;
				
				// Look at the video packets
				TranscoderAMFPacketHolder videoPacket = this.sessionVideo.peekPacket();
				// The smaller of the two queued systime values wins, so lag is measured against
				// the oldest pending packet.
				if (videoPacket != null && videoPacket.systime < nextPacketTCMs)
					nextPacketTCMs = videoPacket.systime;
				
				// Look at the audio packets
				TranscoderAMFPacketHolder audioPacket = this.sessionAudio.peekPacket();
				if (audioPacket != null && audioPacket.systime < nextPacketTCMs)
					nextPacketTCMs = audioPacket.systime;
				
				// Calculate how far behind we are with the next packets to process 
				long behindMs = 0L;
				
				// In cycle mode, real lag is ignored and cycleIndex advances each time
				// cycleIntervalMs passes; the change is logged.
				if (this.cycleEnabled)
				{
					if (this.cycleStartTime < 0)
						this.cycleStartTime = systime;
					boolean change = false;
					if ((systime - this.cycleStartTime) > cycleIntervalMs)
					{
						this.cycleStartTime = systime;
						this.cycleIndex++;
						change = true;
					}
					// The 11 steps ramp up from 0 through each threshold to audio-off and back
					// down, e.g. index 13 gives 13 % 11 = 2, the skip2 threshold.
					switch(this.cycleIndex % 11)
					{
						case 0: behindMs = 0; break;
						case 1: behindMs = skip1Threshold; break;
						case 2: behindMs = skip2Threshold; break;
						case 3: behindMs = skip4Threshold; break;
						case 4: behindMs = keyOnlyThreshold; break;
						case 5: behindMs = videoOffThreshold; break;
						case 6: behindMs = audioOffThreshold; break;
						case 7: behindMs = keyOnlyThreshold; break;
						case 8: behindMs = skip4Threshold; break;
						case 9: behindMs = skip2Threshold; break;
						case 10: behindMs = skip1Threshold; break;
					}
					if (change)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.insert("", -26 - -52) + transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName() + FileChunk.getChars(57 - 34, "") + behindMs);
					}
				}
				else
				{
					// With nothing queued on either track, the lag is 0.
					if (nextPacketTCMs == Long.MAX_VALUE)
						behindMs = 0;
					else
						behindMs = systime-nextPacketTCMs;				
				}

				// Process the sample data into the cycle buffer
				int cycleIndex = (int)(this.behindFilterCount % this.behindFilterSamples.length);
				
				// Remove the oldest sample from our sum if we wrapped around
				if (this.behindFilterCount >= this.behindFilterSamples.length)
					this.behindFilterSum -= this.behindFilterSamples[cycleIndex];
				
				// Add the latest sample to our sum
				this.behindFilterSum += behindMs;

				// Add the latest sample to our cycle buffer
				this.behindFilterSamples[cycleIndex] = behindMs;
				
				// Increment our total sample count
				this.behindFilterCount++;
				
				// If our buffer is full, take action if the average behind is high
				if (this.behindFilterCount > this.behindFilterSamples.length)
				{
					// Acts only from the sixth sample on. With samples 2000, 2000, 2000, 2000 and
					// 3000 ms, the sum is 11000 and the average 2200, which meets skip1 (1500) but
					// not skip2 (2500), giving SKIP1FRAME.
					long avgBehindMs = this.behindFilterSum / this.behindFilterSamples.length;
					
					int oldBehindFilterAudioState = this.behindFilterAudioState;
					int oldBehindFilterVideoState = this.behindFilterVideoState;
					
					//
					// Video processing
					//
					int newBehindFilterVideoState = BEHINDFILTER_VIDEO_ALL;
					
					// Checked from most to least aggressive, so the highest threshold reached
					// wins; anything below all enabled thresholds means ALL.
					if (this.videoOffThreshold > 0 && avgBehindMs >= this.videoOffThreshold)
						newBehindFilterVideoState = BEHINDFILTER_VIDEO_OFF;
					else if (this.keyOnlyThreshold > 0 && avgBehindMs >= this.keyOnlyThreshold)
						newBehindFilterVideoState = BEHINDFILTER_VIDEO_KEYONLY;
					else if (this.skip4Threshold > 0 && avgBehindMs >= this.skip4Threshold)
						newBehindFilterVideoState = BEHINDFILTER_VIDEO_SKIP4FRAME;
					else if (this.skip2Threshold > 0 && avgBehindMs >= this.skip2Threshold)
						newBehindFilterVideoState = BEHINDFILTER_VIDEO_SKIP2FRAME;
					else if (this.skip1Threshold > 0 && avgBehindMs >= this.skip1Threshold)
						newBehindFilterVideoState = BEHINDFILTER_VIDEO_SKIP1FRAME;

					// The decoders and encoders are touched only on a state change, not on every
					// evaluation.
					if (newBehindFilterVideoState != oldBehindFilterVideoState)
					{
						switch(newBehindFilterVideoState)
						{
							case BEHINDFILTER_VIDEO_OFF:
								this.sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_OFF);
								setVideoSkipFrameCount(0);
								break;
	
							case BEHINDFILTER_VIDEO_KEYONLY:
								// Key-only sets decoder filter value 1 with no encoder skipping;
								// the off state passes 0xff through instead.
								this.sessionVideo.setDecoderFilter(1);
								setVideoSkipFrameCount(0);
								break;
	
							// The skip states keep full decoding and tell every video encode to
							// skip 4, 2 or 1 frames.
							case BEHINDFILTER_VIDEO_SKIP4FRAME:
								this.sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
								setVideoSkipFrameCount(4);
								break;
	
							case BEHINDFILTER_VIDEO_SKIP2FRAME:
								this.sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
								setVideoSkipFrameCount(2);
								break;
	
							case BEHINDFILTER_VIDEO_SKIP1FRAME:
								this.sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
								setVideoSkipFrameCount(1);
								break;
	
							case BEHINDFILTER_VIDEO_ALL:
								this.sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
								setVideoSkipFrameCount(0);
								break;
						}
					
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(66 + 21, "") + transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName() + FileChunk.getChars(485 / 73, "") + this.behindFilterVideoName(newBehindFilterVideoState));
						behindFilterVideoState = newBehindFilterVideoState;
					}

					//
					// Audio processing
					//
					int newBehindFilterAudioState = BEHINDFILTER_AUDIO_ALL;
					
					// Audio has a single threshold; a value of 0 or less keeps audio always on.
					if (this.audioOffThreshold > 0 && (avgBehindMs >= this.audioOffThreshold))
						newBehindFilterAudioState = BEHINDFILTER_AUDIO_OFF;

					if (newBehindFilterAudioState != oldBehindFilterAudioState)
					{
						switch(newBehindFilterAudioState)
						{
							case BEHINDFILTER_AUDIO_OFF:
								this.sessionAudio.setDecoderFilter(BEHINDFILTER_AUDIO_OFF);
								break;
	
							case BEHINDFILTER_AUDIO_ALL:
								this.sessionAudio.setDecoderFilter(BEHINDFILTER_AUDIO_ALL);
								break;
						}
					
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(313 / 49, "") + transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName()+ Base64.insert("", 261 / 41) + this.behindFilterAudioName(newBehindFilterAudioState));
						behindFilterAudioState = newBehindFilterAudioState;
					}
				}
			}
		}
	}

	/**
	 * Applies the count to every video encode session currently registered.
	 */
	private final void setVideoSkipFrameCount(int frameCount)
	{
		for(TranscoderSessionVideoEncode encode : this.sessionVideo.getEncodes())
		{
			encode.setSkipFrameCount(frameCount);
		}
	}
	
	/**
	 * Maps a state to its log label; an unknown value keeps the initial default.
	 */
	private final String behindFilterVideoName(int state)
	{
		String out = Base64.insert("", -57 - -59);
		switch(state)
		{
			case BEHINDFILTER_VIDEO_ALL:		out = Base64.insert("", 8 - 27); break;
			case BEHINDFILTER_VIDEO_SKIP1FRAME:	out = Base64.insert("", 108 + 112); break;
			case BEHINDFILTER_VIDEO_SKIP2FRAME:	out = FileChunk.getChars(9 - 12, ""); break;
			case BEHINDFILTER_VIDEO_SKIP4FRAME:	out = FileChunk.getChars(49 * 53, ""); break;
			case BEHINDFILTER_VIDEO_KEYONLY:	out = Base64.insert("", 704 / 175); break;
			case BEHINDFILTER_VIDEO_OFF:		out = Base64.insert("", 406 / 113); break;
		}
		return out;
	}
	
	private final String behindFilterAudioName(int state)
	{
		String out = FileChunk.getChars(40 - 63, "");
		switch(state)
		{
			case BEHINDFILTER_AUDIO_ALL:		out = Base64.insert("", 800 / 194); break;
			case BEHINDFILTER_AUDIO_OFF:		out = FileChunk.getChars(53 + 43, ""); break;
		}
		return out;
	}
	
	/**
	 * Sends metadata to every active data encoder as a pass-through, with the given timecode and
	 * delta flag.
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket packet, long timecode, boolean isDeltaPacket)
	{
		Collection<TranscoderWorkerDataEncoder> encoders = this.dataEncoders.values();
		for(TranscoderWorkerDataEncoder encoder : encoders)
		{
			if (encoder.isActive())
				encoder.addPassThroughOnMetadataPacket(packet, timecode, isDeltaPacket);
		}
	}
	
	protected void encodeDataPacket(IMediaStream stream, AMFPacket packet)
	{
		Collection<TranscoderWorkerDataEncoder> encoders = this.dataEncoders.values();
		for(TranscoderWorkerDataEncoder encoder : encoders)
		{
			if (encoder.isActive())
				encoder.addPassThroughPacket(packet);
		}
	}
	
	/**
	 * Deactivates every existing worker and tracks the ones whose deactivate returns true. With
	 * waitUntilDone, it polls about every millisecond until none of them is running or the timeout
	 * expires, then returns either way.
	 */
	public void shutdownWorkers(boolean waitUntilDone)
	{
		// If telling the workers to shut down was possible add it to the shut down tracking list
		List<ITranscoderWorker> workers = new ArrayList<ITranscoderWorker>();

		if (this.videoDecoder != null && this.videoDecoder.deactivate())
			workers.add(this.videoDecoder);

		if (this.videoScaler != null && this.videoScaler.deactivate())
			workers.add(this.videoScaler);

		if (this.audioDecoder != null && this.audioDecoder.deactivate())
			workers.add(this.audioDecoder);

		Collection<TranscoderWorkerVideoEncoder> videoEncoderCollection = this.videoEncoders.values();
		for(TranscoderWorkerVideoEncoder encoder : videoEncoderCollection)
		{
			if (encoder.deactivate())
				workers.add(encoder);
		}
		
		Collection<TranscoderWorkerAudioEncoder> audioEncoderCollection = this.audioEncoders.values();
		for(TranscoderWorkerAudioEncoder encoder : audioEncoderCollection)
		{
			if (encoder.deactivate())
				workers.add(encoder);
		}
		
		Collection<TranscoderWorkerDataEncoder> dataEncoderCollection = this.dataEncoders.values();
		for(TranscoderWorkerDataEncoder encoder : dataEncoderCollection)
		{
			if (encoder.deactivate())
				workers.add(encoder);
		}
		
		if (waitUntilDone && workers.size() > 0)
		{
			// Hold on until all the workers have shut down
			long startTime = System.currentTimeMillis();
			long waitForShutdownTimeout = this.waitForShutdownTimeout;
			
			while (true)
			{
				// Iterates over a copy so finished workers can be removed from the tracked list
				// during the scan.
				List<ITranscoderWorker> al = new ArrayList<ITranscoderWorker>();
				al.addAll(workers);
				
				for (ITranscoderWorker worker : al)
				{
					// Check to see if the worker is running
					if (!worker.isRunning())
					{
						// Remove the worker from the list we are waiting on
						workers.remove(worker);
					}
				}

				// Exit when they are all gone
				if ((System.currentTimeMillis() - startTime) > waitForShutdownTimeout || workers.size() <= 0)
					break;
				
				try
				{
					// Sleep 1 ms per iteration
					Thread.currentThread().sleep(1L);
				}
				catch(Exception ex)
				{ /* Ignore */ }
			}
		}
	}
	
	/**
	 * For sources and destinations flagged to log their stop, writes a structured info entry
	 * carrying the stream name.
	 */
	private final void logStopStatus()
	{
		TranscoderStreamSource sourceMedia = this.transcoderStream.getSource();
		
		TranscoderStreamSourceVideo sourceVideo = sourceMedia.getVideo();
		if (sourceVideo != null && sourceVideo.isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.insert("", 458 / 78), "", 200, this.transcoder.getStreamName());
		
		TranscoderStreamSourceAudio sourceAudio = sourceMedia.getAudio();
		if (sourceAudio != null && sourceAudio.isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.insert("", 694 / 178), "", 200, this.transcoder.getStreamName());

		List<TranscoderStreamDestination> destinations = this.transcoderStream.getDestinations();
		for(TranscoderStreamDestination dest : destinations)
		{
			TranscoderStreamDestinationVideo destVideo = dest.getVideo();
			if (destVideo != null && destVideo.isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.insert("", 62 - -57) + dest.getName() + FileChunk.getChars(-44 - 63, ""), null, FileChunk.getChars(57 * 35, ""), "", 200, this.transcoder.getStreamName());
			TranscoderStreamDestinationAudio destAudio = dest.getAudio();
			if (destAudio != null && destAudio.isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(FileChunk.getChars(93 - 23, "") + dest.getName() + FileChunk.getChars(750 / 161, ""), null, Base64.insert("", 15 + 8), "", 200, this.transcoder.getStreamName());
		}
	}
	
	/**
	 * Logs the reset, then resets the destination sessions; failures are logged and not rethrown.
	 */
	public void resetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.insert("", 3 + 112) + transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName()+"");
		try
		{
			resetDestinations();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(13 * 9, "") + ex.toString());
		}
	}
	
	/**
	 * Closes the destination sessions but leaves the workers, sorter and native instance running.
	 */
	public void close(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(88 + 58, "") + transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName()+"");
		try
		{
			closeDestinations();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 123 - 104) + ex.toString());
		}
	}
	
	/**
	 * Full teardown in order: stop logging, packet sorter, workers (waiting up to the timeout),
	 * native instance, then destinations. Each of the first three steps catches its own exception
	 * so later steps still run.
	 */
	public void shutdown(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.getChars(-24 - 13, "") + transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName()+"");
		
		logStopStatus();
		
		// shutdown packet sorter first
		try
		{
			shutdownPacketSorter();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 436 / 102) + ex.toString());
		}
		
		// shutdown workers next
		try
		{
			shutdownWorkers(true);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(1006 / 211, "") + ex.toString());
		}

		// destroy transcoder session object
		try
		{
			// Zeroing the handle makes a repeated shutdown skip the destroy call.
			if (nativeObj != 0)
				this.nativeSession.destroyInstance(nativeObj);
			nativeObj = 0;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 831 / 141) + ex.toString());
		}

		// shutdown destinations last
		shutdownDestinations();
	}

	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoder;
	}

	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScaler;
	}
	
	/**
	 * The named-worker accessors synchronize on the map itself; the list and name getters return
	 * fresh copies, so callers can iterate them freely.
	 */
	public void putVideoEncoderWorker(String destName, TranscoderWorkerVideoEncoder workerVideoEncoder)
	{
		synchronized (this.videoEncoders)
		{
			this.videoEncoders.put(destName, workerVideoEncoder);
		}
	}

	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String destName)
	{
		synchronized (this.videoEncoders)
		{
			return this.videoEncoders.get(destName);
		}
	}
	
	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String destName)
	{
		synchronized (this.videoEncoders)
		{
			return this.videoEncoders.remove(destName);
		}
	}

	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> names = new HashSet<String>();

		synchronized (this.videoEncoders)
		{
			names.addAll(this.videoEncoders.keySet());
		}

		return names;
	}

	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> workers = new ArrayList<TranscoderWorkerVideoEncoder>();
		
		synchronized (this.videoEncoders)
		{
			workers.addAll(this.videoEncoders.values());
		}
		
		return workers;
	}

	public TranscoderWorkerDataEncoder getDataEncoderWorker(String destName)
	{
		TranscoderWorkerDataEncoder encoderWorker = null;
	
		synchronized (this.dataEncoders)
		{
			encoderWorker = this.dataEncoders.get(destName);
		}
		
		return encoderWorker;
	}

	public TranscoderWorkerSortAdder getSortAdderWorker(String destName)
	{
		TranscoderWorkerSortAdder worker = null;
	
		synchronized (this.sortAdders)
		{
			worker = this.sortAdders.get(destName);
		}
		
		return worker;
	}

	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> workers = new ArrayList<TranscoderWorkerDataEncoder>();
		
		synchronized (this.dataEncoders)
		{
			workers.addAll(this.dataEncoders.values());
		}
		
		return workers;
	}
	
	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> workers = new ArrayList<TranscoderWorkerSortAdder>();
		
		synchronized (this.sortAdders)
		{
			workers.addAll(this.sortAdders.values());
		}
		
		return workers;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> workers = new ArrayList<TranscoderWorkerAudioEncoder>();
		
		synchronized (this.audioEncoders)
		{
			workers.addAll(this.audioEncoders.values());
		}
		
		return workers;
	}

	/**
	 * Destination accessors lock destinationSessions and return single entries or copied
	 * collections.
	 */
	public TranscoderSessionDestination getSessionDestination(String destName)
	{
		TranscoderSessionDestination dest = null;
		
		synchronized (this.destinationSessions)
		{
			dest = this.destinationSessions.get(destName);
		}
		
		return dest;
	}
	
	public TranscoderSessionDestination removeSessionDestination(String destName)
	{
		TranscoderSessionDestination dest = null;
		
		synchronized (this.destinationSessions)
		{
			dest = this.destinationSessions.remove(destName);
		}
		
		return dest;
	}

	public Set<String> getSessionDestinationNames()
	{
		Set<String> names = new HashSet<String>();

		synchronized (this.destinationSessions)
		{
			names.addAll(this.destinationSessions.keySet());
		}

		return names;
	}

	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> destinations = new ArrayList<TranscoderSessionDestination>();
		
		synchronized (this.destinationSessions)
		{
			destinations.addAll(this.destinationSessions.values());
		}
		
		return destinations;
	}

	/**
	 * Returns 0 when the native instance was never created or has already been destroyed.
	 */
	public long getNativeObj()
	{
		return nativeObj;
	}
	
	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}
	
	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}
	
	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}
	
	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}
	
	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return this.audioDecoder;
	}

	/**
	 * Used by shutdownWorkers as its polling limit in milliseconds.
	 */
	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}
	
	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}
	
	public TranscoderPacketSorterSession getPacketSorter()
	{
		return this.packetSorter;
	}
	
	/**
	 * Returns -1 until some tier supplies the value; check isSourceVideoBitrateAvailable to tell
	 * "unknown" apart.
	 */
	public long getSourceVideoBitrate() 
	{
		synchronized(lock)
		{
			return this.sourceVideoBitrate;
		}
	}
	
	public long getSourceAudioBitrate() 
	{
		synchronized(lock)
		{
			return this.sourceAudioBitrate;
		}
	}

	public boolean isSourceVideoBitrateAvailable() 
	{
		synchronized(lock)
		{
			return this.sourceVideoBitrateAvailable;
		}
	}
	
	public boolean isSourceAudioBitrateAvailable() 
	{
		synchronized(lock)
		{
			return this.sourceAudioBitrateAvailable;
		}
	}
	
	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}
	
	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}
	
	/**
	 * The key must match the concatenated contextType+contextIndex format that doNativeLogging
	 * builds.
	 */
	public void addLogContextMap(String className, String ctxInfo)
	{
		synchronized(logContextMap)
		{
			logContextMap.put(className, ctxInfo);
		}
	}

	public long getMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			return audioPacketsProcessed;
		}
	}
	
	/**
	 * Called by handlePacket only for audio packets that reach a decoder; returns the new count.
	 */
	public long incMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			audioPacketsProcessed++;
			return audioPacketsProcessed;
		}
	}
	
	public void setMediaPacketsAudioProcessed(long count)
	{
		synchronized(lock)
		{
			audioPacketsProcessed = count;
		}
	}

	public long getMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			return videoPacketsProcessed;
		}
	}
	
	public long incMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			videoPacketsProcessed++;
			return videoPacketsProcessed;
		}
	}
	
	public void setMediaPacketsVideoProcessed(long count)
	{
		synchronized(lock)
		{
			videoPacketsProcessed = count;
		}
	}
	
	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	/**
	 * Records the wall-clock time of the latest decoded media packet, which isSessionActive
	 * compares against.
	 */
	public void touchMediaPacketsReceived(long ts)
	{
		synchronized (lock) 
		{
			lastMediaPacketTimecode = ts;
		}
	}
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return lastMediaPacketTimecode;
		}
	}
	
	public void setMediaPacketsLastReceivedTimecode(long ts)
	{
		synchronized(lock)
		{
			lastMediaPacketTimecode = ts;
		}
	}
	
	/**
	 * Active means a media packet was seen within sessionActiveTimeout; with the last at 1000 and
	 * a 500 ms timeout, systime 1400 is active and 1600 is not. A session that never saw media is
	 * inactive.
	 */
	public boolean isSessionActive(long systime)
	{
		synchronized (lock) 
		{
			if (lastMediaPacketTimecode < 0)
				return false;
			return (systime-lastMediaPacketTimecode) <= sessionActiveTimeout;
		}
	}
	
	public long getSessionActiveTimeout()
	{
		synchronized (lock) 
		{
			return sessionActiveTimeout;
		}
	}
	
	public void setSessionActiveTimeout(long ms)
	{
		synchronized (lock) 
		{
			sessionActiveTimeout = ms;
		}
	}
	
	public int getDestinationCount()
	{
		int count = 0;
		synchronized (destinationSessions)
		{
			count = this.destinationSessions.size();
		}

		return count;
	}
	
	/**
	 * Each destination is counted in at most one bucket: both encoders in use counts as
	 * audio-video, one as audio or video only, and neither is not counted. Example: one
	 * destination with both in use and one with only audio gives [1, 0, 1].
	 */
	public int[] getEncoderCounts()
	{
		int[] counts = new int[TRANSCODERCOUNT_TOTAL];
		List<String> destNames = new ArrayList<String>();
		
		synchronized (destinationSessions)
		{
			destNames.addAll(destinationSessions.keySet());
		}
		
		for(String name : destNames)
		{
			TranscoderWorkerAudioEncoder audioEncoderWorker = null;
			TranscoderWorkerVideoEncoder videoEncoderWorker = null;

			synchronized (destinationSessions) 
			{
				audioEncoderWorker = this.audioEncoders.get(name); 
				videoEncoderWorker = this.videoEncoders.get(name); 
			}
			
			boolean audioActive = false;
			if (audioEncoderWorker != null)
				audioActive = audioEncoderWorker.isEncoderInUse();
			
			boolean videoActive = false;
			if (videoEncoderWorker != null)
				videoActive = videoEncoderWorker.isEncoderInUse();
			
			if (audioActive && videoActive)
				counts[TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if (audioActive)
				counts[TRANSCODERCOUNT_AUDIO]++;
			else if (videoActive)
				counts[TRANSCODERCOUNT_VIDEO]++;
		}
		
		return counts;
	}
}
