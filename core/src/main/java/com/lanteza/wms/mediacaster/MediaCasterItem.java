package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.WMSProperties;

public class MediaCasterItem
{
	public static final String ID_SEPARATOR = "#";

	private String name;
	private WMSProperties properties = new WMSProperties();

	public MediaCasterItem(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	// the local name of a pulled stream: the stream name, with the packetizer and repeater it is pulled for
	public static String getIdString(String streamName, String packetizer, String repeater)
	{
		if ((packetizer == null || packetizer.length() == 0) && (repeater == null || repeater.length() == 0))
			return streamName;
		return streamName + ID_SEPARATOR + (packetizer == null ? "" : packetizer) + ID_SEPARATOR + (repeater == null ? "" : repeater);
	}

	// the stream name part of a local name made by getIdString
	public static IdString parseIdString(String idString)
	{
		int pos = idString.indexOf(ID_SEPARATOR);
		return new IdString(pos < 0 ? idString : idString.substring(0, pos));
	}

	public static class IdString
	{
		private String name;

		public IdString(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}
}
