package com.lanteza.wms.application;

import java.io.File;

import com.lanteza.wms.vhost.IVHost;

public class ApplicationInstance implements IApplicationInstance
{
	private IApplication application;
	private String name;
	private WMSProperties properties = new WMSProperties();

	public ApplicationInstance(IApplication application, String name)
	{
		this.application = application;
		this.name = name;
		this.properties.putAll(application.getProperties());
	}

	public String getName()
	{
		return name;
	}

	public IApplication getApplication()
	{
		return application;
	}

	public IVHost getVHost()
	{
		return application.getVHost();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextStr()
	{
		return getVHost().getName() + "/" + application.getName() + "/" + name;
	}

	/** The content folder: the application's storage dir, else the vhost's content folder. */
	public String getStreamStoragePath()
	{
		String path = application.getProperties().getPropertyStr("storageDir", null);
		if (path == null)
			path = getVHost().getProperties().getPropertyStr("contentPath", getVHost().getHomePath() + File.separator + "content");
		return path;
	}
}
