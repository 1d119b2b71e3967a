/*
 * Starts an HTTPListener on loopback with one streamer, EchoStreamer, registered from settings for
 * the suffixes .m3u8 and /later, then sends requests over one persistent socket. EchoStreamer
 * answers with its adapter name, the path, a request header and the identity hash of the
 * connection's RtmpSessionInfo, so the body shows which streamer ran and whether the session
 * object persisted. A request for /later is parked as pending and answered only by a later type 3
 * call, which the test expects the listener's tick to make.
 */
package com.lanteza.wms.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.mina.common.IoSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.vhost.VHost;

/** The listener's dispatch: canHandle, service, pending requests answered by the tick, one RtmpSessionInfo per connection, 404. */
public class HTTPListenerTest
{
	/** A streamer as the HTTP streamers work: "/later" waits for the next tick, other paths are answered at once. */
	public static class EchoStreamer extends HTTPStreamerAdapterBase
	{
		/**
		 * A type 3 call replays the parked request, or returns when none is parked.
		 * getAndClearPendingRequest hands each parked request over only once.
		 */
		public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(1, ""));
			if (request.getType() == 3)
			{
				request = sessionInfo.getAndClearPendingRequest();
				if (request == null)
					return;
			}
			else if (request.getPath().equals("/later"))
			{
				sessionInfo.setPendingRequest(request);
				return;
			}
			// Joins the fields with spaces, which the test splits back into indexes 0 to 3.
			byte[] body = (getAdapterName() + " " + request.getPath() + " " + request.getHeader(FileChunk.getChars(2, "")) + " " + System.identityHashCode(sessionInfo)).getBytes();
			response.setHeader("Content-Type", "text/plain");
			response.getBody().write(body, 0, body.length);
		}
	}

	private HTTPListener listener;

	@BeforeEach
	public void start() throws Exception
	{
		Properties settings = new Properties();
		settings.setProperty("httpStreamers", "echo");
		settings.setProperty("httpStreamer.echo.class", EchoStreamer.class.getName());
		settings.setProperty("httpStreamer.echo.pathSuffixes", ".m3u8,/later");
		VHost vhost = new VHost("default", ".");
		for (HTTPStreamerItem item : HTTPStreamerItem.fromSettings(settings))
			vhost.addHTTPStreamer(item);
		// Passes port 0; the test then connects to whatever getPort reports, so no fixed free port
		// is needed.
		listener = new HTTPListener(vhost, "127.0.0.1", 0);
		listener.start();
	}

	@AfterEach
	public void stop()
	{
		listener.stop();
	}

	private static String exchange(InputStream in, OutputStream out, String path) throws Exception
	{
		out.write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		StringBuilder response = new StringBuilder();
		int contentLength = -1;
		// Reads one byte at a time until the header end, then exactly Content-Length more bytes,
		// so the next request on the same socket starts at a response boundary. This relies on
		// every response carrying Content-Length; chars cast from bytes keep the count in bytes.
		while (contentLength < 0 || response.length() < response.indexOf("\r\n\r\n") + 4 + contentLength)
		{
			response.append((char)in.read());
			int headerEnd = response.indexOf("\r\n\r\n");
			if (contentLength < 0 && headerEnd > 0)
			{
				String header = response.substring(0, headerEnd);
				int pos = header.indexOf("Content-Length: ");
				contentLength = Integer.parseInt(header.substring(pos + 16).split("\r\n")[0]);
			}
		}
		return response.toString();
	}

	@Test
	public void dispatchesToTheStreamerAndAnswersPendingRequestsOnTheTick() throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", listener.getPort()))
		{
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();

			String first = exchange(in, out, "/live/default/a/playlist.m3u8?x=1");
			assertTrue(first.startsWith("HTTP/1.1 200 OK\r\n"), first);
			// the request URI is also under the pseudo-header the streamers read it from
			String[] body = first.substring(first.indexOf("\r\n\r\n") + 4).split(" ");
			assertEquals("echo", body[0]);
			assertEquals("/live/default/a/playlist.m3u8?x=1", body[1]);
			assertEquals(body[1], body[2]);

			// The /later answer comes only on a tick, so it must take at least half a tick
			// interval.
			long start = System.currentTimeMillis();
			String later = exchange(in, out, "/later");
			assertTrue(later.startsWith("HTTP/1.1 200 OK\r\n"), later);
			assertTrue(System.currentTimeMillis() - start >= HTTPListener.TICK_INTERVAL / 2);
			String[] laterBody = later.substring(later.indexOf("\r\n\r\n") + 4).split(" ");
			assertEquals("/later", laterBody[1]);
			// the same connection keeps the same RtmpSessionInfo
			assertEquals(body[3], laterBody[3]);

			// No streamer suffix matches an .mp4 path, so the listener itself answers 404 with a
			// plain-text message.
			String none = exchange(in, out, "/vod/sample.mp4");
			assertTrue(none.startsWith("HTTP/1.1 404 Not Found\r\n"), none);
			assertTrue(none.endsWith("No handler for /vod/sample.mp4\n"));
		}
	}
}
