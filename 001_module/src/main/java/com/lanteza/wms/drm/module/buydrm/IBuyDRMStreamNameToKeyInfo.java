/*
 * Declares a pluggable mapping from a stream name, query string and Smooth Streaming session to a
 * BuyDRMKeyInfo, with init taking the application instance.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

public interface IBuyDRMStreamNameToKeyInfo
{
	void init(IApplicationInstance appInstance);	
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String queryString, HTTPStreamerSessionSmoothStreamer httpSession);	
}
