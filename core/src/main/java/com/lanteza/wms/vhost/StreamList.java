/*
 * Keeps stream type definitions by name, in the order they were added, and falls back to the
 * "default" type for a null or unknown name.
 */
package com.lanteza.wms.vhost;

import java.util.LinkedHashMap;
import java.util.Map;

public class StreamList
{
	public static final String DEFAULT_STREAM_TYPE = "default";

	private Map<String, StreamItem> streamDefs = new LinkedHashMap<String, StreamItem>();

	public synchronized void addStreamDef(StreamItem streamDef)
	{
		// A definition whose name is already present replaces the earlier one.
		streamDefs.put(streamDef.getName(), streamDef);
	}

	public synchronized StreamItem getStreamDef(String name)
	{
		StreamItem streamDef = name == null ? null : streamDefs.get(name);
		if (streamDef == null)
			streamDef = streamDefs.get(DEFAULT_STREAM_TYPE);
		return streamDef;
	}
}
