package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.WMSProperties;

/**
 * The server's virtual host, built by the start from the settings.
 */
public class VHost implements IVHost
{
	private String name;
	private String homePath;
	private WMSProperties properties = new WMSProperties();
	private Map<String, IApplication> applications = new LinkedHashMap<String, IApplication>();

	public VHost(String name, String homePath)
	{
		this.name = name;
		this.homePath = homePath;
	}

	public String getName()
	{
		return name;
	}

	public String getHomePath()
	{
		return homePath;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public synchronized void addApplication(IApplication application)
	{
		applications.put(application.getName(), application);
	}

	public synchronized IApplication getApplication(String name)
	{
		return applications.get(name);
	}

	public synchronized List<IApplication> getApplications()
	{
		return new ArrayList<IApplication>(applications.values());
	}
}
