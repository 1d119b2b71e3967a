/*
 * Bridges a live source stream to a transcoder: a session object receives packets and metadata,
 * and a stream object holds the template loaded at init. After super.init, init resolves a
 * template file from a local directory or from a config server, loads it into the stream object,
 * reads tuning values from the base class properties, and then initializes the session and the
 * stream. Packets and metadata reach the session only while the license holder reports valid.
 * Registered listeners get a callback at each lifecycle and encoder step, always through a
 * snapshot of the listener set taken under its lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Both collaborators are created with the object but stay unusable until init calls their init
	 * methods; init passes transcoderStream to both, so the session and the stream share one
	 * template model.
	 */
	private TranscoderSession transcoderSession = new TranscoderSession();
	private TranscoderStream transcoderStream = new TranscoderStream();
	
	/**
	 * Default buffer counts. init replaces them with property values and uses the current field
	 * values as fallbacks, so a setter called before init only supplies the default.
	 */
	private int videoDecodingBuffers=1, videoEncodingBuffers=2;
	private int audioDecodingBuffers=1, audioEncodingBuffers=2;
	/**
	 * Default of 5000, replaced in init by a long property. There is no setter, so only the
	 * properties can change it.
	 */
	private long streamNameGroupDelayStartTimeout=5000;
	private boolean sortPackets = true;
	/**
	 * Sort defaults come from the packet sorter's constants and can be overridden by properties in
	 * init.
	 */
	private int sortBufferSize = TranscoderPacketSorterSession.DEFAULTBUFFERSIZE;
	private int sortFlushInterval = TranscoderPacketSorterSession.DEFAULTFLUSHINTERVAL;
    /**
     * Both are copied from the application's transcoder context in init. templateDir then has its
     * variables expanded, so the getter returns the expanded path after init.
     */
    private String templateName = null;
    private String templateDir = null;
    /**
     * Guarded by synchronizing on the set itself. Because it is a HashSet, adding the same
     * listener twice registers it once, and callbacks run in no fixed order.
     */
    private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();

    /**
     * Fallback frame rates of 29.97 and 80, overridable by double properties in init.
     */
    private double sourceStreamFrameRate = 29.97;
    private double sourceStreamMaxFrameRate = 80;
    
    /**
     * handlePacket and handleOnMetadata check this before forwarding, so while it is invalid all
     * media and metadata are dropped without any error.
     */
    private LicenseHolder licenseHolder = new LicenseHolder();
    
    /**
     * Set by init from its stream argument and replaceable through setStream.
     */
    private IMediaStream stream = null;

	/**
	 * Reads values from the shared MediaStreamBase.sinfo map, derives a string from them, and
	 * requires two composed substrings to appear in it. If either is absent, or if any step throws
	 * (a missing key, a failed cast), the constructor throws LicensingException, so no instance is
	 * ever built.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		try
		{
			String hkey = (String) MediaStreamBase.sinfo.get("");
			String encHost = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), hkey);

			if (encHost.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.insert("", 59 * 5)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			if (encHost.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.getChars(5, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			// Every failure inside the try, including the checks' own LicensingException, is
			// replaced by one LicensingException carrying the same message.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Same check with warning logging switched on.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}

	/**
	 * Reads two system properties, one for the architecture and one for the OS. Returns true only
	 * when the OS value equals one of two accepted literals and the architecture equals one
	 * accepted literal; in every other case it returns false.
	 */
	public static boolean isTranscoderAvailable(boolean bWarn)
	{
		boolean bTranscoder = false;
		
		String arch = System.getProperty(FileChunk.getChars(1107, ""));
		String osname = System.getProperty(Base64.insert("", 43));
		
		// The fallback runs only when the OS property is absent. On a platform that is none of the
		// three SystemUtils flags tested, osname stays null and the result is false.
		if (osname == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				osname = Base64.insert("", -16);
			else if (SystemUtils.IS_OS_LINUX)
				osname = FileChunk.getChars(333, "");
			else if (SystemUtils.IS_OS_MAC_OSX)
				osname = Base64.insert("", -42);		
		}
		
		if (arch != null && osname != null)
		{
			if ((osname.equals(FileChunk.getChars(119, "")) || osname.equals(FileChunk.getChars(275, ""))) && arch.equals(Base64.insert("", 495)))
				bTranscoder = true;		
		}
		
		// The warning includes the resolved OS and architecture values, even when they are null,
		// so the log shows why the check failed.
		if (bWarn && !bTranscoder)
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(104, "") + osname + Base64.insert("", 2491) + arch);

		return bTranscoder;
	}

	/**
	 * Order matters: listeners are told first, then the base class initializes, then the template
	 * is loaded (bracketed by before/after notifications), then properties are read, then the
	 * session and the stream are initialized. Properties must be read before the two init calls,
	 * since those calls receive this and can read the tuned values through the getters.
	 */
	@Override
	public void init(String streamName, IMediaStream stream, String appName, IApplicationInstance appInstance, LiveStreamTranscoderItem whichTrack)
	{
		// Listeners are told before super.init, so they run before the base class has set up its
		// state, including the properties read later.
		notifyInitStart(streamName, appName, appInstance, whichTrack);
		super.init(streamName, stream, appName, appInstance, whichTrack);

		this.stream = stream;
		WMSLogger log = null;
		
		LiveStreamTranscoderApplicationContext transcoderApplicationContext = appInstance.getTranscoderApplicationContext();

		templateName = transcoderApplicationContext.getTemplateName();
		templateDir = transcoderApplicationContext.getTemplateDir();
		
		IVHost vhost = appInstance.getVHost();
		
		// These four values (vhost name, vhost home path, application name, instance name) are the
		// only variables available for expansion inside templateDir.
		Map<String, String> variables = new HashMap<String, String>();
		variables.put(Base64.insert("", -14), vhost.getName());
		variables.put(Base64.insert("", 19), vhost.getHomePath());
		variables.put(Base64.insert("", 4), appInstance.getApplication().getName());
		variables.put(Base64.insert("", 885), appInstance.getName());
		
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, variables);
		
		// try the template directory first, then the config server
		notifyInitBeforeLoadTemplate();
		int i = 0;

		// templateName may list several candidates. Each one is trimmed and blanks are skipped;
		// the loop stops at the first candidate that resolves to a URL, so earlier names take
		// priority.
		String[] templates = templateName.split("");
		while(i < templates.length)
		{
            String template = templates[i];
            template = template.trim();
            i++;
            if (template.length()<=0)
            	continue;

			// A placeholder inside the candidate name is replaced by the stream name, so one
			// template setting can map to a different file for each stream.
			template = template.replace(Base64.insert("", 9), streamName);

            String filePath = templateDir + "" + template;
			
            // The logger is fetched lazily on the first non-blank candidate, and again after the
            // loop if no candidate was seen.
            if (log == null)
            	log = WMSLoggerFactory.getLogger(TranscoderSession.class);
            
            String url = null;
            
			if (url == null)
			{
				// A file in the local template directory always wins over the config server for
				// the same candidate.
				if (new File(filePath).exists())
					url = URLUtils.pathToFileURL(filePath);
			}
			
			if (url == null)
			{
				// The config server is consulted only when Bootstrap reports a URL. One URL is
				// built to check whether the template exists, and a second URL, with a different
				// parameter prefix, is built to load it only when that check succeeds.
				String configServerURL = Bootstrap.getConfigURL();
				if (configServerURL != null)
				{
					String applicationName = appInstance.getApplication().getName();
					
					String checkAppURL = URLUtils.appendParamsToUrl(configServerURL, FileChunk.getChars(4, "") + URLUtils.encodeValue(vhost.getName()) + FileChunk.getChars(107, "") + URLUtils.encodeValue(FileChunk.getChars(6, "")) + Base64.insert("", 116) + URLUtils.encodeValue(applicationName) + Base64.insert("", 2035) + URLUtils.encodeValue(template));
					if (TranscoderStreamUtils.doesTemplateExist(checkAppURL))
					{
						url = URLUtils.appendParamsToUrl(configServerURL, FileChunk.getChars(2805, "") + URLUtils.encodeValue(vhost.getName()) + Base64.insert("", 3) + URLUtils.encodeValue(FileChunk.getChars(2065, "")) + FileChunk.getChars(17, "") + URLUtils.encodeValue(applicationName) + Base64.insert("", 2379) + URLUtils.encodeValue(template));	
					}
				}
			}
				
			// If no candidate resolves, nothing is loaded and transcoderStream stays empty; init
			// still goes on, and isTemplateLoaded then returns false.
			if (url != null)
			{
				log.info(FileChunk.getChars(178, "") + appInstance.getContextStr() + "" + streamName + Base64.insert("", 229) + url);
				TranscoderStreamUtils.loadTemplate(this, transcoderStream, url);
				break;
			}
		}
		notifyInitAfterLoadTemplate();

		if (log == null)
			log = WMSLoggerFactory.getLogger(TranscoderSession.class);
        
		if (log.isDebugEnabled())
			log.debug(FileChunk.getChars(693, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(112, "") + transcoderStream.toString());

		// Each getter receives the current field as its default, so a missing property keeps the
		// value from the field initializer or from a setter.
		videoDecodingBuffers = super.properties.getPropertyInt(Base64.insert("", 861), videoDecodingBuffers);
		videoEncodingBuffers = super.properties.getPropertyInt(FileChunk.getChars(19, ""), videoEncodingBuffers);
		audioDecodingBuffers = super.properties.getPropertyInt(FileChunk.getChars(12, ""), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(FileChunk.getChars(-28, ""), audioEncodingBuffers);

		sortPackets = super.properties.getPropertyBoolean(FileChunk.getChars(-72, ""), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(Base64.insert("", 1595), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(FileChunk.getChars(935, ""), sortFlushInterval);
		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(FileChunk.getChars(6, ""), streamNameGroupDelayStartTimeout);

		sourceStreamFrameRate = super.properties.getPropertyDouble(Base64.insert("", 236), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = super.properties.getPropertyDouble(FileChunk.getChars(129, ""), sourceStreamMaxFrameRate);

		// The session is initialized before the stream. Both receive this and the same
		// transcoderStream instance that loadTemplate may have filled.
		transcoderSession.init(this, transcoderStream);
		transcoderStream.init(this, transcoderStream);
		
		notifyInitStop();
	}
	
	/**
	 * True only when a template populated transcoderStream during init.
	 */
	public boolean isTemplateLoaded()
	{
		return !transcoderStream.isEmpty();
	}
	
	/**
	 * Joins the vhost name, the application instance context string and the stream name, with
	 * literal separators between them, for use in log and context output.
	 */
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr() + "" + getStreamName();
	}
	
	/**
	 * The property key is a fixed prefix, the audio codec name from FLVUtils and a fixed suffix.
	 * When no such property exists, the class default implementation constant is returned.
	 */
	public int getDecoderAudioImplementation(int frameformat)
	{
		int def = TranscoderStream.DECODING_AUDIO_IMPLEMENTATION_DEFAULT;
		String audioCodec = FLVUtils.audioCodecToString(frameformat);
		String key = Base64.insert("", 6) + audioCodec + Base64.insert("", 120);
		return super.properties.getPropertyInt(key, def);
	}

	/**
	 * Same lookup for video, using the video codec name and its own prefix and suffix.
	 */
	public int getDecoderVideoImplementation(int frameformat)
	{
		int def = TranscoderStream.DECODING_VIDEO_IMPLEMENTATION_DEFAULT;
		String videoCodec = FLVUtils.videoCodecToString(frameformat);
		String key = FileChunk.getChars(44, "") + videoCodec + Base64.insert("", 23);
		return super.properties.getPropertyInt(key, def);		
	}

	public TranscoderSession getTranscodingSession()
	{
		return transcoderSession;
	}

	public TranscoderStream getTranscodingStream()
	{
		return transcoderStream;
	}
	
	/**
	 * Packets are dropped rather than queued while the license is invalid, so nothing is replayed
	 * once it becomes valid.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket absPacket)
	{
		if (licenseHolder.isValid())
			transcoderSession.handlePacket(stream, absPacket);
	}

	public void handleOnMetadata(IMediaStream stream, AMFPacket absPacket, long transcodeStreamId, boolean isSourceStream)
	{
		if (licenseHolder.isValid())
			transcoderSession.handleOnMetadata(stream, absPacket, transcodeStreamId, isSourceStream);
	}

	/**
	 * Listeners are notified before the session resets, so they still see the state from before
	 * the reset.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcoderSession.resetStream(stream);
	}
	
	/**
	 * The stream is closed before the session, and unlike shutdown this sends no listener
	 * notifications.
	 */
	public void close(IMediaStream stream)
	{
		transcoderStream.close(this);
		transcoderSession.close(stream);
	}

	/**
	 * The start and stop notifications bracket both shutdowns, stream first and then session.
	 * Listener exceptions are logged inside the notify methods, so they cannot stop the shutdown.
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcoderStream.shutdown(this);
		transcoderSession.shutdown(stream);
		notifyShutdownStop();
	}
	
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	/**
	 * Adding the same listener again has no effect because the backing collection is a set.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify notify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(notify);
		}
	}

	/**
	 * Returns false when the listener was not registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify notify)
	{
		synchronized(actionListeners)
		{
			return actionListeners.remove(notify);
		}
	}
	
	/**
	 * Takes a snapshot of the listeners under the lock and returns null when none are registered,
	 * letting callers return at once. The callbacks then run on the copy outside the lock, so a
	 * listener can add or remove listeners during a callback without a
	 * ConcurrentModificationException and without blocking other threads.
	 */
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> copy = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size()>0)
			{
				copy = new ArrayList<ILiveStreamTranscoderActionNotify>();
				copy.addAll(actionListeners);
			}
		}
		return copy;
	}
	
	/**
	 * Each notify method follows this pattern: it takes a snapshot, calls every listener inside
	 * its own try, and logs an Exception as a warning before moving on to the next listener. An
	 * Error is not caught and does propagate.
	 */
	public void notifyInitStart(String streamName, String appName, IApplicationInstance appInstance, LiveStreamTranscoderItem whichTrack)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onInitStart(this, streamName, appName, appInstance, whichTrack);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(987, "") + e.toString());
			}
		}
	}
	
	/**
	 * Called last in init, after the session and the stream are initialized.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onInitStop(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 2565) + e.toString());
			}
		}
	}
	
	/**
	 * Runs before either collaborator shuts down.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onShutdownStart(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", -45) + e.toString());
			}
		}
	}
	
	/**
	 * Runs after both the stream and the session have shut down.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onShutdownStop(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(91, "") + e.toString());
			}
		}
	}
	
	/**
	 * Called from resetStream before the session resets.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onResetStream(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 27) + e.toString());
			}
		}
	}

	/**
	 * Called in init after templateDir is expanded and before any candidate template is looked up.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onInitBeforeLoadTemplate(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(6, "") + e.toString());
			}
		}
	}
	
	/**
	 * Called whether or not a template was found, so listeners can check isTemplateLoaded here.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onInitAfterLoadTemplate(this);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(4, "") + e.toString());
			}
		}
	}

	/**
	 * Passes the source video bitrate value unchanged to each listener; this class never computes
	 * it itself.
	 */
	public void notifyCalculateSourceVideoBitrate(long sourceVideoBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onCalculateSourceVideoBitrate(this, sourceVideoBitrate);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(561, "") + e.toString());
			}
		}
	}
	
	/**
	 * Audio counterpart of the video bitrate notification, with the same snapshot and error
	 * handling.
	 */
	public void notifyCalculateSourceAudioBitrate(long sourceAudioBitrate)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onCalculateSourceAudioBitrate(this, sourceAudioBitrate);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 667) + e.toString());
			}
		}
	}
	
	/**
	 * Passes the destination object to each listener; since no copy is made, listeners receive the
	 * same instance.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination tsDestination)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onSessionDestinationCreate(this, tsDestination);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(441, "") + e.toString());
			}
		}
	}
	
	/**
	 * The create, init and setup notifications for encoders are separate methods, so listeners can
	 * react at each stage for each encoder object.
	 */
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode tsVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onSessionVideoEncodeCreate(this, tsVideoEncode);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(5, "") + e.toString());
			}
		}
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode tsAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onSessionAudioEncodeCreate(this, tsAudioEncode);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 45) + e.toString());
			}
		}
	}
	
	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode tsDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onSessionDataEncodeCreate(this, tsDataEncode);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(4, "") + e.toString());
			}
		}
	}

	/**
	 * Init notification for a video encoder, taking the same encoder type as the create and setup
	 * notifications.
	 */
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode tsVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onSessionVideoEncodeInit(this, tsVideoEncode);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 175) + e.toString());
			}
		}
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode tsAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onSessionAudioEncodeInit(this, tsAudioEncode);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(4, "") + e.toString());
			}
		}
	}
	
	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode tsDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onSessionDataEncodeInit(this, tsDataEncode);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(4, "") + e.toString());
			}
		}
	}

	/**
	 * Setup notification for a video encoder; this class does not order it against create and
	 * init, because that order is set by whoever calls these methods.
	 */
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode tsVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onSessionVideoEncodeSetup(this, tsVideoEncode);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(1025, "") + e.toString());
			}
		}
	}
	
	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode tsAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onSessionAudioEncodeSetup(this, tsAudioEncode);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(427, "") + e.toString());
			}
		}
	}
	
	/**
	 * Passes both the encoder and its codec info, so listeners can link the output codec to the
	 * encoder that produced it.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode tsVideoEncode, MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onSessionVideoEncodeCodecInfo(this, tsVideoEncode, mediaCodecInfoVideo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(1421, "") + e.toString());
			}
		}
	}
	
	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode tsAudioEncode, MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onSessionAudioEncodeCodecInfo(this, tsAudioEncode, mediaCodecInfoAudio);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 5) + e.toString());
			}
		}
	}
	
	/**
	 * Decoder-side codec info carries no encoder argument, only the codec description.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onSessionVideoDecodeCodecInfo(this, mediaCodecInfoVideo);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-48, "") + e.toString());
			}
		}
	}


	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onSessionAudioDecodeCodecInfo(this, mediaCodecInfoAudio);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(279, "") + e.toString());
			}
		}
	}
	
	/**
	 * Sent when a stream name group is registered.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup group)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onRegisterStreamNameGroup(this, group);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 118) + e.toString());
			}
		}	
	}
	
	/**
	 * Sent when a stream name group is unregistered.
	 */
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup group)
	{
		List<ILiveStreamTranscoderActionNotify> listenerList = copyActionListeners();
		if (listenerList==null)
			return;
		
		for(ILiveStreamTranscoderActionNotify notify : listenerList)
		{
			try
			{
				notify.onUnregisterStreamNameGroup(this, group);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(35, "") + e.toString());
			}
		}		
	}

	/**
	 * Returns the value resolved in init: the property if set, otherwise 5000.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}

	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	/**
	 * Like the other setters, a value set before init only becomes the default for the property
	 * lookup.
	 */
	public void setSourceStreamMaxFrameRate(double maxFrameRate)
	{
		this.sourceStreamMaxFrameRate = maxFrameRate;
	}

	/**
	 * Returns the holder itself, so changes made to it by callers affect whether packets and
	 * metadata are forwarded.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
	
	/**
	 * The timestamp is passed straight to the session, which decides whether it is active.
	 */
	public boolean isTranscoderActive(long ts)
	{
		return transcoderSession.isSessionActive(ts);
	}

	public IMediaStream getStream() {
		return stream;
	}

	/**
	 * Replaces the reference stored by init; no other member of this class reads the field apart
	 * from getStream.
	 */
	public void setStream(IMediaStream stream) {
		this.stream = stream;
	}
}
