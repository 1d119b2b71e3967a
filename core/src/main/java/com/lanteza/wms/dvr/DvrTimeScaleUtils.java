/*
 * Converts playlist requests from wall clock time to DVR time, using the manifest's map from chunk
 * start UTC times to DVR times. Requests already in DVR time come back unchanged; otherwise a new
 * request carries the converted start and, if one was given, the converted end.
 */
package com.lanteza.wms.dvr;

import java.util.SortedMap;

public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(SortedMap<Long, Long> timeMap, DvrPlaylistRequest request)
	{
		if (request == null || request.getTimeScale() == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;
		DvrPlaylistRequest result = new DvrPlaylistRequest();
		result.setPlaylistStart(utcToDvrTime(timeMap, request.getPlaylistStart()));
		if (request.hasSpecifiedEnd())
			result.setPlaylistEnd(utcToDvrTime(timeMap, request.getPlaylistEnd()));
		return result;
	}

	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		return convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
	}

	private static long utcToDvrTime(SortedMap<Long, Long> timeMap, long utc)
	{
		if (timeMap == null || timeMap.isEmpty())
			return 0;
		// headMap(utc + 1) keeps keys up to and including utc, and the time since the nearest
		// earlier chunk start is added to that chunk's DVR time: with map {1000→0, 5000→4000}, utc
		// 6500 gives 4000 + 1500 = 5500. A time before the first key maps to the first chunk's DVR
		// time, and an empty map gives 0.
		SortedMap<Long, Long> head = timeMap.headMap(utc + 1);
		if (head.isEmpty())
			return timeMap.get(timeMap.firstKey());
		Long key = head.lastKey();
		return head.get(key) + (utc - key);
	}
}
