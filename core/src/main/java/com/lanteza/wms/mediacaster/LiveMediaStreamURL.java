package com.lanteza.wms.mediacaster;

import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL
{
	private String scheme = "";
	private String host = "";
	private int port = -1;
	private String application = "";
	private String appInstance = "";
	private String streamName = "";

	// null when one of the addresses is not an address
	public static LiveMediaStreamURL[] decodeURL(String urls, boolean hasStreamName)
	{
		List<LiveMediaStreamURL> ret = new ArrayList<LiveMediaStreamURL>();
		for (String url : urls.split("\\|"))
		{
			url = url.trim();
			if (url.length() == 0)
				continue;
			LiveMediaStreamURL decoded = decode(url, hasStreamName);
			if (decoded == null)
				return null;
			ret.add(decoded);
		}
		return ret.toArray(new LiveMediaStreamURL[ret.size()]);
	}

	// the stream name of one address with a stream name, null when it is not one
	public static String decodeURLToStreamName(String url)
	{
		LiveMediaStreamURL decoded = decode(url, true);
		return decoded == null ? null : decoded.streamName;
	}

	private static LiveMediaStreamURL decode(String url, boolean hasStreamName)
	{
		int pos = url.indexOf("://");
		if (pos <= 0)
			return null;
		LiveMediaStreamURL ret = new LiveMediaStreamURL();
		ret.scheme = url.substring(0, pos);
		String rest = url.substring(pos + 3);
		int slash = rest.indexOf('/');
		String hostPort = slash < 0 ? rest : rest.substring(0, slash);
		String[] path = slash < 0 ? new String[0] : rest.substring(slash + 1).split("/", hasStreamName ? 3 : -1);

		int colon = hostPort.lastIndexOf(':');
		ret.host = colon < 0 ? hostPort : hostPort.substring(0, colon);
		if (colon >= 0)
		{
			try
			{
				ret.port = Integer.parseInt(hostPort.substring(colon + 1));
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		if (ret.host.length() == 0 || path.length == 0 || path[0].length() == 0)
			return null;

		ret.application = path[0];
		if (hasStreamName)
		{
			if (path.length < 2)
				return null;
			ret.appInstance = path.length > 2 ? path[1] : "";
			ret.streamName = path[path.length - 1];
		}
		else
		{
			if (path.length > 2)
				return null;
			ret.appInstance = path.length > 1 ? path[1] : "";
		}
		return ret;
	}

	public String getApplication()
	{
		return application;
	}

	public void setApplication(String application)
	{
		this.application = application;
	}

	public String getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(scheme).append("://").append(host);
		if (port >= 0)
			sb.append(':').append(port);
		sb.append('/').append(application);
		if (appInstance.length() > 0)
			sb.append('/').append(appInstance);
		if (streamName.length() > 0)
			sb.append('/').append(streamName);
		return sb.toString();
	}
}
