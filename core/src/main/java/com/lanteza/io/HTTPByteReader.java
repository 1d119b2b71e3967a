/*
 * Holds the host, port and socket for talking to an HTTP server, and parses response headers into
 * SendResult. reconnect closes any existing socket and opens a new one with a ten-second connect
 * and read timeout. On failure it logs and leaves the socket null, so callers check isOpen
 * afterwards. parseHeader works on raw bytes and does nothing until the blank line that ends the
 * header is present. Callers can therefore call it again as more bytes arrive and test gotHeader.
 */
package com.lanteza.io;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class HTTPByteReader
{
	// one response: its bytes as read so far, status, header and body lengths and whether the connection stays open
	public static class SendResult
	{
		public byte[] buffer = null;
		public int status = -1;
		public long contentLength = -1;
		public int headerLength = 0;
		public boolean gotHeader = false;
		public boolean keepAlive = false;

		/**
		 * Header plus body length; this only holds once a Content-Length has been parsed, since
		 * contentLength starts at -1.
		 */
		public long size()
		{
			return headerLength + contentLength;
		}
	}

	/**
	 * Milliseconds, used both for connecting and as the socket read timeout.
	 */
	private static final int TIMEOUT = 10000;

	protected StringBuffer msgBuf = new StringBuffer();
	protected String host = null;
	protected int port = 80;
	protected String userAgent = null;
	protected String reqPath = null;
	protected int maxRetries = 2;
	protected String debugPrefix = "";
	protected int uses = 0;
	protected int maxUsesBeforeReconnect = 100;
	protected Socket socket = null;

	public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	// the path a request line asks for
	public String getRequestPath(String req, String host, int port)
	{
		if (req == null || req.length() == 0)
			return "/";
		// A path without a leading slash gets one: "live/a" becomes "/live/a".
		return req.startsWith("/") ? req : "/" + req;
	}

	public String getConextPath()
	{
		return host + ":" + port + (reqPath == null ? "" : reqPath);
	}

	public boolean isOpen()
	{
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	public void reconnect()
	{
		close();
		try
		{
			Socket newSocket = new Socket();
			newSocket.connect(new InetSocketAddress(host, port), TIMEOUT);
			newSocket.setSoTimeout(TIMEOUT);
			// Assigned only after connect succeeds, so a failure leaves socket null.
			socket = newSocket;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPByteReader.class).warn("HTTPByteReader.reconnect[" + debugPrefix + getConextPath() + "]: " + e.toString());
		}
	}

	public void close()
	{
		if (socket == null)
			return;
		try
		{
			socket.close();
		}
		catch (Exception e)
		{
		}
		// Cleared even if close threw, so isOpen reports false afterwards.
		socket = null;
	}

	// reads the status line and header once all of it is in buf: status, Content-Length and keep-alive
	public void parseHeader(SendResult result, byte[] buf, int offset, int len, boolean headerOnly)
	{
		int end = -1;
		// Looks for CRLF CRLF; stopping at i + 3 keeps the four-byte compare inside the len bytes.
		for (int i = offset; i + 3 < offset + len; i++)
		{
			if (buf[i] == '\r' && buf[i + 1] == '\n' && buf[i + 2] == '\r' && buf[i + 3] == '\n')
			{
				end = i;
				break;
			}
		}
		if (end < 0)
			return;
		// ISO-8859-1 maps each byte to one char, so the header text decodes byte for byte.
		String[] lines = new String(buf, offset, end - offset, StandardCharsets.ISO_8859_1).split("\r\n");
		String[] statusLine = lines[0].split(" ");
		// A status line without a parseable code leaves the result untouched, with gotHeader still
		// false.
		if (statusLine.length < 2)
			return;
		try
		{
			result.status = Integer.parseInt(statusLine[1].trim());
		}
		catch (NumberFormatException e)
		{
			return;
		}
		// HTTP/1.1 defaults to keep-alive; a Connection header further down overrides this either
		// way.
		result.keepAlive = statusLine[0].equalsIgnoreCase("HTTP/1.1");
		for (int i = 1; i < lines.length; i++)
		{
			int colon = lines[i].indexOf(':');
			if (colon < 0)
				continue;
			String name = lines[i].substring(0, colon).trim();
			String value = lines[i].substring(colon + 1).trim();
			if (name.equalsIgnoreCase("Content-Length"))
				result.contentLength = Long.parseLong(value);
			else if (name.equalsIgnoreCase("Connection"))
				result.keepAlive = value.equalsIgnoreCase("keep-alive");
		}
		// Counts from offset through the blank line: if the CRLF CRLF starts 40 bytes after
		// offset, the header length is 44.
		result.headerLength = end + 4 - offset;
		result.gotHeader = true;
	}
}
