/*
 * Creates the manifest persister by class name through reflection, falls back to the default
 * persister when the name is empty or the class cannot be made, and initializes it with the
 * application instance, file system and stream store.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	public static final String DEFAULT_PERSISTER = "com.lanteza.wms.dvr.impl.DvrManifestPersister";

	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		IDvrManifestPersister persister = create(className);
		if (persister == null)
			persister = create(DEFAULT_PERSISTER);
		// If the default also fails, null is returned and init is not called, so callers must
		// allow for a missing persister.
		if (persister != null)
			persister.init(appInstance, fileSystem, store);
		return persister;
	}

	private static IDvrManifestPersister create(String className)
	{
		// A null or empty name goes straight to the default without logging.
		if (className == null || className.length() == 0)
			return null;
		try
		{
			return (IDvrManifestPersister)Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrManifestWriterFactory.class).error("DvrManifestWriterFactory: [" + className + "]: " + e.toString());
			return null;
		}
	}
}
