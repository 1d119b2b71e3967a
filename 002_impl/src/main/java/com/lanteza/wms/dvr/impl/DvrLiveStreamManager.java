/*
 * Builds the DVR stream manager for a live stream and picks its store from the hasStorage flag.
 * With storage, it uses a recordable store and loads archived recordings as soon as init runs.
 * Without storage, it uses a repeater store and skips loading.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;

	@Override
	public void init(String streamName, String mediaCasterType, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem)
	{
		// The base init runs first, so hasStorage is only read after it has finished.
		super.init(streamName, mediaCasterType, appInstance, packItem);		
		if (hasStorage)
			loadRecordings();
	}
	
	public void loadRecordings()
	{
		// Calling this directly without storage only logs a warning with the context string;
		// nothing is loaded.
		if (!hasStorage)
		{
			String contextStr = getContextStr();
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 708 / 102), FileChunk.getChars(406 / 112, ""), contextStr));
			return;
		}
		
		// The loader is created from the configured class name. If the factory returns null,
		// loading is skipped without any log here.
		IDvrRecordingsLoader loader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		if (loader != null)
			loader.loadArchivedRecordings();

	}
	
	/**
	 * With storage this builds a recordable store; otherwise it builds a repeater store.
	 */
	protected IDvrStreamStore constructStreamStore(String streamName)
	{
		// Derived classes may override to construct a different IDvrStreamStore subclass instance,
		// but it must at least implement the IDvrStreamStore interface.
		if (hasStorage)
			return new DvrRecordableStreamStore(this, streamName);
		else
			return new DvrRepeaterStreamStore(this, streamName);
	}
		
	@Override
	public String toString()
	{
		String str = String.format(Base64.insert("", 43 * 23),
				FileChunk.getChars(764 / 211, ""),
				streamName,
				streamingStore,
				recordingStore,
				hasStorage,
				isRepeater,
				isRecorder,
				streams,
				nextVersion);
		
		return str;
	}

}
