/*
 * Tests MediaWriterH264 and its QuickTime helpers in two ways. First, a writer built by class
 * name, as the writer factory builds it, runs over proxy streams that return a fixed file and
 * fixed codec config packets. Second, QTWriterContext tracks are driven directly to fill the
 * sample tables, and every sample is then read back from the MP4. The proxies share writeComplete,
 * which collects the arguments of each notifyMediaWriterOnWriteComplete call, so counts on it
 * depend on the order of writers within one test. The samples helper walks stsc, stco and stsz the
 * way a player locates samples, so it checks the tables and the mdat layout together.
 */
package com.lanteza.wms.mediawriter.h264;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackAtomBase;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterItem;

public class MediaWriterH264Test
{
	// avcC of a 320x240 baseline stream (SPS 67 42 C0 1E F4 0A 0F C8, PPS 68 CE 3C 80)
	static final int[] AVCC = {1, 0x42, 0xC0, 0x1E, 0xFF, 0xE1, 0, 8, 0x67, 0x42, 0xC0, 0x1E, 0xF4, 0x0A, 0x0F, 0xC8, 1, 0, 4, 0x68, 0xCE, 0x3C, 0x80};
	// AAC LC, 44100 Hz, stereo
	static final int[] AAC_CONFIG = {0x12, 0x10};

	@TempDir
	Path dir;

	/**
	 * Holds the argument arrays of every notifyMediaWriterOnWriteComplete call made on any
	 * application instance proxy that stream creates. Index 1 of each array is compared with the
	 * recorded file. JUnit Jupiter makes a new test instance per test, so the list starts empty in
	 * each test.
	 */
	List<Object[]> writeComplete = new ArrayList<Object[]>();

	/**
	 * Concatenates head and tail, keeping each int's low byte; the tail is copied from index
	 * head.length on. For example, bytes(new int[] {0xAF, 0}, 0x12, 0x10) gives four bytes.
	 */
	static byte[] bytes(int[] head, int... tail)
	{
		byte[] b = new byte[head.length + tail.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)(i < head.length ? head[i] : tail[i - head.length]);
		return b;
	}

	/**
	 * Builds an AMFPacket of the given type, with 1 as the second constructor argument and
	 * data.length as the size, then copies all of data into it.
	 */
	static AMFPacket packet(int type, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, 0, data.length);
		return packet;
	}

	/** A recorded stream writing to file, with the codec config packets a live stream keeps; its application instance records write-complete notices. */
	IMediaStream stream(File file, boolean append)
	{
		// Answers every call with null except notifyMediaWriterOnWriteComplete, whose argument
		// array is recorded.
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IApplicationInstance.class}, (proxy, method, args) -> {
			if (method.getName().equals("notifyMediaWriterOnWriteComplete"))
				writeComplete.add(args);
			return null;
		});
		MediaStreamMap streams = new MediaStreamMap(appInstance);
		WMSProperties properties = new WMSProperties();
		// Every unlisted IMediaStream method returns null. Each codec config call builds a new
		// packet, so callers never share one packet object.
		return (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStream.class}, (proxy, method, args) -> {
			switch (method.getName())
			{
			case "getStreamFileForWrite": return file;
			case "isAppend": return append;
			case "getStreams": return streams;
			case "getProperties": return properties;
			case "getName": return "rec";
			case "getVideoCodecConfigPacket": return packet(9, bytes(new int[] {0x17, 0, 0, 0, 0}, AVCC));
			case "getAudioCodecConfigPacket": return packet(8, bytes(new int[] {0xAF, 0}, AAC_CONFIG));
			default: return null;
			}
		});
	}

	/** One recorder write: AVC and AAC config packets, a key frame, a frame with a composition offset, AAC frames. */
	void write(IMediaWriter writer, boolean first, boolean last)
	{
		// Uses mutable ArrayLists because the assertion below expects writePackets to leave them
		// empty. Entries pair by index with audioTC and videoTC, so audio carries timecodes 0, 0
		// and 23 and video carries 0, 0 and 33.
		List<ByteBuffer> audio = new ArrayList<ByteBuffer>(Arrays.asList(ByteBuffer.wrap(bytes(new int[] {0xAF, 0}, AAC_CONFIG)),
			ByteBuffer.wrap(bytes(new int[] {0xAF, 1, 0x21, 0x10})), ByteBuffer.wrap(bytes(new int[] {0xAF, 1, 0x21, 0x20}))));
		List<ByteBuffer> video = new ArrayList<ByteBuffer>(Arrays.asList(ByteBuffer.wrap(bytes(new int[] {0x17, 0, 0, 0, 0}, AVCC)),
			ByteBuffer.wrap(bytes(new int[] {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 0x88})), ByteBuffer.wrap(bytes(new int[] {0x27, 1, 0, 0, 33, 0, 0, 0, 2, 0x41, 0x9A}))));
		List<Long> audioTC = new ArrayList<Long>(Arrays.asList(0L, 0L, 23L));
		List<Long> videoTC = new ArrayList<Long>(Arrays.asList(0L, 0L, 33L));
		// The data lists stay empty, so no data packets take part.
		List<ByteBuffer> data = new ArrayList<ByteBuffer>();
		List<Long> dataTC = new ArrayList<Long>();
		List<Integer> dataTypes = new ArrayList<Integer>();
		writer.writePackets(audio, video, data, audioTC, videoTC, dataTC, dataTypes, first, last);
		assertTrue(audio.isEmpty() && video.isEmpty() && audioTC.isEmpty() && videoTC.isEmpty());
	}

	/** The writer as the writer factory makes it for the recorder: by class name, then its item and parent stream. */
	IMediaWriter createWriter(IMediaStream stream) throws Exception
	{
		// The item only names the class; the writer is built reflectively through its no-argument
		// constructor, so MediaWriterH264 needs one.
		MediaWriterItem item = new MediaWriterItem("mp4", MediaWriterH264.class.getName());
		IMediaWriter writer = (IMediaWriter)Class.forName(item.getClassName()).getDeclaredConstructor().newInstance();
		writer.setMediaWriterItem(item);
		writer.setParent(stream);
		// Version files are off, and packets are taken without waiting for a video key frame.
		writer.setVersionFile(false);
		writer.setWaitForVideoKeyFrame(false);
		writer.putMetaData("title", new AMFDataItem("rec"));
		return writer;
	}

	@Test
	public void hiddenFileModesStopTheRecordingAndTheSidecarNameDeletesAnAppendedFile() throws Exception
	{
		// new file: the file modes are hidden "", so opening the recording throws; nothing is written
		File file = dir.resolve("rec.mp4").toFile();
		// The first write opens the recording and the last one closes it. The file must be absent
		// after both, the duration stays 0, and exactly one write-complete notice names the file.
		IMediaWriter writer = createWriter(stream(file, false));
		write(writer, true, false);
		assertFalse(file.exists());
		write(writer, false, true);
		assertFalse(file.exists());
		assertEquals(0, writer.getDuration());
		assertEquals(1, writeComplete.size());
		assertEquals(file, writeComplete.get(0)[1]);

		// appended: the sidecar is named recording + hidden "" suffix, i.e. the recording itself, and is deleted first
		File old = dir.resolve("old.mp4").toFile();
		// Creates a 64-byte existing file for the appending stream to start from.
		Files.write(old.toPath(), new byte[64]);
		writer = createWriter(stream(old, true));
		write(writer, true, false);
		assertFalse(old.exists());
		write(writer, false, true);
		assertFalse(old.exists());
		// The second writer adds one notice to the same shared list, so the total is 2.
		assertEquals(2, writeComplete.size());
	}

	/** Rows of a table, all blocks (spooled and in memory) read back as unsigned ints of the given width. */
	static long[] rows(QTWriterContextTrackAtomBase table, int width)
	{
		// Joins every block in index order, so spooled rows and in-memory rows come out as one
		// array; trailing bytes short of a full width are dropped by the integer division.
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (int i = 0; i < table.getBlockCount(); i++)
			all.writeBytes(table.getBlock(i));
		byte[] b = all.toByteArray();
		long[] values = new long[b.length / width];
		for (int i = 0; i < values.length; i++)
			values[i] = BufferUtils.byteArrayToLong(b, i * width, width);
		return values;
	}

	/** The payload of each sample, located through stsc, stco and stsz, read from the file. */
	static List<byte[]> samples(QTWriterContextTrack track, RandomAccessFile mp4) throws Exception
	{
		// stsc rows are read as triples, with the first chunk at offset 0 and samples per chunk at
		// offset 1. stco holds one 8-byte offset per chunk and stsz one 4-byte size per sample.
		long[] stsc = rows(track.getSTSC(), 4), stco = rows(track.getSTCO(), 8), stsz = rows(track.getSTSZ(), 4);
		List<byte[]> samples = new ArrayList<byte[]>();
		for (int chunk = 1, row = 0; chunk <= stco.length; chunk++)
		{
			// Moves to the next stsc triple when its first chunk is reached. With the video rows
			// {1,25,1, 3,10,1}, chunks 1 and 2 take 25 samples each and chunk 3 switches to 10.
			if (row + 3 < stsc.length && stsc[row + 3] == chunk)
				row += 3;
			long offset = stco[chunk - 1];
			for (int i = 0; i < stsc[row + 1]; i++)
			{
				// samples.size() is the running sample index into stsz, because samples are
				// consecutive within a chunk and across chunks.
				byte[] sample = new byte[(int)stsz[samples.size()]];
				mp4.seek(offset);
				mp4.readFully(sample);
				offset += sample.length;
				samples.add(sample);
			}
		}
		return samples;
	}

	static byte[] payload(int size, int value)
	{
		byte[] b = new byte[size];
		Arrays.fill(b, (byte)value);
		return b;
	}

	@Test
	public void sampleTablesCompactRunsAndLocateEverySample() throws Exception
	{
		QTWriterContext context = new QTWriterContext();
		RandomAccessFile mp4 = new RandomAccessFile(dir.resolve("t.mp4").toFile(), "rw");
		RandomAccessFile sidecar = new RandomAccessFile(dir.resolve("t.tmp").toFile(), "rw");
		context.setTmpOut(sidecar);
		QTWriterContextTrack video = context.getVideoTrack();
		QTWriterContextTrack audio = context.getAudioTrack();
		IMediaStream stream = stream(null, false);
		QTWriterUtils.extractH264CodecInfoFromStream(stream, video, 0);
		QTWriterUtils.extractAACCodecInfoFromStream(stream, audio, 0);
		assertEquals(320, video.getWidth());
		assertEquals(240, video.getHeight());
		assertEquals(90000, video.getTimescale());
		assertEquals(44100, audio.getTimescale());

		QTWriterUtils.writeStartMDAT(mp4, context);
		// video: 25 fps, one late frame at 30, key frames every 25, frames 10..19 with a composition offset
		// audio: 5000 AAC frames of 1024 samples; written in time order
		int v = 0;
		for (int a = 0; a < 5000; a++)
		{
			// Interleaves in time order: video frame v is due at v*3600/90000 s and audio frame a
			// at a*1024/44100 s, and cross-multiplying keeps the comparison in exact longs.
			// Worked: a=1 (about 23 ms) comes before v=1 (40 ms), while a=2 (about 46 ms) comes
			// after it, so video frame 1 is written just before audio frame 2.
			while (v < 60 && v * 3600L * 44100 <= a * 1024L * 90000)
			{
				byte[] p = payload(v + 1, v);
				// Frame v's payload is v+1 bytes of value v. Its timecode is v*3600 in 90 kHz
				// units, plus 1800 from frame 30 on, and frames 10 to 19 carry a composition
				// offset of 3600.
				video.addPacket(mp4, p, 0, p.length, v % 25 == 0, v * 3600L + (v >= 30 ? 1800 : 0), v >= 10 && v < 20 ? 3600 : 0);
				v++;
			}
			byte[] p = payload(a % 5 + 1, a);
			// Audio payloads cycle through 1 to 5 bytes filled with the low byte of a. Timecodes
			// count samples, 1024 per frame.
			audio.addPacket(mp4, p, 0, p.length, false, a * 1024L);
		}
		QTWriterUtils.flush(mp4, sidecar, context);
		// closing mdat: its hidden atom type ("") fails the header patch; the file pointer is left at the mdat start, the header stays zero
		assertEquals(0, mp4.getFilePointer());
		assertEquals(0L, mp4.readLong());

		// Worked: 29 deltas of 3600 cover frames 0 to 29, then one delta of 5400 (3600 + 1800)
		// runs from frame 29 to 30. After that come 30 deltas of 3600, including the last frame's
		// duration, for 60 samples in all.
		assertArrayEquals(new long[] {29, 3600, 1, 5400, 30, 3600}, rows(video.getSTTS(), 4));
		// Gives frames 0 to 9 offset 0, frames 10 to 19 offset 3600, and the remaining 40 frames
		// offset 0.
		assertArrayEquals(new long[] {10, 0, 10, 3600, 40, 0}, rows(video.getCTTS(), 4));
		// Sync sample numbers are 1-based: frames 0, 25 and 50 appear as 1, 26 and 51.
		assertArrayEquals(new long[] {1, 26, 51}, rows(video.getSTSS(), 4));
		// chunks hold one second: video 25 + 25 + 10 frames, audio 113 chunks of 44 frames and one of 28
		assertArrayEquals(new long[] {1, 25, 1, 3, 10, 1}, rows(video.getSTSC(), 4));
		// One second of audio is 44100/1024, about 43.07 frames, so chunks hold 44. 113 × 44 =
		// 4972 frames, which leaves 28 for chunk 114.
		assertArrayEquals(new long[] {1, 44, 1, 114, 28, 1}, rows(audio.getSTSC(), 4));
		assertArrayEquals(new long[] {5000, 1024}, rows(audio.getSTTS(), 4));
		assertTrue(audio.getCTTS().isAllZero());
		assertFalse(video.getCTTS().isAllZero());
		// 5000 sizes: the first 4096 spooled to the sidecar, the rest in memory
		assertEquals(2, audio.getSTSZ().getBlockCount());
		// The sidecar holds 4096 rows of 4 bytes each.
		assertEquals(4096 * 4, sidecar.length());

		List<byte[]> videoSamples = samples(video, mp4), audioSamples = samples(audio, mp4);
		assertEquals(60, videoSamples.size());
		assertEquals(5000, audioSamples.size());
		for (int i = 0; i < 60; i++)
			assertArrayEquals(payload(i + 1, i), videoSamples.get(i));
		for (int i = 0; i < 5000; i++)
			assertArrayEquals(payload(i % 5 + 1, i), audioSamples.get(i));

		// The last frame's timecode, 59×3600 + 1800, plus its 3600 duration.
		assertEquals(59 * 3600 + 1800 + 3600, video.getDuration());
		// Worked: 5000 × 1024 × 1000 / 44100 truncates to 116099 ms. That is the audio track's
		// length, far beyond the video's 217800/90000 s.
		assertEquals(5000 * 1024L * 1000 / 44100, context.getDuration());
		assertEquals(3, context.getNextTrackId());
		mp4.close();
		sidecar.close();
	}
}
