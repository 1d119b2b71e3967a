/*
 * Connects a streaming application to an external key service so that smooth-streaming VOD and
 * live streams get PlayReady key info. onAppStart reads the configuration properties, picks either
 * a pluggable stream-name-to-key-info class or a stream name map file, builds the key cache and
 * starts a daemon worker whose periodic doWork trims that cache. Both create callbacks check
 * isSetupGood, ask the key cache for a response and act on its status. On success they notify
 * listeners, copy the key into the caller's keyInfo and add a license; on some failures they can
 * fill in random fake keys. onAppStop stops the worker, while the listener set and the lock object
 * are shared with other threads.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Extends ModuleBase, whose getLogger supplies every log line written here.
 */
public class ModuleDRMBuyDRM extends ModuleBase 
{
		
	public static final String BUYDRM_SERVICEURL = ""
							+ ""
							+ "";
	
	public static final String CR = "\n";
	
	/**
	 * These defaults are replaced in onAppStart only when the matching property is present,
	 * because each property read passes the current field value as its fallback.
	 */
	private String serviceUrl = FileChunk.getChars(33 * 29, "");
	private String userKey = null;
	private String serverKey = FileChunk.getChars(-4 - 39, "");
	/**
	 * Prefix of the hash input in keyIdGenSharedSecret, so changing it changes every key id
	 * derived from it.
	 */
	private String keyIdGenSharedSecret = null;
		
	private IApplicationInstance appInstance = null;
	
	private Map<String,String> envMap = new HashMap<String, String>();
		
	// stream name map file
	private File streamMapFilePtr = null;
		
	// log more stuff
	private boolean debugLog = false;
	
	// path and name delimiters
	private String pathDelimiter = ""
			+ "";
	private String nameDelimiter = ""
			+ "";
	
	/**
	 * Handed out by getLock so other classes can synchronize on it; isServerAvailable only enters
	 * and leaves it.
	 */
	private Object lock = new Object();
	
	// background worker thread reference
	private BuyDRMWorker worker = null;							
	/**
	 * Passed to the worker once in onAppStart, so a later setWorkInterval does not reach a worker
	 * that is already running.
	 */
	private int workInterval = 250;     // worker interval
	/**
	 * Default 1800000, which is 30 minutes if read as milliseconds; this class only exposes it
	 * through getCacheTimeout.
	 */
	private int cacheTimeout = 1800000; // key cache timeout
	
	// active keys
	private BuyDRMKeyCache keyCache = null;
	
	// in case no key can be acquired
	private boolean ifFailFakeKey = false;
	/**
	 * Written into keyInfo by setFakeKey when ifFailFakeKey is on.
	 */
	private String failLicenseURL = FileChunk.getChars(7 * 7, "");

	// Licensing server connection timeouts	
	private int requestTimeout = 5000;
	private int connectTimeout = 5000;
	
	/**
	 * When a class is configured, it replaces the map file as the mapping source that isSetupGood
	 * requires.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
		
	/**
	 * Used by keyIdGenRandom; setFakeKey makes its own generator instead.
	 */
	private Random random = null; // created once at startup
	
	/**
	 * Guarded by synchronizing on the set itself. The notify methods copy it under that lock and
	 * call listeners outside it, so a listener may add or remove listeners without a
	 * ConcurrentModificationException.
	 */
	private Set<IBuyDRMStreamActionNotify> actionNotifies = new HashSet<IBuyDRMStreamActionNotify>();

	/**
	 * Defaults to true, unlike debugLog, and controls the multi-part key summary logged on each
	 * successful lookup.
	 */
	private boolean verboseLog = true;
		
	/**
	 * Refuses to build the module unless the licensing values held in MediaStreamBase.sinfo pass
	 * two substring checks.
	 */
	public ModuleDRMBuyDRM() throws LicensingException 
	{
		// check configured licensing... 
		try
		{
			String magicnumber = (String) MediaStreamBase.sinfo.get("");
			BigInteger d = (BigInteger) MediaStreamBase.sinfo.get("");
			byte[] t = d.toByteArray();	
			// ss is derived from the two stored values, and each check below requires a different
			// expected substring inside it.
			String ss = RTMPRequestAdapter.fS(t, magicnumber);
			
			if (ss.indexOf(""
					+ (String) MediaStreamBase.sinfo.get(FileChunk.getChars(-61 - -55, "")) 
					+ "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); 
			if (ss.indexOf(""
					+ (String) MediaStreamBase.sinfo.get(Base64.insert("", 9 + 125)) 
					+ "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); 
		}
		catch(Exception e)
		{
			// Catching Exception turns any failure, such as a missing value, a failed cast or a
			// null, into the same LicensingException and drops the original cause.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		// Reached only after the licensing check passes.
		random = new SecureRandom();
	}

	/**
	 * Reads all configuration first, then sets up the mapping source, the expansion maps, the key
	 * cache and the worker, in that order.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		getLogger().info(Base64.insert("", 37 * 53) + appInstance.getContextStr() + "");

		// getting the properties we need all in one place :-)
		WMSProperties props = appInstance.getProperties();
		
		// Each read keeps the field's declared default when the property is absent, so unset
		// properties never null out a default.
		serviceUrl = props.getPropertyStr(FileChunk.getChars(568 / 119, ""), serviceUrl);
		userKey = props.getPropertyStr(FileChunk.getChars(78 + 56, ""), userKey);
		serverKey = props.getPropertyStr(Base64.insert("", 449 / 77), serverKey);
		
		debugLog = props.getPropertyBoolean(Base64.insert("", 56 - -9), debugLog);
		verboseLog = props.getPropertyBoolean(FileChunk.getChars(847 / 210, ""), verboseLog);

		pathDelimiter = props.getPropertyStr(Base64.insert("", 112 + 106), pathDelimiter);
		nameDelimiter = props.getPropertyStr(Base64.insert("", 33 * 49), nameDelimiter);
		
		workInterval = props.getPropertyInt(Base64.insert("", 45 * 61), workInterval);
		cacheTimeout = props.getPropertyInt(Base64.insert("", 825 / 130), cacheTimeout);
		
		ifFailFakeKey = props.getPropertyBoolean(Base64.insert("", 54 - 16), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.insert("", 37 - 57), failLicenseURL);
		requestTimeout = props.getPropertyInt(Base64.insert("", 23 * 19), requestTimeout);
		connectTimeout = props.getPropertyInt(FileChunk.getChars(19 + 59, ""), connectTimeout);
		
		keyIdGenSharedSecret = props.getPropertyStr(Base64.insert("", 19 * 53), keyIdGenSharedSecret);
		
		// The optional list of listener class names is split into entries. Each entry is trimmed,
		// blank entries are skipped, and each remaining name is loaded through
		// addActionListener(String).
		String classListStr = props.getPropertyStr(Base64.insert("", 23 - 30), null);
		if (classListStr != null)
		{
			String classNameList[] = classListStr.split("");
			for(int i=0; i<classNameList.length; i++)
			{
				String className = classNameList[i].trim();
				if (className.length() > 0)
					addActionListener(className);
			}	
		}
		
		// The delimiter is set globally on BuyDRMStreamNameMapFiles before any map file is loaded
		// through it below.
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
										
		// we *should* not be getting that far without this but be paranoid...
		if (userKey == null)
		{
			// This only logs and setup continues; isSetupGood will then return false, so both
			// create callbacks log a warning and return early.
			getLogger().error(Base64.insert("", 63 * 9));
		}

		// safety precaution
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// set up application expansion variable map for semantic map file path expansion
		Map<String, String> expansionMap = new HashMap<String, String>();
		// Used only to expand tokens in the map file path below.
		expansionMap.put(FileChunk.getChars(367 / 63, ""), appInstance.getVHost().getName());
		expansionMap.put(Base64.insert("", 1230 / 235), appInstance.getVHost().getHomePath());
		expansionMap.put(FileChunk.getChars(-40 - 11, ""), appInstance.getApplication().getName());
		expansionMap.put(FileChunk.getChars(108 + 67, ""), appInstance.getName());
		
		// if configured...
		String streamToKeyInfoClassName = props.getPropertyStr(FileChunk.getChars(43 + 94, ""));
		// A configured class takes precedence, and in that case the map file property is not read
		// at all.
		if (streamToKeyInfoClassName != null)
		{
			// if it throws an exception it stays null and we can still hobble along
			try
			{
				Class<?> streamToKeyInfoClass = Class.forName(streamToKeyInfoClassName);
				if (streamToKeyInfoClass != null)
				{
					// Needs a public no-argument constructor. The field is assigned before init
					// runs, so an exception thrown by init leaves it set.
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo) streamToKeyInfoClass.newInstance();
					if (streamNameToKeyInfo != null)
						streamNameToKeyInfo.init(appInstance);
				}
				else
				{
					getLogger().warn(Base64.insert("", 126 + 17) + streamToKeyInfoClassName);
				}
			}
			catch(Exception e)
			{
				getLogger().error(FileChunk.getChars(41 * 35, "") + e.toString());				
			}
		}
		else
		{
			// configured where the stream name mapping file is kept?			
			String wellkey2keyfile = props.getPropertyStr(Base64.insert("", 103 + 92));
			if (wellkey2keyfile == null)
			{
				getLogger().warn(FileChunk.getChars(54 + 89, ""));
			}
			else
			{
				// Tokens in the configured path are expanded from the vhost name, vhost home path,
				// application name and instance name collected above.
				String expandedFileName = SystemUtils.expandEnvironmentVariables(wellkey2keyfile, expansionMap);
				streamMapFilePtr = new File(expandedFileName);
				if (debugLog)
				{
					getLogger().info(Base64.insert("", 205 / 36) + streamMapFilePtr.getAbsolutePath());
				}
			}
		}
				
		// Hands the file to the shared BuyDRMStreamNameMapFiles instance at startup; the value it
		// returns is not kept here.
		if (streamMapFilePtr != null)
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFilePtr);
		
		// environment expansion variable map
		envMap.put(Base64.insert("", 44 - 21), appInstance.getVHost().getName());
		envMap.put(Base64.insert("", 712 / 111), appInstance.getApplication().getName());
		envMap.put(Base64.insert("", 20 - -33), appInstance.getName());
		envMap.put(Base64.insert("", 160 / 39), appInstance.getName());
						
		// we need a key cache to keep track of things
		keyCache = new BuyDRMKeyCache(this);
		
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		// As a daemon thread it does not keep the JVM alive; onAppStop stops it explicitly.
		worker.setDaemon(true);
		worker.setName(Base64.insert("", 103 + 12));
		worker.start();
											
	}
	
	// reproducible key ids from a shared secret, the vhost name, the application context and the stream name
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		// The same secret, vhost, context and stream name always hash to the same id, so ids stay
		// the same across restarts and servers.
		String concat = getKeyIdGenSharedSecret() + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
		byte[] md5bytes = MD5DigestUtils.generateHashBytes(concat);
		
		byte[] bytes = new byte[16];
		// An MD5 digest is exactly 16 bytes, so this copy takes the whole digest.
		System.arraycopy(md5bytes, 0, bytes, 0, bytes.length);
		
		return bytes;
	}

	// simplest approach to generate key ids, don't care if they are the same or not
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		// Every call yields a fresh id, so ids are not reproducible for a given stream.
		byte[] bytes = new byte[16]; 
		random.nextBytes(bytes);
		return bytes;
	}
	
	public boolean isSetupGood()
	{
		// All three strings must be set and at least one mapping source must exist; for example, a
		// map file without a userKey gives false.
		return (serviceUrl != null) &&
				(userKey != null) &&
				(serverKey != null) &&
				(streamMapFilePtr != null || streamNameToKeyInfo != null);
	}
	
	public Map<String,String> copyEnvMap()
	{
		// Returns a copy so callers can add entries without touching the shared envMap, whereas
		// getEnvMap returns the live map.
		Map<String,String> ncm = new HashMap<String, String>();
		ncm.putAll(envMap);
		return ncm;
	}
	
	/**
	 * Results reach the caller only by mutating keyInfo; on every early return keyInfo is left
	 * untouched.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo keyInfo)
	{
		String streamName = httpStreamerSession.getStreamName();
		if (streamName == null) return;
			
		// paranoid check of setup...
		if (!isSetupGood()) 
		{
			getLogger().warn(Base64.insert("", 341 / 105)
					+ appInstance.getContextStr() + "" + streamName + FileChunk.getChars(108 - 18, ""));
			return;
		}
		
		// look up the key for the stream name
		BuyDRMKeyCacheResponse rspMsg = keyCache.lookupKey(appInstance, streamName, httpStreamerSession, Base64.insert("", 974 / 227));
		if (rspMsg == null)
		{
			getLogger().warn(Base64.insert("", 32 - -14)
					+ appInstance.getContextStr() + "" + streamName + Base64.insert("", -43 - -61));
			return;
		}
		
		// process the response status
		boolean addLicense = false;
		// Status 1 succeeds and status 2 means the key is still pending, so keyInfo stays
		// unchanged. Statuses 3 and 5 are failures that may get a fake key, 0 only warns, and any
		// other value is ignored.
		switch(rspMsg.getStatus()) 
		{
			case 0:
				getLogger().warn(FileChunk.getChars(1180 / 195, "")
								+ appInstance.getContextStr() + "" + streamName + FileChunk.getChars(37 * 35, ""));
			break;
	
			case 1:
				if (debugLog)
				getLogger().info(FileChunk.getChars(811 / 145, "")
								+ appInstance.getContextStr() + "" + streamName + FileChunk.getChars(833 / 161, ""));

				// Built only for logging and listeners; the key itself reaches keyInfo through
				// copyKeyInfo.
				BuyDRMKeyInfo keyResponseMsg = 
						new BuyDRMKeyInfo(
								rspMsg.getKeyInfo().getKeyIdAsString(),
								rspMsg.getContentId(),
								rspMsg.getMediaId());										

				if (verboseLog) 
				{
					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.getChars(-62 - -46, ""));
					sb.append(FileChunk.getChars(-37 - 33, "") + appInstance.getVHost().getName() + Base64.insert("", 6 - -60));
					sb.append(FileChunk.getChars(-5 - 55, "") + appInstance.getContextStr() + Base64.insert("", 44 - -31));
					sb.append(FileChunk.getChars(54 - 62, "") + streamName + Base64.insert("", 841 / 178));
					sb.append(FileChunk.getChars(745 / 139, "") + httpStreamerSession.getSessionId() + FileChunk.getChars(3 * 37, ""));
					sb.append(FileChunk.getChars(1276 / 216, "") + keyResponseMsg.getKeyId() + FileChunk.getChars(61 + 94, ""));
					sb.append(FileChunk.getChars(491 / 116, "") + keyResponseMsg.getContentId() + Base64.insert("", 25 * 17));
					sb.append(FileChunk.getChars(97 + 19, "") + keyResponseMsg.getMediaId() + "");				
					sb.append("");
					
					getLogger().info(sb.toString());
				}
				
				// notify
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpStreamerSession, keyResponseMsg);

				// Runs after the listeners, so they see keyResponseMsg, not the filled keyInfo.
				copyKeyInfo(keyInfo, rspMsg);
				addLicense = true;
				break;
			
			case 2:
				// all good wait for the worker thread to process
				if (debugLog)
				getLogger().info(Base64.insert("", 853 / 127)
								+ appInstance.getContextStr() + "" + streamName + FileChunk.getChars(51 + 63, ""));
				break;
										
			case 3:
				getLogger().warn(Base64.insert("", 60 + 99)
								+ appInstance.getContextStr() + "" + streamName + FileChunk.getChars(29 - -38, "") + rspMsg.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
				break;
		
			case 5:
				getLogger().warn(Base64.insert("", 33 * 3)
								+ appInstance.getContextStr() + "" + streamName + FileChunk.getChars(549 / 96, "") + rspMsg.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
				break;
																					
			default:
				break;
		}
		
		// Only a successful lookup adds a license, never a fake key, and a session without a
		// stream skips this step.
		if (addLicense)
		{
			IMediaStream stream = httpStreamerSession.getStream();
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 10);
			}
		}
	}

	/**
	 * Copies six fields from the cached response; custom attributes go through an add call rather
	 * than a setter.
	 */
	private final void copyKeyInfo(PlayReadyKeyInfo keyInfo, BuyDRMKeyCacheResponse rspMsg)
	{
		keyInfo.setChecksum(rspMsg.getKeyInfo().getChecksum());
		keyInfo.setKeyId(rspMsg.getKeyInfo().getKeyId());
		keyInfo.setContentKey(rspMsg.getKeyInfo().getContentKey());
		keyInfo.setLicenseURL(rspMsg.getKeyInfo().getLicenseURL());
		keyInfo.setWRMDSID(rspMsg.getKeyInfo().getWRMDSID());
		keyInfo.addWRMCustomAttributes(rspMsg.getKeyInfo().getWRMCustomAttributes());		
	}
	
	// called when live playready stream is created
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		// paranoid check of setup...
		if (!isSetupGood()) 
		{
			getLogger().warn(FileChunk.getChars(-63 - -8, "")
					+ appInstance.getContextStr() + "" + streamName + Base64.insert("", 59 - -18));
			return;
		}
		
		// look up the key for the stream name
		BuyDRMKeyCacheResponse rspMsg = keyCache.lookupKey(appInstance, streamName, null, FileChunk.getChars(3 * 3, ""));
		if (rspMsg == null)
		{
			getLogger().warn(Base64.insert("", 30 - 28)
					+ appInstance.getContextStr() + "" + streamName + FileChunk.getChars(90 + 25, ""));
			return;
		}
		
		// process the response status
		boolean addLicense = false;
		// Same status handling as the VOD path; see onHTTPSmoothStreamingPlayReadyCreateVOD.
		switch(rspMsg.getStatus()) 
		{
			case 0:
				getLogger().warn(Base64.insert("", 39 * 19)
								+ appInstance.getContextStr() + "" + streamName + Base64.insert("", 47 * 27));
				break;
	
			case 1:
				if (debugLog)
				getLogger().info(Base64.insert("", 115 - 37)
								+ appInstance.getContextStr() + "" + streamName + FileChunk.getChars(31 * 23, ""));
								
				BuyDRMKeyInfo keyResponseMsg = 
							new BuyDRMKeyInfo(
								rspMsg.getKeyInfo().getKeyIdAsString(),
								rspMsg.getContentId(),
								rspMsg.getMediaId());										
					
				if (verboseLog) 
				{
					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.getChars(7 + 51, ""));
					sb.append(Base64.insert("", 804 / 181) + appInstance.getVHost().getName() + Base64.insert("", 455 / 79));
					sb.append(FileChunk.getChars(29 * 55, "") + appInstance.getContextStr() + Base64.insert("", 47 - -60));
					sb.append(Base64.insert("", -11 - -10) + streamName + Base64.insert("", -42 - -47));
					sb.append(Base64.insert("", 59 - -1) + keyResponseMsg.getKeyId() + Base64.insert("", 24 + 106));

					sb.append(FileChunk.getChars(5 * 47, "") + keyResponseMsg.getContentId() + FileChunk.getChars(-12 - -11, ""));
					sb.append(FileChunk.getChars(82 - 23, "") + keyResponseMsg.getMediaId() + "");									
					sb.append("");
					getLogger().info(sb.toString());
				}

				// notify
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyResponseMsg);

				// no session - no player logging yet for live.
				copyKeyInfo(keyInfo, rspMsg);
				addLicense = true;
				break;
			
			case 2:
				// all good wait for the worker thread to process
				if (debugLog)
				getLogger().info(FileChunk.getChars(58 + 61, "")
								+ appInstance.getContextStr() + "" + streamName + Base64.insert("", 29 * 7));
				break;
															
			case 3:
				getLogger().warn(FileChunk.getChars(52 + 49, "")
								+ appInstance.getContextStr() + "" + streamName + Base64.insert("", 643 / 109) + rspMsg.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
				break;
				
			case 5:
				getLogger().warn(Base64.insert("", 54 + 49)
								+ appInstance.getContextStr() + "" + streamName + FileChunk.getChars(119 + 66, "") + rspMsg.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
				break;
								
			default:
				break;
		}
		
		if (addLicense)
		{
			// Live streams are looked up by name in the application instance instead of through a
			// session.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 9);
			}
		}		
	}
	
	/**
	 * Gives a 16-byte key id, a 16-byte content key and an 8-byte checksum, and points the license
	 * URL at failLicenseURL. Other keyInfo fields keep what they held.
	 */
	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		Random random = new SecureRandom();
		
		byte keyid[] = new byte[16];
		byte key[] = new byte[16];
		byte checksum[] = new byte[8];
		
		random.nextBytes(keyid);
		random.nextBytes(key);
		random.nextBytes(checksum);

		keyInfo.setKeyId(keyid);
		keyInfo.setContentKey(key);
		keyInfo.setChecksum(checksum);
		keyInfo.setLicenseURL(failLicenseURL);
	}
		
	// what the worker does regularly
	public void doWork()
	{
		// The cache's own trim rules decide which entries are dropped.
		keyCache.trim();
	}
	
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		// Nulling the worker makes a second call do nothing; the key cache is not cleared here.
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}

	// no actual check is made; always reports available
	public boolean isServerAvailable()
	{
		boolean isOk = true;
		synchronized(lock)
		{
		}
		
		return isOk;
	}
	
	/**
	 * Returns the same object each time, so all callers synchronize on one monitor.
	 */
	public Object getLock()
	{
		return lock;
	}
		
	public String getServiceUrl() 
	{
		return serviceUrl;
	}
	
	public void setServiceUrl(String serviceUrl) 
	{
		this.serviceUrl = serviceUrl;
	}
		
	public String getServerKey() 
	{
		return serverKey;
	}

	public void setServerKey(String serverKey) 
	{
		this.serverKey = serverKey;
	}
	
	public String getKeyIdGenSharedSecret() 
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret) 
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}
	
	public String getPathDelimiter()
	{
		return pathDelimiter;
	}
	
	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}
	
	public String getNameDelimiter()
	{
		return nameDelimiter;
	}
	
	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}
	
	public int getWorkInterval() 
	{
		return workInterval;
	}

	public void setWorkInterval(int workInterval) 
	{
		this.workInterval = workInterval;
	}
	
	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}
	
	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}
	
	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}
	
	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}
	
	public int getRequestTimeout() 
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout) 
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the live map, so changes made by the caller affect later copyEnvMap results.
	 */
	public Map<String, String> getEnvMap() 
	{
		return envMap;
	}
	
	public File getStreamMapFilePtr() 
	{
		return streamMapFilePtr;
	}

	public boolean isDebugLog() 
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) 
	{
		this.debugLog = debugLog;
	}

	public String getUserKey() 
	{
		return userKey;
	}

	public void setUserKey(String userKey) 
	{
		this.userKey = userKey;
	}
	
	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}
	
	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}
	
	public int getCacheTimeout() 
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout) 
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance() 
	{
		return appInstance;
	}
	
	/**
	 * Needs a public no-argument constructor. Load and cast failures are logged, not thrown, and
	 * appInstance must already be set because the messages use it.
	 */
	public void addActionListener(String className)
	{
		try
		{
			Class<?> notifyClass = Class.forName(className);
			if (notifyClass != null)
			{
				IBuyDRMStreamActionNotify notify = (IBuyDRMStreamActionNotify)notifyClass.newInstance();
				if (notify != null)
					addActionListener(notify);
			}
			else
			{
				getLogger().warn(Base64.insert("", 691 / 170)
						+ appInstance.getContextStr() + Base64.insert("", 57 * 17) + className);
			}
		}
		catch(Exception e)
		{
			getLogger().error(FileChunk.getChars(70 + 64, "")
					+ appInstance.getContextStr() + FileChunk.getChars(809 / 200, "") + className + Base64.insert("", 19 * 13) + e.toString());
		}
		
	}
	
	/**
	 * Backed by a HashSet, so adding a listener that is already present by equals keeps a single
	 * entry.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized(actionNotifies)
		{
			actionNotifies.add(listener);
		}
	}
	
	public void removeActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized(actionNotifies)
		{
			actionNotifies.remove(listener);
		}
	}
	
	
	/**
	 * Listeners run in unspecified set order. An exception from one is swallowed so the rest still
	 * run and the create callback continues.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, HTTPStreamerSessionSmoothStreamer httpStreamerSession, BuyDRMKeyInfo keyResponseMsg)
	{
		List<IBuyDRMStreamActionNotify> al = new ArrayList<IBuyDRMStreamActionNotify>();
		
		synchronized(actionNotifies)
		{
			al.addAll(actionNotifies);
		}
		
		for(IBuyDRMStreamActionNotify notify : al)
		{
			try
			{
				notify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpStreamerSession, keyResponseMsg);
			}
			catch(Exception e)
			{
				
			}
		}
		
	}
	
	/**
	 * Snapshots and calls listeners exactly like the VOD notifier, swallowing their exceptions.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance,String streamName, BuyDRMKeyInfo keyResponseMsg)
	{
		List<IBuyDRMStreamActionNotify> al = new ArrayList<IBuyDRMStreamActionNotify>();
		
		synchronized(actionNotifies)
		{
			al.addAll(actionNotifies);
		}
		
		for(IBuyDRMStreamActionNotify notify : al)
		{
			try
			{
				notify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyResponseMsg);
			}
			catch(Exception e)
			{
				
			}
		}
		
	}
		
}
