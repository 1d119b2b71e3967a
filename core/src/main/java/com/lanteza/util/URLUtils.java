package com.lanteza.util;

import java.io.File;
import java.net.URLEncoder;

public class URLUtils
{
	public static String pathToFileURL(String path)
	{
		// toURI() resolves a relative path against the working directory.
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
