/*
 * Keeps the DVR state of one HTTP session: the DVR manager id, the store version each stream is
 * pinned to, the playlist request, the alignment id and the first chunk index. The version map is
 * read and written only through synchronized methods, because several requests of one session may
 * touch it at once. The other fields are plain and unsynchronized.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.HashMap;
import java.util.Map;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;

public class DvrSessionInfo
{
	private String dvrManagerId;
	/**
	 * Stream name to store version; the adapter stores the first version a session plays, so later
	 * requests keep reading that same version.
	 */
	private Map<String, String> streamVersions = new HashMap<String, String>();
	private DvrPlaylistRequest playlistRequest = null;
	private String playlistAlignmentId = null;
	/**
	 * -1 until a caller sets it.
	 */
	private long firstChunkIndex = -1;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
	{
		this.dvrManagerId = dvrManagerId;
	}

	/**
	 * Copies the given versions into the session's own map, so later changes to the caller's map
	 * do not reach the session; a null map leaves it empty.
	 */
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamVersions, DvrPlaylistRequest playlistRequest, String playlistAlignmentId)
	{
		this(appInstance, dvrManagerId);
		if (streamVersions != null)
			this.streamVersions.putAll(streamVersions);
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public String getDvrManagerId()
	{
		return dvrManagerId;
	}

	public synchronized boolean hasStreamVersion(String streamName)
	{
		return streamVersions.containsKey(streamName);
	}

	/** The store version the session plays for a stream; with useStreamNameIfMissing, the stream name itself when none is mapped. */
	public synchronized String getStreamVersionName(String streamName, boolean useStreamNameIfMissing)
	{
		String version = streamVersions.get(streamName);
		if (version == null && useStreamNameIfMissing)
			version = streamName;
		return version;
	}

	/**
	 * Overwrites any version already mapped for the stream.
	 */
	public synchronized void putStreamVersionMapping(String streamName, String version)
	{
		streamVersions.put(streamName, version);
	}

	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	public String getPlaylistAlignmentId()
	{
		return playlistAlignmentId;
	}

	public void setPlaylistAlignmentId(String playlistAlignmentId)
	{
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public long getFirstChunkIndex()
	{
		return firstChunkIndex;
	}

	public void setFirstChunkIndex(long firstChunkIndex)
	{
		this.firstChunkIndex = firstChunkIndex;
	}
}
