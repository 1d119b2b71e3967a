package com.lanteza.wms.medialist;

import java.util.ArrayList;
import java.util.List;

public class MediaListSegment
{
	private List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();

	public void addRendition(MediaListRendition rendition)
	{
		renditions.add(rendition);
	}

	public void removeRendition(MediaListRendition rendition)
	{
		renditions.remove(rendition);
	}

	public List<MediaListRendition> getRenditions()
	{
		return renditions;
	}
}
