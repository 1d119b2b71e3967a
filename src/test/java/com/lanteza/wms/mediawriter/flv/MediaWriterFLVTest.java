/*
 * Records packets through MediaWriterFLV into temporary files and parses them back to check tag
 * order, timecodes, metadata, and append and versioning behaviour. The stream and the application
 * instance are dynamic proxies that answer only the few methods the writer calls, and the
 * application proxy records each write-complete notice. Chunk gathers one recorder write's buffers
 * and timecode deltas per kind. readTags walks the FLV header and tags, checks every previous-tag
 * size, and returns each tag's type, timecode, body offset and size for the assertions.
 */
package com.lanteza.wms.mediawriter.flv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterItem;

public class MediaWriterFLVTest
{
	@TempDir
	Path dir;

	/**
	 * Holds the argument array of each notifyMediaWriterOnWriteComplete call; element 1 is the
	 * written file.
	 */
	List<Object[]> writeComplete = new ArrayList<Object[]>();

	/** A recorded stream writing to file; its application instance records the write-complete notices. */
	IMediaStream stream(File file, boolean append)
	{
		// Every other method returns null, and for a method with a primitive return type a proxy
		// turns that null into a NullPointerException.
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IApplicationInstance.class}, (proxy, method, args) -> {
			if (method.getName().equals("notifyMediaWriterOnWriteComplete"))
				writeComplete.add(args);
			return null;
		});
		MediaStreamMap streams = new MediaStreamMap(appInstance);
		// isAppend answers with the boxed boolean from the argument; every method not listed
		// returns null.
		return (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IMediaStream.class}, (proxy, method, args) -> {
			switch (method.getName())
			{
			case "getStreamFileForWrite": return file;
			case "isAppend": return append;
			case "getStreams": return streams;
			case "getName": return "rec";
			default: return null;
			}
		});
	}

	/** The writer as the writer factory makes it: by class name, then its item and parent stream. */
	IMediaWriter createWriter(IMediaStream stream) throws Exception
	{
		MediaWriterItem item = new MediaWriterItem("flv", MediaWriterFLV.class.getName());
		// The writer class needs a public no-argument constructor because it is created by name
		// through reflection.
		IMediaWriter writer = (IMediaWriter)Class.forName(item.getClassName()).getDeclaredConstructor().newInstance();
		writer.setMediaWriterItem(item);
		writer.setParent(stream);
		return writer;
	}

	/** The lists of one recorder write: buffers and timecode deltas per kind, then the data types. */
	static class Chunk
	{
		List<ByteBuffer> audio = new ArrayList<ByteBuffer>(), video = new ArrayList<ByteBuffer>(), data = new ArrayList<ByteBuffer>();
		List<Long> audioTC = new ArrayList<Long>(), videoTC = new ArrayList<Long>(), dataTC = new ArrayList<Long>();
		List<Integer> dataTypes = new ArrayList<Integer>();

		/**
		 * Each call adds one packet together with its timecode delta, so chained calls set the
		 * order within each kind.
		 */
		Chunk audio(long delta, int... bytes) { audio.add(buf(bytes)); audioTC.add(delta); return this; }
		Chunk video(long delta, int... bytes) { video.add(buf(bytes)); videoTC.add(delta); return this; }
		Chunk data(long delta, byte[] bytes) { data.add(ByteBuffer.wrap(bytes)); dataTC.add(delta); dataTypes.add(18); return this; }

		void write(IMediaWriter writer, boolean first, boolean last)
		{
			writer.writePackets(audio, video, data, audioTC, videoTC, dataTC, dataTypes, first, last);
		}
	}

	static ByteBuffer buf(int... bytes)
	{
		ByteBuffer b = ByteBuffer.allocate(bytes.length);
		for (int v : bytes)
			b.put((byte)v);
		// Rewinding puts the position back at 0 so that the writer reads the whole buffer.
		b.rewind();
		return b;
	}

	static byte[] message(String name, String key, double value)
	{
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(name));
		AMFDataMixedArray obj = new AMFDataMixedArray();
		obj.put(key, new AMFDataItem(value));
		list.add(obj);
		return list.serialize();
	}

	/** Reads the FLV header and every tag as {type, timecode, offset of the body, size}, checking each previous-tag-size. */
	static List<long[]> readTags(byte[] flv)
	{
		// The 13 bytes are the signature, version 1, the flags byte, a header length of 9 and the
		// first previous-tag size of 0.
		assertArrayEquals(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0}, Arrays.copyOf(flv, 13));
		ByteBuffer in = ByteBuffer.wrap(flv);
		in.position(13);
		List<long[]> tags = new ArrayList<long[]>();
		while (in.hasRemaining())
		{
			int type = in.get();
			int size = ((in.get() & 0xFF) << 16) | (in.getShort() & 0xFFFF);
			// The timecode's low 24 bits come first, and the following extended byte supplies bits
			// 24–31.
			long tc = ((in.get() & 0xFF) << 16) | (in.getShort() & 0xFFFF) | ((long)(in.get() & 0xFF) << 24);
			// The 24-bit stream id must be zero.
			assertEquals(0, ((in.get() & 0xFF) << 16) | (in.getShort() & 0xFFFF));
			tags.add(new long[] {type, tc, in.position(), size});
			in.position(in.position() + size);
			// Each tag is followed by its previous-tag size, which is the 11-byte tag header plus
			// the body size.
			assertEquals(11 + size, in.getInt());
		}
		return tags;
	}

	static String typesAndTimecodes(List<long[]> tags)
	{
		StringBuilder s = new StringBuilder();
		for (long[] tag : tags)
			s.append(tag[0]).append('@').append(tag[1]).append(' ');
		return s.toString().trim();
	}

	static AMFDataList body(byte[] flv, long[] tag)
	{
		return new AMFDataList(flv, (int)tag[2], (int)tag[3]);
	}

	@Test
	public void recordsPublishedPacketsToFLV() throws Exception
	{
		File file = dir.resolve("rec.flv").toFile();
		IMediaWriter writer = createWriter(stream(file, false));

		// published at stream time 1000: onMetaData, AVC config + key frame, AAC config, then frames; a cue point at 1050
		Chunk first = new Chunk()
			.data(1000, message("onMetaData", "width", 320)).data(50, message("onCuePoint", "time", 7))
			.video(1000, 0x17, 0, 0, 0, 0, 1, 0x64).video(0, 0x17, 1, 0, 0, 0, 0x65).video(33, 0x27, 1, 0, 0, 0, 0x41).video(33, 0x27, 1, 0, 0, 0, 0x41)
			.audio(1000, 0xAF, 0, 0x12, 0x10).audio(23, 0xAF, 1, 0x21).audio(23, 0xAF, 1, 0x21);
		// the recorder makes the first deltas relative to the earliest packet
		assertEquals(1000, FLVUtils.adjustFirstPacketTCs(first.audioTC, first.videoTC, first.dataTC));
		first.write(writer, true, false);
		new Chunk().video(33, 0x27, 1, 0, 0, 0, 0x41).audio(23, 0xAF, 1, 0x21).write(writer, false, true);

		byte[] flv = Files.readAllBytes(file.toPath());
		List<long[]> tags = readTags(flv);
		// header onMetaData, the empty audio tag, then the packets in timecode order (data, video, audio on equal timecodes)
		assertEquals("18@0 8@0 18@0 9@0 9@0 8@0 8@23 9@33 8@46 18@50 9@66 8@69 9@99", typesAndTimecodes(tags));
		assertEquals(0, tags.get(1)[3]);

		// the header onMetaData carries the written duration (seconds); the published onMetaData is not merged into it
		// (MediaWriterFLV compares its name with a hidden string) and stays an ordinary data tag at 0
		AMFDataList header = body(flv, tags.get(0));
		assertEquals("onMetaData", header.getString(0));
		assertEquals(Arrays.asList("duration"), ((AMFDataObj)header.get(1)).getKeys());
		// The last tag is at 99 ms, which is 0.099 s.
		assertEquals(0.099, ((AMFDataObj)header.get(1)).getDouble("duration"));
		assertEquals(320, ((AMFDataObj)body(flv, tags.get(2)).get(1)).getInt("width"));
		// the cue point's time is set to the time it is written at
		assertEquals(0.05, ((AMFDataObj)body(flv, tags.get(9)).get(1)).getDouble("time"));

		assertEquals(99, writer.getDuration());
		assertEquals(99, FLVUtils.getLastTC(file));
		// A single notice arrives for the chunk that set last to true.
		assertEquals(1, writeComplete.size());
		assertEquals(file, writeComplete.get(0)[1]);
	}

	@Test
	public void waitsForVideoKeyFrameKeepingCodecConfigs() throws Exception
	{
		File file = dir.resolve("wait.flv").toFile();
		IMediaWriter writer = createWriter(stream(file, false));
		writer.setWaitForVideoKeyFrame(true);

		// Video runs 0, 33, 66 (key) and 99, and audio runs 0 (config), 23, 46 and 69.
		new Chunk().video(0, 0x27, 1, 0, 0, 0, 0x41).video(33, 0x27, 1, 0, 0, 0, 0x41).video(33, 0x17, 1, 0, 0, 0, 0x65).video(33, 0x27, 1, 0, 0, 0, 0x41)
			.audio(0, 0xAF, 0, 0x12, 0x10).audio(23, 0xAF, 1, 0x21).audio(23, 0xAF, 1, 0x22).audio(23, 0xAF, 1, 0x23)
			.write(writer, true, true);

		byte[] flv = Files.readAllBytes(file.toPath());
		List<long[]> tags = readTags(flv);
		// frames before the key frame at 66 are dropped; timecodes restart at it; the AAC config goes before the first audio frame
		assertEquals("18@0 8@0 9@0 8@3 8@3 9@33", typesAndTimecodes(tags));
		// The config body's second byte is 0, and the byte after it in the frame body is 0x23,
		// which marks the frame that was kept.
		assertEquals(0x00, flv[(int)tags.get(3)[2] + 1]);
		assertEquals(0x23, flv[(int)tags.get(4)[2] + 2]);
		assertEquals(33, writer.getDuration());
	}

	@Test
	public void appendsAfterTheLastTimecodeOrVersionsTheOldFile() throws Exception
	{
		File file = dir.resolve("again.flv").toFile();
		IMediaWriter writer = createWriter(stream(file, false));
		// The first file ends at 500 ms.
		new Chunk().audio(0, 0xAF, 1, 0x21).audio(500, 0xAF, 1, 0x21).write(writer, true, true);

		writer = createWriter(stream(file, true));
		new Chunk().audio(0, 0xAF, 1, 0x22).write(writer, true, true);
		// The appended frame's delta of 0 places it at the old last timecode of 500, so the
		// duration stays 500.
		assertEquals("18@0 8@0 8@0 8@500 8@500", typesAndTimecodes(readTags(Files.readAllBytes(file.toPath()))));
		assertEquals(500, writer.getDuration());

		long length = file.length();
		writer = createWriter(stream(file, false));
		writer.setVersionFile(true);
		new Chunk().audio(0, 0xAF, 1, 0x23).write(writer, true, true);
		// The old file is renamed to again_0.flv unchanged in length, and the new recording starts
		// again at 0.
		assertEquals(length, dir.resolve("again_0.flv").toFile().length());
		assertEquals("18@0 8@0 8@0", typesAndTimecodes(readTags(Files.readAllBytes(file.toPath()))));
	}
}
