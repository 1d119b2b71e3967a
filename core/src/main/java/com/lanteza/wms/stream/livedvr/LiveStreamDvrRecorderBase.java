/*
 * Base for a live DVR recorder. init builds the merged properties and the record flags.
 * startStream, under the lock, creates the stream manager once from the streamManagerClass
 * setting, registers it and may start recording. Packets reach the subclass through handlePacket,
 * stamped with their arrival time. stop and the recording queries all go through the manager's
 * recording store and do nothing, or return false, when there is no manager or store. init must
 * run first, because getContextStr and startStream use appInstance.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public abstract class LiveStreamDvrRecorderBase
{
	protected IApplicationInstance appInstance = null;
	protected DvrRecorderItem dvrRecorderItem = null;
	protected String recordingStreamName = null;
	protected WMSProperties properties = new WMSProperties();
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected IMediaStream stream = null;
	protected Object lock = new Object();
	protected IDvrStreamManager dvrManager = null;

	private volatile long lastTouch = System.currentTimeMillis();

	// baseFilePath: the name the stream is recorded under
	public void init(String baseFilePath, String fallbackFilePath, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		this.recordingStreamName = baseFilePath;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		// The application's DVR properties go in first and the item's after, so the item wins on
		// shared keys; the flags below are read only once both merges are done.
		properties.putAll(appInstance.getDvrProperties());
		if (dvrRecorderItem != null)
			properties.putAll(dvrRecorderItem.getProperties());
		// Each flag keeps its default of true when its key is missing.
		canRecordAudio = properties.getPropertyBoolean("recordAudio", canRecordAudio);
		canRecordVideo = properties.getPropertyBoolean("recordVideo", canRecordVideo);
		canRecordData = properties.getPropertyBoolean("recordData", canRecordData);
	}

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);

	// the stream started publishing
	public void start(IMediaStream stream)
	{
		this.stream = stream;
		// this.stream is set before the subclass hook runs, so the hook can rely on it.
		internalStartStream(stream);
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The wrapper records the arrival time in milliseconds here, so subclasses get it without
		// reading the clock themselves.
		internalHandlePacket(stream, new DvrAMFPacket(packet, System.currentTimeMillis()));
	}

	// makes and registers the stream's DVR stream manager (its class from the settings), and starts recording if set to
	public void startStream(IMediaStream stream)
	{
		synchronized (lock)
		{
			this.stream = stream;
			// The manager is made only once; a later startStream on the same recorder reuses it
			// instead of registering a second one.
			if (dvrManager == null)
			{
				String className = properties.getPropertyStr("streamManagerClass", DvrStreamManagerUtils.DEFAULT_STREAM_MANAGER);
				try
				{
					IDvrStreamManager manager = (IDvrStreamManager)Class.forName(className).getDeclaredConstructor().newInstance();
					manager.init(recordingStreamName, null, appInstance, null);
					// It is registered under the DVR name, which is empty without an item, and the
					// recording name. dvrManager is set only after registration succeeds, so any
					// failure leaves it null and the next startStream tries again.
					DvrStreamManagerUtils.registerStreamManager(appInstance, getDvrName(), recordingStreamName, manager);
					dvrManager = manager;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.class).error("LiveStreamDvrRecorderBase.startStream[" + getContextStr() + "]: " + e.toString());
				}
			}
			// Recording starts only when a manager exists, startRecordingOnStartup isn't false (it
			// defaults to true) and the store isn't already recording, so repeated calls don't
			// restart it.
			if (dvrManager != null && shouldStartRecordingOnStartup() && !isRecording())
				startRecording();
		}
	}

	// the stream stopped: recording stops, the manager stays for playback
	public void stop()
	{
		synchronized (lock)
		{
			// With no manager yet, or a manager without a recording store, stop does nothing.
			IDvrStreamStore store = dvrManager == null ? null : dvrManager.getRecordingStore();
			if (store != null)
				store.stopRecording();
		}
	}

	public String getDvrName()
	{
		// An empty string without an item, and that value is used as the registration key.
		return dvrRecorderItem == null ? "" : dvrRecorderItem.getName();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextStr()
	{
		return appInstance.getContextStr() + "/" + recordingStreamName;
	}

	public void touch(long now)
	{
		lastTouch = now;
	}

	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return properties.getPropertyBoolean("startRecordingOnStartup", true);
	}

	public boolean isRecording()
	{
		IDvrStreamStore store = dvrManager == null ? null : dvrManager.getRecordingStore();
		return store != null && store.isRecording();
	}

	/**
	 * Returns false when there is no manager or store; otherwise it returns what the store's
	 * startRecording reports.
	 */
	public boolean startRecording()
	{
		IDvrStreamStore store = dvrManager == null ? null : dvrManager.getRecordingStore();
		return store != null && store.startRecording();
	}

	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
}
