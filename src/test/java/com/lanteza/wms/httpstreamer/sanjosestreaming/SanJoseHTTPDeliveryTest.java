package com.lanteza.wms.httpstreamer.sanjosestreaming;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerAdapterSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.SanJoseFragmentId;
import com.lanteza.wms.server.HTTPListener;
import com.lanteza.wms.vhost.VHost;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * HDS over HTTP and DVR playback. Hidden strings: every path ends with "" and so goes to the manifest handler,
 * whose URL parser yields the application name "", which names no application: the adapter answers 404. The DVR
 * player starts each fragment with a box whose 4-byte type it copies from a hidden string (""): the copy throws.
 * The fragment-name parser, asked for segments, cuts past the end of the name (without segments it would loop
 * forever on a non-empty name; no request reaches it, since every request is a manifest request).
 */
public class SanJoseHTTPDeliveryTest
{
	@Test
	public void everyRequestGetsTheAdaptersOwn404() throws Exception
	{
		VHost vhost = new VHost("default", Files.createTempDirectory("sanjose").toString());
		HTTPStreamerItem item = new HTTPStreamerItem("sanjosestreaming", HTTPStreamerAdapterSanJoseStreamer.class.getName(), HTTPStreamerApplicationContextSanJoseStreamer.class.getName());
		vhost.addHTTPStreamer(item);
		vhost.addApplication(new Application(vhost, "live"));
		HTTPListener listener = new HTTPListener(vhost, "127.0.0.1", 0);
		listener.start();
		try (Socket socket = new Socket("127.0.0.1", listener.getPort()))
		{
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			for (String path : new String[] {"/live/default/myStream/manifest.f4m", "/live/default/myStream/Seg1-Frag1", "/crossdomain.xml"})
			{
				out.write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				byte[] buf = new byte[256];
				int len = in.read(buf);
				assertEquals("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n", new String(buf, 0, len, StandardCharsets.ISO_8859_1));
			}
		}
		finally
		{
			listener.stop();
		}
		assertThrows(StringIndexOutOfBoundsException.class, () -> SanJoseFragmentId.parseURL("/live/myStream/Seg1-Frag1", true));
	}

	@Test
	public void dvrFragmentStopsAtItsLeadingBox() throws Exception
	{
		VHost vhost = new VHost("default", Files.createTempDirectory("sanjose").toString());
		vhost.addHTTPStreamer(new HTTPStreamerItem("sanjosestreaming", HTTPStreamerAdapterSanJoseStreamer.class.getName(), HTTPStreamerApplicationContextSanJoseStreamer.class.getName()));
		Application application = new Application(vhost, "live");
		vhost.addApplication(application);
		IHTTPStreamerApplicationContext appContext = application.getAppInstance(null).getHTTPStreamerApplicationContext("sanjosestreaming", true);
		IDvrStreamStore store = (IDvrStreamStore)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDvrStreamStore.class}, (p, m, a) -> null);
		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(9, 5, 10000, 12000, 0, null, null, 0);

		DvrPlayerAdapterSanJose player = new DvrPlayerAdapterSanJose();
		assertNull(player.convertDvrChunks(appContext, null, 1, entry, new DvrChunk(), null, null, 0));
		assertThrows(IndexOutOfBoundsException.class, () -> player.convertDvrChunks(appContext, store, 1, entry, new DvrChunk(), null, null, 0));
	}

	@Test
	public void dvrManifestCarriesTheFirstEntrysTimecode() throws Exception
	{
		VHost vhost = new VHost("default", Files.createTempDirectory("sanjose").toString());
		Application application = new Application(vhost, "live");
		vhost.addApplication(application);
		IDvrStreamManager manager = (IDvrStreamManager)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDvrStreamManager.class}, (p, m, a) -> application.getAppInstance(null));
		String f4m = new DvrPlayerAdapterSanJose().getPlaylistF4M(null, new DvrRepeaterStreamStore(manager, "myStream"), "myStream", Arrays.asList(new DvrManifestEntry(9, 1, 7000, 9000, 0), new DvrManifestEntry(9, 2, 9000, 11000, 0)), null, null, null);
		// its last line is the initial timecode: the first entry's start in seconds
		assertTrue(f4m.endsWith("\n7\n"), f4m);
	}
}
