/*
 * Stand-in for an outside player program (a client that would connect to the server over the network).
 * It connects in-process through the server's client classes, asks to play a stream, seeks and pauses it, and
 * collects the chunked messages the server writes to it (audio, video, data, status, user control).
 */
package com.lanteza.wms.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ChunkStreamDecoder;

public class PlayerStandIn
{
	// one message as the player received it
	public static class Message
	{
		public final int type;
		public final long timecode;
		public final int streamId;
		public final byte[] data;

		Message(int type, long timecode, int streamId, byte[] data)
		{
			this.type = type;
			this.timecode = timecode;
			this.streamId = streamId;
			this.data = data;
		}

		// the handler name of a data (18) or command (20) message
		public String getHandler()
		{
			return (type == 18 || type == 20) && data.length > 0 ? new AMFDataList(data).getString(0) : null;
		}

		// the "code" of an onStatus or onPlayStatus message
		public String getStatusCode()
		{
			if (type != 18 && type != 20)
				return null;
			AMFDataList list = new AMFDataList(data);
			for (int i = 1; i < list.size(); i++)
			{
				AMFData item = list.get(i);
				if (item instanceof AMFDataObj && ((AMFDataObj)item).containsKey("code"))
					return ((AMFDataObj)item).getString("code");
			}
			return null;
		}

		// the event of a user control message
		public int getEventType()
		{
			return type == 4 ? ((data[0] & 0xFF) << 8) | (data[1] & 0xFF) : -1;
		}

		public String toString()
		{
			String code = getStatusCode();
			return "[" + type + " tc=" + timecode + " len=" + data.length + (code != null ? " " + code : "") + (type == 4 ? " event=" + getEventType() : "") + "]";
		}
	}

	private Client client;
	private MediaStream stream;
	private List<Message> messages = new ArrayList<Message>();
	private ChunkStreamDecoder decoder = new ChunkStreamDecoder()
	{
		protected void onMessage(int type, long timecode, int streamId, byte[] data)
		{
			synchronized (messages)
			{
				messages.add(new Message(type, timecode, streamId, data));
			}
		}
	};

	public PlayerStandIn(IApplicationInstance appInstance)
	{
		String uri = "rtmp://localhost/" + appInstance.getApplication().getName() + "/" + appInstance.getName();
		client = new Client(appInstance, uri, "LNX 11,2,202,235", decoder);
		client.start();
		stream = ModuleCore.createStream(client);
	}

	/**
	 * A try as a player would make it: starts the server with the given conf folder, plays a stream of an
	 * application for a few seconds and prints what the server wrote.
	 * Arguments: conf folder, application, stream name (e.g. mp3:sample.mp3), seconds (default 5).
	 */
	public static void main(String[] args) throws Exception
	{
		com.lanteza.wms.bootstrap.Bootstrap bootstrap = new com.lanteza.wms.bootstrap.Bootstrap(new java.io.File(args[0]));
		bootstrap.start();
		PlayerStandIn player = new PlayerStandIn(bootstrap.getVHost().getApplication(args[1]).getAppInstance(null));
		player.play(args[2], 1000);
		player.waitFor(list -> list.stream().anyMatch(m -> "NetStream.Play.Stop".equals(m.getStatusCode()) || "NetStream.Play.StreamNotFound".equals(m.getStatusCode())),
				1000L * (args.length > 3 ? Integer.parseInt(args[3]) : 5));
		player.close();
		for (Message message : player.getMessages())
			System.out.println(message);
		bootstrap.stop();
		System.exit(0);
	}

	public void play(String name, int bufferTime)
	{
		ModuleCore.setBufferLength(stream, bufferTime);
		ModuleCore.play(stream, name, 0, -1, 1);
	}

	public void seek(long timecode)
	{
		ModuleCore.seek(stream, timecode);
	}

	public void pause(boolean pause, long timecode)
	{
		ModuleCore.pause(stream, pause, timecode);
	}

	public void close()
	{
		ModuleCore.closeStream(client, stream);
		client.close();
	}

	public List<Message> getMessages()
	{
		synchronized (messages)
		{
			return new ArrayList<Message>(messages);
		}
	}

	// waits until the messages received so far satisfy the condition
	public boolean waitFor(Predicate<List<Message>> condition, long timeout) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < end)
		{
			if (condition.test(getMessages()))
				return true;
			Thread.sleep(20);
		}
		return condition.test(getMessages());
	}
}
