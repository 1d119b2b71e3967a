package com.lanteza.wms.mediacaster;

import java.util.LinkedHashMap;
import java.util.Map;

public class MediaCasterList
{
	public static final String DEFAULT_MEDIACASTER_TYPE = "default";

	private Map<String, MediaCasterItem> mediaCasterDefs = new LinkedHashMap<String, MediaCasterItem>();

	public synchronized void addMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		mediaCasterDefs.put(mediaCasterDef.getName(), mediaCasterDef);
	}

	public synchronized MediaCasterItem getMediaCasterDef(String name)
	{
		return mediaCasterDefs.get(name == null || name.length() == 0 ? DEFAULT_MEDIACASTER_TYPE : name);
	}
}
