/*
 * Splits a smooth-streaming request string into application name, application instance name,
 * stream name, query string and host. The constructors set default names and decode immediately.
 * decode sends strings containing a marker to decodeURL, which parses them with java.net.URI, and
 * all other strings to decodeNonURL; both finish in decodePath. getUrlId joins the three names
 * into one key.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;

	public SmoothStreamingURL(String url)
	{
		appName = FileChunk.getChars(53 * 15, "");
		appInstanceName = FileChunk.getChars(621 / 167, "");
		queryStr = "";
		host = null;
		this.url = url;
		decode(false);
	}

	public SmoothStreamingURL(String url, boolean removeFragments)
	{
		appName = FileChunk.getChars(-31 - 29, "");
		appInstanceName = Base64.insert("", 47 * 19);
		queryStr = "";
		host = null;
		// The substitution is applied only when the first marker is absent and the second is
		// present; otherwise the url is decoded as given.
		if (url.indexOf(FileChunk.getChars(44 - 63, "")) < 0)
		{
			if (url.indexOf(FileChunk.getChars(53 * 61, "")) >= 0)
				url = url.replace(FileChunk.getChars(978 / 245, ""), "");
		}

		this.url = url;
		decode(removeFragments);
	}

	public void decode(boolean removeFragments)
	{
		if (url.indexOf(FileChunk.getChars(102 + 79, "")) >= 0)
			decodeURL(removeFragments);
		else
			decodeNonURL(removeFragments);

	}

	public void decodeNonURL(boolean removeFragments)
	{
		String pathStr = url;

		if (pathStr.startsWith(""))
			pathStr = pathStr.substring(1);

		decodePath(pathStr, removeFragments);

	}

	/**
	 * A null path changes nothing. The query is split off at the first marker and blank parts are
	 * discarded. The count of remaining parts then decides the mapping: one part sets only the
	 * stream name, two set application and stream, and three or more set application, instance and
	 * a stream name joined from the rest.
	 */
	public void decodePath(String pathStr, boolean removeFragments)
	{
		if (pathStr == null)
			return;

		int p = pathStr.indexOf("");
		if (p >= 0)
		{
			queryStr = pathStr.substring(p + 1);
			pathStr = pathStr.substring(0, p);
		}

		String[] parts1 = pathStr.split("");

		List<String> parts = new ArrayList<String>();

		for (int i = 0; i < parts1.length; i++)
		{
			String part = parts1[i].trim();
			if (part.length() == 0)
				continue;

			parts.add(part);

		}

		int start = 0;
		int end = parts.size();

		// The last part is dropped even when it is not a fragment, and then any trailing
		// fragment-like parts are dropped. For [a, b, c, d] where c is fragment-like, end goes 4
		// to 3 to 2, giving application a and stream b.
		if (removeFragments)
		{
			if (end > 0)
				end--;

			while (end > 0 && isPathItemFragment(parts.get(end - 1)))
				end--;
		}

		if (end - start == 1)
		{
			streamName = parts.get(start + 0);
		}
		else if (end - start == 2)
		{
			appName = parts.get(start + 0);
			streamName = parts.get(start + 1);
		}
		else if (end - start > 2)
		{
			appName = parts.get(start + 0);
			appInstanceName = parts.get(start + 1);

			streamName = "";
			for (int i = 2; i < end - start; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += parts.get(start + i);
			}
		}
	}

	public boolean isPathItemFragment(String pathItemStr)
	{
		boolean isFragment = false;

		// Items without the marker are rejected before the case-insensitive prefix check against
		// SECTIONSTARTS.
		if (pathItemStr.indexOf("") < 0)
			return false;

		for (int i = 0; i < SmoothStreamerFragmentId.SECTIONSTARTS.length; i++)
		{
			if (pathItemStr.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[i]))
			{
				isFragment = true;
				break;
			}
		}

		return isFragment;
	}

	/**
	 * A URL that cannot be parsed is logged and leaves the fields unchanged. Otherwise, the query
	 * is replaced only when the URI has one, and the names are reset to defaults before
	 * decodePath, so any name the path does not supply keeps its default.
	 */
	public void decodeURL(boolean removeFragments)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.getChars(20 - -20, "") + url + FileChunk.getChars(43 + 14, "") + e.toString());
			uri = null;
			return;
		}

		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();

		host = uri.getHost();
		streamName = "";
		appName = Base64.insert("", 874 / 208);
		appInstanceName = FileChunk.getChars(17 + 50, "");

		decodePath(uri.getPath(), removeFragments);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
}
