/*
 * Makes a media reader for a file extension from a table of reader items. The item's class is
 * loaded by name and built with its no-argument constructor, then given its item and the item's
 * properties. An unknown extension or a failed construction is logged and yields null.
 */
package com.lanteza.wms.stream;

import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, Map<String, MediaReaderItem> mediaReaders, String ext)
	{
		// Exact key lookup, so the extension must be spelled as the table's key.
		MediaReaderItem item = mediaReaders.get(ext);
		if (item == null)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).warn("No media reader for extension: " + ext + " (" + appInstance.getContextStr() + ")");
			return null;
		}

		try
		{
			IMediaReader reader = (IMediaReader)Class.forName(item.getClassName()).getDeclaredConstructor().newInstance();
			reader.setMediaReaderItem(item);
			reader.setProperties(item.getProperties());
			return reader;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("Cannot create media reader " + item.getClassName() + ": " + e.toString());
			return null;
		}
	}
}
