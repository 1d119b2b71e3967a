package com.lanteza.wms.module;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

public class ModuleCore
{
	public static final String DEFAULT_STREAM_EXT = "flv";
	public static final String DEFAULT_PLAYER_CLASS = "com.lanteza.wms.stream.file.MediaStreamFilePlay";

	public static MediaStream createStream(Client client)
	{
		MediaStream stream = client.getAppInstance().getStreams().createStream(client);
		client.addStream(stream);
		return stream;
	}

	// play(name, start, len, reset) with start and len in seconds (len < 0: to the end); reset 0 appends to the playlist
	public static void play(MediaStream stream, String name, double start, double len, int reset)
	{
		String query = "";
		int q = name.indexOf('?');
		if (q >= 0)
		{
			query = name.substring(q + 1);
			name = name.substring(0, q);
		}
		String[] decoded = ModuleUtils.decodeStreamExtension(name, DEFAULT_STREAM_EXT);

		IMediaStreamPlay player = stream.getPlayer();
		if (player == null)
		{
			String className = stream.getProperties().getPropertyStr("playerClass", stream.getStreams().getPlayerClassName(stream.getStreamType(), decoded[0], DEFAULT_PLAYER_CLASS));
			try
			{
				player = (IMediaStreamPlay)Class.forName(className).getDeclaredConstructor().newInstance();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error("Cannot create player " + className + ": " + e.toString());
				return;
			}
			player.init(stream, stream.getStreams());
			stream.setPlayer(player);
		}

		// a file play of a type no media reader serves: the answer to a missing file
		if (player.getClass().getName().equals(DEFAULT_PLAYER_CLASS) && !stream.getStreams().getVHost().getMediaReaders().containsKey(decoded[1].toLowerCase()))
		{
			stream.sendStreamNotFound(decoded[0]);
			return;
		}

		stream.setName(decoded[0]);
		stream.setExt(decoded[1]);
		player.setName(decoded[0], query, decoded[1], null, start > 0 ? start * 1000 : 0, len < 0 ? -1 : len * 1000, reset);
		player.setBufferTime(stream.getBufferTime());
		stream.setOpen(true);
		stream.setIsPlaying(true);
		player.startPlay();
	}

	public static void seek(MediaStream stream, long timecode)
	{
		if (stream.getPlayer() != null)
			stream.getPlayer().seek(timecode);
	}

	public static void pause(MediaStream stream, boolean pause, long timecode)
	{
		if (stream.getPlayer() != null)
			stream.getPlayer().pause(pause ? 1 : 0, timecode);
	}

	public static void setBufferLength(MediaStream stream, int bufferTime)
	{
		stream.setBufferTime(bufferTime);
		if (stream.getPlayer() != null)
			stream.getPlayer().setBufferTime(bufferTime);
	}

	public static void closeStream(Client client, MediaStream stream)
	{
		client.removeStream(stream);
		stream.setIsPlaying(false);
		if (stream.getPlayer() != null)
			stream.getPlayer().close();
		stream.getStreams().removeStream(stream.getSrc());
	}
}
