/*
 * Tests the shared HTTP streamer pieces without a real transport. It covers byte-range parsing and
 * query strings split and rebuilt. It checks how a streamer finds its per-application context and
 * registers sessions on the virtual host, and how idle sessions are reaped. It also covers
 * key-file parsing.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.VHost;

public class HTTPStreamerModelTest
{
	/**
	 * An empty service() makes the base adapter concrete, so createInstance can build it by class
	 * name. No request is ever served here.
	 */
	public static class PlainStreamer extends HTTPStreamerAdapterBase
	{
		public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
		{
		}
	}

	@TempDir
	Path dir;

	@Test
	public void byteRangesAndQueryStrings()
	{
		// The range end is inclusive, so 100-199 covers 100 bytes.
		HTTPStreamerByteRange range = HTTPStreamerByteRange.parse("bytes=100-199");
		assertEquals(100, range.getRangeStart());
		assertEquals(100, range.getRangeLen());
		// A suffix range has no start, reported as -1, and its number becomes the length: the last
		// 500 bytes.
		range = HTTPStreamerByteRange.parse("bytes=-500");
		assertEquals(-1, range.getRangeStart());
		assertEquals(500, range.getRangeLen());
		// An open-ended range keeps its start and reports length -1. A unit other than bytes gives
		// null.
		assertEquals(-1, HTTPStreamerByteRange.parse("bytes=7-").getRangeLen());
		assertNull(HTTPStreamerByteRange.parse("items=1-2"));

		// Values are percent-decoded, and a bare key such as dvr is kept without a value.
		Map<String, String> params = HTTPUtils.splitQueryStr("a=1&b=x%20y&dvr");
		assertEquals("x y", params.get("b"));
		assertTrue(params.containsKey("dvr"));
		// Rebuilding keeps the keys in insertion order but writes the space as a plus sign, so the
		// text differs from the input.
		assertEquals("a=1&b=x+y&dvr", HTTPUtils.assembleQueryStr(params));
	}

	@Test
	public void sessionsAreRegisteredContextsMadeAndIdleSessionsReaped() throws Exception
	{
		VHost vhost = new VHost("default", dir.toString());
		HTTPStreamerItem item = new HTTPStreamerItem("plain", PlainStreamer.class.getName(), HTTPStreamerApplicationContextBase.class.getName());
		vhost.addHTTPStreamer(item);
		Application application = new Application(vhost, "live");
		application.getProperties().setProperty("streamType", "live");
		application.getProperties().setProperty("httpStreamer.streamDomainProtection", "true");
		vhost.addApplication(application);
		HTTPStreamerAdapterBase streamer = HTTPStreamerAdapterBase.createInstance(vhost, item);

		// The instance name is empty, yet the instance created is named default.
		IHTTPStreamerApplicationContext context = streamer.getHTTPStreamerAppContext(vhost, "live", "", "plain", true);
		IApplicationInstance appInstance = context.getAppInstance();
		assertEquals("default", appInstance.getName());
		assertTrue(context.isStreamDomainProtectionActive());
		// a streamer's context is found by its exact name; an unknown application has none
		assertSame(context, appInstance.getHTTPStreamerApplicationContext("plain", false));
		assertNull(appInstance.getHTTPStreamerApplicationContext("", false));
		// An empty application name finds no application, so no context is made even though the
		// create flag is set.
		assertNull(streamer.getHTTPStreamerAppContext(vhost, "", "", "plain", true));
		assertTrue(streamer.isLive(appInstance));
		assertEquals(3, streamer.determineSessionType(true, true));

		HTTPStreamerSessionBase session = new HTTPStreamerSessionBase();
		// With a 50 ms timeout, the reap below runs with the clock 100 ms ahead and treats the
		// session as idle without sleeping.
		session.setSessionTimeout(50);
		streamer.createSession(session, appInstance, null);
		// createSession gives the session a 10-character id and registers it in the virtual host's
		// session list under that id.
		assertEquals(10, session.getSessionId().length());
		assertSame(session, vhost.getHTTPStreamerContext().getSessions().getSession(session.getSessionId()));
		// The id is found by its sessionid parameter anywhere in the query string.
		assertEquals(session.getSessionId(), streamer.parseSessionId("x=1&sessionid=" + session.getSessionId()));

		vhost.getHTTPStreamerContext().getSessions().removeTimedOut(System.currentTimeMillis() + 100);
		assertNull(vhost.getHTTPStreamerContext().getSessions().getSession(session.getSessionId()));
		// Reaping removes the session and also marks it inactive.
		assertFalse(session.isActive());
	}

	@Test
	public void keyFilesAreParsed() throws Exception
	{
		File keyFile = dir.resolve("stream.key").toFile();
		// The # line adds no entry, and both the colon and the equals sign separate key from
		// value, so exactly two entries remain.
		Files.writeString(keyFile.toPath(), "# key\nkey-url: http://keys.example/k?id=1\nkey=00112233445566778899aabbccddeeff\n");
		Map<String, String> params = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
		assertEquals("http://keys.example/k?id=1", params.get("key-url"));
		assertEquals("00112233445566778899aabbccddeeff", params.get("key"));
		assertEquals(2, params.size());
	}
}
