/*
 * Base for readers that build a MediaList for a stream. init stores the application instance,
 * stream, base path, media name and extension for subclasses to use. Subclasses then take
 * properties, open by context and stream name, report whether they are open, hand out the list and
 * close.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public abstract class MediaListReaderBase
{
	/**
	 * A per-instance object that subclasses can synchronize on.
	 */
	protected Object lock = new Object();
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension, IHTTPStreamerSession httpSession)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public abstract void setProperties(WMSProperties properties);

	public abstract void open(String contextStr, String streamName);

	public abstract boolean isOpen();

	public abstract void close();

	public abstract MediaList getMediaList();
}
