/*
 * Gives an application's name, vhost, settings and its named instances.
 */
package com.lanteza.wms.application;

import com.lanteza.wms.vhost.IVHost;

public interface IApplication
{
	public String getName();

	public IVHost getVHost();

	public WMSProperties getProperties();

	public IApplicationInstance getAppInstance(String name);
}
