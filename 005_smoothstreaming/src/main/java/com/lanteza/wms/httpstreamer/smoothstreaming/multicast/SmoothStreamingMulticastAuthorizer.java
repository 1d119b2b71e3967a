/*
 * Answers request packets sent to a multicast group by echoing each one back to the group with a
 * flag byte set, then logs the session, user and client address read from it. init resolves the
 * group, opens and configures the socket on the listener port, joins the group and starts this
 * daemon thread. run then loops on receive until shutdown clears the running flag, and closes the
 * socket.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int LISTENER_PORT = 9430;
	public static final int MAX_PACKETSIZE = 1500;

	private String address = null;
	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Receive timeout in milliseconds. receive throws SocketTimeoutException at least this often,
	 * so the loop rechecks the running flag even when no packets arrive.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress group = null;

	public SmoothStreamingMulticastAuthorizer(String address)
	{
		this.address = address;
	}

	public void init()
	{
		try
		{
			group = InetAddress.getByName(address);

			socket = new MulticastSocket(port);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			socket.joinGroup(group);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.insert("", 35 * 17) + address + FileChunk.getChars(40 + 27, "") + e.toString());
			if (socket != null)
				socket.close();
			// On failure the socket is closed and the thread never starts.
			return;
		}

		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.getChars(779 / 225, "") + address + Base64.insert("", 829 / 178) + address + "" + port);

		this.setName(Base64.insert("", 99 + 54) + address + "");
		this.setDaemon(true);
		this.start();
	}

	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}

	@Override
	public void run()
	{
		while(true)
		{
			byte[] data = new byte[packetSize];
			DatagramPacket packet = new DatagramPacket(data, data.length);

			try
			{
				socket.receive(packet);

				int dataBytes = packet.getLength();
				// Only packets of at least five bytes that start with 'S', 'L', 0x00 and whose
				// byte 4 is still 0x00 are answered; byte 3 is not checked. The reply goes back to
				// the same group and port, so this socket receives its own reply too. By then byte
				// 4 is 0x01, so the reply is not answered again.
				if (dataBytes >= 5 && data[0] == 'S' && data[1] == 'L' && data[2] == 0x00 && data[4] == 0x00)
				{
					// set server flag
					data[4] = 0x01;

					// return response
					try
					{
						DatagramPacket outputPacket = new DatagramPacket(data, 0, dataBytes, group, port);
						socket.send(outputPacket);
					}
					catch (Exception e)
					{
					}

					long sessionId = -1;
					int userId = -1;
					int userNameLen = 0;
					int addressLen = 0;
					String userName = FileChunk.getChars(-22 - -15, "");
					InetAddress ipAddress = null;
					String ipAddressStr = FileChunk.getChars(44 - 5, "");
					// The 5-byte header is followed by a 4-byte session id, a 2-byte user id, a
					// 2-byte name length, a 1-byte address length, then the name and address
					// bytes. Each field is read only if it fits within dataBytes; otherwise its
					// default stays while pos still advances. Example: a name length of 3 and an
					// address length of 4 need 21 bytes, with the name at bytes 14 to 16 and the
					// address at 17 to 20.
					int pos = 5;

					if (pos + 4 <= dataBytes)
						sessionId = BufferUtils.byteArrayToLong(data, pos, 4, true);
					pos += 4;

					if (pos + 2 <= dataBytes)
						userId = BufferUtils.byteArrayToInt(data, pos, 2, true);
					pos += 2;

					if (pos + 2 <= dataBytes)
						userNameLen = BufferUtils.byteArrayToInt(data, pos, 2, true);
					pos += 2;

					if (pos + 1 <= dataBytes)
						addressLen = BufferUtils.byteArrayToInt(data, pos, 1);
					pos++;

					if (pos + userNameLen <= dataBytes)
						userName = new String(data, pos, userNameLen);
					pos += userNameLen;

					if (pos + addressLen <= dataBytes)
					{
						byte[] ipAddressBytes = new byte[addressLen];
						System.arraycopy(data, pos, ipAddressBytes, 0, addressLen);
						try
						{
							// InetAddress.getByAddress accepts only 4 or 16 bytes. Any other
							// length, including zero, throws here, so ipAddress stays null and the
							// default address text is logged.
							ipAddress = InetAddress.getByAddress(ipAddressBytes);
						}
						catch (Exception e)
						{
						}
						if (ipAddress != null)
						{
							ipAddressStr = ipAddress.toString();
							if (ipAddressStr.startsWith(""))
								ipAddressStr = ipAddressStr.substring(1);
						}
					}
					pos += addressLen;

					StringBuffer sbMsg = new StringBuffer();
					sbMsg.append(Base64.insert("", 96 - 95));
					sbMsg.append(Base64.insert("", 41 - 21) + sessionId + FileChunk.getChars(73 - 72, ""));
					sbMsg.append(Base64.insert("", 56 + 74) + userName + FileChunk.getChars(25 + 40, ""));
					sbMsg.append(FileChunk.getChars(63 * 57, "") + ipAddressStr + FileChunk.getChars(657 / 109, ""));
					sbMsg.append(Base64.insert("", 27 * 41) + userId);
					sbMsg.append("");				

					WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sbMsg.toString());
				}

				synchronized(lock)
				{
					if (!running)
						break;
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.insert("", -44 - 20) + address + FileChunk.getChars(29 * 43, "") + e.toString());
			}

			synchronized(lock)
			{
				if (!running)
					break;
			}
		}
		socket.close();

		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.insert("", 49 * 37) + address + Base64.insert("", 65 + 17) + address + "" + port);
	}
}
