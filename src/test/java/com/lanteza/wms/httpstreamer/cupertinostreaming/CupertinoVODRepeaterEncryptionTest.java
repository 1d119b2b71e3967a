package com.lanteza.wms.httpstreamer.cupertinostreaming;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.*;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.*;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater.CupertinoStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.*;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.*;
import com.lanteza.wms.httpstreamer.model.*;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.mediareader.smil.MediaListReaderSMIL;
import com.lanteza.wms.stream.*;
import com.lanteza.wms.stream.file.MediaStreamFilePlayTest;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.stubs.PlayerStandIn;
import com.lanteza.wms.util.ChunkStreamDecoder;
import com.lanteza.wms.vhost.*;

import java.io.*;
import java.nio.file.Files;

import org.apache.log4j.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// VOD (an MP3 file, a media list), the live repeater from origin to edge, and chunk encryption
@Timeout(30)
public class CupertinoVODRepeaterEncryptionTest
{
	static final String PACKETIZER = "cupertinostreamingpacketizer";

	@TempDir
	File home;

	// an application with the Cupertino HTTP streamer and live packetizer, as conf/server.properties sets them up
	static IApplicationInstance app(VHost vhost, String name)
	{
		if (vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(PACKETIZER) == null)
		{
			vhost.getLiveStreamPacketizerList().addLiveStreamPacketizerDef(new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerCupertino.class.getName()));
			vhost.addHTTPStreamer(new HTTPStreamerItem("cupertinostreaming", CupertinoHTTPDeliveryTest.ADAPTER, CupertinoHTTPDeliveryTest.CONTEXT));
		}
		Application application = new Application(vhost, name);
		application.getProperties().setProperty("liveStreamPacketizers", PACKETIZER);
		vhost.addApplication(application);
		return application.getAppInstance(null);
	}

	@Test
	public void vodIndexOfAnMp3FileAndOfAMediaList() throws Exception
	{
		File content = new File(home, "content");
		content.mkdirs();
		MediaStreamFilePlayTest.writeMp3(new File(content, "sample.mp3"), 1000);
		Files.write(new File(content, "list.smil").toPath(), "<smil><body><switch><audio src=\"mp3:sample.mp3\" system-bitrate=\"128000\"/></switch></body></smil>".getBytes());
		VHost vhost = new VHost("default", home.getPath());
		vhost.getMediaReaders().put("mp3", new MediaReaderItem("mp3", MediaReaderMP3.class.getName(), new WMSProperties()));
		vhost.getMediaReaders().put("smil", new MediaReaderItem("smil", MediaListReaderSMIL.class.getName(), new WMSProperties()));
		IHTTPStreamerApplicationContext ctx = app(vhost, "vod").getHTTPStreamerApplicationContext("cupertinostreaming", true);
		// the index asks the reader table for the extension plus a hidden suffix: with the start's settings it gets the
		// plain MP3 reader, which is no Cupertino reader, so the index closes it and has no items
		HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();
		HTTPStreamerCupertinoIndexFile index = (HTTPStreamerCupertinoIndexFile)session.getIndex(ctx, session, "mp3:sample.mp3", "mp3", "sample", 0, -1);
		assertNull(index.getMediaReader());
		assertEquals(0, index.getIndexCount());
		assertNull(index.getChunk("media_1.mp3", false));
		// a media list: the list reader's expressions are hidden, the list has no segment, the master playlist no entry
		assertEquals("3\n", session.getIndex(ctx, session, "smil:list.smil", "smil", "list", 0, 0).getPlaylistStr(false));
	}

	@Test
	public void liveRepeaterFromOriginToEdge() throws Exception
	{
		File conf = BootstrapTest.writeConf(home.toPath(), BootstrapTest.confLines("streamType.", "liveStreamPacketizer") + "applications=origin,edge\n"
				+ "application.origin.streamType=liverepeater-origin\napplication.origin.liveStreamPacketizers=" + PACKETIZER + "\n"
				+ "application.edge.streamType=mediacaster\nmediaCaster.default.streamType=liverepeater-edge\nmediaCaster.default.originURL=local://localhost/origin\n");
		Bootstrap bootstrap = new Bootstrap(conf);
		bootstrap.start();
		try
		{
			// the origin: a published stream, its packetizer made and started by the core, handed 35 s of packets
			IApplicationInstance origin = bootstrap.getVHost().getApplication("origin").getAppInstance(null);
			Publisher publisher = Publisher.createInstance(origin);
			publisher.publish("myStream");
			for (AMFPacket packet : LiveStreamPacketizerCupertinoTest.stream())
			{
				if (packet.getType() == 9)
					publisher.addVideoData(packet.getData(), packet.getAbsTimecode());
				else
					publisher.addAudioData(packet.getData(), packet.getAbsTimecode());
			}
			LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)origin.getStreams().getLiveStreamPacketizer("myStream", PACKETIZER, false);
			// a play on the edge pulls the stream: its media caster plays the origin through the origin type's live
			// player (the repeater player), whose records the edge stream's receiver turns into its own packetizer's chunks
			IApplicationInstance edge = bootstrap.getVHost().getApplication("edge").getAppInstance(null);
			PlayerStandIn player = new PlayerStandIn(edge);
			player.play("myStream", 0);
			long end = System.currentTimeMillis() + 5000;
			while (System.currentTimeMillis() < end && !packetizer.getPlaylistStr().equals(playlist(edge)))
				Thread.sleep(20);
			LiveStreamPacketizerCupertino edgePacketizer = (LiveStreamPacketizerCupertino)edge.getStreams().getLiveStreamPacketizer("myStream", PACKETIZER, false);
			assertEquals(packetizer.getPlaylistStr(), edgePacketizer.getPlaylistStr());
			for (int i = 1; i <= 3; i++)
				assertArrayEquals(LiveStreamPacketizerCupertinoTest.bytes(packetizer.getChunkByFilename("media_" + i + ".ts")), LiveStreamPacketizerCupertinoTest.bytes(edgePacketizer.getChunkByFilename("media_" + i + ".ts")));
			assertNull(packetizer.getChunkByFilename("media_4.ts"));
			assertNull(edgePacketizer.getChunkByFilename("media_4.ts"));
			player.close();
			publisher.unpublish();
			publisher.close();
		}
		finally
		{
			bootstrap.stop();
		}
	}

	@Test
	public void repeaterRecordPastTwentyFourBitsKeepsItsTimecode() throws Exception
	{
		final long[] timecode = {-1};
		ChunkStreamDecoder edge = new ChunkStreamDecoder()
		{
			protected void onMessage(int type, long tc, int streamId, byte[] data)
			{
				timecode[0] = tc;
			}
		};
		// a record 4h40m into the stream, larger than a chunk, so a continuation chunk follows its header
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = new CupertinoStreamerLiveRepeaterPlayer().packetOutput(out, new byte[10], 0, 10, new byte[200], 0, 200, 16800000L, 9, new AMFObj(5), new byte[128], 128);
		edge.write(out.toByteArray(), 0, out.size());
		assertEquals(16800000L, timecode[0]);
		assertEquals(out.size(), written);
	}

	static String playlist(IApplicationInstance appInstance)
	{
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)appInstance.getStreams().getLiveStreamPacketizer("myStream", PACKETIZER, false);
		return packetizer == null ? null : packetizer.getPlaylistStr();
	}

	@Test
	public void encryptionWithAKeyOfTheVHost() throws Exception
	{
		IApplicationInstance appInstance = app(new VHost("default", home.getPath()), "live");
		// a key file of the stream in the key folder: the names the URL and key are read under are hidden ("", or a
		// string that starts with ':'), no line of a key file can carry them, so no key file gives a key
		new File(appInstance.getStreamKeyPath()).mkdirs();
		Files.write(new File(appInstance.getStreamKeyPath(), "myStream").toPath(), "url=http://localhost/myStream.key\nkey=000102030405060708090a0b0c0d0e0f\n".getBytes());
		assertNull(LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, "myStream"));
		// nor has a stream's packetizer a key (the vhost's key needs a key URL prefix setting, whose name is hidden)
		assertNull(((LiveStreamPacketizerCupertino)appInstance.getStreams().getLiveStreamPacketizer("myStream", PACKETIZER, true)).getEncryptionInfo());
		// the vhost's key of the stream, as the packetizer and the VOD index take it, into an encryptor
		byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, "myStream");
		CupertinoEncInfo encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, "http://localhost/myStream.key");
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(LiveStreamPacketizerCupertino.class).addAppender(appender);
		// the key spec accepts the hidden algorithm name (""), then Cipher.getInstance("", "") fails (caught): no cipher,
		// so the encryptor hands back no bytes in place of the clear ones
		CupertinoEncryptor encryptor = new CupertinoEncryptor();
		encryptor.init(encInfo, 1);
		byte[] ts = new byte[188];
		byte[] encrypted = encryptor.encryptChunk(ts, 0, ts.length, true);
		// the encryption of a whole (VOD or DVR) chunk stops the same way: the chunk is not left with its clear block
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		chunk.addBlock(ts, 0, ts.length);
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encInfo);
		Logger.getLogger(LiveStreamPacketizerCupertino.class).removeAppender(appender);
		assertTrue(log.toString().contains("NoSuchAlgorithmException: Null or empty transformation"), log.toString());
		assertEquals(0, encrypted.length);
		assertEquals(0, chunk.getBlockCount());
		assertEquals(0, chunk.getSize());
	}

	@Test
	public void encryptionInfosWithEqualKeyAndUrlAreEqual()
	{
		byte[] key = new byte[16];
		// the strings are built anew each time a key is read, as from a key file or a module
		assertEquals(new CupertinoEncInfo(new String("00"), key, new String("http://localhost/myStream.key")),
			new CupertinoEncInfo(new String("00"), key.clone(), new String("http://localhost/myStream.key")));
	}
}
