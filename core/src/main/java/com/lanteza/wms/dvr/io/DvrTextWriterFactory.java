/*
 * Creates a text writer by class name, falls back to DvrFileTextWriter, and points it at a path
 * resolved through the DVR file system.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.charset.Charset;

public class DvrTextWriterFactory
{
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, Charset charset, String className, IDvrFileSystem fileSystem, String path)
	{
		IDvrTextWriter writer = null;
		if (className != null && className.length() > 0)
		{
			try
			{
				writer = (IDvrTextWriter)Class.forName(className).getDeclaredConstructor().newInstance();
			}
			catch (Exception e)
			{
				// A load failure only logs a warning, and the file writer is used instead.
				WMSLoggerFactory.getLogger(DvrTextWriterFactory.class).warn("DvrTextWriterFactory: [" + className + "]: " + e.toString());
			}
		}
		if (writer == null)
		{
			DvrFileTextWriter fileWriter = new DvrFileTextWriter();
			// The charset applies only to the fallback writer; a null charset keeps UTF-8.
			if (charset != null)
				fileWriter.setCharset(charset);
			writer = fileWriter;
		}
		// The writer gets an absolute path; fileSystem must not be null here.
		writer.init(fileSystem.getAbsolutePath(path));
		return writer;
	}
}
