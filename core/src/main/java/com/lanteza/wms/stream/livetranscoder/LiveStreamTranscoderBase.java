/*
 * Gives transcoders their common setup: init stores the stream name and the application instance
 * and builds the properties from two sources.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	public static final String SETTINGS_PREFIX = "liveStreamTranscoder.";

	protected WMSProperties properties = new WMSProperties();
	protected String streamName = null;
	protected IApplicationInstance appInstance = null;

	public void init(String streamName, IMediaStream stream, String appName, IApplicationInstance appInstance, LiveStreamTranscoderItem item)
	{
		this.streamName = streamName;
		this.appInstance = appInstance;
		// Only application keys with the liveStreamTranscoder. prefix are copied, with the prefix
		// stripped, so liveStreamTranscoder.template becomes template. The item's properties go in
		// after and override on the same key.
		for (Map.Entry<String, Object> entry : appInstance.getProperties().entrySet())
		{
			if (entry.getKey().startsWith(SETTINGS_PREFIX))
				properties.setProperty(entry.getKey().substring(SETTINGS_PREFIX.length()), entry.getValue());
		}
		if (item != null)
			properties.putAll(item.getProperties());
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamName()
	{
		return streamName;
	}
}
