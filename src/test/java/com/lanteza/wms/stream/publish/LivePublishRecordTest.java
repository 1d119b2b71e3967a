package com.lanteza.wms.stream.publish;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;
import com.lanteza.wms.stream.file.MediaStreamFilePlayTest;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.stubs.PlayerStandIn;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

// Publishing (014), live playback (012), the media caster (013) and recording (015) in a vhost set up as the start does.
@Timeout(30)
public class LivePublishRecordTest
{
	static final byte[] CONFIG = {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e};
	static final byte[] KEY = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 1};
	static final byte[] KEY2 = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 2};
	static final byte[] INTER = {0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, 3};
	static final byte[] AUDIO = {(byte)0x2f, (byte)0xff, (byte)0xfb, (byte)0x90, 0x44};

	@TempDir
	Path content;

	VHost vhost;

	@BeforeEach
	public void setUp()
	{
		vhost = new VHost("default", content.toString());
		vhost.getProperties().setProperty("contentPath", content.toString());
		vhost.getStreamTypes().addStreamDef(new StreamItem("default", MediaStream.class.getName(), MediaStreamLivePlay.class.getName(), MediaStreamFilePlay.class.getName(), LiveReceiver.class.getName()));
		vhost.getStreamTypes().addStreamDef(new StreamItem("live", MediaStream.class.getName(), MediaStreamLivePlay.class.getName(), null, LiveReceiver.class.getName()));
		vhost.getStreamTypes().addStreamDef(new StreamItem("record", MediaStreamRecord.class.getName(), null, null, null));
		vhost.getStreamTypes().addStreamDef(new StreamItem("mediacaster", MediaStream.class.getName(), MediaStreamMediaCasterPlay.class.getName(), null, LiveReceiver.class.getName()));
		vhost.getMediaWriters().put("flv", new MediaWriterItem("flv", MediaWriterFLV.class.getName()));
		vhost.getMediaReaders().put("mp3", new MediaReaderItem("mp3", MediaReaderMP3.class.getName(), new WMSProperties()));
		MediaCasterItem mediaCaster = new MediaCasterItem("default");
		mediaCaster.getProperties().setProperty("originURL", "local://localhost/live");
		vhost.getMediaCasterList().addMediaCasterDef(mediaCaster);
	}

	IApplicationInstance appInstance(String name, String streamType)
	{
		Application application = new Application(vhost, name);
		application.getProperties().setProperty("streamType", streamType);
		vhost.addApplication(application);
		return application.getAppInstance(null);
	}

	static List<byte[]> media(List<PlayerStandIn.Message> messages)
	{
		List<byte[]> ret = new ArrayList<byte[]>();
		for (PlayerStandIn.Message message : messages)
		{
			if (message.type == 8 || message.type == 9)
				ret.add(message.data);
		}
		return ret;
	}

	static boolean received(List<PlayerStandIn.Message> messages, byte[] data)
	{
		return media(messages).stream().anyMatch(d -> Arrays.equals(d, data));
	}

	// Stream.closeAndWait returns once the worker stops running; it unpublishes right after
	static boolean unpublished(IApplicationInstance appInstance, String name) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 3000;
		while (appInstance.getStreams().getStream(name) != null && System.currentTimeMillis() < end)
			Thread.sleep(10);
		return appInstance.getStreams().getStream(name) == null;
	}

	@Test
	public void publisherPublishesLiveStreamIntoTheApplication()
	{
		IApplicationInstance live = appInstance("live", "live");
		Publisher publisher = Publisher.createInstance(live);
		publisher.publish("channel1");
		IMediaStream stream = live.getStreams().getStream("channel1");
		assertSame(publisher.getStream(), stream);
		// the hidden default of publish(name) matches both "record" and "append"; the hidden default extension is empty
		assertTrue(stream.isRecord());
		assertTrue(stream.isAppend());
		assertEquals("", stream.getExt());

		publisher.addVideoData(CONFIG, 0);
		publisher.addVideoData(KEY, 0);
		publisher.addAudioData(AUDIO, 23);
		publisher.startVideoData(INTER.length, 40);
		publisher.addVideoDataInc(INTER, 0, 4);
		publisher.addVideoDataInc(INTER, 4, INTER.length - 4);

		List<AMFPacket> packets = stream.getPlayPackets();
		assertEquals(4, packets.size());
		long[] expected = {9, 0, 9, 0, 8, 23, 9, 40};
		for (int i = 0; i < packets.size(); i++)
		{
			assertEquals(i, packets.get(i).getSeq());
			assertEquals(expected[2 * i], packets.get(i).getType());
			assertEquals(expected[2 * i + 1], packets.get(i).getAbsTimecode());
		}
		assertArrayEquals(INTER, packets.get(3).getData());
		assertArrayEquals(KEY, stream.getLastKeyFrame().getData());
		assertArrayEquals(CONFIG, stream.getVideoCodecConfigPacket(40).getData());

		publisher.unpublish();
		assertNull(live.getStreams().getStream("channel1"));
		publisher.close();
	}

	@Test
	public void streamPublishesAFileAsLiveStreamToAPlayer() throws Exception
	{
		IApplicationInstance live = appInstance("live", "live");
		// 100 MPEG-1 layer III frames, 128 kbps, 44.1 kHz, stereo (417 bytes, 26.1 ms each)
		byte[] frame = new byte[417];
		frame[0] = (byte)0xff;
		frame[1] = (byte)0xfb;
		frame[2] = (byte)0x90;
		try (OutputStream out = new FileOutputStream(content.resolve("sample.mp3").toFile()))
		{
			for (int i = 0; i < 100; i++)
				out.write(frame);
		}

		Stream stream = Stream.createInstance(live, "channel1");
		stream.play(0);
		stream.play("mp3:sample.mp3", 0, -1, true);
		assertTrue(new PublishingProviderMediaReader(Publisher.createInstance(live), 0, "mp3:sample.mp3").seek(1000));
		// a file with no reader for its extension: the provider finds no position, and its play fails, so the stream
		// goes on to its next item
		Publisher other = Publisher.createInstance(live);
		PublishingProviderMediaReader noReader = new PublishingProviderMediaReader(other, 0, "mp4:sample.mp4");
		assertFalse(noReader.seek(1000));
		assertFalse(noReader.play(other));
		PlayerStandIn player = new PlayerStandIn(live);
		player.play("channel1", 0);
		assertTrue(player.waitFor(m -> media(m).stream().filter(d -> d.length == 418).count() >= 3, 5000), "" + player.getMessages());
		player.close();
		stream.closeAndWait();
		assertTrue(unpublished(live, "channel1"));

		// each packet, read from the file in real time: the FLV audio byte of MP3 44 kHz 16-bit stereo, then a frame
		byte[] expected = new byte[418];
		expected[0] = 0x2f;
		System.arraycopy(frame, 0, expected, 1, frame.length);
		List<PlayerStandIn.Message> audio = new ArrayList<PlayerStandIn.Message>();
		for (PlayerStandIn.Message message : player.getMessages())
		{
			if (message.type == 8 && message.data.length == 418)
				audio.add(message);
		}
		assertArrayEquals(expected, audio.get(0).data);
		long delta = audio.get(1).timecode - audio.get(0).timecode;
		assertTrue(delta == 26 || delta == 27, "" + delta);
	}

	@Test
	public void streamRelaysAnotherLiveStream() throws Exception
	{
		IApplicationInstance live = appInstance("live", "live");
		Publisher source = Publisher.createInstance(live);
		source.publish("channel1");
		source.addVideoData(CONFIG, 1000);
		source.addVideoData(KEY, 1000);

		Stream relay = Stream.createInstance(live, "relay1");
		relay.play("channel1", -2, -1, true);
		IMediaStream relayStream = live.getStreams().getStream("relay1");
		long end = System.currentTimeMillis() + 5000;
		while (relayStream.getPlayPackets().size() < 4 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		source.addVideoData(INTER, 1040);
		while (relayStream.getPlayPackets().size() < 5 && System.currentTimeMillis() < end)
			Thread.sleep(20);

		// PublishingProviderLive starts at the source's last packet: a zero-length audio packet, the codec
		// configuration and the last key frame, then the packets from that last one on (the key frame again);
		// timecodes from 0
		List<AMFPacket> packets = relayStream.getPlayPackets();
		assertEquals(5, packets.size());
		assertEquals(0, packets.get(0).getSize());
		assertArrayEquals(CONFIG, packets.get(1).getData());
		assertArrayEquals(KEY, packets.get(2).getData());
		assertArrayEquals(KEY, packets.get(3).getData());
		assertArrayEquals(INTER, packets.get(4).getData());
		assertEquals(40, packets.get(4).getAbsTimecode());

		relay.closeAndWait();
		assertTrue(unpublished(live, "relay1"));
	}

	// type/length@timecode of the audio and video messages a player received
	static List<String> mediaSummary(List<PlayerStandIn.Message> messages)
	{
		List<String> ret = new ArrayList<String>();
		for (PlayerStandIn.Message message : messages)
		{
			if (message.type == 8 || message.type == 9)
				ret.add(message.type + "/" + message.data.length + "@" + message.timecode);
		}
		return ret;
	}

	@Test
	public void playerStandInPlaysLiveStreamThroughLivePlayer() throws Exception
	{
		IApplicationInstance live = appInstance("live", "live");
		Publisher publisher = Publisher.createInstance(live);
		publisher.publish("channel1");
		publisher.addVideoData(CONFIG, 0);
		publisher.addVideoData(KEY, 0);

		// the player starts at the live edge and waits until the stream holds its buffer time (3 s) of packets
		PlayerStandIn player = new PlayerStandIn(live);
		player.play("channel1", 3000);
		publisher.addAudioData(AUDIO, 23);
		publisher.addVideoData(INTER, 40);
		publisher.addVideoData(KEY2, 80);
		publisher.addVideoData(INTER, 3000);
		assertTrue(player.waitFor(m -> media(m).size() >= 8, 5000), "" + player.getMessages());
		player.close();

		// status, then the last key frame (with its codec configuration, between enhanced-seek markers: the
		// version arrays tested are hidden, so every player with a version qualifies), the first audio (after a
		// zero-length one), then from the next key frame on; timecodes from the first packet sent (23)
		List<PlayerStandIn.Message> messages = player.getMessages();
		assertEquals("NetStream.Play.Start", messages.stream().map(PlayerStandIn.Message::getStatusCode).filter(c -> c != null).findFirst().get());
		assertEquals(List.of("9/9@0", "9/2@0", "9/11@0", "9/2@0", "8/0@0", "8/5@0", "9/11@57", "9/11@2977"), mediaSummary(messages));
		List<byte[]> media = media(messages);
		assertArrayEquals(CONFIG, media.get(0));
		assertArrayEquals(KEY2, media.get(2));
		assertArrayEquals(AUDIO, media.get(5));
		assertArrayEquals(INTER, media.get(7));
		publisher.unpublish();
		publisher.close();

		PlayerStandIn missing = new PlayerStandIn(live);
		missing.play("nosuch", 0);
		assertTrue(missing.waitFor(m -> m.stream().anyMatch(x -> "NetStream.Play.StreamNotFound".equals(x.getStatusCode())), 3000));
		missing.close();
	}

	@Test
	public void mediaCasterPullsTheStreamFromItsOrigin() throws Exception
	{
		IApplicationInstance live = appInstance("live", "live");
		IApplicationInstance edge = appInstance("edge", "mediacaster");
		Publisher publisher = Publisher.createInstance(live);
		publisher.publish("channel1");
		publisher.addVideoData(CONFIG, 0);
		publisher.addVideoData(KEY, 0);

		// the edge's play runs MediaStreamMediaCasterPlay; its (hidden) media caster type is the default one,
		// which pulls live/default/channel1 of this server into edge's own channel1
		PlayerStandIn player = new PlayerStandIn(edge);
		player.play("channel1", 3000);
		IMediaStream pulled = edge.getStreams().getStream("channel1");
		assertNotNull(pulled);
		long end = System.currentTimeMillis() + 5000;
		while (pulled.getPlayPackets().size() < 2 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		publisher.addVideoData(KEY2, 500);
		publisher.addVideoData(INTER, 3000);
		assertTrue(player.waitFor(m -> received(m, INTER), 5000), "" + player.getMessages());
		// the pull starts at the origin's key frame with its configuration; the player, from the pulled stream's
		// start, sends the last key frame first (as above), then the pulled packets
		assertEquals(List.of("9/9@0", "9/2@0", "9/11@0", "9/2@0", "9/9@0", "9/11@0", "9/11@500", "9/11@3000"), mediaSummary(player.getMessages()));
		assertArrayEquals(KEY2, media(player.getMessages()).get(2));

		player.close();
		assertNull(edge.getStreams().getStream("channel1"));
		// the repeater origin lookup of a name is switched off by the hidden strings: the name stays as it is
		live.getProperties().setProperty("repeaterOriginUrl", "local://localhost/live");
		assertEquals("channel1", MediaStreamMediaCasterUtils.mapMediaCasterName(live, null, "channel1"));
		publisher.unpublish();
		publisher.close();
	}

	@Test
	public void mediaCasterPullsAnAudioOnlyStreamOfTheStart() throws Exception
	{
		File conf = BootstrapTest.writeConf(content, BootstrapTest.confLines("streamType.", "mediaReader.mp3") + "applications=live,edge\n"
				+ "application.live.streamType=live\napplication.live.stream.channel1=mp3:sample.mp3\napplication.edge.streamType=mediacaster\n"
				+ "mediaCaster.default.originURL=local://localhost/live\n");
		MediaStreamFilePlayTest.writeMp3(content.resolve("content/sample.mp3").toFile(), 400);
		Bootstrap bootstrap = new Bootstrap(conf);
		bootstrap.start();
		try
		{
			// the origin has no key frame: the pull starts at its last packet, and the edge's player gets the MP3 frames
			PlayerStandIn player = new PlayerStandIn(bootstrap.getVHost().getApplication("edge").getAppInstance(null));
			player.play("channel1", 0);
			assertTrue(player.waitFor(m -> media(m).stream().filter(d -> d.length == 418).count() >= 5, 5000), "" + player.getMessages());
			player.close();
			assertTrue(player.getMessages().stream().anyMatch(m -> "NetStream.Play.Start".equals(m.getStatusCode())));
			List<PlayerStandIn.Message> audio = player.getMessages().stream().filter(m -> m.type == 8 && m.data.length == 418).toList();
			for (int i = 1; i < audio.size(); i++)
			{
				long delta = audio.get(i).timecode - audio.get(i - 1).timecode;
				assertTrue(delta == 26 || delta == 27, "" + delta);
			}
		}
		finally
		{
			bootstrap.stop();
		}
	}

	@Test
	public void recordingFailsOnTheWriterQueueWithHiddenKeys() throws Exception
	{
		IApplicationInstance live = appInstance("live", "live");
		Publisher publisher = Publisher.createInstance(live);
		publisher.setStreamType("record");
		publisher.setFileExtension("flv");
		publisher.publish("rec1");
		assertTrue(publisher.getStream() instanceof MediaStreamRecord);
		publisher.addVideoData(CONFIG, 0);
		publisher.addVideoData(KEY, 0);
		publisher.addAudioData(AUDIO, 23);
		publisher.addVideoData(INTER, 40);

		// every key of MediaStreamRecordWriter's queue item is hidden (""), so the item holds only the last value,
		// a Boolean; the writer thread fails casting it to a List, stops and signals: unpublish ends with no file
		Thread unpublish = new Thread(publisher::unpublish);
		unpublish.setDaemon(true);
		unpublish.start();
		unpublish.join(2000);
		assertFalse(unpublish.isAlive());
		assertFalse(new File(content.toFile(), "rec1.flv").exists());
		assertNull(live.getStreams().getStream("rec1"));
		publisher.close();
	}
}
