/*
 * Holds one stream type's definition: its name, the class names of its stream, its live and VOD
 * players and its live receiver, and a properties set of its own.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.WMSProperties;

public class StreamItem
{
	private String name;
	private String streamClassName;
	private String livePlayClassName;
	private String vodPlayClassName;
	private String liveReceiverClassName;
	/**
	 * Created with each item, so getProperties never returns null and callers fill the set in
	 * place.
	 */
	private WMSProperties properties = new WMSProperties();

	/**
	 * Class names are kept as given; nothing here checks or loads them.
	 */
	public StreamItem(String name, String streamClassName, String livePlayClassName, String vodPlayClassName, String liveReceiverClassName)
	{
		this.name = name;
		this.streamClassName = streamClassName;
		this.livePlayClassName = livePlayClassName;
		this.vodPlayClassName = vodPlayClassName;
		this.liveReceiverClassName = liveReceiverClassName;
	}

	public String getName()
	{
		return name;
	}

	public String getStreamClassName()
	{
		return streamClassName;
	}

	public String getLivePlayClassName()
	{
		return livePlayClassName;
	}

	public String getVODPlayClassName()
	{
		return vodPlayClassName;
	}

	public String getLiveReceiverClassName()
	{
		return liveReceiverClassName;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
