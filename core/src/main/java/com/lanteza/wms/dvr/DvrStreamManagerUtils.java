/*
 * Keeps one static registry of DVR stream managers, keyed by application instance context, DVR
 * name and stream name, and can build a manager on demand for a stream that already has stored
 * data. Registration, lookup and on-demand creation all run under the map's own monitor, so a
 * manager is created and inserted in one step. getDvrStore searches the managers of one instance
 * and DVR name for the first one that has a store of the requested version.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DvrStreamManagerUtils
{
	public static final String DEFAULT_STREAM_MANAGER = "com.lanteza.wms.dvr.impl.DvrLiveStreamManager";

	private static final Map<String, IDvrStreamManager> managers = new HashMap<String, IDvrStreamManager>();

	/**
	 * The "|" separators keep the three parts apart, giving "<context>|d|s" for DVR "d" and stream
	 * "s"; getDvrStore depends on this layout to match keys by prefix.
	 */
	private static String key(IApplicationInstance appInstance, String dvrName, String streamName)
	{
		return appInstance.getContextStr() + "|" + dvrName + "|" + streamName;
	}

	public static void registerStreamManager(IApplicationInstance appInstance, String dvrName, String streamName, IDvrStreamManager streamManager)
	{
		synchronized (managers)
		{
			managers.put(key(appInstance, dvrName, streamName), streamManager);
		}
	}

	// the stream's manager; with loadIfStored, a manager is made for a store that exists in the DVR storage
	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String dvrName, String streamName, boolean loadIfStored)
	{
		if (appInstance == null || streamName == null)
			return null;
		String key = key(appInstance, dvrName, streamName);
		synchronized (managers)
		{
			IDvrStreamManager streamManager = managers.get(key);
			if (streamManager != null || !loadIfStored)
				return streamManager;
			// The container name replaces each character other than letters, digits, '.', '-' and
			// '_' with '_', as normalizeStreamName does, so stream "cam 1" is looked for as
			// "cam_1" under the context directory.
			String container = appInstance.getContextStr() + IDvrFileSystem.separator + streamName.replaceAll("[^A-Za-z0-9._-]", "_");
			// With no existing directory there is no stored data, so null is returned and no empty
			// manager is made.
			if (!new File(DvrStreamManagerBase.getDvrStorageDir(appInstance), container).isDirectory())
				return null;
			String className = appInstance.getDvrProperties().getPropertyStr("streamManagerClass", DEFAULT_STREAM_MANAGER);
			try
			{
				// The class comes from the "streamManagerClass" DVR property and must have a
				// no-argument constructor.
				streamManager = (IDvrStreamManager)Class.forName(className).getDeclaredConstructor().newInstance();
				// init gets no media caster type and no packetizer item; dvrName only becomes part
				// of the registry key.
				streamManager.init(streamName, null, appInstance, null);
				managers.put(key, streamManager);
			}
			catch (Exception e)
			{
				// On failure nothing is registered, so a later call tries again.
				WMSLoggerFactory.getLogger(DvrStreamManagerUtils.class).error("DvrStreamManagerUtils.getStreamManager[" + key + "]: " + e.toString());
				streamManager = null;
			}
			return streamManager;
		}
	}

	// the store of that version among the DVR's stream managers of the application instance
	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String dvrName, String version)
	{
		String prefix = appInstance.getContextStr() + "|" + dvrName + "|";
		synchronized (managers)
		{
			// HashMap order is unspecified, so if several streams of the DVR have a store of that
			// version, which one is returned is not fixed.
			for (Map.Entry<String, IDvrStreamManager> entry : managers.entrySet())
			{
				if (!entry.getKey().startsWith(prefix))
					continue;
				IDvrStreamStore store = entry.getValue().getStreamStore(version);
				if (store != null)
					return store;
			}
		}
		return null;
	}
}
