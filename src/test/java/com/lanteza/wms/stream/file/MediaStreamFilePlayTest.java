/*
 * Builds a vhost in a temporary home whose content folder holds two MP3 files of identical frames,
 * then drives VOD playback through PlayerStandIn, which records every message it receives.
 * Assertions check the order of status codes, the zero-length audio markers and the per-frame
 * timecodes. Each test therefore waits on a predicate over the recorded messages before reading
 * them. Frame timecodes follow 1152 samples per frame at 44100 Hz, about 26.12 ms each.
 */
package com.lanteza.wms.stream.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stubs.PlayerStandIn;
import com.lanteza.wms.stubs.PlayerStandIn.Message;
import com.lanteza.wms.vhost.VHost;

// VOD playback of an MP3 file: the player stand-in plays a file of the content folder; the stream core creates
// MediaStreamFilePlay, which runs PlaylistPlayer over the MP3 reader the vhost's reader table names.
public class MediaStreamFilePlayTest
{
	static final int FRAME_BYTES = 417; // MPEG-1 layer III, 128 kbps, 44.1 kHz, no padding: 1152 samples

	@TempDir
	File home;

	IApplicationInstance appInstance() throws IOException
	{
		// short.mp3 gets 115 frames, about 3.0 s, and long.mp3 gets 460 frames, about 12016 ms.
		File content = new File(home, "content");
		content.mkdirs();
		writeMp3(new File(content, "short.mp3"), 115);
		writeMp3(new File(content, "long.mp3"), 460);
		VHost vhost = new VHost("default", home.getPath());
		vhost.getProperties().setProperty("contentPath", content.getPath());
		// Registers the MP3 reader by class name under the mp3 extension, which the tests reach
		// through play names with the mp3: prefix.
		vhost.getMediaReaders().put("mp3", new MediaReaderItem("mp3", "com.lanteza.wms.mediareader.mp3.MediaReaderMP3", new WMSProperties()));
		Application application = new Application(vhost, "vod");
		vhost.addApplication(application);
		return application.getAppInstance(null);
	}

	public static void writeMp3(File file, int frames) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(file))
		{
			for (int i = 0; i < frames; i++)
			{
				// Each frame is FRAME_BYTES long, with only its first three bytes set and the rest
				// zero.
				byte[] frame = new byte[FRAME_BYTES];
				frame[0] = (byte)0xFF;
				frame[1] = (byte)0xFB;
				frame[2] = (byte)0x90;
				out.write(frame);
			}
		}
	}

	static long frameTC(long frame)
	{
		// Gives integer milliseconds, truncated: frame 1 is 26 ms and frame 114 is 2977 ms.
		return frame * 1152 * 1000 / 44100;
	}

	static List<Message> frames(List<Message> messages)
	{
		// Keeps type 8 messages that carry data, dropping the zero-length markers sent around
		// start and end.
		return messages.stream().filter(m -> m.type == 8 && m.data.length > 0).collect(Collectors.toList());
	}

	static int indexOf(List<Message> messages, String code)
	{
		for (int i = 0; i < messages.size(); i++)
			if (code.equals(messages.get(i).getStatusCode()))
				return i;
		return -1;
	}

	static boolean has(List<Message> messages, String code)
	{
		return indexOf(messages, code) >= 0;
	}

	@Test
	void playsWholeFile() throws Exception
	{
		PlayerStandIn player = new PlayerStandIn(appInstance());
		// Plays with a 3000 ms buffer and allows 5 s for the stop status of the roughly 3 s file.
		player.play("mp3:short", 3000);
		assertTrue(player.waitFor(m -> has(m, "NetStream.Play.Stop"), 5000));
		player.close();
		List<Message> messages = player.getMessages();

		assertEquals(1, messages.get(0).type); // chunk size
		int start = indexOf(messages, "NetStream.Play.Start");
		assertEquals(0, messages.get(start - 1).getEventType()); // stream begin
		Message zero = messages.get(start + 1);
		assertEquals(8, zero.type);
		assertEquals(0, zero.data.length);
		assertEquals(0, zero.timecode);
		assertEquals(1, messages.get(start).streamId);

		// the metadata: hidden names and keys are "", so the data message is named "" and keeps only its last value
		List<Message> data = messages.stream().filter(m -> m.type == 18 && "".equals(m.getHandler())).collect(Collectors.toList());
		assertEquals(2, data.size());
		AMFDataObj meta = (AMFDataObj)new AMFDataList(data.get(1).data).get(1);
		assertEquals(List.of(""), meta.getKeys());

		List<Message> frames = frames(messages);
		// Each of the 115 frames arrives as 418 bytes: one leading byte, then the whole 417-byte
		// frame, header included. That is why data[2] equals the frame's second byte.
		assertEquals(115, frames.size());
		for (int i = 0; i < frames.size(); i++)
		{
			Message f = frames.get(i);
			assertEquals(frameTC(i), f.timecode);
			assertEquals(1 + 4 + 413, f.data.length);
			assertEquals(0x2F, f.data[0] & 0xFF);
			assertEquals(0xFB, f.data[2] & 0xFF);
		}

		int complete = indexOf(messages, "NetStream.Play.Complete");
		int stop = indexOf(messages, "NetStream.Play.Stop");
		assertTrue(complete > start && stop > complete);
		// The message just before the complete status is an empty end marker timed at or after the
		// last frame, 2977 ms.
		Message end = messages.get(complete - 1);
		assertEquals(8, end.type);
		assertEquals(0, end.data.length);
		assertTrue(end.timecode >= frameTC(114));
		assertEquals(1, messages.get(stop - 1).getEventType()); // stream EOF
	}

	@Test
	void pausesAndSeeks() throws Exception
	{
		PlayerStandIn player = new PlayerStandIn(appInstance());
		player.play("mp3:long", 1000);
		// More than 70 frames means playback is past about 1.83 s of the 12 s file.
		assertTrue(player.waitFor(m -> frames(m).size() > 70, 5000));

		player.pause(true, 500);
		assertTrue(player.waitFor(m -> has(m, "NetStream.Pause.Notify"), 2000));
		// The 200 ms sleep lets frames already in flight land before the count is taken; the count
		// must then stay the same for half a second.
		Thread.sleep(200);
		int paused = frames(player.getMessages()).size();
		Thread.sleep(500);
		assertEquals(paused, frames(player.getMessages()).size());

		// Unpauses at 1000 ms; the first frame after the notify must be within 30 ms of that
		// position.
		player.pause(false, 1000);
		assertTrue(player.waitFor(m -> has(m, "NetStream.Unpause.Notify") && frames(m.subList(indexOf(m, "NetStream.Unpause.Notify"), m.size())).size() > 5, 3000));
		List<Message> messages = player.getMessages();
		List<Message> afterUnpause = frames(messages.subList(indexOf(messages, "NetStream.Unpause.Notify"), messages.size()));
		assertEquals(1000, afterUnpause.get(0).timecode, 30);

		// Seeks to 8 s; playback then runs to the end of the 12016 ms file.
		player.seek(8000);
		assertTrue(player.waitFor(m -> has(m, "NetStream.Play.Stop"), 5000));
		player.close();
		messages = player.getMessages();
		int seek = indexOf(messages, "NetStream.Seek.Notify");
		assertEquals("NetStream.Play.Start", messages.get(seek + 1).getStatusCode());
		// from the seek point to the end of the file (12016 ms), one frame (26.1 ms) after the other; the reader
		// seeks to the first frame after the proportional byte position, so the count is within two frames
		List<Message> afterSeek = frames(messages.subList(seek, messages.size()));
		assertEquals(8000, afterSeek.get(0).timecode, 30);
		for (int i = 1; i < afterSeek.size(); i++)
			assertEquals(26.5, afterSeek.get(i).timecode - afterSeek.get(i - 1).timecode, 0.5);
		// Worked: (12016 - 8000) / 26.12 is about 154 frames, with a tolerance of two.
		assertEquals((12016 - 8000) / 26.12, afterSeek.size(), 2);
		assertTrue(indexOf(messages, "NetStream.Play.Complete") > seek);
	}

	@Test
	void missingFile() throws Exception
	{
		PlayerStandIn player = new PlayerStandIn(appInstance());
		// No file named missing exists in the content folder.
		player.play("mp3:missing", 1000);
		assertTrue(player.waitFor(m -> has(m, "NetStream.Play.StreamNotFound"), 3000));
		Thread.sleep(300);
		player.close();
		List<Message> messages = player.getMessages();
		assertFalse(has(messages, "NetStream.Play.Start"));
		assertEquals(0, frames(messages).size());
		Message last = messages.get(messages.size() - 1);
		assertEquals(8, last.type); // the end of the playlist: one zero-length audio packet
		assertEquals(0, last.data.length);

		// a name without a reader for its extension (no prefix: flv) gets the same answer
		player = new PlayerStandIn(appInstance());
		player.play("nosuch", 1000);
		assertTrue(player.waitFor(m -> has(m, "NetStream.Play.StreamNotFound"), 3000));
		player.close();
	}
}
