/*
 * Converts between a URL query string and an ordered map of decoded names and values, decoding and
 * encoding each part as UTF-8 form data.
 */
package com.lanteza.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPUtils
{
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (queryStr == null)
			return params;
		// For example, "a=1&b&c=x%20y&&a=2" gives a="2" (kept at its first position), b=null and
		// c="x y". Empty pairs are skipped, and only the first '=' splits, so "k=a=b" has the
		// value "a=b".
		for (String pair : queryStr.split("&"))
		{
			if (pair.length() == 0)
				continue;
			int pos = pair.indexOf('=');
			String name = pos >= 0 ? pair.substring(0, pos) : pair;
			String value = pos >= 0 ? pair.substring(pos + 1) : null;
			params.put(decode(name), value == null ? null : decode(value));
		}
		return params;
	}

	public static String assembleQueryStr(Map<String, String> params)
	{
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			if (buf.length() > 0)
				buf.append('&');
			buf.append(encode(entry.getKey()));
			// A null value is written as the bare name, which is how splitQueryStr reads it back.
			if (entry.getValue() != null)
				buf.append('=').append(encode(entry.getValue()));
		}
		return buf.toString();
	}

	private static String decode(String str)
	{
		try
		{
			return URLDecoder.decode(str, "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			return str;
		}
	}

	private static String encode(String str)
	{
		try
		{
			return URLEncoder.encode(str, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return str;
		}
	}
}
