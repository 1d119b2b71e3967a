package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

public class MediaCasterStreamMap
{
	private IApplicationInstance appInstance;
	private Map<String, MediaCasterStream> mediaCasters = new HashMap<String, MediaCasterStream>();

	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public synchronized void registerPlayer(IMediaStreamPlay player, MediaCasterItem mediaCasterDef)
	{
		IMediaStream parent = player.getParent();
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error("No media caster type for: " + parent.getName());
			return;
		}
		String localName = MediaCasterItem.getIdString(parent.getName(), parent.getLiveStreamPacketizer(), parent.getLiveStreamRepeater());
		MediaCasterStream mediaCaster = mediaCasters.get(localName);
		if (mediaCaster == null)
		{
			mediaCaster = new MediaCasterStream(appInstance, mediaCasterDef, parent.getName(), localName);
			mediaCasters.put(localName, mediaCaster);
			mediaCaster.start();
		}
		mediaCaster.addPlayer(player);
	}

	public synchronized void unregisterPlayer(IMediaStreamPlay player, MediaCasterItem mediaCasterDef)
	{
		Iterator<MediaCasterStream> iter = mediaCasters.values().iterator();
		while (iter.hasNext())
		{
			MediaCasterStream mediaCaster = iter.next();
			if (mediaCaster.removePlayer(player) == 0)
			{
				iter.remove();
				mediaCaster.stop();
			}
		}
	}
}
