/*
 * Plays a live stream to one subscriber by forwarding every call, unchanged, to an ILivePlayer
 * chosen when init runs. init must come first. It stores the parent stream, then builds the player
 * from the livePlayerClass property of the parent's stream type, falling back to LivePlayer.
 * Finally it initialises that player with the same parent and stream map. All later play, seek,
 * pause, buffer, switch and close calls go straight to that one player.
 */
package com.lanteza.wms.stream.live;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamLivePlay implements IMediaStreamPlay
{
	protected IMediaStream parent = null;
	protected ILivePlayer livePlayer = null;

	/**
	 * parent is assigned before createLivePlayer runs because that method reads the parent's
	 * stream type.
	 */
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		livePlayer = createLivePlayer(streams);
		livePlayer.init(parent, streams);
	}

	protected ILivePlayer createLivePlayer(MediaStreamMap streams)
	{
		// A stream type with no definition, or a definition without the livePlayerClass property,
		// leaves className null and goes straight to the default player.
		StreamItem streamDef = streams.getVHost().getStreamTypes().getStreamDef(parent.getStreamType());
		String className = streamDef == null ? null : streamDef.getProperties().getPropertyStr("livePlayerClass");
		if (className != null)
		{
			try
			{
				// The named class must have a usable no-argument constructor and implement
				// ILivePlayer. Any failure, including a failed cast, is caught here and logged,
				// and then the default player is built instead.
				return (ILivePlayer)Class.forName(className).getDeclaredConstructor().newInstance();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).error("Cannot create live player " + className + ": " + e.toString());
			}
		}
		// The default player is handed this wrapper, not the parent stream.
		return new LivePlayer(this);
	}

	public IMediaStream getParent()
	{
		return parent;
	}

	// a new play request starts at the live edge of the named stream
	public void setName(String name, String query, String streamExt, String source, double playStart, double playLen, int playReset)
	{
		livePlayer.setName(name, query, streamExt, source, playStart, playLen, playReset);
		// The full reset comes after setName, so it runs with the new name and play range already
		// stored in the player.
		livePlayer.reset(true);
	}

	// a play that finds no stream of its name is answered (once) with stream-not-found
	public void startPlay()
	{
		livePlayer.startPlay();
		// Right after the player starts, one play pass is made at once rather than waiting for the
		// next call.
		play();
	}

	public boolean play()
	{
		return livePlayer.play();
	}

	public boolean play(IMediaStream stream)
	{
		return livePlayer.play(stream);
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		return livePlayer.play(out, audioObj, videoObj, dataObj, counters);
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters)
	{
		return livePlayer.play(stream, out, audioObj, videoObj, dataObj, counters);
	}

	public void seek(long timecode)
	{
		// The player's seek takes an int, so the long timecode is narrowed by the cast, and values
		// outside the int range wrap.
		livePlayer.seek((int)timecode);
	}

	public void pause(int pauseLocation, long timecode)
	{
		livePlayer.pause(pauseLocation, timecode);
	}

	public void setBufferTime(int bufferTime)
	{
		livePlayer.setBufferTime(bufferTime);
	}

	public void switchPlay()
	{
		livePlayer.switchPlay();
	}

	public void close()
	{
		livePlayer.close();
	}
}
