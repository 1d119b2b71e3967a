package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.impl.DvrRecordingTest;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

/**
 * HDS live packetizing. A stream published on an application whose settings list the packetizer gets a
 * LiveStreamPacketizerSanJose (made by class name) that is handed every packet; the chunk start copies the
 * 4-byte name of the chunk's leading box from a hidden string (""), so startChunk throws and no chunk is ever
 * made. Behind that stop, the repeater-edge path (records of an origin, serialized and read back) fills a
 * chunk, the bootstrap box and the manifest.
 */
public class LiveStreamPacketizerSanJoseTest
{
	static final byte[] AVCC = {0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 4, 0x67, 0x42, (byte)0xC0, 0x1E, 1, 0, 2, 0x68, (byte)0xCE};

	static Application live(VHost vhost)
	{
		vhost.getLiveStreamPacketizerList().addLiveStreamPacketizerDef(new LiveStreamPacketizerItem("sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class.getName()));
		Application application = new Application(vhost, "live");
		application.getProperties().setProperty("liveStreamPacketizers", "sanjosestreamingpacketizer");
		vhost.addApplication(application);
		return application;
	}

	@Test
	public void publishedStreamStopsAtTheFirstChunkStart() throws Exception
	{
		IApplicationInstance appInstance = live(new VHost("default", Files.createTempDirectory("sanjose").toString())).getAppInstance(null);
		final List<String> errors = new ArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton()
		{
			protected void append(LoggingEvent event)
			{
				if (event.getLevel() == Level.ERROR)
					errors.add(String.valueOf(event.getMessage()));
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				return false;
			}
		};
		Logger.getLogger(LiveStreamPacketizerSanJose.class).addAppender(appender);
		try
		{
			MediaStream stream = appInstance.getStreams().createStream(null);
			stream.setName("myStream");
			stream.setLiveReceiver(new LiveReceiver());
			stream.startPublishing();
			appInstance.getStreams().notifyPlayPublish(stream);

			// 3 s of H.264 (config, then a key frame every second) and AAC, written as a publisher writes them
			stream.setVideoTC(0, true);
			stream.setVideoSize(AVCC.length);
			stream.startVideoPacket();
			stream.addVideoData(AVCC, 0, AVCC.length);
			byte[] aacConfig = {(byte)0xAF, 0, 0x12, 0x10};
			stream.setAudioTC(0, true);
			stream.setAudioSize(aacConfig.length);
			stream.startAudioPacket();
			stream.addAudioData(aacConfig, 0, aacConfig.length);
			for (int tc = 0; tc < 3000; tc += 40)
			{
				byte[] frame = {(byte)(tc % 1000 == 0 ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 1, 0x41};
				stream.setVideoTC(tc, true);
				stream.setVideoSize(frame.length);
				stream.startVideoPacket();
				stream.addVideoData(frame, 0, frame.length);
				byte[] aac = {(byte)0xAF, 1, 0x21, 0x10};
				stream.setAudioTC(tc, true);
				stream.setAudioSize(aac.length);
				stream.startAudioPacket();
				stream.addAudioData(aac, 0, aac.length);
			}

			LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)appInstance.getStreams().getLiveStreamPacketizer("myStream", "sanjosestreamingpacketizer", false);
			assertNotNull(packetizer);
			assertTrue(errors.size() > 0);
			assertTrue(errors.get(0).contains("ArrayIndexOutOfBoundsException"), errors.get(0));
			assertFalse(packetizer.isPlaylistReady());
			assertNull(packetizer.getChunkByIndex(1));
			assertEquals("", packetizer.getPlaylistStr());
			assertNull(packetizer.getABSTFullData());
			// the only repeater item is the reset marker the publish started with
			assertEquals(0, packetizer.getRepeaterLastSeqence());
		}
		finally
		{
			Logger.getLogger(LiveStreamPacketizerSanJose.class).removeAppender(appender);
		}
	}

	@Test
	public void videoConfigIsReadWhenThePublisherNamesNoCodec() throws Exception
	{
		IApplicationInstance appInstance = live(new VHost("default", Files.createTempDirectory("sanjose").toString())).getAppInstance(null);
		// a stream with no receiver reports no video codec: the H.264 config packet itself has to name it
		MediaStream stream = appInstance.getStreams().createStream(null);
		stream.setName("myStream");
		final List<SanJosePacketHolder> holders = new ArrayList<SanJosePacketHolder>();
		SanJosePacketHandler handler = new SanJosePacketHandler()
		{
			public void handleHolder(SanJosePacketHolder holder)
			{
				holders.add(holder);
			}
		};
		handler.handlePacket(stream, DvrRecordingTest.packets(0).get(0));
		assertEquals(-1, stream.getPublishVideoCodecId());
		assertNotNull(holders.get(0).getCodecInfo());
	}

	@Test
	public void failedEncryptionHandsBackNoClearBytes()
	{
		// the cipher's name is hidden (""), so Cipher.getInstance fails: the encryptor, and the encryption of a whole
		// chunk, hand back no bytes in place of the clear ones
		SanJoseEncInfo encInfo = new SanJoseEncInfo("000102030405060708090a0b0c0d0e0f", new byte[16], "http://localhost/myStream.key");
		SanJoseEncryptor encryptor = new SanJoseEncryptor();
		encryptor.init(encInfo, 1);
		byte[] block = new byte[32];
		assertEquals(0, encryptor.encryptChunk(block, 0, block.length, true).length);
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(1);
		chunk.addBlock(block, 0, block.length);
		LiveStreamPacketizerSanJoseUtils.encryptChunk(chunk, encInfo);
		assertEquals(0, chunk.getBlockCount());
	}

	static SanJoseRepeaterHolder readBack(SanJoseRepeaterHolder record)
	{
		SanJoseRepeaterHolderSerialized s = record.serialize();
		byte[] bytes = new byte[s.hlen + s.dlen];
		System.arraycopy(s.header, s.hoffset, bytes, 0, s.hlen);
		if (s.data != null)
			System.arraycopy(s.data, s.doffset, bytes, s.hlen, s.dlen);
		return SanJoseRepeaterHolder.deserialize(bytes, 0, bytes.length);
	}

	@Test
	public void repeaterRecordsBecomeChunkBootstrapAndManifest() throws Exception
	{
		IApplicationInstance appInstance = live(new VHost("default", Files.createTempDirectory("sanjose").toString())).getAppInstance(null);
		LiveStreamPacketizerSanJose edge = new LiveStreamPacketizerSanJose();
		edge.init("edge", appInstance.getName(), appInstance, appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef("sanjosestreamingpacketizer"));

		// the origin's records of one 10 s chunk: start, the leading 8-byte box block, two FLV tags, end
		List<SanJoseRepeaterHolder> records = new ArrayList<SanJoseRepeaterHolder>();
		records.add(new SanJoseRepeaterHolder(0, 1, 1, 7, 10, "", 0, null));
		records.add(new SanJoseRepeaterHolder(1, 1, new SanJoseTSHolder(18, -1, new byte[8], 0, 8, 0)));
		AMFPacket video = new AMFPacket(9, 1, 6);
		video.addData(new byte[] {0x17, 1, 0, 0, 0, 0x65}, 0, 6);
		byte[] tag = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(video, 9, 7, false, 0x01020304L));
		SanJoseTSHolder videoHolder = new SanJoseTSHolder(9, 7, tag, 0, tag.length, 0x01020304L);
		videoHolder.setKey(true);
		records.add(new SanJoseRepeaterHolder(2, 1, videoHolder));
		records.add(new SanJoseRepeaterHolder(3, 1, 10000));

		for (SanJoseRepeaterHolder record : records)
		{
			SanJoseRepeaterHolder r = readBack(record);
			assertEquals(record.getRepeaterType(), r.getRepeaterType());
			switch (r.getRepeaterType())
			{
			case SanJoseRepeaterHolder.REPEATER_START:
				edge.startChunkTS(r.getChunkId(), true, r.getStreamMode(), r.getAudioCodec(), r.getVideoCodec(), r.getTimecode(), r.getEncUrl(), r.getEncRepeaterBytes());
				break;
			case SanJoseRepeaterHolder.REPEATER_TS:
				edge.addToChunkTS(r.getHolder());
				break;
			case SanJoseRepeaterHolder.REPEATER_END:
				edge.endChunkTS(r.getTimecode());
				break;
			}
		}

		// the FLV tag: type, 3-byte size, timecode with its upper byte last, stream id, data, back-pointer 11+size
		assertArrayEquals(new byte[] {9, 0, 0, 6, 2, 3, 4, 1, 0, 0, 0, 0x17, 1, 0, 0, 0, 0x65, 0, 0, 0, 17}, tag);
		assertTrue(edge.isPlaylistReady());
		LiveStreamPacketizerSanJoseChunk chunk = edge.getChunkByIndex(1);
		assertEquals(0, chunk.getStartTimecode());
		assertEquals(10000, chunk.getDuration());
		assertEquals(2, chunk.getBlockCount());
		assertEquals(8 + tag.length, chunk.getSize());
		assertEquals(1, chunk.getVideoKeyCount());
		assertEquals(3, edge.getRepeaterLastSeqence());

		// bootstrap box: its box and run-table type names are hidden (""), so they take no bytes; the sizes
		// written back are right: 82 bytes + the title ("edge") + 16 per fragment
		byte[] abst = edge.getABSTFullData();
		assertEquals(102, abst.length);
		assertEquals(102, BufferUtils.byteArrayToInt(abst, 0, 4));
		assertEquals(1, BufferUtils.byteArrayToInt(abst, 8, 4), "bootstrap version");
		assertEquals(33, abst[12], "live + update flags");
		assertEquals(1000, BufferUtils.byteArrayToInt(abst, 13, 4), "time scale");
		assertEquals("edge", new String(abst, 33, 4));
		assertEquals(22, BufferUtils.byteArrayToInt(abst, 45, 4), "segment run table size");
		assertEquals(34, BufferUtils.byteArrayToInt(abst, 68, 4), "fragment run table size");
		assertEquals(1, BufferUtils.byteArrayToInt(abst, 86, 4), "fragment 1");
		assertEquals(0, BufferUtils.byteArrayToLong(abst, 90, 8));
		assertEquals(10000, BufferUtils.byteArrayToInt(abst, 98, 4));

		// the manifest's XML is hidden text (""): what is left are the stream name and, in the media and the
		// bootstrap lines, the default bitrate (records carry no data sizes, so no bitrate is measured)
		assertEquals("edge\n125000\n125000\n", edge.getPlaylistStr());

		// the multi-bitrate manifest of the edge and a stream with no chunk yet is built whole: the title, then each
		// stream's fragment with its bitrate (the template names it replaces are hidden, "", so it goes between each character)
		Map<String, LiveStreamPacketizerSanJose> packetizers = new HashMap<String, LiveStreamPacketizerSanJose>();
		packetizers.put("edge", edge);
		packetizers.put("starting", new LiveStreamPacketizerSanJose());
		HTTPStreamerSanJoseIndex index = new HTTPStreamerSanJoseIndex()
		{
			public List<Long> getBitrates()
			{
				return Arrays.asList(125000L, 250000L);
			}
		};
		String f4m = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M("title", index, Arrays.asList("edge", "starting"), packetizers);
		assertTrue(f4m.startsWith("title\n125000"), f4m);
		assertTrue(f4m.contains("250000"), f4m);
	}
}
