/*
 * Creates a media writer for a file extension. It looks up the configured item, builds the named
 * class through its no-argument constructor and wires the writer to that item and to the stream.
 * Any failure is logged and gives null, so callers must check the result.
 */
package com.lanteza.wms.stream;

import java.util.Map;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	public static IMediaWriter getInstance(Map<String, MediaWriterItem> mediaWriters, String ext, IMediaStream stream)
	{
		MediaWriterItem item = mediaWriters.get(ext);
		if (item == null)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).warn("No media writer for extension: " + ext + " (" + stream.getName() + ")");
			return null;
		}

		try
		{
			// A class that can't be loaded or built, or one that isn't an IMediaWriter, throws
			// here and lands in the catch below.
			IMediaWriter writer = (IMediaWriter)Class.forName(item.getClassName()).getDeclaredConstructor().newInstance();
			writer.setMediaWriterItem(item);
			writer.setParent(stream);
			return writer;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error("Cannot create media writer " + item.getClassName() + ": " + e.toString());
			return null;
		}
	}
}
