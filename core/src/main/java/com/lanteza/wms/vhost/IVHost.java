package com.lanteza.wms.vhost;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.WMSProperties;

/**
 * A virtual host: its applications, content folder and shared services.
 */
public interface IVHost
{
	public String getName();

	public String getHomePath();

	public WMSProperties getProperties();

	public IApplication getApplication(String name);
}
