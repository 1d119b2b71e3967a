/*
 * Serves one connected player. start first writes a chunk-size message, then runs a daemon thread
 * that every 50 ms, or at once on request, gathers what each attached stream's player has due into
 * one buffer. Each buffer is written as a single tracked write through the write listener. All
 * writes share one lock. A failed write or close clears the connected flag, which ends the loop.
 * The client also compares the player's version string and exposes its connect settings.
 */
package com.lanteza.wms.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.StreamUtils;

public class Client implements IClient
{
	public static final int PROTOCOL_RTMP = 1;
	public static final int DEFAULT_CHUNK_SIZE = 4096;
	public static final int SEND_INTERVAL = 50;

	/**
	 * Shared by all clients, so ids are unique within the process and start at 1.
	 */
	private static AtomicInteger nextClientId = new AtomicInteger(1);

	private IApplicationInstance appInstance;
	private String uri;
	private String flashVersion;
	private com.lanteza.wms.application.WMSProperties properties = new com.lanteza.wms.application.WMSProperties();
	private OutputStream out;
	private int clientId = nextClientId.getAndIncrement();
	private int sendChunkSize = DEFAULT_CHUNK_SIZE;
	/**
	 * Volatile because the send thread, writers and close all touch it; once false, nothing here
	 * sets it back to true.
	 */
	private volatile boolean connected = true;
	private volatile boolean immediateIdle = false;
	private volatile long lastTouch = System.currentTimeMillis();
	private ClientWriteListener writeListener = new ClientWriteListener();
	private List<IMediaStream> streams = new CopyOnWriteArrayList<IMediaStream>();
	/**
	 * One counter array handed to every player on every round.
	 */
	private long[] counters = new long[8];
	/**
	 * Makes sendDirect calls from the send thread and other callers take turns, so the bytes of
	 * two messages never interleave on out.
	 */
	private Object writeLock = new Object();
	private Thread sendThread = null;

	public Client(IApplicationInstance appInstance, String uri, String flashVersion, OutputStream out)
	{
		this.appInstance = appInstance;
		this.uri = uri;
		this.flashVersion = flashVersion;
		this.out = out;
	}

	// connected: tell the player the chunk size, then run the send loop
	public void start()
	{
		// Big-endian four bytes, so the default 4096 is sent as 00 00 10 00.
		byte[] size = new byte[] {(byte)(sendChunkSize >> 24), (byte)(sendChunkSize >> 16), (byte)(sendChunkSize >> 8), (byte)sendChunkSize};
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		try
		{
			StreamUtils.writeMessage(message, StreamUtils.CHUNKSTREAM_CONTROL, 0, 0, 1, 0, size, 0, 4, 128);
		}
		catch (IOException e)
		{
		}
		sendDirect(message.toByteArray());

		sendThread = new Thread(new Runnable()
		{
			public void run()
			{
				// Ends once connected turns false after a failed write or close, or when an
				// interrupt reaches the sleep.
				while (connected)
				{
					sendStreams();
					// A set request skips one sleep and is cleared, so one request yields one
					// extra round.
					if (immediateIdle)
					{
						immediateIdle = false;
						continue;
					}
					try
					{
						// Without a request, rounds run about every 50 ms, so at most about 20 a
						// second.
						Thread.sleep(SEND_INTERVAL);
					}
					catch (InterruptedException e)
					{
						break;
					}
				}
			}
		}, "client-send-" + clientId);
		sendThread.setDaemon(true);
		sendThread.start();
	}

	// one send round: every play stream's player writes what is due, the round goes to the connection as one tracked write
	public int sendStreams()
	{
		ByteArrayOutputStream round = new ByteArrayOutputStream();
		// The list is copy-on-write, so streams added or removed during a round do not disturb
		// this loop.
		for (IMediaStream stream : streams)
		{
			IMediaStreamPlay player = stream.getPlayer();
			if (player == null)
				continue;
			try
			{
				player.play(round, stream.getRespAMFAudioObj(), stream.getRespAMFVideoObj(), stream.getRespAMFDataObj(), counters);
			}
			catch (Exception e)
			{
				// A failing player is logged, and the round goes on with the other streams.
				WMSLoggerFactory.getLogger(Client.class).error("sendStreams[" + stream.getName() + "]: " + e.toString(), e);
			}
		}
		// An empty round writes nothing and leaves the trackers untouched.
		if (round.size() == 0)
			return 0;
		// The pending tracker is closed with the round's size before the write, then credited with
		// those bytes once sendDirect returns.
		ClientResponseTracker tracker = writeListener.queue(round.size());
		sendDirect(round.toByteArray());
		tracker.addSent(round.size());
		return round.size();
	}

	public void sendDirect(byte[] data)
	{
		synchronized (writeLock)
		{
			try
			{
				out.write(data);
				out.flush();
			}
			catch (IOException e)
			{
				// The error is not rethrown; clearing connected stops the send loop after its
				// current round.
				WMSLoggerFactory.getLogger(Client.class).warn("Client " + clientId + " write failed, disconnecting: " + e.toString());
				connected = false;
			}
		}
	}

	public void close()
	{
		connected = false;
		for (IMediaStream stream : streams)
		{
			if (stream.getPlayer() != null)
				stream.getPlayer().close();
		}
		// The interrupt cuts a sleep short. Joining is skipped when close runs on the send thread
		// itself, which would otherwise wait on itself, and the wait lasts at most one second.
		if (sendThread != null && sendThread != Thread.currentThread())
		{
			sendThread.interrupt();
			try
			{
				sendThread.join(1000);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public void addStream(IMediaStream stream)
	{
		streams.add(stream);
	}

	public void removeStream(IMediaStream stream)
	{
		streams.remove(stream);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getClientId()
	{
		return clientId;
	}

	public int getProtocol()
	{
		return PROTOCOL_RTMP;
	}

	public String getUri()
	{
		return uri;
	}

	// compares the player's version ("OS major,minor,build,rev") with the given one, part by part: -1 older, 0 same, 1 newer; -1 without a version
	public int testFlashVersion(int[] version)
	{
		if (flashVersion == null)
			return -1;
		// Leading non-digits are dropped and the rest splits on non-digits. So "WIN 10,0,32,18"
		// gives 10,0,32,18, which against {10,0,45} returns -1 at the third part.
		String[] parts = flashVersion.replaceAll("^[^0-9]*", "").split("[^0-9]+");
		for (int i = 0; i < version.length; i++)
		{
			// Missing parts count as 0, so "WIN 10,0" equals {10,0,0}.
			int part = (i < parts.length && parts[i].length() > 0 ? Integer.parseInt(parts[i]) : 0);
			if (part != version[i])
				return part < version[i] ? -1 : 1;
		}
		return 0;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public boolean isConnected()
	{
		return connected;
	}

	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}

	// the longest buffer time a player may ask for (0: no limit)
	public int getMaximumSetBufferTime()
	{
		// Read from the instance settings on each call; a value that is unset or not a number
		// gives 0.
		return appInstance.getProperties().getPropertyInt("maximumSetBufferTime", 0);
	}

	// run the next send round at once instead of after the idle interval
	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public void touch()
	{
		lastTouch = System.currentTimeMillis();
	}

	public com.lanteza.wms.application.WMSProperties getProperties()
	{
		return properties;
	}

	public String getReferrer()
	{
		return properties.getPropertyStr("referrer");
	}

	public String getRepeaterOriginUrl()
	{
		return properties.getPropertyStr("repeaterOriginUrl");
	}

	public int getLiveRepeaterCapabilities()
	{
		return properties.getPropertyInt("liveRepeaterCapabilities", 0);
	}
}
