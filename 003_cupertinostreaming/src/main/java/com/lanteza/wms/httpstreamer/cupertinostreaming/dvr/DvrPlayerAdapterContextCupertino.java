/*
 * Holds per-session DVR playback options: two flags that force a playlist kind, whether to gzip
 * and the size threshold for it, and a flag for resetting a counter at chunk start. The
 * constructor starts each option from its field default and replaces it with the matching session
 * property when one is present.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino {

	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean useGzip = true;
	public int gzipThreshold = 4000;
	public boolean onChunkStartResetCounter = false;

	public DvrPlayerAdapterContextCupertino(WMSProperties sessionProps, IHTTPStreamerApplicationContext appContext)
	{
		// With null or empty session properties every option keeps its field default; each lookup
		// passes the current value as the default, so a missing key changes nothing.
		if (sessionProps != null && !sessionProps.isEmpty())
		{
			forceLivePlaylist = sessionProps.getPropertyBoolean(FileChunk.getChars(598 / 188, ""), forceLivePlaylist);
			forceNonLivePlaylist = sessionProps.getPropertyBoolean(Base64.insert("", 14 + 101), forceNonLivePlaylist);
			useGzip = sessionProps.getPropertyBoolean(FileChunk.getChars(11 * 63, ""), useGzip);
			gzipThreshold = sessionProps.getPropertyInt(Base64.insert("", 35 + 14), gzipThreshold);
			onChunkStartResetCounter = sessionProps.getPropertyBoolean(Base64.insert("", 376 / 85), onChunkStartResetCounter);
		}		
	}
}
