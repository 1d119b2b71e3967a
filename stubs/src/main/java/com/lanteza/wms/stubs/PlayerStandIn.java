/*
 * Stand-in for an outside player program (a client that would connect to the server over the network).
 * It connects in-process through the server's client classes, asks to play a stream, seeks and pauses it, and
 * decodes the chunked messages the server writes to it (audio, video, data, status, user control).
 */
package com.lanteza.wms.stubs;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.MediaStream;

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
	private ChunkDecoder decoder = new ChunkDecoder();
	private List<Message> messages = new ArrayList<Message>();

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

	private static class ChunkState
	{
		long timecode = 0;
		long delta = 0;
		int length = 0;
		int type = 0;
		int streamId = 0;
		boolean extended = false;
		ByteArrayOutputStream message = null;
	}

	// the receiving end of the connection: reassembles messages from the chunks
	private class ChunkDecoder extends OutputStream
	{
		private byte[] pending = new byte[0];
		private int chunkSize = 128;
		private Map<Integer, ChunkState> states = new HashMap<Integer, ChunkState>();

		public void write(int b)
		{
			write(new byte[] {(byte)b}, 0, 1);
		}

		public synchronized void write(byte[] b, int off, int len)
		{
			byte[] all = new byte[pending.length + len];
			System.arraycopy(pending, 0, all, 0, pending.length);
			System.arraycopy(b, off, all, pending.length, len);
			int pos = 0;
			int used;
			while ((used = readChunk(all, pos)) > 0)
				pos += used;
			pending = java.util.Arrays.copyOfRange(all, pos, all.length);
		}

		// one chunk at pos: its length, or 0 if it is not all there yet
		private int readChunk(byte[] b, int pos)
		{
			int p = pos;
			if (p >= b.length)
				return 0;
			int format = (b[p] & 0xFF) >> 6;
			int csid = b[p++] & 0x3F;
			if (csid == 0)
			{
				if (p >= b.length)
					return 0;
				csid = 64 + (b[p++] & 0xFF);
			}
			ChunkState state = states.computeIfAbsent(csid, k -> new ChunkState());
			int[] headerSizes = {11, 7, 3, 0};
			if (p + headerSizes[format] > b.length)
				return 0;
			long timecode = state.timecode;
			long delta = state.delta;
			int length = state.length;
			int type = state.type;
			int streamId = state.streamId;
			boolean extended = state.extended;
			boolean start = (state.message == null);
			if (format < 3)
			{
				long ts = readInt(b, p, 3);
				extended = (ts == 0xFFFFFF);
				if (format < 2)
				{
					length = (int)readInt(b, p + 3, 3);
					type = b[p + 6] & 0xFF;
				}
				if (format == 0)
					streamId = (b[p + 7] & 0xFF) | ((b[p + 8] & 0xFF) << 8) | ((b[p + 9] & 0xFF) << 16) | ((b[p + 10] & 0xFF) << 24);
				p += headerSizes[format];
				if (extended)
				{
					if (p + 4 > b.length)
						return 0;
					ts = readInt(b, p, 4);
					p += 4;
				}
				if (format == 0)
				{
					timecode = ts;
					delta = 0;
				}
				else
				{
					delta = ts;
					timecode += ts;
				}
			}
			else
			{
				if (extended)
				{
					if (p + 4 > b.length)
						return 0;
					p += 4;
				}
				if (start)
					timecode += delta;
			}
			int received = (start ? 0 : state.message.size());
			int size = Math.min(chunkSize, length - received);
			if (p + size > b.length)
				return 0;

			state.timecode = timecode;
			state.delta = delta;
			state.length = length;
			state.type = type;
			state.streamId = streamId;
			state.extended = extended;
			if (start)
				state.message = new ByteArrayOutputStream();
			state.message.write(b, p, size);
			p += size;
			if (state.message.size() >= length)
			{
				byte[] data = state.message.toByteArray();
				state.message = null;
				if (type == 1)
					chunkSize = (int)readInt(data, 0, 4);
				synchronized (messages)
				{
					messages.add(new Message(type, timecode, streamId, data));
				}
			}
			return p - pos;
		}

		private long readInt(byte[] b, int p, int size)
		{
			long value = 0;
			for (int i = 0; i < size; i++)
				value = (value << 8) | (b[p + i] & 0xFF);
			return value;
		}
	}
}
