/*
 * Reference-counts edge pulls. A static map shared by all locks holds one MediaCasterStream per
 * instance context and local stream name. The stream starts on the first hold and stops when the
 * last hold is released. Each lock remembers the keys it took, so unlockRepeaterStreams releases
 * exactly those.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStream;

public class HTTPStreamerMediaCasterStreamLock
{
	/**
	 * Static, so two adapters pulling the same stream share one media caster.
	 */
	private static Map<String, PulledStream> pulledStreams = new HashMap<String, PulledStream>();

	private List<String> lockedKeys = new ArrayList<String>();

	private static class PulledStream
	{
		MediaCasterStream mediaCaster;
		/**
		 * Number of outstanding holds across all locks.
		 */
		int holds = 0;
	}

	/** Holds the stream pulled; false if the repeater names no media caster type. */
	public boolean lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String packetizerName, String repeaterName, String label)
	{
		MediaCasterItem mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(repeaterName);
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMediaCasterStreamLock.class).warn("lockRepeaterStreams[" + label + "]: no media caster type: " + repeaterName);
			return false;
		}
		// Same local name as the adapter builds from the stream, packetizer and repeater names.
		String localName = MediaCasterItem.getIdString(streamName, packetizerName, repeaterName);
		String key = appInstance.getContextStr() + "/" + localName;
		synchronized (pulledStreams)
		{
			PulledStream pulled = pulledStreams.get(key);
			if (pulled == null)
			{
				pulled = new PulledStream();
				// Created and started inside the map lock, so concurrent callers can never start
				// two casters for one key.
				pulled.mediaCaster = new MediaCasterStream(appInstance, mediaCasterDef, streamName, localName);
				pulled.mediaCaster.start();
				pulledStreams.put(key, pulled);
			}
			pulled.holds++;
		}
		synchronized (lockedKeys)
		{
			// A key locked twice is listed twice and later released twice.
			lockedKeys.add(key);
		}
		return true;
	}

	/** Releases every hold this lock took. */
	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		List<String> keys;
		synchronized (lockedKeys)
		{
			// Copies and clears under the lock, so a second unlock releases nothing again.
			keys = new ArrayList<String>(lockedKeys);
			lockedKeys.clear();
		}
		for (String key : keys)
		{
			MediaCasterStream stopStream = null;
			synchronized (pulledStreams)
			{
				PulledStream pulled = pulledStreams.get(key);
				// Decrements once per listed key; when the count reaches zero the entry is
				// removed.
				if (pulled != null && --pulled.holds <= 0)
				{
					pulledStreams.remove(key);
					stopStream = pulled.mediaCaster;
				}
			}
			if (stopStream != null)
				stopStream.stop();
		}
	}
}
