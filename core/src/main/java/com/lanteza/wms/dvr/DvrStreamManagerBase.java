/*
 * Base per-stream DVR manager: init merges application and packetizer DVR settings, decides
 * whether the stream is a repeater, builds a store through the subclass's constructStreamStore,
 * registers it by stream name and makes it the streaming store, and the recording store too when
 * it can record. Writes go only to the recording store, and stores are looked up by version, which
 * is their stream name. init must be called before any other method.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class DvrStreamManagerBase implements IDvrStreamManager
{
	public static final String DEFAULT_RECORDINGS_LOADER = "com.lanteza.wms.dvr.DvrRecordingsLoader";

	protected IApplicationInstance appInstance = null;
	protected String streamName = null;
	protected WMSProperties properties = new WMSProperties();
	protected boolean hasStorage = true;
	protected boolean isRepeater = false;
	protected boolean isRecorder = true;
	protected String dvrRecordingsLoaderClass = DEFAULT_RECORDINGS_LOADER;
	protected IDvrStreamStore streamingStore = null;
	protected IDvrStreamStore recordingStore = null;
	/**
	 * Insertion-ordered map of stream name to store; every access to it shown is synchronized on
	 * the map itself.
	 */
	protected Map<String, IDvrStreamStore> streams = new LinkedHashMap<String, IDvrStreamStore>();
	protected int nextVersion = 0;

	// the DVR storage directory of an application: its dvr.storageDir setting, else "dvr" in the stream storage
	public static String getDvrStorageDir(IApplicationInstance appInstance)
	{
		return appInstance.getDvrProperties().getPropertyStr("storageDir", appInstance.getStreamStoragePath() + File.separator + "dvr");
	}

	// mediaCasterType names how a repeated stream arrives: such a stream has no storage of its own
	public void init(String streamName, String mediaCasterType, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		this.streamName = streamName;
		this.appInstance = appInstance;
		// Packetizer item properties are merged after the application's DVR settings and so
		// override them.
		properties.putAll(appInstance.getDvrProperties());
		if (item != null)
			properties.putAll(item.getProperties());
		isRepeater = mediaCasterType != null && mediaCasterType.length() > 0;
		isRecorder = !isRepeater;
		// Storage defaults to on for recorders and off for repeaters, but the storageEnabled
		// setting wins either way.
		hasStorage = properties.getPropertyBoolean("storageEnabled", !isRepeater);
		dvrRecordingsLoaderClass = properties.getPropertyStr("recordingsLoaderClass", dvrRecordingsLoaderClass);

		IDvrStreamStore store = constructStreamStore(streamName);
		// The store is initialised before it is registered, so map lookups only find initialised
		// stores.
		store.init();
		synchronized (streams)
		{
			streams.put(streamName, store);
			// nextVersion counts registrations and is bumped under the same lock as the map.
			nextVersion++;
		}
		streamingStore = store;
		if (store.canRecord())
			recordingStore = store;
	}

	protected abstract IDvrStreamStore constructStreamStore(String streamName);

	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	public String getContextStr()
	{
		return appInstance.getContextStr() + "/" + streamName;
	}

	public String getDvrFileSystemClass()
	{
		return properties.getPropertyStr("fileSystemClass", DvrFileSystemFactory.DEFAULT_FILESYSTEM);
	}

	public String getDvrStorageDir()
	{
		// Since properties already hold the application's DVR settings, the fallback only matters
		// when neither level sets storageDir.
		return properties.getPropertyStr("storageDir", getDvrStorageDir(appInstance));
	}

	// chunks a playlist needs before it is served
	public int getMinimumAvailableChunks()
	{
		return properties.getPropertyInt("minimumAvailableChunks", 2);
	}

	public String getCurrentVersion()
	{
		return streamingStore == null ? null : streamingStore.getStreamName();
	}

	public IDvrStreamStore getStreamStore(String version)
	{
		// A null version means the current streaming store, read without the lock.
		if (version == null)
			return streamingStore;
		synchronized (streams)
		{
			return streams.get(version);
		}
	}

	public IDvrStreamStore getRecordingStore()
	{
		return recordingStore;
	}

	public void resetStream()
	{
		if (recordingStore != null)
			recordingStore.resetStream();
	}

	public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{
		// Without a recording store nothing is stored and -1 is returned; storeOnMetadata and
		// resetStream likewise do nothing then.
		if (recordingStore == null)
			return -1;
		return recordingStore.storeChunks(videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
	}

	public void storeOnMetadata(long timecode, long utcTime, AMFPacket packet)
	{
		if (recordingStore != null)
			recordingStore.storeOnMetadata(timecode, utcTime, packet);
	}
}
