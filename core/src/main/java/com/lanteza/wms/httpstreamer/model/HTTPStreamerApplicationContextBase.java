/*
 * Holds the state of one HTTP streamer inside one application instance. init binds the instance
 * and merges properties: the item's first, then the instance's HTTP streamer properties, which win
 * on equal keys. It then reads the streamDomainProtection flag, which defaults to false.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();
	protected boolean streamDomainProtectionActive = false;

	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		this.appInstance = appInstance;
		properties.putAll(item.getProperties());
		properties.putAll(appInstance.getHTTPStreamerProperties());
		// Read after both merges, so the instance's setting overrides the item's.
		streamDomainProtectionActive = properties.getPropertyBoolean("streamDomainProtection", false);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}

	public String getStreamTypeStr()
	{
		return appInstance.getStreamType();
	}
}
