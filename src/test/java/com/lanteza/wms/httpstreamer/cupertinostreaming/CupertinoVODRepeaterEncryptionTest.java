package com.lanteza.wms.httpstreamer.cupertinostreaming;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.*;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.*;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater.*;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.*;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.*;
import com.lanteza.wms.httpstreamer.model.*;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.mediareader.smil.MediaListReaderSMIL;
import com.lanteza.wms.stream.*;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stubs.PlayerStandIn;
import com.lanteza.wms.vhost.*;

import java.io.*;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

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

	// a static helper of another test class (package-private there, so through reflection)
	static Object call(String className, String name, Object... args) throws Exception
	{
		Method method = null;
		for (Method m : Class.forName(className).getDeclaredMethods())
			method = m.getName().equals(name) ? m : method;
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk) throws Exception
	{
		return (byte[])call(LiveStreamPacketizerCupertinoTest.class.getName(), "bytes", chunk);
	}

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
		call("com.lanteza.wms.stream.file.MediaStreamFilePlayTest", "writeMp3", new File(content, "sample.mp3"), 1000);
		Files.write(new File(content, "list.smil").toPath(), "<smil><body><switch><audio src=\"mp3:sample.mp3\" system-bitrate=\"128000\"/></switch></body></smil>".getBytes());
		VHost vhost = new VHost("_defaultVHost_", home.getPath());
		vhost.getMediaReaders().put("mp3", new MediaReaderItem("mp3", MediaReaderMP3.class.getName(), new WMSProperties()));
		vhost.getMediaReaders().put("smil", new MediaReaderItem("smil", MediaListReaderSMIL.class.getName(), new WMSProperties()));
		IHTTPStreamerApplicationContext ctx = app(vhost, "vod").getHTTPStreamerApplicationContext("cupertinostreaming", true);
		// the index asks the reader table for the extension plus a hidden suffix (""), i.e. "mp3": the plain MP3 reader
		// of the start's settings is no Cupertino reader, so the index closes it and has no items
		HTTPStreamerSessionCupertino session = new HTTPStreamerSessionCupertino();
		HTTPStreamerCupertinoIndexFile plain = (HTTPStreamerCupertinoIndexFile)session.getIndex(ctx, session, "mp3:sample.mp3", "mp3", "sample", 0, -1);
		assertNull(plain.getMediaReader());
		assertEquals(0, plain.getIndexCount());
		assertNull(plain.getChunk("media_1.mp3", false));
		// with the Cupertino MP3 reader under "mp3": 10 s items of packed audio (ID3 timestamp tag, then the frames)
		vhost.getMediaReaders().put("mp3", new MediaReaderItem("mp3", MediaReaderMP3Cupertino.class.getName(), new WMSProperties()));
		session = new HTTPStreamerSessionCupertino();
		HTTPStreamerCupertinoIndexFile index = (HTTPStreamerCupertinoIndexFile)session.getIndex(ctx, session, "mp3:sample.mp3", "mp3", "sample", 0, -1);
		assertTrue(index.getMediaReader() instanceof MediaReaderMP3Cupertino);
		assertEquals(3, index.getIndexCount());
		assertEquals(26.044, index.getDuration(), 0.001, "997 frames, as the MP3 reader estimates them from the file size");
		// the playlist's tags and chunk names are hidden: the version, the longest item, then per item its seconds and index
		assertEquals("3\n10\n10\n1\n10\n2\n6\n3\n", index.getPlaylistStr(false));
		LiveStreamPacketizerCupertinoChunk chunk = index.getChunk("media_2.mp3", false);
		assertEquals(20000, chunk.getStartTimecode() + chunk.getDuration());
		byte[] bytes = bytes(chunk);
		assertEquals("ID3", new String(bytes, 0, 3));
		int id3 = 10 + ((bytes[6] & 0x7F) << 21 | (bytes[7] & 0x7F) << 14 | (bytes[8] & 0x7F) << 7 | (bytes[9] & 0x7F));
		assertEquals(383 * 417, bytes.length - id3, "the frames from 10 s to 20 s");
		assertEquals(0xFFFB, (bytes[id3] & 0xFF) << 8 | (bytes[id3 + 1] & 0xFF));
		assertEquals(128, chunk.getAudioCount(), "groups of 3 frames");
		// a media list: the list reader's expressions are hidden, the list has no segment, the master playlist no entry
		assertEquals("3\n", session.getIndex(ctx, session, "smil:list.smil", "smil", "list", 0, 0).getPlaylistStr(false));
	}

	// a stream class that carries the name of its live packetizer: the core's MediaStream never gets one
	public static class PacketizedStream extends MediaStream
	{
		public PacketizedStream()
		{
			liveStreamPacketizer = PACKETIZER;
		}
	}

	// the edge's RTMP reading: each chunk's payload goes to the stream as one piece of its (video) message
	static void readChunks(byte[] b, int chunkSize, IMediaStream edge)
	{
		for (int p = 0, left = 0; p < b.length; p += Math.min(chunkSize, left), left -= Math.min(chunkSize, left))
		{
			if ((b[p++] & 0xC0) != 0xC0) // a new message (12- or 8-byte header): its length, type 9
			{
				edge.setVideoSize(left = (b[p + 3] & 0xFF) << 16 | (b[p + 4] & 0xFF) << 8 | (b[p + 5] & 0xFF));
				assertEquals(9, b[p + 6]);
				p += (b[p - 1] & 0xC0) == 0 ? 11 : 7;
			}
			edge.addVideoData(b, p, Math.min(chunkSize, left));
		}
	}

	@Test
	public void liveRepeaterFromOriginToEdge() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_", home.getPath());
		StreamItem type = new StreamItem("cupertinorepeater", MediaStream.class.getName(), MediaStreamLivePlay.class.getName(), null, CupertinoStreamerLiveRepeaterReceiver.class.getName());
		type.getProperties().setProperty("livePlayerClass", CupertinoStreamerLiveRepeaterPlayer.class.getName());
		vhost.getStreamTypes().addStreamDef(type);
		vhost.getStreamTypes().addStreamDef(new StreamItem("cupertinoedge", PacketizedStream.class.getName(), null, null, CupertinoStreamerLiveRepeaterReceiver.class.getName()));
		IApplicationInstance origin = app(vhost, "live");
		origin.getProperties().setProperty("streamType", "cupertinorepeater");
		IApplicationInstance edge = app(vhost, "edge");
		// the origin: a published stream, its packetizer made and started by the core, handed 35 s of packets
		MediaStream stream = origin.getStreams().createStream(null);
		stream.setName("myStream");
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);
		origin.getStreams().notifyPlayPublish(stream);
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)origin.getStreams().getLiveStreamPacketizer("myStream", PACKETIZER, false);
		for (Object packet : (List<?>)call(LiveStreamPacketizerCupertinoTest.class.getName(), "stream"))
			packetizer.handlePacket(stream, (AMFPacket)packet);
		// a player of the stream type gets the repeater player by class name; the core gives its stream no packetizer
		// name, so the player finds no packetizer and sends nothing (only the connection's chunk size arrives)
		PlayerStandIn player = new PlayerStandIn(origin);
		player.play("myStream", 0);
		assertFalse(player.waitFor(m -> m.stream().anyMatch(x -> x.type != 1), 500));
		player.close();
		// an edge stream of the type gets the repeater receiver: with no packetizer name, the first data makes it
		// ask for packetizer "null", which no definition names, and it fails on the missing packetizer
		IMediaStream plainEdge = edge.getStreams().getStreamClientless(edge.getStreams().getNextStreamIndex(), "cupertinorepeater");
		plainEdge.setName("myStream");
		plainEdge.startPublishing();
		plainEdge.setVideoSize(8);
		assertThrows(NullPointerException.class, () -> plainEdge.addVideoData(new byte[8], 0, 8));
		// with the packetizer name on both streams: the player sends the packetizer's records as chunked video
		// messages; the receiver makes its own packetizer (a repeater edge) and replays them into it
		IMediaStream edgeStream = edge.getStreams().getStreamClientless(edge.getStreams().getNextStreamIndex(), "cupertinoedge");
		edgeStream.setName("myStream");
		edgeStream.startPublishing();
		PacketizedStream playStream = new PacketizedStream();
		playStream.init(origin.getStreams(), origin.getStreams().getNextStreamIndex(), new WMSProperties());
		playStream.setName("myStream");
		playStream.setClient(new Client(origin, "rtmp://localhost/live", "LNX 11,2,202,235", new ByteArrayOutputStream()));
		CupertinoStreamerLiveRepeaterPlayer repeaterPlayer = new CupertinoStreamerLiveRepeaterPlayer();
		repeaterPlayer.init(playStream, origin.getStreams());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Runnable writeCycle = () -> repeaterPlayer.play(out, playStream.getRespAMFAudioObj(), playStream.getRespAMFVideoObj(), playStream.getRespAMFDataObj(), new long[8]);
		writeCycle.run();
		readChunks(out.toByteArray(), Client.DEFAULT_CHUNK_SIZE, edgeStream);
		LiveStreamPacketizerCupertino edgePacketizer = (LiveStreamPacketizerCupertino)edge.getStreams().getLiveStreamPacketizer("myStream", PACKETIZER, false);
		assertEquals(packetizer.getPlaylistStr(), edgePacketizer.getPlaylistStr());
		assertArrayEquals(bytes(packetizer.getChunkByFilename("media_3.ts")), bytes(edgePacketizer.getChunkByFilename("media_3.ts")));
		assertNull(edgePacketizer.getChunkByFilename("media_4.ts"));
		out.reset();
		writeCycle.run();
		assertEquals(0, out.size(), "the next write cycle has no new record");
		repeaterPlayer.close();
	}

	@Test
	public void encryptionWithAKeyOfTheVHost() throws Exception
	{
		IApplicationInstance appInstance = app(new VHost("_defaultVHost_", home.getPath()), "live");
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
		// the key spec accepts the hidden algorithm name (""), then Cipher.getInstance("", "") fails (caught): no cipher
		CupertinoEncryptor encryptor = new CupertinoEncryptor();
		encryptor.init(encInfo, 1);
		byte[] ts = new byte[188];
		byte[] encrypted = encryptor.encryptChunk(ts, 0, ts.length, true);
		// the encryption of a whole (VOD or DVR) chunk stops the same way: the chunk keeps its clear block
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(1);
		chunk.addBlock(ts, 0, ts.length);
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encInfo);
		Logger.getLogger(LiveStreamPacketizerCupertino.class).removeAppender(appender);
		assertTrue(log.toString().contains("NoSuchAlgorithmException: Null or empty transformation"), log.toString());
		assertNull(encrypted);
		assertSame(ts, chunk.getBlockList().get(0).getBuffer());
		assertEquals(188, chunk.getSize());
	}
}
