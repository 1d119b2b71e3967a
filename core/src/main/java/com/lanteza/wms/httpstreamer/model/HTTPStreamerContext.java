/*
 * Shared HTTP streamer state of a virtual host: the session table and one random content key per
 * stream of each application instance.
 */
package com.lanteza.wms.httpstreamer.model;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;

public class HTTPStreamerContext
{
	public static final int ENCKEY_LENGTH = 16;

	private HTTPStreamerSessions sessions = new HTTPStreamerSessions();
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	/**
	 * SecureRandom, so content keys come from a cryptographic generator.
	 */
	private SecureRandom random = new SecureRandom();

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	/** The AES-128 content key of a stream of an application instance: made at random on first use, then kept. */
	public synchronized byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		// Keyed by instance context and stream, e.g. "live/inst1/s1", so the same stream name in
		// two instances gets two keys.
		String key = appInstance.getContextStr() + "/" + streamName;
		byte[] encKey = encKeys.get(key);
		// The method is synchronized, so concurrent first requests for one stream share a single
		// key.
		if (encKey == null)
		{
			encKey = new byte[ENCKEY_LENGTH];
			random.nextBytes(encKey);
			encKeys.put(key, encKey);
		}
		return encKey;
	}
}
