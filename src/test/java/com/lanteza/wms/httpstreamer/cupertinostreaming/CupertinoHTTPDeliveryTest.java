/*
 * Runs a real HTTP listener on a loopback port chosen by the system. Its one virtual host has the
 * Cupertino adapter as its only HTTP streamer, set up through the same property keys a server
 * settings file uses, and an application named live. One client socket sends three GET requests in
 * turn over the same kept-alive connection, and each must get the same empty 404 answer. The
 * socket is then left idle, and the server must close it. The listener is stopped in the finally
 * block whatever the assertions do.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.server.HTTPListener;
import com.lanteza.wms.vhost.VHost;

/**
 * HTTP delivery (part 003): the listener hands the requests to HTTPStreamerAdapterCupertinoStreamer.
 * Hidden strings: the adapter cuts every path to "" (so canHandle answers for every path and every request
 * goes to the playlist handler) and its URL parser yields the application name "", which names no
 * application: the adapter itself answers 404 (an empty body, not the listener's "No handler"), and
 * its tick closes the idle connection after its keep-alive timeout (5 s).
 */
public class CupertinoHTTPDeliveryTest
{
	static final String ADAPTER = "com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer";
	static final String CONTEXT = "com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer";

	@TempDir
	Path home;

	@Test
	public void everyRequestGetsTheAdaptersOwn404AndIdleConnectionsAreClosed() throws Exception
	{
		// When the adapter class cannot be loaded, the test ends as aborted rather than failed.
		try
		{
			Class.forName(ADAPTER);
		}
		catch (ClassNotFoundException e)
		{
			Assumptions.abort("part 003 is not in the build");
		}
		Properties settings = new Properties();
		settings.setProperty("httpStreamers", "cupertinostreaming");
		settings.setProperty("httpStreamer.cupertinostreaming.class", ADAPTER);
		settings.setProperty("httpStreamer.cupertinostreaming.appContextClass", CONTEXT);
		settings.setProperty("httpStreamer.cupertinostreaming.liveStreamPacketizer", "cupertinostreamingpacketizer");
		// The vhost home is the JUnit temporary directory, so no real installation is read or
		// written.
		VHost vhost = new VHost("default", home.toString());
		// fromSettings turns the httpStreamer.* properties into streamer items, one for each name
		// listed under httpStreamers.
		for (HTTPStreamerItem item : HTTPStreamerItem.fromSettings(settings))
			vhost.addHTTPStreamer(item);
		Application live = new Application(vhost, "live");
		live.getProperties().setProperty("streamType", "live");
		vhost.addApplication(live);
		// Port 0 asks for any free port; after start, getPort gives the one actually bound.
		HTTPListener listener = new HTTPListener(vhost, "127.0.0.1", 0);
		listener.start();
		try (Socket socket = new Socket("127.0.0.1", listener.getPort()))
		{
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			// A playlist, a media chunk and an unknown stream all get the same answer, so each
			// reply is compared with one exact string.
			for (String path : new String[] {"/live/default/myStream/playlist.m3u8", "/live/default/myStream/media_1.ts", "/live/default/nothing/playlist.m3u8"})
			{
				out.write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				byte[] buf = new byte[256];
				// The body is empty, so one read of 256 bytes is expected to hold the complete
				// response.
				int len = in.read(buf);
				assertEquals("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n", new String(buf, 0, len, StandardCharsets.ISO_8859_1));
			}
			// Idle time counts from after the last answer, the point where the keep-alive wait can
			// begin.
			long idleFrom = System.currentTimeMillis();
			// The 15 s read timeout bounds the wait. A read of -1 means the server closed its end;
			// if the timeout fired instead, the read would throw.
			socket.setSoTimeout(15000);
			assertEquals(-1, in.read());
			// The 4 s lower bound shows the close came from the idle timeout and not right after
			// the last answer.
			assertTrue(System.currentTimeMillis() - idleFrom >= 4000);
		}
		finally
		{
			listener.stop();
		}
	}
}
