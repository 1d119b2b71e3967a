/*
 * Holds one application of a virtual host with its properties and its instances by name, creating
 * each instance on first request and shutting them all down together. Both methods lock the
 * application, so creation and shutdown do not interleave.
 */
package com.lanteza.wms.application;

import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.vhost.IVHost;

public class Application implements IApplication
{
	public static final String DEFAULT_APPINSTANCE_NAME = "default";

	private String name;
	private IVHost vhost;
	private WMSProperties properties = new WMSProperties();
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();

	public Application(IVHost vhost, String name)
	{
		this.vhost = vhost;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/** The named instance, created on first use; an empty or null name is the default instance. */
	public synchronized IApplicationInstance getAppInstance(String name)
	{
		if (name == null || name.length() == 0)
			name = DEFAULT_APPINSTANCE_NAME;
		IApplicationInstance appInstance = appInstances.get(name);
		if (appInstance == null)
		{
			appInstance = new ApplicationInstance(this, name);
			appInstances.put(name, appInstance);
		}
		return appInstance;
	}

	/** The application stops: each of its instances is shut down. */
	public synchronized void shutdown()
	{
		for (IApplicationInstance appInstance : appInstances.values())
			((ApplicationInstance)appInstance).shutdown();
		// After the map is cleared, a later getAppInstance creates a fresh instance.
		appInstances.clear();
	}
}
