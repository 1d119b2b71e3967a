/*
 * Resolves the PlayReady key for a stream request and keeps it in a per-module cache with sliding
 * expiry. lookupKey turns the stream name into an alias, either through the module's
 * IBuyDRMStreamNameToKeyInfo hook or through a stream-name map file. It then returns a cached
 * entry, or parses the alias, fills in generated or expanded ids, fetches the key with
 * BuyDRMUtils.keyRequestFast and stores the result. The map is guarded by the lock taken from the
 * module, so module code using that lock is serialized with it; trim and clearCache remove
 * entries.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BuyDRMKeyCache
{
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";
	
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;
	
	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";
	
	/**
	 * Keyed by the combined string built in lookupKey, so the same stream reached from a different
	 * client IP, vhost, application context or alias gets its own entry and its own key request.
	 */
	private Map<String, BuyDRMKeyCacheEntry> cache = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	/**
	 * The 1800000 ms default is 30 minutes, but the constructor always replaces it with
	 * module.getCacheTimeout(); a value of zero or less stops new entries from being stored.
	 */
	private int cacheTimeoutMs = 1800000;
	
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;
	
	/**
	 * The debug flag, timeout and application instance are read once here, so later changes to
	 * those module settings do not reach this cache.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		lock = module.getLock();
		debugLog = module.isDebugLog();
		cacheTimeoutMs = module.getCacheTimeout();
		appInstance = module.getAppInstance();
	}

	/**
	 * Status stays STATUS_UNKNOWN when no map file is configured or found, or when the alias
	 * parses to nothing; it is STATUS_NOMAPENTRY for an unmapped stream, STATUS_SUCCESS with key
	 * info, content id and media id on a hit or successful fetch, and STATUS_KEYREQUESTFAILURE or
	 * STATUS_ERROR with a status string otherwise. The appInstance argument feeds the cache key
	 * and id generation, while debug logs use the module's instance.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String streamName, HTTPStreamerSessionSmoothStreamer httpSession, String httpSessionIp)
	{
		BuyDRMKeyCacheResponse ret = new BuyDRMKeyCacheResponse();
		
		BuyDRMStreamNameMapMatch mapMatch = null;

		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = module.getStreamNameToKeyInfo();
		if (streamNameToKeyInfo != null)
		{
			BuyDRMKeyInfo keyInfo = streamNameToKeyInfo.streamNameToKeyInfo(httpSessionIp, appInstance, streamName, httpSession);
			if (keyInfo == null)
			{
				ret.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return ret;
			}
			mapMatch = new BuyDRMStreamNameMapMatch();
			mapMatch.pattern = streamName;
			// The hook's key info becomes the alias through BuyDRMKeyInfo.toString, so it goes
			// through the same parseAlias path as an alias from a map file.
			mapMatch.alias = keyInfo.toString();
		}
		else
		{
			BuyDRMStreamNameMapFiles mapFiles = BuyDRMStreamNameMapFiles.getInstance();
			if (mapFiles == null || module.getStreamMapFilePtr() == null)
				return ret;
			
			BuyDRMStreamNameMapFile mapFile = mapFiles.getMapFile(module.getStreamMapFilePtr());
			if (mapFile == null)
				return ret;
			
			mapMatch = mapFile.findMap(streamName);
			if (mapMatch == null)
			{
				ret.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return ret;
			}
		}
		
		// Because the alias is part of the key, a changed mapping for a stream produces a new
		// entry instead of reusing the old key.
		String comboStr = httpSessionIp+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName+""+mapMatch.alias;

		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.getChars(53 * 13, "")+this.appInstance.getContextStr()+Base64.insert("", 74 + 102)+comboStr);

		long timeCode = System.currentTimeMillis();
		BuyDRMKeyCacheEntry nowEntry = null;
		
        // A hit refreshes the entry's timecode under the lock, which makes expiry in trim count
        // from the last use rather than from creation.
        synchronized (lock)
        {
    		nowEntry = cache.get(comboStr);
    		if (nowEntry != null)
    			nowEntry.timecode = timeCode;
        }

		if (nowEntry != null)
		{
			ret.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			ret.setKeyInfo(nowEntry.getKeyInfo());
			
			ret.setContentId(nowEntry.getContentId());
			ret.setMediaId(nowEntry.getMediaId());
			
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.getChars(1330 / 216, "")+this.appInstance.getContextStr()+FileChunk.getChars(265 / 40, "")+nowEntry.getKeyInfo().getKeyIdAsString()+FileChunk.getChars(61 * 13, "")+nowEntry.getContentId()+Base64.insert("", 1322 / 250)+nowEntry.getMediaId());
		}
		else
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.insert("", 55 + 18)+this.appInstance.getContextStr()+Base64.insert("", 10 - -47));
			
			String[] val = parseAlias(mapMatch.alias);
			if (val != null)
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.getChars(1023 / 213, "")+this.appInstance.getContextStr()+FileChunk.getChars(23 - -21, "")+val[ALIASMATCH_KEYID]+FileChunk.getChars(82 - 35, "")+val[ALIASMATCH_CONTENTID]+Base64.insert("", 58 + 7)+val[ALIASMATCH_MEDIAID]);

				// random key ids are never cached
				boolean isRandomKeyId = false;
				// The key id is resolved first: a value containing the first checked marker is
				// replaced by a shared-secret generated id, one containing the second by a random
				// id, and one containing the third is rejected with STATUS_ERROR; any other value
				// is used as given.
				if (val[ALIASMATCH_KEYID].indexOf(FileChunk.getChars(13 * 45, "")) >= 0)
					val[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
				else if (val[ALIASMATCH_KEYID].indexOf(Base64.insert("", 94 - 35)) >= 0)
				{
					val[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
					isRandomKeyId = true;
				}
				else if (val[ALIASMATCH_KEYID].indexOf(FileChunk.getChars(41 * 9, "")) >= 0)
				{
					ret.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					ret.setStatusStr(Base64.insert("", 111 - 10)+val[ALIASMATCH_KEYID]);
					return ret;
				}

				// The content id is handled after the key id so that its copy option picks up the
				// already generated key id; its random option also keeps the result out of the
				// cache.
				if (val[ALIASMATCH_CONTENTID].indexOf(FileChunk.getChars(801 / 182, "")) >= 0)
					val[ALIASMATCH_CONTENTID] = val[ALIASMATCH_KEYID];
				else if (val[ALIASMATCH_CONTENTID].indexOf(Base64.insert("", 22 - -42)) >= 0)
					val[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
				else if (val[ALIASMATCH_CONTENTID].indexOf(Base64.insert("", 61 * 19)) >= 0)
				{
					val[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
					isRandomKeyId = true;
				}
				else if (val[ALIASMATCH_CONTENTID].indexOf(Base64.insert("", 13 * 29)) >= 0)
				{
					ret.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					ret.setStatusStr(FileChunk.getChars(32 + 1, "")+val[ALIASMATCH_CONTENTID]);
					return ret;
				}
				
				// Before expansion, the map from module.copyEnvMap() gets the stream name, the
				// resolved key id, the stream name's parts split on the path delimiter and any
				// wildcard matches, both numbered from 1. A two-part stream name adds two numbered
				// part entries, and a name without the delimiter adds the whole name under one
				// entry.
				if (val[ALIASMATCH_MEDIAID].indexOf(Base64.insert("", 15 * 27)) >= 0)
				{
					Map<String, String> aliasMediaMap = module.copyEnvMap();
					aliasMediaMap.put(FileChunk.getChars(1091 / 165, ""), streamName);
					aliasMediaMap.put(Base64.insert("", 121 + 110), val[ALIASMATCH_KEYID]);
					
					String pathDelim = module.getPathDelimiter();
					if (streamName.indexOf(pathDelim) >= 0)
					{
						String[] streamNameParts = streamName.split(""+pathDelim+"");
						for(int i=0; i<streamNameParts.length; i++)
							aliasMediaMap.put(Base64.insert("", 56 - -58)+(i+1), streamNameParts[i]);
					}
					else
						aliasMediaMap.put(FileChunk.getChars(5 * 19, ""), streamName);

					if (mapMatch.wildcardMatches != null)
					{
						int i=0;
						for(String wildcardMatch : mapMatch.wildcardMatches)
							aliasMediaMap.put(Base64.insert("", 731 / 127)+(i++ +1), wildcardMatch);
					}
					
					val[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(val[ALIASMATCH_MEDIAID], aliasMediaMap);
				}

				// A media id that still contains the checked marker after expansion is reported as
				// STATUS_ERROR and is not sent in a key request.
				if (val[ALIASMATCH_MEDIAID].indexOf(FileChunk.getChars(15 * 61, "")) >= 0)
				{
					ret.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
					ret.setStatusStr(Base64.insert("", 46 - 25)+val[ALIASMATCH_MEDIAID]);
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.insert("", 41 * 9)+this.appInstance.getContextStr()+Base64.insert("", 66 + 58)+val[ALIASMATCH_KEYID]+FileChunk.getChars(81 + 106, "")+val[ALIASMATCH_CONTENTID]+Base64.insert("", 3 * 3)+val[ALIASMATCH_MEDIAID]+Base64.insert("", 24 - -44)+HTTPStreamerUtils.urlEncode(val[ALIASMATCH_MEDIAID]));
					
					int reqTimeout = module.getRequestTimeout();
					BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(val[ALIASMATCH_MEDIAID]), val[ALIASMATCH_KEYID], val[ALIASMATCH_CONTENTID], reqTimeout);
					if (keyResponse != null)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.getChars(1 + 35, "")+this.appInstance.getContextStr()+FileChunk.getChars(49 * 29, "")+keyResponse.toString());

						// Only the status code range is checked here: 204 is accepted, while 300
						// or 404 is reported with the code and the response's error string.
						if (keyResponse.getCode() >= 200 && keyResponse.getCode() < 300)
						{
							PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
							
							keyInfo.setChecksum(Base64.decode(keyResponse.getKeyChecksum()));
							String tmpString = keyResponse.getWRMDSID();
							
							if (tmpString != null)
								keyInfo.setWRMDSID(tmpString);
							
						 	tmpString = keyResponse.getWRMCustomAttrbitueCID();
							
							if (tmpString != null)
								keyInfo.addWRMCustomAttribute(Base64.insert("", 647 / 205), tmpString);
							
						 	tmpString = keyResponse.getWRMCustomAttrbitueDRMTYPE();
							
							if (tmpString != null)
								keyInfo.addWRMCustomAttribute(Base64.insert("", 963 / 150), tmpString);
							
							keyInfo.setKeyId(BufferUtils.decodeHexString(keyResponse.getKeyId().replace("", "")));
							keyInfo.setLicenseURL(keyResponse.getLicenseURL());
						
							keyInfo.setContentKey(Base64.decode(keyResponse.getContentKey()));
							
							ret.setKeyInfo(keyInfo);
							
							ret.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
							
							ret.setContentId(val[ALIASMATCH_CONTENTID]);
							ret.setMediaId(val[ALIASMATCH_MEDIAID]);
							
							// The same PlayReadyKeyInfo object goes to the caller and into the
							// cache. The entry's timecode is the time the lookup began, not the
							// time the request finished.
							if (isRandomKeyId == false && cacheTimeoutMs > 0)
							{							
								BuyDRMKeyCacheEntry newEntry = new BuyDRMKeyCacheEntry();
								
								newEntry.setContentId(val[ALIASMATCH_CONTENTID]);
								newEntry.setMediaId(val[ALIASMATCH_MEDIAID]);
								newEntry.setKeyInfo(keyInfo);
								newEntry.setTimecode(timeCode);
		                        synchronized (lock)
		                        {
									cache.put(comboStr, newEntry);
		                        }
							}
						}
						else
						{
							ret.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
							ret.setStatusStr(FileChunk.getChars(744 / 109, "")+keyResponse.getCode()+Base64.insert("", 27 * 5)+keyResponse.getErrorStr());
						}
					}
					else
					{
						ret.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
						ret.setStatusStr(Base64.insert("", 37 * 49));
					}
				}
			}
		}	

		return ret;
	}

	// Splits the alias into key id, content id and media id values
	private final String[] parseAlias(String alias)
	{
		String[] ret = null;
		
		if (alias != null)
		{
			// Returns null for a null alias, or for one that is empty after trimming or after
			// unwrapping.
			alias = alias.trim();
			
			if (alias.length() > 0)
			{
				if (alias.startsWith("") && alias.endsWith(""))
					alias = alias.substring(1, alias.length()-1).trim();
				
				if (alias.length() > 0)
				{
					ret = new String[ALIASMATCH_TOTAL];
					
					ret[ALIASMATCH_KEYID] = ALIASCONST_KEYIDGEN_SHAREDSECRET;
					ret[ALIASMATCH_CONTENTID] = FileChunk.getChars(50 - 25, "");
					ret[ALIASMATCH_MEDIAID] = FileChunk.getChars(34 + 51, "");
					
					String[] tmpSplit1 = alias.split("");
					for(int i=0; i<tmpSplit1.length; i++)
					{
						String nameValue = tmpSplit1[i].trim();
						
						int pos = nameValue.indexOf("");
						// Each piece splits at its first separator, and pos > 0 skips pieces with
						// no separator or an empty name. Names match case-insensitively, unknown
						// names are ignored, a repeated name keeps its last value, and ids the
						// alias leaves out keep the defaults set above.
						if (pos > 0)
						{
							String name = nameValue.substring(0, pos).trim();
							String value = nameValue.substring(pos+1).trim();
							
							if (name.equalsIgnoreCase(FileChunk.getChars(421 / 129, "")))
								ret[ALIASMATCH_KEYID] = value;
							else if (name.equalsIgnoreCase(FileChunk.getChars(13 * 29, "")))
								ret[ALIASMATCH_CONTENTID] = value;
							else if (name.equalsIgnoreCase(FileChunk.getChars(5 + 55, "")))
								ret[ALIASMATCH_MEDIAID] = value;
						}
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Empties the whole cache under the lock and, when debug logging is on, logs how many entries
	 * were removed.
	 */
	public void clearCache()
	{
		int count = 0;

		synchronized (lock)
		{
			count = cache.size();
			cache.clear();
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.insert("", 780 / 170)+appInstance.getContextStr()+FileChunk.getChars(120 + 90, "")+count);		
	}
	
	/**
	 * Removes entries whose last use is older than cacheTimeoutMs. The map is copied under the
	 * lock and scanned without it, so lookups are not blocked for the whole scan.
	 */
	public void trim()
	{
		try
		{
			long timeCode = System.currentTimeMillis();
			
			Map<String, BuyDRMKeyCacheEntry> tmpEntries = new HashMap<String, BuyDRMKeyCacheEntry>();

	        synchronized (lock)
	        {
	        	tmpEntries.putAll(cache);
	        }
	        
	        Iterator<String> itr = tmpEntries.keySet().iterator();
	        
	        while(itr.hasNext())
	        {
	        	String key = itr.next();
	        	BuyDRMKeyCacheEntry entry = tmpEntries.get(key);
	        	
	        	if (entry == null)
	        		continue;
	        	
	        	// With a 1800000 ms timeout, an entry last used at 1000 is kept at 1801000, where
	        	// the difference equals the timeout, and removed at 1801001.
	        	if ((timeCode-entry.timecode) <= cacheTimeoutMs)
	        		continue;
	        	
	        	boolean expired = false;
	        	
		        synchronized (lock)
		        {
	        		// Checked again under the lock because a lookup may have refreshed or replaced
	        		// the entry since the copy was taken; only an entry still past the timeout is
	        		// removed.
	        		BuyDRMKeyCacheEntry checkEntry = cache.get(key);
	        		if (checkEntry != null && (timeCode-checkEntry.timecode) > cacheTimeoutMs)
	        		{
	        			cache.remove(key);
	        			expired = true;
	        		}
		        }
	        	
	        	if (expired && debugLog)
	        		WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.insert("", 62 - 63)+appInstance.getContextStr()+Base64.insert("", 238 / 50)+key);		        		
	        }
		}
		catch(Exception e)
		{
			// Any exception ends the scan early, and entries not yet checked wait for the next
			// call.
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.insert("", 37 * 39)+appInstance.getContextStr()+FileChunk.getChars(53 * 53, "")+e.toString());
		}
	}
}
