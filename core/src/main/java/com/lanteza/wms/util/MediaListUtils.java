/*
 * Works with media list files through the virtual host's reader setup for a stream extension.
 * parseMediaList creates the configured reader by reflection, applies its properties, inits and
 * opens it on the application's storage path, takes its media list and closes it.
 * getMediaReaderContentType sorts an extension by whether its reader class extends
 * MediaListReaderBase.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaReaderItem;

public class MediaListUtils
{
	/** The media list of a list file of the application's content; null if no list reader is set up for the extension or the file can't be read. */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		MediaReaderItem item = appInstance.getVHost().getMediaReaders().get(streamExt);
		if (item == null)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).warn("parseMediaList: no media list reader for extension: " + streamExt);
			return null;
		}
		MediaListReaderBase reader;
		try
		{
			// A configured class that isn't a MediaListReaderBase throws ClassCastException here,
			// which is logged and gives null.
			reader = (MediaListReaderBase)Class.forName(item.getClassName()).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("parseMediaList: cannot create media list reader " + item.getClassName() + ": " + e.toString());
			return null;
		}
		// The reader's properties are applied before init, so init already sees them.
		if (item.getProperties() != null)
			reader.setProperties(item.getProperties());
		reader.init(appInstance, null, appInstance.getStreamStoragePath(), streamName, streamExt, httpSession);
		reader.open(appInstance.getContextStr(), streamName);
		if (!reader.isOpen())
			return null;
		MediaList mediaList = reader.getMediaList();
		reader.close();
		return mediaList;
	}

	/** 2 if the extension is read by a media list reader, 1 if by a media reader, 0 if no reader is set up for it. */
	public static int getMediaReaderContentType(IApplicationInstance appInstance, String streamExt)
	{
		// A null extension returns 0 without touching the reader map.
		MediaReaderItem item = streamExt == null ? null : appInstance.getVHost().getMediaReaders().get(streamExt);
		if (item == null)
			return 0;
		try
		{
			// The class is loaded only to test its type, and ClassNotFoundException gives 0, the
			// same as having no entry.
			return MediaListReaderBase.class.isAssignableFrom(Class.forName(item.getClassName())) ? 2 : 1;
		}
		catch (ClassNotFoundException e)
		{
			return 0;
		}
	}
}
