/*
 * Writes a small MP3 file and runs it through HDS VOD. The index is opened on the file, and the
 * MP3 reader is made through the virtual host's reader factory to index the index's first item.
 * The test then reads back the item's timing and bitrate, the bootstrap box the index builds from
 * that item, and a fragment of FLV audio tags. indexFile must run before getABSTData and
 * fillChunk, because both read the fragments it stores on the item. The MP4 part checks that a
 * file that fails to open leaves its item with no fragments.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HDS VOD of an MP3 file. The index names its reader by the stream's extension plus a hidden suffix and splits
 * the name at a hidden separator, so the reader alias comes out "" and no reader is found: the index has no
 * fragments. The MP3 reader the factory makes for "mp3", handed the index's item, cuts the file into fragments,
 * fills the bootstrap box and a fragment of FLV tags. An MP4 file does not open (hidden charset name).
 */
public class SanJoseVODTest
{
	/**
	 * Frame length is 144 * 128000 / 48000 = 384 bytes, so these 4 header bytes plus 380 zero
	 * bytes make exactly one frame.
	 */
	static final byte[] SYNC = {(byte)0xFF, (byte)0xFB, (byte)0x94, 0x00}; // MPEG-1 layer III, 128 kbit/s, 48 kHz: 384-byte frames

	@TempDir
	Path dir;

	@Test
	public void mp3FileBecomesBootstrapAndFragment() throws Exception
	{
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// 50 back-to-back frames, 19200 bytes in all, with no tag data around them.
		for (int i = 0; i < 50; i++)
		{
			file.writeBytes(SYNC);
			file.writeBytes(new byte[380]);
		}
		Files.write(dir.resolve("song.mp3"), file.toByteArray());

		VHost vhost = new VHost("default", dir.toString());
		// Registers the MP3 reader under the mp3 alias, so the factory below makes a
		// MediaReaderMP3SanJose.
		vhost.getMediaReaders().put("mp3", new MediaReaderItem("mp3", MediaReaderMP3SanJose.class.getName(), new WMSProperties()));
		vhost.addHTTPStreamer(new HTTPStreamerItem("sanjosestreaming", "com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerAdapterSanJoseStreamer", HTTPStreamerApplicationContextSanJoseStreamer.class.getName()));
		Application application = new Application(vhost, "vod");
		application.getProperties().setProperty("storageDir", dir.toString());
		vhost.addApplication(application);
		IApplicationInstance appInstance = application.getAppInstance(null);
		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext("sanjosestreaming", true);

		HTTPStreamerSanJoseIndex index = new HTTPStreamerSanJoseIndex();
		index.init(appContext, null, "song", "mp3", "song", 0, -1);
		index.open();
		index.indexFile(null);
		// The index has no fragments yet, so it produces neither a chunk nor a bootstrap box.
		assertNull(index.getChunk(0, 1));
		assertNull(index.getABSTData((String)null));

		// order is the index's item list, read directly because the test is in the same package.
		HTTPStreamerSanJoseIndexItem item = index.order.get(0);
		// The stream name joins extension and name with no separator.
		assertEquals("mp3song", item.getStreamName());
		MediaReaderMP3SanJose reader = (MediaReaderMP3SanJose)MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), "mp3");
		reader.init(appInstance, index.getStream(), "mp3", dir.toString(), "song");
		reader.open(dir.toString(), "song");
		// The reader fills the index's own item, and getABSTData reads that item next.
		reader.indexFile(item);

		// 50 frames of 1152 samples at 48 kHz: one fragment of 1.2 s
		assertEquals(1200, item.getDuration());
		assertEquals(1, item.getIndexCount());
		assertEquals(1200, item.getIndexItem(0).getStopTimecode());
		// Bitrate is bytes * 8 * 1000 / duration: 19200 * 8000 / 1200 = 128000 bit/s, the rate in
		// the frame header.
		assertEquals(19200 * 8 * 1000 / 1200, item.getCalculatedBitrate());

		// bootstrap box (type names hidden: no bytes): sizes, time scale, media time, one fragment of 1200 ms
		byte[] abst = index.getABSTData((String)null);
		assertEquals(98, abst.length);
		// The size field at offset 0 equals the array length, so it counts the whole box.
		assertEquals(98, BufferUtils.byteArrayToInt(abst, 0, 4));
		assertEquals(1000, BufferUtils.byteArrayToInt(abst, 13, 4));
		assertEquals(1200, BufferUtils.byteArrayToLong(abst, 17, 8));
		assertEquals(22, BufferUtils.byteArrayToInt(abst, 41, 4));
		assertEquals(34, BufferUtils.byteArrayToInt(abst, 64, 4));
		assertEquals(1, BufferUtils.byteArrayToInt(abst, 82, 4));
		assertEquals(1200, BufferUtils.byteArrayToInt(abst, 94, 4));
		assertTrue(index.getPlaylistStr().contains(com.lanteza.util.Base64.encodeBytes(abst, 8)));

		// the fragment: an 8-byte box header (size, then a type that a hidden string gives as "7?=)"), then per
		// MP3 frame an FLV audio tag: 11-byte header, first byte + sync header + frame, back-pointer
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(0);
		// fillChunk adds the tags of the item's first fragment, and addMDATHeader then puts the
		// 8-byte box header in front. That makes one header block plus 3 blocks per frame.
		reader.fillChunk(item, item.getIndexItem(0), chunk);
		chunk.addMDATHeader();
		assertEquals(2, chunk.getStreamMode());
		assertEquals(1 + 50 * 3, chunk.getBlockCount());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] bytes = out.toByteArray();
		// Each tag is 11 header bytes, 385 data bytes (one audio header byte plus the 384-byte
		// frame) and a 4-byte back-pointer: 8 + 50 * 400 = 20008.
		assertEquals(8 + 50 * (11 + 385 + 4), bytes.length);
		assertEquals(bytes.length, BufferUtils.byteArrayToInt(bytes, 0, 4));
		assertEquals("7?=)", new String(bytes, 4, 4));
		// 8 is the FLV audio tag type, followed by the 3-byte data size 385.
		assertEquals(8, bytes[8]);
		assertEquals(385, BufferUtils.byteArrayToInt(bytes, 9, 3));
		// The frame follows the 1-byte audio header, so its 0xFF sync byte sits at 8 + 11 + 1 =
		// 20.
		assertEquals((byte)0xFF, bytes[8 + 11 + 1]);
		// The second tag starts at 8 + 400, and byte +6 is the low byte of its 24-bit timecode:
		// 1152 / 48000 s = 24 ms.
		assertEquals(24, bytes[8 + 400 + 6], "the second frame at 24 ms");
		reader.close();

		// an MP4 file: MediaReaderH264SanJose (under the MP4 reader) reads atom types in a charset whose name is a
		// hidden string (""), so the file does not open and the index item gets no fragments
		Files.write(dir.resolve("clip.mp4"), new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
		vhost.getMediaReaders().put("mp4", new MediaReaderItem("mp4", MediaReaderH264SanJose.class.getName(), new WMSProperties()));
		MediaReaderH264SanJose mp4Reader = (MediaReaderH264SanJose)MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), "mp4");
		mp4Reader.init(appInstance, index.getStream(), "mp4", dir.toString(), "clip");
		mp4Reader.open(dir.toString(), "clip");
		assertFalse(mp4Reader.isOpen());
		HTTPStreamerSanJoseIndexItem mp4Item = new HTTPStreamerSanJoseIndexItem(index);
		mp4Reader.indexFile(mp4Item);
		assertEquals(0, mp4Item.getIndexCount());
		mp4Reader.close();
	}
}
