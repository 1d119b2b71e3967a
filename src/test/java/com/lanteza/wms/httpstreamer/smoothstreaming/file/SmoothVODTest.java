/*
 * Drives the file-based smooth index directly, with no HTTP. A helper builds a vhost whose reader
 * table maps one extension to a given reader class. It adds a "vod" application whose storage
 * points at a temp directory, and asks a fresh session for the index of "song". The MP3 test
 * computes the expected manifest from the same sample arithmetic and walks the second fragment's
 * moof and mdat byte by byte.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Smooth VOD: a file indexed by the session's index through the smooth reader the vhost's reader table
// names: an MP3 file gives its manifest and fragments of its frames; an MP4 file is not opened
public class SmoothVODTest
{
	static final byte[] SYNC = {(byte)0xFF, (byte)0xFB, (byte)0x94, 0x00}; // MPEG-1 layer III, 128 kbit/s, 48 kHz, stereo: 384 bytes

	/**
	 * Asserts the index is the file kind, so each test fails here if another index type is chosen
	 * for the file.
	 */
	static IHTTPStreamerSmoothStreamerIndex index(Path dir, String ext, String readerClass) throws Exception
	{
		VHost vhost = new VHost("default", dir.toString());
		// Keyed by the extension, so only the given reader class serves the test's file.
		vhost.getMediaReaders().put(ext, new MediaReaderItem(ext, readerClass, new WMSProperties()));
		vhost.addHTTPStreamer(new HTTPStreamerItem("smoothstreaming", HTTPStreamerAdapterSmoothStreamer.class.getName(), HTTPStreamerApplicationContextSmoothStreamer.class.getName()));
		Application application = new Application(vhost, "vod");
		// storageDir sends the application to the temp directory where the test wrote song.<ext>.
		application.getProperties().setProperty("storageDir", dir.toString());
		vhost.addApplication(application);
		IApplicationInstance appInstance = application.getAppInstance(null);
		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext("smoothstreaming", true);

		// as the adapter asks for it: the extension, then the name
		HTTPStreamerSessionSmoothStreamer session = new HTTPStreamerSessionSmoothStreamer();
		IHTTPStreamerSmoothStreamerIndex index = session.getIndex(session, appContext, ext, "song", 0, -1);
		assertTrue(index instanceof HTTPStreamerSmoothStreamerIndexFile);
		return index;
	}

	@Test
	public void mp4FileIsNotOpened(@TempDir Path dir) throws Exception
	{
		// the MP4 reader reads atom types with a hidden charset name (""): the file is not opened, both tracks drop
		// out and the manifest holds the versions and a duration of 0 alone
		Files.write(dir.resolve("song.mp4"), new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
		IHTTPStreamerSmoothStreamerIndex index = index(dir, "mp4", MediaReaderH264SmoothStreamer.class.getName());
		assertEquals("210\n", index.getPlaylistStr());
		// There is no video fragment at time 0, because the file was not read.
		assertNull(index.getFragment(9, 0, 0, false));
	}

	@Test
	public void mp3FileBecomesManifestAndFragments(@TempDir Path dir) throws Exception
	{
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (int i = 0; i < 100; i++)
		{
			// Every frame is the same 4-byte header plus 380 body bytes, 384 in all, which is the
			// frame size SYNC implies.
			file.writeBytes(SYNC);
			byte[] frame = new byte[380];
			// The first body byte holds the frame number, so the checks below can tell which
			// frames a fragment carries.
			frame[0] = (byte)i;
			file.writeBytes(frame);
		}
		Files.write(dir.resolve("song.mp3"), file.toByteArray());

		IHTTPStreamerSmoothStreamerIndex index = index(dir, "mp3", MediaReaderMP3SmoothStreamer.class.getName());

		// 100 frames of 1152 samples at 48 kHz (2.4 s): fragments of whole frames of 2 s or more (84 frames) and the
		// rest (16); the video entry of an audio file is dropped; the manifest's words are hidden strings (empty), so it
		// shows the version, the duration, the audio fragment count and quality level count, the bitrate key, rate,
		// channels, bits, packet size, format tag (85) with the WAVEFORMATEX, and the fragment durations
		long first = 84 * 1152 * 10000000L / 48000;
		// 115200 samples / 48000 = 2.4 s, 24000000 units.
		long all = 100 * 1152 * 10000000L / 48000;
		// 100 frames × 384 bytes × 8 = 307200 bits over 2.4 s gives 128000.
		int bitrate = (int)(100 * 384 * 8 * 10000000L / all);
		byte[] waveFormatEx = com.lanteza.wms.media.mp3.MP3Utils.mp3FrameToWaveFormatEX(SYNC);
		assertEquals("21" + all + "\n" + "21" + "\n" + bitrate + "" + "48000" + "2" + "16" + "4" + "85" + " " + BufferUtils.encodeHexString(waveFormatEx) + "\n"
			+ first + "\n" + (all - first) + "\n", index.getPlaylistStr());

		// the second fragment, asked for by its start time: moof (16 samples of 1152 / 48000 s), mdat with the frames
		PacketFragmentList fragment = index.getFragment(8, bitrate, first, false);
		byte[] bytes = fragment.toByteArray();
		// The moof's size is its first 4 bytes; the mdat starts right after it.
		int moofSize = BufferUtils.byteArrayToInt(bytes, 0, 4);
		// The mdat size is its 8-byte header plus 16 frames of 384 bytes, 6152.
		assertEquals(8 + 16 * 384, BufferUtils.byteArrayToInt(bytes, moofSize, 4));
		assertEquals(moofSize + 8 + 16 * 384, bytes.length);
		// The offset of trun: moof header 8, mfhd 16, traf header 8, tfhd 16, giving 48.
		int trun = 8 + 16 + 8 + 16;
		// The last field of tfhd is the track ID: 2 for audio.
		assertEquals(2, BufferUtils.byteArrayToInt(bytes, trun - 4, 4));
		// After the trun's size, type and flags: the sample count, the data offset, then per
		// sample a duration (1152 / 48000 s = 240000 units) and a size.
		assertEquals(16, BufferUtils.byteArrayToInt(bytes, trun + 12, 4));
		assertEquals(240000, BufferUtils.byteArrayToInt(bytes, trun + 20, 4));
		assertEquals(384, BufferUtils.byteArrayToInt(bytes, trun + 24, 4));
		// mdat header 8 plus frame header 4 reaches the first frame's first body byte: frame 84,
		// the fragment's first.
		assertEquals(84, bytes[moofSize + 8 + 4]);
		// The 16th frame, at 15 × 384, is frame 99, the file's last.
		assertEquals(99, bytes[moofSize + 8 + 15 * 384 + 4]);
		// the fragment time box: start and duration
		assertEquals(first, BufferUtils.byteArrayToLong(bytes, moofSize - 16, 8));
		assertEquals(all - first, BufferUtils.byteArrayToLong(bytes, moofSize - 8, 8));
		// fragment info: the moof alone; the same fragment by its number; no video
		assertEquals(moofSize, index.getFragment(8, bitrate, first, true).size());
		// The value 1 picks the same fragment as its start time did.
		assertEquals(bytes.length, index.getFragment(8, bitrate, 1, false).size());
		assertNull(index.getFragment(9, bitrate, 0, false));
		index.close();
	}
}
