/*
 * Keeps a named group made of a media list that is set from outside and a list of stream names
 * that grows under the object's lock.
 */
package com.lanteza.wms.stream;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.medialist.MediaList;

public class MediaStreamMapGroup
{
	private String name = null;
	private MediaList mediaList = null;
	/**
	 * Starts empty; add appends without checking, so the same name can appear more than once.
	 */
	private List<String> streamNames = new ArrayList<String>();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public synchronized void add(String streamName)
	{
		streamNames.add(streamName);
	}
}
