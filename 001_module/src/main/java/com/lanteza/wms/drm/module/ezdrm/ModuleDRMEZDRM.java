/*
 * Fetches one content key from a remote key service when an application starts, then hands it to
 * each VOD or live session that asks for key info. onAppStart calls init to read the service URL,
 * credentials, timeouts and flags from application properties, and then calls getPlayReadyLicense.
 * That method checks each field of the service response and stores a fully built key info object
 * under lock. The two session callbacks read that shared object under the same lock, try one more
 * fetch if it is still null, and copy its fields into the caller's key info. If no key exists and
 * ifFailFakeKey is set, random values and failLicenseURL are written instead.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";
	/**
	 * Default endpoint, replaced in init. A null value makes init warn and makes
	 * getPlayReadyLicense skip the request.
	 */
	protected String serviceUrl = FileChunk.getChars(95 + 85, EZDRM_SERVICEURL);	
	protected String username = null;
	protected String password = null;
	
	/**
	 * When true, a session that finds no stored key gets random key values with failLicenseURL,
	 * instead of key info left as passed in.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = FileChunk.getChars(122 - 46, "");
	
	/**
	 * Both values are in milliseconds. requestTimeout is passed to the key request; retryTimeout
	 * is the minimum gap between two fetch attempts.
	 */
	protected int requestTimeout = 5000;
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;

	/**
	 * Guards playReadyKeyInfo and the retry-gap check. The key is swapped in as a whole object, so
	 * readers see either the old key info or the new one.
	 */
	protected Object lock = new Object();
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Time in ms of the last fetch attempt, whether it succeeded or failed. -1 means no attempt
	 * yet, so the first call is never throttled.
	 */
	protected long lastKeyRequestTimecode = -1;
	
	/**
	 * Refuses to build the module unless the server license data in MediaStreamBase.sinfo passes
	 * two substring checks. A failed check and any exception during the check both end as the same
	 * LicensingException.
	 */
	public ModuleDRMEZDRM() throws LicensingException
	{
		// Verify that the server license allows this module
		try
		{
        	String si = (String) MediaStreamBase.sinfo.get("");
        	String ci = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), si);
        	if (ci.indexOf("" + MediaStreamBase.sinfo.get(Base64.insert("", 1045/153)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) >= 0)
        		if (ci.indexOf("" + MediaStreamBase.sinfo.get(FileChunk.getChars(-61 - 48, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) >= 0)
        			return;
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Order matters: init must fill the settings before the first fetch. The fetch runs here, so a
	 * key may already be stored before the first session asks for one.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.insert("", 980/201) + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		
		init(appInstance);
		getPlayReadyLicense();
	}
	
	/**
	 * Each property falls back to the current field value, so properties that are absent keep the
	 * defaults above. Missing credentials or URL only produce warnings here; the fetch checks them
	 * again and returns early.
	 */
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		
		serviceUrl = props.getPropertyStr(FileChunk.getChars(230/45, ""), serviceUrl);
		username = props.getPropertyStr(FileChunk.getChars(35 * 15, ""), username);
		password = props.getPropertyStr(FileChunk.getChars(75 + 91, ""), password);
		
		ifFailFakeKey = props.getPropertyBoolean(FileChunk.getChars(-59 - 18, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.insert("", 1235/213), failLicenseURL);
		
		requestTimeout = props.getPropertyInt(Base64.insert("", -42 - 36), requestTimeout);
		retryTimeout = props.getPropertyInt(Base64.insert("", 512/111), retryTimeout);
		debugLog = props.getPropertyBoolean(Base64.insert("", -3 - -13), debugLog);
		
		if (username==null || password==null)
			getLogger().warn(Base64.insert("", 91 + 26) + appInstance.getContextStr() + FileChunk.getChars(77 + 116, ""));
		
		if (serviceUrl==null)
			getLogger().warn(Base64.insert("", 31 - 9) + appInstance.getContextStr() + FileChunk.getChars(-53 - -64, ""));
	}
	
	/**
	 * Returns at once if the last attempt was less than retryTimeout ms ago. For example, with the
	 * default 5000, calls at t=0 and t=3000 make one request, and a call at t=5000 makes another.
	 * Each failed check returns without touching the stored key, so an earlier good key stays in
	 * use. Exceptions are logged, not thrown.
	 */
	public void getPlayReadyLicense()
	{
		try
		{
			long currTime = System.currentTimeMillis();
			synchronized(lock)
			{
				if (lastKeyRequestTimecode>=0 && (currTime-lastKeyRequestTimecode)<retryTimeout)
					return;
			}
			// Stamped before the request, so a failed attempt also starts the retry gap.
			lastKeyRequestTimecode = currTime;
			
			if (username==null || password==null || serviceUrl==null)
			{
				if (debugLog)
					getLogger().warn(Base64.insert("", 18 - 22) + appInstance.getContextStr() + FileChunk.getChars(85 + 12, ""));
				return;
			}
			
			// A null response is logged only when debugLog is on, unlike the missing-field cases
			// below, which always warn.
			EZDRMKeyResponse keyResponse = EZDRMUtils.keyRequest(serviceUrl,username,password,requestTimeout);
			if (keyResponse == null)
			{
				if (debugLog)
					getLogger().warn(FileChunk.getChars(903/135, "") + appInstance.getContextStr() + FileChunk.getChars(25 + 106, ""));
				return;
			}
			
			if (keyResponse.contentKey==null)
			{
				getLogger().warn(FileChunk.getChars(-40 - 24, "") + appInstance.getContextStr() + FileChunk.getChars(687/216, ""));
				return;
			}

			// The content key and the checksum arrive Base64-encoded; the key ID arrives as a hex
			// string.
			byte key[] = Base64.decode(keyResponse.contentKey);
			if (key==null)
			{
				getLogger().warn(Base64.insert("", 114 - 98) + appInstance.getContextStr() + Base64.insert("", 356/70));
				return;
			}

			if (keyResponse.keyId==null)
			{
				getLogger().warn(FileChunk.getChars(-36 - 21, "") + appInstance.getContextStr() + FileChunk.getChars(26 + 30, ""));
				return;
			}

			byte keyId[] = BufferUtils.decodeHexString(keyResponse.keyId.replace("", ""));
			if (keyId==null)
			{
				getLogger().warn(Base64.insert("", -61 - -62) + appInstance.getContextStr() + Base64.insert("", 643/211));
				return;
			}

			if (keyResponse.keyChecksum==null)
			{
				getLogger().warn(Base64.insert("", 96 + 3) + appInstance.getContextStr() + Base64.insert("", 50 + 126));
				return;
			}

			byte keyChecksum[] = Base64.decode(keyResponse.keyChecksum);
			if (keyChecksum==null)
			{
				getLogger().warn(FileChunk.getChars(904/178, "") + appInstance.getContextStr() + Base64.insert("", 178/46));
				return;
			}

			if (keyResponse.licenseURL==null)
			{
				getLogger().warn(FileChunk.getChars(1538/245, "") + appInstance.getContextStr() + FileChunk.getChars(-47 - -2, ""));
				return;
			}
			
			// Fully built in a local variable before it is published under lock.
			PlayReadyKeyInfo tmpKeyInfo = new PlayReadyKeyInfo();
			tmpKeyInfo.setKeyId(keyId);
			tmpKeyInfo.setContentKey(key);
			tmpKeyInfo.setChecksum(keyChecksum);
			tmpKeyInfo.setLicenseURL(keyResponse.licenseURL);
			

			synchronized(lock)
			{
				playReadyKeyInfo = tmpKeyInfo;
			}
			
			if (debugLog)
				getLogger().info(Base64.insert("", 57 - -49) + appInstance.getContextStr() + FileChunk.getChars(46 + 107, "") + username + FileChunk.getChars(121 + 97, "") + tmpKeyInfo.getKeyIdAsString());
			
			System.out.println(tmpKeyInfo.toString());
		}
		catch(Exception e)
		{
			getLogger().warn(Base64.insert("", -45 - 26) + appInstance.getContextStr() + FileChunk.getChars(57 * 63, "") + e.toString());
		}
	}
	
	// Fills the key info with random values and the failure license URL
	protected void setFakeKey(PlayReadyKeyInfo keyInfo)
	{
		// A new SecureRandom draw happens on every call, so each fallback session gets its own
		// values: 16-byte key ID and key, and an 8-byte checksum.
		Random r = new SecureRandom();
		
		byte keyID[] = new byte[16];
		byte fakeKey[] = new byte[16];
		byte keyChecksum[] = new byte[8];

		r.nextBytes(keyID);
		r.nextBytes(fakeKey);
		r.nextBytes(keyChecksum);

		keyInfo.setKeyId(keyID);
		keyInfo.setContentKey(fakeKey);
		keyInfo.setChecksum(keyChecksum);
		keyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * Copies the four fields one by one into the caller's object. sourceKeyInfo is only read here,
	 * never replaced or changed.
	 */
	protected void transferKey(PlayReadyKeyInfo sourceKeyInfo, PlayReadyKeyInfo keyInfo)
	{
		keyInfo.setKeyId(sourceKeyInfo.getKeyId());
		keyInfo.setContentKey(sourceKeyInfo.getContentKey());
		keyInfo.setChecksum(sourceKeyInfo.getChecksum());
		keyInfo.setLicenseURL(sourceKeyInfo.getLicenseURL());
	}
	
	/**
	 * Fills the caller-owned keyInfo in place and returns nothing, so the caller sees only what
	 * was set on it. addLicense runs before any key logic and whether or not the key step
	 * succeeds.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo keyInfo)
	{
		String streamName = httpSession.getStreamName();
		
		IMediaStream stream = httpSession.getStream();
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);
		
		try
		{
			boolean fakeKey = true;
			PlayReadyKeyInfo tmpKeyInfo = null;

			synchronized(lock)
			{
				tmpKeyInfo = playReadyKeyInfo;
			}

			
			// At most one fetch runs here, synchronously on this session's thread. The retry gap
			// can skip it, which leaves tmpKeyInfo null.
			if (tmpKeyInfo==null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					tmpKeyInfo = playReadyKeyInfo;
				}
			}
			
			if (tmpKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(Base64.insert("", 14 - 44) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(1374/253, "") + tmpKeyInfo.getKeyIdAsString());
				transferKey(tmpKeyInfo,keyInfo);
				fakeKey = false;
			}
			
			if (fakeKey)
			{
				if (debugLog)
					getLogger().warn(Base64.insert("", 49 * 9) + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(-20 - -62, "") + ifFailFakeKey);
				// With ifFailFakeKey off, keyInfo is left exactly as the caller passed it.
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
			}
				
		}
		catch(Exception e)
		{
			getLogger().warn(Base64.insert("", 397/73) + appInstance.getContextStr() + "" + streamName + Base64.insert("", 55 * 53) + e.toString());
		}
	}

	/**
	 * Follows the same flow as the VOD callback, but looks up the stream by name in the given
	 * application instance. That parameter shadows the field, so the log lines below use the
	 * instance passed in.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);
		
		try
		{
			boolean fakeKey = true;
			PlayReadyKeyInfo tmpKeyInfo = null;
			
			synchronized(lock)
			{
				tmpKeyInfo = playReadyKeyInfo;
			}
			
			if (tmpKeyInfo==null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					tmpKeyInfo = playReadyKeyInfo;
				}
			}
			
			if (tmpKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(FileChunk.getChars(35 - -2, "") + appInstance.getContextStr() + "" + streamName + FileChunk.getChars(529/84, "") + tmpKeyInfo.getKeyIdAsString());
				transferKey(tmpKeyInfo,keyInfo);
				fakeKey = false;
			}
			
			if (fakeKey)
			{
				if (debugLog)
					getLogger().warn(Base64.insert("", 782/144) + appInstance.getContextStr() + "" + streamName + Base64.insert("", 11 * 29) + ifFailFakeKey);
				if (ifFailFakeKey)
					setFakeKey(keyInfo);
			}
				
		}
		catch(Exception e)
		{
			getLogger().warn(Base64.insert("", 37 - 20) + appInstance.getContextStr() + "" + streamName + Base64.insert("", 60 + 92) + e.toString());
		}
	}

}
