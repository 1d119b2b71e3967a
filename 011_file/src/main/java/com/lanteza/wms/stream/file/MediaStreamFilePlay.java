/*
 * Plays a playlist of file streams for one parent media stream by handing every call to a
 * PlaylistPlayer. setName builds the playlist node by node and creates the player on the first
 * call, so it must come before startPlay; the other calls do nothing until a player exists.
 * Playlist changes are made while holding the parent's lock.
 */
package com.lanteza.wms.stream.file;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamFilePlay implements IMediaStreamPlay
{
	private IMediaStream parent = null;
	private Playlist playlist = new Playlist();
	private PlaylistPlayer playlistPlayer = null;
	private boolean throttled = true;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		// The stream property "throttled" overrides the default of true.
		this.throttled = parent.getProperties().getPropertyBoolean("throttled", throttled);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	// paced to real time plus the buffer time (true), or written ahead at a fixed rate
	public boolean isThrottled()
	{
		return throttled;
	}

	// reset 1 or 3 starts a new playlist with this item, 0 or 2 adds it to the playlist
	public void setName(String name, String query, String streamExt, String source, double playStart, double playLen, int playReset)
	{
		PlaylistNode node = new PlaylistNode();
		node.setName(name);
		node.setQueryStr(query == null ? "" : query);
		node.setStreamExt(streamExt);
		node.setPlayStart(playStart);
		node.setPlayLen(playLen);
		node.setPlayReset(playReset);

		synchronized (parent)
		{
			// Bit 1 of playReset, or the lack of a player, clears the list; e.g. reset 2 has bit 1
			// clear and appends, while reset 3 clears.
			boolean newPlaylist = (playReset & 1) != 0 || playlistPlayer == null;
			if (newPlaylist)
				playlist.clear();
			playlist.add(node);
			if (playlistPlayer == null)
				playlistPlayer = new PlaylistPlayer(playlist, parent);
			else
				playlistPlayer.reset(newPlaylist);
		}
	}

	public void startPlay()
	{
		// Does not check for a player, so it needs an earlier setName.
		playlistPlayer.startPlay();
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		// Returns 0 until setName has created a player.
		if (playlistPlayer == null)
			return 0;
		return playlistPlayer.play(parent, out, audioObj, videoObj, dataObj, counters);
	}

	public void seek(long timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.seek(timecode);
	}

	public void pause(int pauseLocation, long timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.pause(pauseLocation, timecode);
	}

	public void setBufferTime(int bufferTime)
	{
		if (playlistPlayer != null)
			playlistPlayer.setBufferTime(bufferTime);
	}

	public void switchPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.switchPlay();
	}

	public void close()
	{
		if (playlistPlayer != null)
			playlistPlayer.shutdown();
	}
}
