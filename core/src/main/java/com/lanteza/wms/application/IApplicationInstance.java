package com.lanteza.wms.application;

import com.lanteza.wms.vhost.IVHost;

/**
 * A running instance of an application: its streams, settings and event notifications.
 */
public interface IApplicationInstance
{
	public String getName();

	public IApplication getApplication();

	public IVHost getVHost();

	public WMSProperties getProperties();

	public String getContextStr();

	public String getStreamStoragePath();
}
