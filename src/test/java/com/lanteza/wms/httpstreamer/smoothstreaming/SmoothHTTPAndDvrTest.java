package com.lanteza.wms.httpstreamer.smoothstreaming;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.dvr.impl.DvrRecordingTest;
import com.lanteza.wms.dvr.impl.LiveStreamDvrRecorder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.multicast.SmoothStreamingMulticastAuthorizer;
import com.lanteza.wms.httpstreamer.smoothstreaming.multicast.SmoothStreamingMulticastAuthorizers;
import com.lanteza.wms.server.HTTPListener;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Smooth HTTP delivery and DVR playback. Hidden strings: the adapter cuts every path to "", so it takes every request
 * and sends it to the manifest handler, whose URL parser yields the application name "", which names no application:
 * the adapter itself answers 404 (empty body, not the listener's "No handler"). The DVR player's manifest elements are
 * hidden format strings: only their line breaks remain; a fragment with read-ahead looks up its "moof" box by a hidden
 * name and finds none.
 */
@Timeout(60)
public class SmoothHTTPAndDvrTest
{
	static final HTTPStreamerItem ITEM = new HTTPStreamerItem("smoothstreaming", HTTPStreamerAdapterSmoothStreamer.class.getName(), HTTPStreamerApplicationContextSmoothStreamer.class.getName());

	@Test
	public void everyRequestGetsTheAdaptersOwn404() throws Exception
	{
		VHost vhost = new VHost("default", Files.createTempDirectory("smooth").toString());
		vhost.addHTTPStreamer(ITEM);
		vhost.addApplication(new Application(vhost, "live"));
		HTTPListener listener = new HTTPListener(vhost, "127.0.0.1", 0);
		listener.start();
		try (Socket socket = new Socket("127.0.0.1", listener.getPort()))
		{
			socket.setSoTimeout(15000);
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			for (String path : new String[] {"/live/default/myStream/Manifest", "/live/default/myStream/QualityLevels(400000)/Fragments(video=0)",
				"/live/default/myStream/Manifest?DVR", "/clientaccesspolicy.xml", "/live/default/nothing/Manifest"})
			{
				out.write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				byte[] buf = new byte[256];
				int len = in.read(buf);
				assertEquals("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n", new String(buf, 0, len, StandardCharsets.ISO_8859_1), path);
			}
		}
		finally
		{
			listener.stop();
		}
	}

	@Test
	public void recordedStoreIsPlayedBack() throws Exception
	{
		// a store recorded behind the recorder's licence check: 6 s of H.264 and AAC in 2 s chunks (one earlier, empty
		// container keeps the stream directory from being taken by the main manifest's hidden name)
		File home = Files.createTempDirectory("smoothdvr").toFile();
		new File(home, "dvr/default/live/default/myStream/g0").mkdirs();
		IApplicationInstance appInstance = DvrRecordingTest.application(home, new File(home, "dvr"));
		((VHost)appInstance.getVHost()).addHTTPStreamer(ITEM);
		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext("smoothstreaming", true);
		List<AMFPacket> packets = DvrRecordingTest.packets(6000);
		MediaStream stream = DvrRecordingTest.publish(appInstance, packets);
		LiveStreamDvrRecorder recorder = DvrRecordingTest.recorder(appInstance, stream);
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.setChunkWriter(recorder);
		handler.initCapabilities(true, true, true);
		handler.startStream(stream);
		for (AMFPacket packet : packets)
			handler.handlePacket(stream, new DvrAMFPacket(packet, 1700000000000L + packet.getAbsTimecode()));
		IDvrStreamStore store = recorder.getDvrManager().getRecordingStore();
		assertEquals(2, store.getManifest().getManifestChannel(9).size());
		assertEquals(2, store.getManifest().getManifestChannel(8).size());

		// the manifest: header, stream, and per track its index, quality level, a line per chunk and its end: line breaks only
		DvrPlayerAdapterSmoothStreaming player = new DvrPlayerAdapterSmoothStreaming();
		byte[] manifest = player.getAbsolutePlaylist(appContext, store, player.getDvrPlaylistRequest(appContext, store, new HashMap<String, String>()));
		assertEquals("\n".repeat(2 + 5 + 5), new String(manifest, StandardCharsets.ISO_8859_1));

		// the last chunk of each track has no chunk to read ahead to: it is served as stored (moof with the DVR boxes, mdat)
		for (int type : new int[] {9, 8})
		{
			PacketFragmentList fragment = player.getDvrSmoothStreamingFragmentsByTime(appContext, store, type, 2000);
			byte[] stored = store.getDvrChunkByIndex(type, 1).getBytes();
			assertArrayEquals(stored, fragment.toByteArray());
			assertEquals("moof", new String(stored, 4, 4, StandardCharsets.ISO_8859_1));
		}
		// no chunk at that time: nothing
		assertNull(player.getDvrSmoothStreamingFragmentsByTime(appContext, store, 9, 50000));
		// the first chunk gets the next one's times as read-ahead: its moof box (hidden name) is not found
		assertThrows(NullPointerException.class, () -> player.getDvrSmoothStreamingFragmentsByTime(appContext, store, 9, 0));
	}

	@Test
	public void multicastAuthorizerOnATakenPortDoesNotRun() throws Exception
	{
		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		try (DatagramSocket taken = new DatagramSocket(SmoothStreamingMulticastAuthorizer.LISTENER_PORT))
		{
			long id = authorizers.acquireAuthorizer("239.1.2.3");
			assertFalse(authorizers.getAuthorizer(id).isAlive());
			assertTrue(authorizers.releaseAuthorizer(id));
		}
	}

	@Test
	public void releasedMulticastAuthorizerFreesItsPort() throws Exception
	{
		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		long id = authorizers.acquireAuthorizer("239.1.2.3");
		SmoothStreamingMulticastAuthorizer authorizer = authorizers.getAuthorizer(id);
		assertTrue(authorizer.isAlive());
		assertTrue(authorizers.releaseAuthorizer(id));
		authorizer.join(2000);
		assertFalse(authorizer.isAlive());
		new DatagramSocket(SmoothStreamingMulticastAuthorizer.LISTENER_PORT).close();
	}
}
