/*
 * Creates the DVR file system by class name through reflection, falls back to the default class
 * when the name is empty or the class cannot be made, and initializes it with the storage
 * directory and stream container.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	public static final String DEFAULT_FILESYSTEM = "com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem";

	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String className, String storageDir, String streamContainer)
	{
		IDvrFileSystem fileSystem = create(className);
		// If the default also fails, null is returned and init is not called.
		if (fileSystem == null)
			fileSystem = create(DEFAULT_FILESYSTEM);
		if (fileSystem != null)
			fileSystem.init(appInstance, storageDir, streamContainer);
		return fileSystem;
	}

	private static IDvrFileSystem create(String className)
	{
		// A null or empty name skips reflection, so the default is used without logging anything.
		if (className == null || className.length() == 0)
			return null;
		try
		{
			return (IDvrFileSystem)Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrFileSystemFactory.class).error("DvrFileSystemFactory: [" + className + "]: " + e.toString());
			return null;
		}
	}
}
