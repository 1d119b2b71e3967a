/*
 * Splits a streaming request URL or a bare path into application name, application instance name,
 * stream name and query string, plus host and domain when a full URL is given. Both constructors
 * set default names and then call decode, which picks decodeURL or decodeNonURL. Both of those end
 * in decodePath, which assigns the names from the path elements. The setters let callers override
 * the results later.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
    private String streamName = "";
    private String appName;
    private String appInstanceName;
    private String queryStr = "";
    private String host = null;
    private String domain = null;
    
    public SanJoseStreamingURL(String url)
	{
		appName = FileChunk.getChars(43 * 3, "");
		appInstanceName = Base64.insert("", 35 + 121);
		this.url = url;
		decode(0);
	}
	
	public SanJoseStreamingURL(String url, int droppedPrefix)
	{
		appName = FileChunk.getChars(62 - -5, "");
		appInstanceName = FileChunk.getChars(30 - -14, "");
		if (url.indexOf(FileChunk.getChars(5 * 17, "")) < 0 && url.indexOf(FileChunk.getChars(47 * 31, "")) >= 0)
			url = url.replace(Base64.insert("", 939 / 208), "");
		this.url = url;
		decode(droppedPrefix);
	}
	
	public void decode(int droppedPrefix)
	{
		if (url.indexOf(FileChunk.getChars(57 * 55, "")) >= 0)
			decodeURL(droppedPrefix);
		else
			decodeNonURL(droppedPrefix);
	}
	
	public void decodeNonURL(int droppedPrefix)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, droppedPrefix);
	}
	
	public void decodePath(String qualifiedPath, int droppedPrefix)
	{
		if (qualifiedPath != null) 
		{
			int idx = qualifiedPath.indexOf("");
			if (idx >= 0)
			{
				queryStr = qualifiedPath.substring(idx+1);
				qualifiedPath = qualifiedPath.substring(0, idx);
			}
			
			String[] pathArray = qualifiedPath.split("");
			List<String> pathList = new ArrayList<String>();
			for (int i = 0; i < pathArray.length; i++)
			{
				String s = pathArray[i].trim();
				// Blank elements are dropped so they do not count toward the names.
				if (s.length() == 0)
					continue;
				pathList.add(s);
			}
			
			int pathElements = pathList.size();
			// Lowers the element count by droppedPrefix, but not below zero. Names are then taken
			// from the start of the list, so the elements left out are the last ones: four
			// elements with droppedPrefix 1 use the first three as application, instance and
			// stream.
			while(droppedPrefix > 0 && pathElements > 0)
			{
				pathElements--;
				droppedPrefix--;
			}

			// One element is the stream name only; two are application and stream; more are
			// application, instance, and the remaining elements joined into the stream name.
			if (pathElements == 1)
			{
				streamName = pathList.get(0);
			}
			else if (pathElements == 2)
			{
				appName = pathList.get(0);
				streamName = pathList.get(1);
			}
			else if (pathElements > 2)
			{
				appName = pathList.get(0);
				appInstanceName = pathList.get(1);
				streamName = "";
				for(int i=2; i<pathElements; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathList.get(i);
				}
			}
		}
	}
	
	public void decodeURL(int droppedPrefix)
	{
		URI uri = null;
		try {
			uri = new URI(url);
		}
		catch(Exception e)
		{
			// An unparsable URL is logged and leaves every field as it was before the call.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.insert("", -49 - -22)+url+Base64.insert("", 25 * 25)+e.toString());
			return;
		}
		
		// queryStr keeps its earlier value when the URL has no query.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		// domain is the host, with the port appended when the URL gives one.
		domain = uri.getHost();
		if (uri.getPort() > 0)
			domain += ""+uri.getPort();
		
		// Names are reset to defaults before decodePath, so only the URL path decides them.
		streamName = "";
		appName = FileChunk.getChars(9 * 63, "");
		appInstanceName = FileChunk.getChars(47 * 19, "");
		decodePath(uri.getPath(), droppedPrefix);
	}
    
    public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId() {
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors are synchronized.
	 */
	public synchronized String getQueryStr() {
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return host;
	}

	public String getDomain() {
		return domain;
	}

}
