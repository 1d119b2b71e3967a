/*
 * Supplies 16-byte chunk encryption keys from a remote key server to segmented HTTP live and VOD
 * streams. On application start it loads settings, picks a stream-to-resource mapper, readies a
 * key prefetch cache and starts a ping thread; on stop it deactivates the cache and stops the
 * pinger. Each per-chunk callback first finds or creates session state stored in the index or
 * packetizer properties, maps the stream name to a key resource, and then acts on a reason code: 1
 * may ask the server to create keys, 2 (VOD only) sets a key URL with a placeholder key, and 3
 * fills in the real key bytes and prefetches the next rotation position. The server address,
 * availability flag and per-key delivery flags are shared across threads and read or written under
 * `lock`.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Field values below are defaults; loadSettings overwrites most of them from application
 * properties before any chunk callback runs.
 */
public class ModuleDRMVerimatrix extends ModuleBase {
	
	public final static String SESSIONPROPNAME = ""; 
	public final static String KEYPROPNAME = ""; 
	
	public final static String VTYPE_LIVE = ""; 
	public final static String VTYPE_VOD = ""; 

	/**
	 * Length in bytes of every placeholder and random fallback key this module creates.
	 */
	public final static int CUPERTINO_KEYLENGTH = 16;
	
	protected boolean debugLog = false;
	protected boolean useBackdoorURL = false;

	protected String serverIpAddress = null;
	protected int serverPort = 12684;
	protected boolean serverSecure = false;
	/**
	 * When true, failure paths hand the player random bytes and failLicenseURL instead of leaving
	 * the chunk without a key.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.insert("", 798 / 154);
	protected int requestTimeout = 5000;
	protected int pingTimeout = 4000;
	protected int pingInterval = 4000;
	/**
	 * A value of 0 means no rotation. fillInResource copies it into resources that give a negative
	 * interval, and loadSettings uses it to size the cache trim timeout.
	 */
	protected int keyRotateInterval = 0;
	/**
	 * Used by fillInResource for resources that report a negative position count; positions are
	 * then taken modulo this count.
	 */
	protected int defaultPositionCount = 1;
	protected boolean vodPerSessionKeys = false;
	protected boolean callCreate = false;
	protected String streamToResourceMapperPath = FileChunk.getChars(-47 - 52, "");
	protected String cupertinoLiveStreamPacketizer = Base64.insert("", -51 - -34);
	
	protected IApplicationInstance appInstance = null;
	protected VerimatrixPinger pinger = null;
	/**
	 * Created at construction, not in loadSettings, so that onAppStop can always call deactivate
	 * on it.
	 */
	protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
	
	/**
	 * Starts true and is updated only by ping(); isServerAvailable also requires a configured
	 * address.
	 */
	protected boolean serverAvailable = true;
	/**
	 * Guards serverIpAddress, serverAvailable and each key's delivered flag.
	 */
	protected Object lock = new Object();
	
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
	
	/**
	 * Divisors that turn a rotate interval into a number of chunks per key, e.g. 30000 / 10000 = 3
	 * chunks for each key position.
	 */
	protected int liveChunkDurationTarget = 10000;
	protected int vodChunkDurationTarget = 10000;

	/**
	 * Remains null until loadSettings runs. The fallback-key paths synchronize on it, so those
	 * paths need loadSettings to have run first.
	 */
	protected Random rnd = null;
	

	/**
	 * Per-stream state kept in the index or packetizer properties. keyPath is the base key URL
	 * found in VOD reason 1, needsKey stays true until a key is assigned, and keySent records that
	 * a real key went out.
	 */
	class VerimatrixSession
	{
		String keyPath = null;
		String sessionId = null;
		boolean needsKey = true;
		boolean keySent = false;

		VerimatrixSession()
		{
		}
	}
	
	/**
	 * Ticket attached to a VOD chunk's encryption info at reason 2 and read back at reason 3 to
	 * fetch the matching key; delivered ensures the bytes are set only once.
	 */
	class VerimatrixKey
	{
		boolean delivered = false;
		long resourceId = -1;
		long position = 0;
		String sessionId = null;
		
		VerimatrixKey()
		{
		}
	}
	
	/**
	 * Any exception during the check, such as a missing entry or a failed cast, is rethrown as
	 * LicensingException, so the module cannot be constructed unless the check passes.
	 */
	public ModuleDRMVerimatrix() throws LicensingException{
		try {
			String fullKey = (String)MediaStreamBase.sinfo.get("");
			String keyMod = RTMPRequestAdapter.hex2string(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), fullKey);
			if(keyMod.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.getChars(41 * 57, ""))+""+RTMPRequestAdapter.getHttpMessage(ModuleConnect.getN(133))) < 0) throw new LicensingException(RTMPRequestAdapter.getHttpMessage(ModuleConnect.getN(0)));
			if(keyMod.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.getChars(40 - 22, ""))+""+RTMPRequestAdapter.getHttpMessage(ModuleConnect.getN(139))) < 0) throw new LicensingException(RTMPRequestAdapter.getHttpMessage(ModuleConnect.getN(0)));
		}
		catch (Exception e) {
			throw new LicensingException(RTMPRequestAdapter.getHttpMessage(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Settings must load before the pinger starts, because startPinger reads pingInterval and ping
	 * uses the server fields.
	 */
	public void onAppStart(IApplicationInstance appInstance) 
	{
		getLogger().info(FileChunk.getChars(61 * 17, "")+appInstance.getContextStr()+"");
		this.appInstance = appInstance;
		loadSettings();
		
		// start pinging
		startPinger();
	}
	
	/**
	 * Deactivates the prefetch cache before stopping the ping thread, which would otherwise keep
	 * calling preFetchCache.trim().
	 */
	public void onAppStop(IApplicationInstance appInstance) 
	{
		getLogger().info(Base64.insert("", 1146 / 225)+appInstance.getContextStr()+"");
		preFetchCache.deactivate();

		// stop pinging
		stopPinger();
	}
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex info, CupertinoEncInfo chunkEncKeyInfo, long chunkNum, int reason)
	{
		// Session state is stored once per index, so every chunk request for the same VOD index
		// shares one session and its keyPath.
		VerimatrixSession hsVerimatrix = (VerimatrixSession) info.getProperties().get(Base64.insert("", 418 / 128));
		//get or create session
		if (hsVerimatrix == null)
		{
			hsVerimatrix = new VerimatrixSession();
			hsVerimatrix.sessionId = Base64.insert("", 119 + 38);
			
			info.getProperties().put(FileChunk.getChars(7 * 51, ""), hsVerimatrix);

			// get media stream to add a connect license
			IMediaStream stream = httpSession.getStream();
			// A license is added only when the session is first created, and only if the HTTP
			// session has a stream.
			if(stream != null) stream.getStreams().addLicense(stream, 7);
		}
		
		// Mapping runs on every call, and fillInResource recomputes the chunk counts each time.
		VerimatrixResourceToStream vtStream = streamToResource(info.getStreamName(), httpSession);
		String sessionDebugStr = httpSession.getStreamName();
		
		switch (reason)
		{
		// Reason 1 optionally asks the server to create keys, then fetches position 0 to learn the
		// base keyPath. Without a keyPath, reason 2 falls through to its failure branch.
		case 1:
			if (vtStream != null)
			{
				if (callCreate)
				{
					if (debugLog)	getLogger().info(Base64.insert("", 15 * 49)+appInstance.getContextStr()+""+sessionDebugStr+""+chunkNum+Base64.insert("", 109 + 108)+vtStream.resourceId+FileChunk.getChars(39 * 17, "")+vtStream.positionCount+FileChunk.getChars(19 * 7, "")+hsVerimatrix.sessionId);
					createKey(vtStream.resourceId, vtStream.positionCount, hsVerimatrix.sessionId);
				}
				int position = 0;
				VerimatrixResource keyEntry = getKey(vtStream.resourceId, position, hsVerimatrix.sessionId);
				if (keyEntry != null)
				{
					hsVerimatrix.keyPath = keyEntry.keyPath;
					
					getLogger().info(Base64.insert("", 88 - 2)+appInstance.getContextStr()+""+sessionDebugStr+Base64.insert("", 37 * 61)+hsVerimatrix.keyPath);
				}
				else
				{
					getLogger().warn(Base64.insert("", 890 / 242)+appInstance.getContextStr()+""+sessionDebugStr+Base64.insert("", 762 / 113)+position+Base64.insert("", -13 - 25));
				}
			}
			else
			{
				getLogger().warn(FileChunk.getChars(56 - 37, "")+appInstance.getContextStr()+""+sessionDebugStr+Base64.insert("", 619 / 202));
			}
			break;
		case 2:
			// Reason 2 decides whether this chunk begins a new key period and, if it does,
			// publishes the key URL now while leaving the bytes for reason 3.
			if (vtStream != null && hsVerimatrix.keyPath != null)
			{
				boolean sendInfoKey = false;
				int keyPos = 0;

				//fixed key for the session
				if (vodPerSessionKeys)
				{
					sendInfoKey = hsVerimatrix.needsKey;
				}
				else if (vtStream.rotateInterval > 0)	//video based segmentaion, e.g. 10 seconds
				{
					//shuld chunk#=1 request key too?
					sendInfoKey = ((chunkNum-1) % vtStream.vodChunkCount) == 0 || hsVerimatrix.needsKey;
				}
				else 
				{
					sendInfoKey = hsVerimatrix.needsKey;
				}

				if (sendInfoKey)
				{
					long position = 0;
					if (vodPerSessionKeys)
					{
						int sessionId = 0;
						// A session id that is not numeric leaves sessionId at 0, which maps to
						// position 0.
						try { sessionId = Integer.parseInt(httpSession.getSessionId()); } catch (Exception e) {}
						position = sessionId % vtStream.positionCount;
					}
					else if (vtStream.rotateInterval > 0)	//video based segmentaion, e.g. 10 seconds
					{
						// Example with vodChunkCount 3 and positionCount 2: chunk 4 gives (3/3)%2
						// = 1, and chunk 7 gives (6/3)%2 = 0, so positions cycle.
						position = ((chunkNum-1)/vtStream.vodChunkCount) % vtStream.positionCount;
					}
					
				    // All-zero placeholder; reason 3 replaces these bytes with the server key.
				    byte[] dummyKey = new byte[CUPERTINO_KEYLENGTH];
					// The key URL combines the base path, resource, session and position, so each
					// rotation position gets its own URL.
					String keyPath = hsVerimatrix.keyPath+FileChunk.getChars(57 * 21, "")+vtStream.resourceId+FileChunk.getChars(25 * 11, "")+hsVerimatrix.sessionId+Base64.insert("", 7 - 40)+position;
					
					VerimatrixKey vtKey = new VerimatrixKey();
					vtKey.delivered = false;
					vtKey.resourceId = vtStream.resourceId;
					vtKey.sessionId = hsVerimatrix.sessionId;
					vtKey.position = position;
					
					chunkEncKeyInfo.setEncUrl(keyPath);
					chunkEncKeyInfo.setEncKeyBytes(dummyKey);
					// Stores the ticket on the chunk so the reason 3 call for the same chunk can
					// find which key to fetch.
					chunkEncKeyInfo.getProperties().setProperty(Base64.insert("", 49 - 29), vtKey);
					
					hsVerimatrix.needsKey = false;	// mark as done
					hsVerimatrix.keySent = true; 	// mark as sent
					
					if (debugLog)	getLogger().info(FileChunk.getChars(19 - 16, "")+appInstance.getContextStr()+""+sessionDebugStr+""+chunkNum+Base64.insert("", -29 - -50)+vtStream.resourceId+FileChunk.getChars(39 * 15, "")+position+Base64.insert("", 24 + 61)+keyPath);
				}
			}
			else
			{
				// Reached when no resource mapping exists or reason 1 never found a keyPath.
				getLogger().warn(FileChunk.getChars(33 * 21, "")+appInstance.getContextStr()+""+sessionDebugStr+Base64.insert("", 1615 / 254));
				
			    // send dud key
				if (ifFailFakeKey)
				{
				    byte[] dummyKey = new byte[CUPERTINO_KEYLENGTH];
				    // Random bytes are used here so the player gets a key that did not come from
				    // the server.
				    synchronized(rnd)
					{
				    	rnd.nextBytes(dummyKey);
					}
					chunkEncKeyInfo.setEncUrl(failLicenseURL);
					chunkEncKeyInfo.setEncKeyBytes(dummyKey);
					getLogger().warn(FileChunk.getChars(363 / 73, "")+appInstance.getContextStr()+""+sessionDebugStr+""+chunkNum+Base64.insert("", 59 * 43)+failLicenseURL);
				}
			}
			break;
		case 3:
			// Reason 3 delivers the actual key bytes for a chunk that was given a ticket at reason
			// 2.
			if (vtStream != null)
			{
				//get key reference
				VerimatrixKey vtKey = (VerimatrixKey) chunkEncKeyInfo.getProperties().getProperty(FileChunk.getChars(1160 / 194, ""));
				if (vtKey != null)
				{
					boolean delivered = true;
					// Reads the flag under lock because another call may be setting it for the
					// same ticket.
					synchronized(lock)
					{
						delivered = vtKey.delivered;
					}
					if (!delivered)
					{
						boolean keySent = false;
						// The cache may return null when the key has not been fetched or the fetch
						// failed.
						VerimatrixResource vtKeyEntry = getKey(vtKey.resourceId, vtKey.position, vtKey.sessionId);
						if (vtKeyEntry == null)
						{
							getLogger().warn(Base64.insert("", -15 - -24)+appInstance.getContextStr()+""+sessionDebugStr+""+chunkNum+FileChunk.getChars(1 - -17, "")+vtKey.position+Base64.insert("", 955 / 191));
						}
						else
						{
							if (vtKeyEntry.keyBytes == null)
							{
								getLogger().warn(Base64.insert("", 15 * 5)+appInstance.getContextStr()+""+sessionDebugStr+""+chunkNum+FileChunk.getChars(-19 - 15, "")+vtKey.position+Base64.insert("", -63 - 40));
							}
							else 
							{
								// Sets the bytes and the flag together, so a call that sees
								// delivered true also sees the bytes already in place.
								synchronized(lock)
								{
									//set key
									chunkEncKeyInfo.setEncKeyBytes(vtKeyEntry.keyBytes);
									vtKey.delivered = true;
								}
								
								keySent = true;
								
								if (debugLog)	getLogger().info(Base64.insert("", 43 * 63)+appInstance.getContextStr()+""+sessionDebugStr+""+chunkNum+FileChunk.getChars(-30 - -4, "")+vtKey.resourceId+FileChunk.getChars(1327 / 230, "")+vtKey.position);
								
								// pre-fetch next position
								if (vtStream.rotateInterval > 0)
								{
									// Wraps to the first position, e.g. with positionCount 3,
									// position 2 prefetches position 0.
									long position = (vtKey.position + 1) % vtStream.positionCount;
									preFetchKey(vtStream.resourceId, position, hsVerimatrix.sessionId);
								}
							}
						}
						
						// mark as delivered
						if (!keySent && ifFailFakeKey)
						{
						    byte[] dummyKey = new byte[CUPERTINO_KEYLENGTH];
						    synchronized(rnd)
							{
						    	rnd.nextBytes(dummyKey);
							}
	
						    synchronized(lock){
						    	//set dud key
								chunkEncKeyInfo.setEncUrl(failLicenseURL);
								chunkEncKeyInfo.setEncKeyBytes(dummyKey);
								//mark as delivered
								vtKey.delivered = true;
						    }
							
							getLogger().warn(Base64.insert("", 9 - 21)+appInstance.getContextStr()+""+sessionDebugStr+""+chunkNum+Base64.insert("", 91 + 36)+failLicenseURL);
						}
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Live chunks have no reason 2, so reason 3 sets both the URL and the bytes from the server
	 * response.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer packetizer, String streamName, CupertinoEncInfo chunkEncKeyInfo, long chunkNum, int reason)
	{

		VerimatrixSession hsVerimatrix = (VerimatrixSession) packetizer.getProperties().get(Base64.insert("", 1507 / 219));
		//get or create session
		if (hsVerimatrix == null)
		{
			hsVerimatrix = new VerimatrixSession();
			hsVerimatrix.sessionId = Base64.insert("", 6 + 121);
			
			packetizer.getProperties().put(Base64.insert("", -63 - -21), hsVerimatrix);

			// add a connect license
			appInstance.getStreams().addLicense(packetizer, 6);
		}
		
		VerimatrixResourceToStream vtStream = streamToResource(streamName, packetizer);

		switch (reason)
		{
		case 1:
			if (vtStream != null)
			{
				if (callCreate)
				{
					if (debugLog)	getLogger().info(FileChunk.getChars(91 + 105, "")+appInstance.getContextStr()+""+streamName+""+chunkNum+FileChunk.getChars(37 * 15, "")+vtStream.resourceId+Base64.insert("", 31 * 39)+vtStream.positionCount+Base64.insert("", 19 - 50)+hsVerimatrix.sessionId);
					createKey(vtStream.resourceId, vtStream.positionCount, hsVerimatrix.sessionId);
				}
			}
			else
			{
				getLogger().warn(Base64.insert("", -21 - 57)+appInstance.getContextStr()+""+streamName+FileChunk.getChars(370 / 108, ""));
			}
			break;
		case 3:
			boolean keySent = false;
			if (vtStream != null)
			{
				boolean sendKey = false;
				
				if (vtStream.rotateInterval > 0)
				{
					// Same boundary rule as VOD, using liveChunkCount; e.g. a count of 2 starts a
					// key on chunks 1, 3, 5 and so on.
					sendKey = (((chunkNum-1) % vtStream.liveChunkCount) == 0) || hsVerimatrix.needsKey;
				}
				else
				{
					sendKey = hsVerimatrix.needsKey;
				}
				
				if (sendKey)
				{
					long position = 0;
					if (vtStream.rotateInterval > 0)
					{
						// Example with liveChunkCount 2 and positionCount 3: chunk 5 gives (4/2)%3
						// = 2.
						position = ((chunkNum-1)/vtStream.liveChunkCount) % vtStream.positionCount;
					}
					VerimatrixResource vtKeyEntry = getKey(vtStream.resourceId, position, hsVerimatrix.sessionId);
					if (vtKeyEntry == null)
					{
						getLogger().warn(Base64.insert("", -44 - 39)+appInstance.getContextStr()+""+streamName+""+chunkNum+Base64.insert("", -54 - -44)+position+Base64.insert("", 63 * 15));
						// Keeping needsKey true makes the next chunk retry even if it is not on a
						// rotation boundary.
						hsVerimatrix.needsKey = true;
					}
					else
					{
						if (vtKeyEntry.keyUrl == null || vtKeyEntry.keyBytes == null)
						{
							getLogger().warn(Base64.insert("", 330 / 53)+appInstance.getContextStr()+""+streamName+""+chunkNum+FileChunk.getChars(20 + 123, "")+position+FileChunk.getChars(38 - -40, "")+vtKeyEntry.keyUrl+""+vtKeyEntry.keyBytes);
							hsVerimatrix.needsKey = true;
						}
						else
						{

							chunkEncKeyInfo.setEncUrl(vtKeyEntry.keyUrl);
							chunkEncKeyInfo.setEncKeyBytes(vtKeyEntry.keyBytes);
							hsVerimatrix.needsKey = false;
							hsVerimatrix.keySent = true;
							
							keySent = true;
							
							// Warms the cache for the next period so its key is ready when the
							// boundary chunk arrives.
							if (vtStream.rotateInterval > 0)
							{
								long nextPosition = (position + 1) % vtStream.positionCount;
								preFetchKey(vtStream.resourceId, nextPosition, hsVerimatrix.sessionId);
							}

							if (debugLog)	getLogger().info(FileChunk.getChars(27 * 59, "")+appInstance.getContextStr()+""+streamName+""+chunkNum+FileChunk.getChars(-15 - -52, "")+vtStream.resourceId+Base64.insert("", 60 - 16)+position+FileChunk.getChars(-58 - -59, "")+vtKeyEntry.keyUrl);
						}
					}
				}
			}

			// send dud key
			if (keySent == false && hsVerimatrix.keySent == false && ifFailFakeKey)
			{
			    byte[] dummyKey = new byte[CUPERTINO_KEYLENGTH];
			    synchronized(rnd)
				{
			    	rnd.nextBytes(dummyKey);
				}
				chunkEncKeyInfo.setEncUrl(failLicenseURL);
				chunkEncKeyInfo.setEncKeyBytes(dummyKey);
				
				getLogger().warn(Base64.insert("", 58 - -5)+appInstance.getContextStr()+""+streamName+""+chunkNum+Base64.insert("", 1164 / 215)+failLicenseURL);
			}
			break;
		}
	}

	// service APIS
	
    private final boolean hasServerAddress()
    {
        boolean hasServerAddress = false;

        synchronized (lock)
        {
            hasServerAddress = serverIpAddress != null;
        }

        return hasServerAddress;
    }

    /**
     * Reports false whenever no address is set, even though serverAvailable starts true.
     */
    public boolean isServerAvailable()
	{
		boolean serverAvailable = false;

		synchronized (lock)
		{
			serverAvailable =  serverIpAddress != null && this.serverAvailable;
		}

		return serverAvailable;
	}

	/**
	 * rnd is created first so the fallback-key paths can use it. The mapper is chosen before the
	 * cache and mapper are initialized at the end.
	 */
	private final void loadSettings()
	{
		// get Random instance
		rnd = new SecureRandom();
		
		WMSProperties props = appInstance.getProperties();
		serverIpAddress = props.getPropertyStr(Base64.insert("", 9 * 25), serverIpAddress);
		serverPort = props.getPropertyInt(Base64.insert("", 15 + 6), serverPort);
		serverSecure = props.getPropertyBoolean(FileChunk.getChars(599 / 120, ""), serverSecure);
		
		// A missing address only logs a warning; ping then skips the server check.
		if (serverIpAddress == null)
		{
			getLogger().warn(FileChunk.getChars(1692 / 251, "")+appInstance.getContextStr()+FileChunk.getChars(17 * 33, ""));
		}
			
		requestTimeout = props.getPropertyInt(Base64.insert("", 282 / 67), requestTimeout);
		pingTimeout = props.getPropertyInt(Base64.insert("", 448 / 69), pingTimeout);
		pingInterval = props.getPropertyInt(Base64.insert("", 38 - 4), pingInterval);
		
		ifFailFakeKey = props.getPropertyBoolean(FileChunk.getChars(98 + 75, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(FileChunk.getChars(127 - 49, ""), failLicenseURL);
		
		callCreate = props.getPropertyBoolean(FileChunk.getChars(1 - 42, ""), callCreate);
		keyRotateInterval = props.getPropertyInt(FileChunk.getChars(-26 - -54, ""), keyRotateInterval);
		defaultPositionCount = props.getPropertyInt(Base64.insert("", -11 - -7), defaultPositionCount);
		vodPerSessionKeys = props.getPropertyBoolean(Base64.insert("", 25 * 33), vodPerSessionKeys);
		
		cupertinoLiveStreamPacketizer = props.getPropertyStr(FileChunk.getChars(61 + 21, ""), cupertinoLiveStreamPacketizer);
		// Chunk durations come from the packetizer and streamer settings, not from module
		// properties, so rotation tracks the real chunk length.
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		
		debugLog = props.getPropertyBoolean(Base64.insert("", 63 * 35), debugLog);
		useBackdoorURL = props.getPropertyBoolean(Base64.insert("", 27 * 57), useBackdoorURL);
		
		// These only switch the shared static flags on, so they stay on for every instance once
		// any instance enables them.
		if (debugLog)	VerimatrixUtils.debugLog = true;
		if (useBackdoorURL)	VerimatrixUtils.useBackdoorURL = true;
		
		// If an optional class name is given it is loaded by reflection. A failure only logs, and
		// the default mapper below is then used.
		String vtClassName = props.getPropertyStr(FileChunk.getChars(17 * 35, ""), null);
		if (vtClassName != null)
		{
			try
			{
				Class<?> streamToResourceMapperClass = Class.forName(vtClassName);
				if (streamToResourceMapperClass != null)
				{
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper) streamToResourceMapperClass.newInstance();
				}
				else
				{
					getLogger().warn(Base64.insert("", 93 - 50)+appInstance.getContextStr()+FileChunk.getChars(61 * 5, "")+vtClassName);
				}
			}
			catch (Exception e)
			{
				getLogger().error(FileChunk.getChars(9 * 25, "")+appInstance.getContextStr()+FileChunk.getChars(111 + 119, "")+e.toString());
			}
		}
		
		if (streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper vtStreamToResourceMapper = new VerimatrixStreamToResourceMapper();
			// The map path may contain variables that are expanded from the virtual host name and
			// home path, the application name and the instance name.
			streamToResourceMapperPath = props.getPropertyStr(Base64.insert("", -7 - -9), streamToResourceMapperPath);
			Map<String, String> properties = new HashMap<String, String>();
			properties.put(FileChunk.getChars(64 + 103, ""), appInstance.getVHost().getName());
			properties.put(FileChunk.getChars(107 + 15, ""), appInstance.getVHost().getHomePath());
			properties.put(Base64.insert("", 35 + 58), appInstance.getApplication().getName());
			properties.put(FileChunk.getChars(-35 - 25, ""), appInstance.getName());
			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, properties);
			vtStreamToResourceMapper.setMapPath(streamToResourceMapperPath);
			streamToResourceMapper = vtStreamToResourceMapper;
		}
		
		// The cache runs on the virtual host handler thread pool and calls back into this module.
		preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
		// Cache entries are trimmed after 1.5 rotate intervals, e.g. 30000 gives 45000.
		preFetchCache.setTrimTimeout(keyRotateInterval*3/2);
		
		if (streamToResourceMapper != null)
		{
			streamToResourceMapper.init(appInstance);
		}
	}
	
	/**
	 * A pingInterval of zero or less disables pinging. The thread is a daemon, so it does not keep
	 * the JVM alive.
	 */
	public void startPinger()
	{
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(Base64.insert("", 5 * 27));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}
	
	public void stopPinger()
	{
        // Setting the field to null afterwards lets startPinger create a new thread later.
        if (pinger != null)
        {
        	pinger.doStop();
        }
        pinger = null;
	}
	
	/**
	 * Called by the pinger thread. A 2xx reply marks the server available and any other code marks
	 * it unavailable. An exception leaves the flag as it was, and the cache trim runs either way.
	 */
	public void ping()
	{
		if (hasServerAddress())
		{
			try
			{
				VerimatrixKeyResponse pingResponse = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);

		    	synchronized (lock)
		    	{
		    		serverAvailable = pingResponse.code >= 200 && pingResponse.code < 300;
		    	}
			}
			catch( Exception e)
			{
			}
		}
		
		try
		{
			preFetchCache.trim();
		}
		catch( Exception e)
		{
		}
	}

	/**
	 * Returns null when the server call throws. Both callers ignore the result and rely on the
	 * later getKey calls.
	 */
	public VerimatrixKeyResponse createKey(long resourceId, long positionCount, String sessionId)
	{
		VerimatrixKeyResponse keyResponse = null;
		try {
			keyResponse = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, resourceId, sessionId, positionCount);
		}
		catch (Exception e) {
		}
		return keyResponse;
	}
	
	/**
	 * Only queues the fetch; the key is read later through getKey with the same resource, position
	 * and session.
	 */
	public void preFetchKey(long resourceId, long position, String sessionId)
	{
		preFetchCache.preFetchKey(resourceId, position, sessionId);
	}
	
	/**
	 * May return null, and every caller treats null as a failed key fetch.
	 */
	public VerimatrixResource getKey(long resourceId, long position, String sessionId)
	{
		return preFetchCache.getKey(resourceId, position, sessionId);
	}
    
    /**
     * streamToResourceMapper is always set by loadSettings, so this must not run before
     * onAppStart.
     */
    public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino session)
    {
    	VerimatrixResourceToStream vtStreamResource = null;
    	vtStreamResource = streamToResourceMapper.streamToResource(streamName, session);
    	
    	if (vtStreamResource != null)
    	{
    		fillInResource(vtStreamResource);
    	}
    	
    	return vtStreamResource;
    }

    public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer packetizer)
    {
    	VerimatrixResourceToStream vtStreamResource = null;
    	vtStreamResource = streamToResourceMapper.streamToResource(streamName, packetizer);
    	
    	if (vtStreamResource != null)
    	{
    		fillInResource(vtStreamResource);
    	}
    	
    	return vtStreamResource;
    }

    /**
     * A negative position count or rotate interval means the mapper left it unset, and the module
     * defaults are filled in.
     */
    public void fillInResource(VerimatrixResourceToStream vtStreamResource)
    {
		if (vtStreamResource.positionCount < 0)
		{
			vtStreamResource.positionCount = defaultPositionCount;
		}
		
		if (vtStreamResource.rotateInterval < 0)
		{
			vtStreamResource.rotateInterval = keyRotateInterval;
		}
		
		//Might be changed by streamToResourceMapper 
		vtStreamResource.liveChunkCount = 0;
		// The counts are reset each time so values from an earlier mapping are not kept.
		vtStreamResource.vodChunkCount = 0;
		
		if (vtStreamResource.rotateInterval > 0)
		{
			// Integer division with a minimum of 1, e.g. 25000 / 10000 = 2, while 5000 / 10000 = 0
			// becomes 1, so the modulo in the callbacks never divides by zero.
			vtStreamResource.liveChunkCount = vtStreamResource.rotateInterval / liveChunkDurationTarget;
			if (vtStreamResource.liveChunkCount <= 0)	vtStreamResource.liveChunkCount = 1;
			
			vtStreamResource.vodChunkCount = vtStreamResource.rotateInterval / vodChunkDurationTarget;
			if (vtStreamResource.vodChunkCount <= 0)	vtStreamResource.vodChunkCount = 1;
		}

    }
}
