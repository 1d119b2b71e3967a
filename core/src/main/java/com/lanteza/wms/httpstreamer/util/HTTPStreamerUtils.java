/*
 * Static helpers for HTTP streaming: UTF-8 URL path encoding and decoding, random strings from a
 * secure generator, and parsing a simple key file into a name-to-value map. None of them throws on
 * bad input. Encoding problems return the input unchanged, and file errors return whatever was
 * read before the error.
 */
package com.lanteza.wms.httpstreamer.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerUtils
{
	/**
	 * 36 lowercase letters and digits.
	 */
	private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	/** Encodes a URL path part: like form encoding, but a space becomes %20. */
	public static String urlEncode(String str)
	{
		try
		{
			return URLEncoder.encode(str, "UTF-8").replace("+", "%20");
		}
		catch (UnsupportedEncodingException e)
		{
			return str;
		}
	}

	/** Decodes %xx escapes; a '+' stays a '+' (path decoding). */
	public static String urlDecode(String str)
	{
		try
		{
			// URLDecoder turns '+' into a space, so each '+' is first escaped to %2B and comes
			// back as '+'. A malformed escape such as "%zz" throws IllegalArgumentException, which
			// is caught so the string is returned unchanged.
			return URLDecoder.decode(str.replace("+", "%2B"), "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			return str;
		}
	}

	/**
	 * Each character is drawn uniformly and independently from the 36. A len of 0 gives "", and a
	 * negative len throws when the builder is created.
	 */
	public static String getRandomString(int len)
	{
		StringBuilder buf = new StringBuilder(len);
		for (int i = 0; i < len; i++)
			buf.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
		return buf.toString();
	}

	/** Reads a key file: one "name: value" or "name=value" a line; blank lines and lines starting with '#' are skipped. */
	public static Map<String, String> parseEncryptionKeyFile(File file)
	{
		Map<String, String> params = new HashMap<String, String>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				int colon = line.indexOf(':');
				int equals = line.indexOf('=');
				// Splits at whichever of ':' or '=' comes first: "key: a=b" gives the name "key"
				// and the value "a=b". The pos > 0 test drops lines with no separator or an empty
				// name, and a repeated name keeps its last value.
				int pos = colon < 0 ? equals : (equals < 0 ? colon : Math.min(colon, equals));
				if (pos > 0)
					params.put(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
			}
		}
		catch (IOException e)
		{
			// On a read error, the lines parsed before it stay in the returned map.
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error("parseEncryptionKeyFile[" + file + "]: " + e.toString());
		}
		return params;
	}
}
