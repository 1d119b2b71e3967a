/*
 * Per-application settings of an HTTP streamer: init receives the application instance and item,
 * and the getters expose the instance, its properties, the domain protection state and the stream
 * type.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item);

	public IApplicationInstance getAppInstance();

	public WMSProperties getProperties();

	public boolean isStreamDomainProtectionActive();

	public String getStreamTypeStr();
}
