/*
 * Holds the application-level settings for this streaming protocol: a flag for debugging fragment
 * request errors and the cache-control values for playlists and for media chunks. init lets the
 * base class set up first and then overrides each default from the application properties, keeping
 * the default when a key is absent; the getters and setters expose the values afterward.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase {
	
	private boolean sanjoseDebugFragmentRequestErrors = false;
	
	private String cacheControlPlaylist = FileChunk.getChars(31 * 39, "");
	private String cacheControlMediaChunk = Base64.insert("", 115 - 62);
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		// The base init must run first so that getProperties returns this application's
		// properties.
		super.init(appInstance, httpStreamerItem);
		
		WMSProperties properties = getProperties();
		
		sanjoseDebugFragmentRequestErrors = properties.getPropertyBoolean(FileChunk.getChars(-27 - 34, ""), sanjoseDebugFragmentRequestErrors);

		cacheControlPlaylist = properties.getPropertyStr(FileChunk.getChars(-45 - 18, ""), cacheControlPlaylist);
		cacheControlMediaChunk = properties.getPropertyStr(Base64.insert("", 7 - 25), cacheControlMediaChunk);
	}	
	
	public boolean isSanjoseDebugFragmentRequestErrors() {
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(
			boolean sanjoseDebugFragmentRequestErrors) {
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}
	
	public String getCacheControlPlaylist() {
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist) {
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk() {
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk) {
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
	
}
