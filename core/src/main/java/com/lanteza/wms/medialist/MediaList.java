package com.lanteza.wms.medialist;

import java.util.ArrayList;
import java.util.List;

public class MediaList
{
	private String name = null;
	private List<MediaListSegment> segments = new ArrayList<MediaListSegment>();

	public void reset()
	{
		segments.clear();
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void addSegment(MediaListSegment segment)
	{
		segments.add(segment);
	}

	/** The first segment, or null if the list is empty. */
	public MediaListSegment getFirstSegment()
	{
		return segments.isEmpty() ? null : segments.get(0);
	}
}
