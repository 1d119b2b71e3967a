/*
 * Keeps packetizer definitions by name in insertion order, filled from settings; a later
 * definition with the same name replaces the earlier one and keeps its place in the order.
 */
package com.lanteza.wms.stream.livepacketizer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> items = new LinkedHashMap<String, LiveStreamPacketizerItem>();

	// the definitions the settings list under liveStreamPacketizers: liveStreamPacketizer.<name>.class and .property.<X>
	public void addFromSettings(Properties settings)
	{
		// A missing liveStreamPacketizers key gives an empty string and so no definitions; blank
		// names between commas are skipped.
		for (String name : settings.getProperty("liveStreamPacketizers", "").split(","))
		{
			name = name.trim();
			if (name.length() == 0)
				continue;
			String prefix = "liveStreamPacketizer." + name + ".";
			// A missing class key gives an empty string, not null.
			LiveStreamPacketizerItem item = new LiveStreamPacketizerItem(name, settings.getProperty(prefix + "class", "").trim());
			for (String key : settings.stringPropertyNames())
			{
				// The 9 is the length of "property.", so with the name hls the key
				// liveStreamPacketizer.hls.property.chunkSize becomes chunkSize; values are
				// trimmed.
				if (key.startsWith(prefix + "property."))
					item.getProperties().setProperty(key.substring(prefix.length() + 9), settings.getProperty(key).trim());
			}
			addLiveStreamPacketizerDef(item);
		}
	}

	public synchronized void addLiveStreamPacketizerDef(LiveStreamPacketizerItem item)
	{
		items.put(item.getName(), item);
	}

	public synchronized LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return name == null ? null : items.get(name);
	}
}
