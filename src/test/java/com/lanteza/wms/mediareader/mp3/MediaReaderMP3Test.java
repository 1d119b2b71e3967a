package com.lanteza.wms.mediareader.mp3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.VHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Plays an MP3 file through MediaReaderMP3 as MediaReaderFactory creates it: duration, metadata, seek, packets.
public class MediaReaderMP3Test
{
	static final byte[] SYNC = {(byte)0xFF, (byte)0xFB, (byte)0x94, 0x00}; // MPEG-1 layer III, 128 kbit/s, 48 kHz, stereo: 384 bytes

	static void frame(ByteArrayOutputStream out, String id, byte[] body)
	{
		out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
		out.writeBytes(new byte[] {0, 0, (byte)(body.length >> 8), (byte)body.length, 0, 0});
		out.writeBytes(body);
	}

	@Test
	public void playsFramesAsAudioPackets(@TempDir Path dir) throws Exception
	{
		// ID3v2.3 tag: a title and a picture
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		frame(frames, "TIT2", "\0Test Song".getBytes(StandardCharsets.ISO_8859_1));
		frame(frames, "APIC", "\0image/png\0\3cover\0PNGDATA".getBytes(StandardCharsets.ISO_8859_1));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte)frames.size()});
		file.writeBytes(frames.toByteArray());
		long headerOffset = file.size();
		for (int i = 0; i < 50; i++)
		{
			file.writeBytes(SYNC);
			file.writeBytes(new byte[380]);
		}
		byte[] v1 = new byte[128];
		System.arraycopy("TAGOld Title".getBytes(StandardCharsets.ISO_8859_1), 0, v1, 0, 12);
		v1[127] = (byte)255; // no genre
		file.writeBytes(v1);
		Files.write(dir.resolve("song.mp3"), file.toByteArray());

		Application application = new Application(new VHost("default", dir.toString()), "vod");
		IApplicationInstance appInstance = application.getAppInstance(null);
		Map<String, MediaReaderItem> readers = new HashMap<String, MediaReaderItem>();
		readers.put("mp3", new MediaReaderItem("mp3", MediaReaderMP3.class.getName(), new WMSProperties()));
		MediaReaderMP3 reader = (MediaReaderMP3)MediaReaderFactory.getInstance(appInstance, readers, "mp3");
		reader.init(appInstance, null, "mp3", dir.toString(), "song");
		reader.open(dir.toString(), "song");

		assertTrue(reader.isOpen());
		assertEquals(1200, reader.getDuration()); // 50 frames of 1152 samples at 48 kHz
		assertEquals(48000, reader.frequency);
		assertEquals(2, reader.channels);

		// metadata: the ID3 properties, then onMetaData. Their names are hidden strings (""), so every
		// onMetaData entry lands on the one name "" (the last, the audio data rate, wins) and the ID3v1 title
		// is named ""; the ID3v2 frames keep their frame ids.
		List<?> metadata = reader.getMetadata();
		assertEquals(2, metadata.size());
		AMFDataObj id3 = (AMFDataObj)new AMFDataList((ByteBuffer)metadata.get(0)).get(1);
		assertEquals("Test Song", id3.getString("TIT2"));
		assertEquals("cover", id3.getString("APIC"));
		assertEquals("Old Title", id3.getString(""));
		AMFDataObj onMetaData = (AMFDataObj)new AMFDataList((ByteBuffer)metadata.get(1)).get(1);
		assertEquals(1, onMetaData.size());
		assertEquals(19200 * 1000 / (1200 * 1024), onMetaData.getInt(""));
		// the picture frame is only kept under a hidden frame id (""), so no attached picture is captured
		assertTrue(reader.attachedPictures.isEmpty());

		// seek to 600 ms: the frame found near the estimated position
		PlaylistSeekResult seek = reader.seek(600, 1);
		MP3StreamPosition pos = (MP3StreamPosition)seek.getStreamPos();
		assertEquals(headerOffset + 24 * 384, pos.getFilePos());
		assertEquals(28800, pos.getSample());
		assertEquals(600, seek.getResultTimecode());
		assertNull(seek.getVideoStreamPos());
		reader.setStreamPosition(pos);

		// one frame (maxTC 0): tag byte, sync header, frame bytes
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistWriteControl control = new PlaylistWriteControl();
		PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		long[] counters = new long[8];
		reader.writePackets(packets, cursor, control, results, counters, null);
		assertEquals(1, packets.size());
		assertEquals(385, counters[0]);
		AMFPacket packet = packets.get(0);
		assertEquals(8, packet.getType());
		assertEquals(385, packet.getSize());
		assertEquals(0x2F, packet.getData()[0]);
		byte[] sync = new byte[4];
		System.arraycopy(packet.getData(), 1, sync, 0, 4);
		assertArrayEquals(SYNC, sync);
		assertEquals(600, packet.getAbsTimecode());
		assertFalse(results.isHitEnd());
		assertEquals(headerOffset + 25 * 384, ((MP3StreamPosition)reader.getStreamPosition()).getFilePos()); // read-ahead keeps the file position

		// the rest of the file
		control.setMaxTC(100000);
		packets.clear();
		reader.writePackets(packets, cursor, control, results, new long[8], null);
		assertEquals(25, packets.size());
		assertEquals(624, packets.get(0).getAbsTimecode());
		assertEquals(1200, packets.get(24).getAbsTimecode());
		assertTrue(results.isHitEnd());
		reader.close();
		assertFalse(reader.isOpen());
	}
}
