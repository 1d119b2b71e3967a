/*
 * Builds a reader by class name through reflection. It falls back to FileRandomAccessReader when
 * the name is blank or creation fails, and it always calls init before returning the reader.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		IRandomAccessReader reader = null;
		if (className != null && className.trim().length() > 0)
		{
			try
			{
				// The class needs a no-argument constructor and must implement
				// IRandomAccessReader; a failed cast is caught and only logged, like any other
				// error.
				reader = (IRandomAccessReader)Class.forName(className.trim()).getDeclaredConstructor().newInstance();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error("RandomAccessReaderFactory.createInstance: cannot create " + className + ": " + e.toString());
			}
		}
		if (reader == null)
			reader = new FileRandomAccessReader();
		reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
		return reader;
	}
}
