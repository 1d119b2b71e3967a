/*
 * Describes one configured HTTP streamer: its name, adapter and context classes, packetizer and
 * repeater names, path suffixes and properties. fromSettings reads all of this from flat settings
 * keyed by "httpStreamer.<name>.".
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.lanteza.wms.application.WMSProperties;

public class HTTPStreamerItem
{
	private String name;
	private String adapterClass;
	private String appContextClass;
	private String liveStreamPacketizer = null;
	private String dvrPacketizer = null;
	private String liveStreamRepeater = null;
	private String dvrRepeater = null;
	private List<String> pathSuffixes = new ArrayList<String>();
	private WMSProperties properties = new WMSProperties();

	public HTTPStreamerItem(String name, String adapterClass, String appContextClass)
	{
		this.name = name;
		this.adapterClass = adapterClass;
		this.appContextClass = appContextClass;
	}

	/** The HTTP streamers the settings list under httpStreamers, in order. */
	public static List<HTTPStreamerItem> fromSettings(Properties settings)
	{
		List<HTTPStreamerItem> items = new ArrayList<HTTPStreamerItem>();
		// Comma-separated names; a missing key or blank entries yield no items, and a name listed
		// twice yields two items.
		for (String name : settings.getProperty("httpStreamers", "").split(","))
		{
			name = name.trim();
			if (name.length() == 0)
				continue;
			// For streamer hls, keys look like "httpStreamer.hls.class".
			String prefix = "httpStreamer." + name + ".";
			// A missing or blank class setting leaves the class name null.
			HTTPStreamerItem item = new HTTPStreamerItem(name, setting(settings, prefix + "class"), setting(settings, prefix + "appContextClass"));
			item.liveStreamPacketizer = setting(settings, prefix + "liveStreamPacketizer");
			item.dvrPacketizer = setting(settings, prefix + "dvrPacketizer");
			item.liveStreamRepeater = setting(settings, prefix + "liveStreamRepeater");
			item.dvrRepeater = setting(settings, prefix + "dvrRepeater");
			// Comma-separated suffixes, each trimmed, with blanks dropped.
			String suffixes = setting(settings, prefix + "pathSuffixes");
			if (suffixes != null)
			{
				for (String suffix : suffixes.split(","))
				{
					if (suffix.trim().length() > 0)
						item.pathSuffixes.add(suffix.trim());
				}
			}
			for (String key : settings.stringPropertyNames())
			{
				// "httpStreamer.hls.property.chunkSize" becomes property chunkSize: the prefix
				// plus the 9 characters of "property." are cut off, and the value is trimmed.
				if (key.startsWith(prefix + "property."))
					item.properties.setProperty(key.substring(prefix.length() + 9), settings.getProperty(key).trim());
			}
			items.add(item);
		}
		return items;
	}

	private static String setting(Properties settings, String key)
	{
		String value = settings.getProperty(key);
		// Blank values count as unset, and the others are trimmed.
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}

	public String getName()
	{
		return name;
	}

	public String getAdapterClass()
	{
		return adapterClass;
	}

	public String getAppContextClass()
	{
		return appContextClass;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public String getDvrPacketizer()
	{
		return dvrPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public List<String> getPathSuffixes()
	{
		return pathSuffixes;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
