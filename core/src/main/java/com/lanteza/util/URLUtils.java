package com.lanteza.util;

import java.io.File;
import java.net.URLEncoder;

// URL helpers: a file path as a file URL, query parameters appended to a URL, a value encoded for a query
public class URLUtils
{
	public static String pathToFileURL(String path)
	{
		return new File(path).toURI().toString();
	}

	public static String appendParamsToUrl(String url, String params)
	{
		if (params == null || params.length() == 0)
			return url;
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + params;
	}

	public static String encodeValue(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (Exception e)
		{
			return value;
		}
	}
}
