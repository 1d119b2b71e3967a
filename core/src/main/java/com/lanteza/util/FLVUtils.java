/*
 * Reads and writes FLV structure. It decodes the codec and frame-type nibbles of audio and video
 * payloads, and finds and rewrites onMetaData and onCuePoint data messages through the AMF list
 * classes. Writers start with writeHeader or writeShortHeader, then pass per-kind buffer lists to
 * writePackets. writePackets merges them by timecode through interleavePackets and emits each one
 * through writeChunk, optionally rewriting data timecodes on the way. getLastTC and writeDuration
 * reopen a finished file to read its last timestamp or patch its duration in place.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FLVUtils
{
	/**
	 * Signature, version, flags and the header-size field.
	 */
	private static final int FLV_HEADER_SIZE = 9;
	/**
	 * Type, 24-bit size, 24-bit timestamp with an extension byte, and a 24-bit stream id.
	 */
	private static final int FLV_TAG_HEADER_SIZE = 11;

	/**
	 * Indexed by the low nibble of a video payload's first byte; null slots print as UNKNOWN.
	 */
	private static final String[] VIDEO_CODECS = {null, "JPEG", "H263", "SCREEN", "VP6", "VP6A", "SCREEN2", "H264"};
	/**
	 * Indexed by the high nibble of an audio payload's first byte; 10 is AAC, which
	 * isAudioCodecConfig and the metadata strings test for.
	 */
	private static final String[] AUDIO_CODECS = {"PCM_BE", "ADPCM", "MP3", "PCM_LE", "NELLYMOSER_16K", "NELLYMOSER_8K", "NELLYMOSER", "G711_ALAW", "G711_MULAW", null, "AAC", "SPEEX", null, null, "MP3_8K"};
	private static final String SETDATAFRAME = "@setDataFrame";
	private static final String ONMETADATA = "onMetaData";
	private static final String ONCUEPOINT = "onCuePoint";

	public static int getFrameType(int firstByte)
	{
		// For video this is the frame type, where 1 marks a key frame.
		return (firstByte >> 4) & 0x0F;
	}

	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0x0F;
	}

	public static int getAudioCodec(int firstByte)
	{
		return (firstByte >> 4) & 0x0F;
	}

	public static int getVideoCodec(AMFPacket packet)
	{
		// -1 for an empty packet, which codecToString shows as UNKNOWN(-1).
		return packet.getSize() > 0 ? getVideoCodec(packet.getFirstByte()) : -1;
	}

	public static int getAudioCodec(AMFPacket packet)
	{
		return packet.getSize() > 0 ? getAudioCodec(packet.getFirstByte()) : -1;
	}

	public static int getVideoFrameType(AMFPacket packet)
	{
		return packet.getSize() > 0 ? getFrameType(packet.getFirstByte()) : 0;
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		// Message type 9 is video, 8 is audio, and 18 and 15 are data.
		return packet.getType() == 9 && getVideoFrameType(packet) == 1;
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		// An H.264 payload whose second byte (the AVC packet type) is 0 carries the decoder
		// configuration rather than a frame.
		return packet.getType() == 9 && packet.getSize() > 1 && getVideoCodec(packet.getFirstByte()) == 7 && packet.getSecondByte() == 0;
	}

	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		// An AAC payload whose second byte is 0 carries the codec configuration.
		return packet.getType() == 8 && packet.getSize() > 1 && getAudioCodec(packet.getFirstByte()) == 10 && packet.getSecondByte() == 0;
	}

	// composition time offset (ms) of an H.264 video payload: signed 24 bits after the AVC packet type
	public static int getVideoTimecodeOffset(byte[] data)
	{
		return getVideoTimecodeOffset(data, data.length);
	}

	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		return getVideoTimecodeOffset(packet.getData(), packet.getSize());
	}

	private static int getVideoTimecodeOffset(byte[] data, int size)
	{
		// Only H.264 packets with second byte 1 carry an offset; every other packet yields 0.
		if (size < 5 || getVideoCodec(data[0]) != 7 || data[1] != 1)
			return 0;
		// data[2] is left unmasked so its sign extends the result: bytes FF FF F6 give -10.
		return (data[2] << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
	}

	// MPEG audio layer (1..3) of an MP3 audio payload, 0 when there is no frame header
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		byte[] data = packet.getData();
		// Byte 0 is the FLV audio header, so the MPEG frame sync bits are checked in bytes 1 and
		// 2.
		if (packet.getSize() < 5 || (data[1] & 0xFF) != 0xFF || (data[2] & 0xE0) != 0xE0)
			return 0;
		// Layer bits 01, 10 and 11 mean layers 3, 2 and 1, hence 4 minus the bits; 00 gives 0.
		int layerBits = (data[2] >> 1) & 0x03;
		return layerBits == 0 ? 0 : 4 - layerBits;
	}

	public static String videoCodecToString(int codec)
	{
		return codecToString(VIDEO_CODECS, codec);
	}

	public static String audioCodecToString(int codec)
	{
		return codecToString(AUDIO_CODECS, codec);
	}

	public static int videoCodecStringToId(String name)
	{
		return codecStringToId(VIDEO_CODECS, name);
	}

	public static int audioCodecStringToId(String name)
	{
		return codecStringToId(AUDIO_CODECS, name);
	}

	// codec id as an onMetaData string: the MP4 sample entry name where there is one
	public static String videoCodecToMetaDataString(int codec)
	{
		return codec == 7 ? "avc1" : videoCodecToString(codec);
	}

	public static String audioCodecToMetaDataString(int codec)
	{
		if (codec == 10)
			return "mp4a";
		// Both MP3 ids, 2 and 14, report ".mp3".
		return codec == 2 || codec == 14 ? ".mp3" : audioCodecToString(codec);
	}

	private static String codecToString(String[] names, int codec)
	{
		// Out-of-range and unnamed ids print as, for example, "UNKNOWN(12)".
		return codec >= 0 && codec < names.length && names[codec] != null ? names[codec] : "UNKNOWN(" + codec + ")";
	}

	private static int codecStringToId(String[] names, String name)
	{
		for (int i = 0; i < names.length; i++)
		{
			// Matches case-insensitively after trimming; a null name throws.
			if (names[i] != null && names[i].equalsIgnoreCase(name.trim()))
				return i;
		}
		return -1;
	}

	// subtracts the earliest first timecode from the first entry of each list and returns it
	public static long adjustFirstPacketTCs(List<Long> audioTimes, List<Long> videoTimes, List<Long> dataTimes)
	{
		List<List<Long>> lists = new ArrayList<List<Long>>();
		lists.add(audioTimes);
		lists.add(videoTimes);
		lists.add(dataTimes);
		// With lists starting at 500 and 480 and one empty list, the offset is 480 and the first
		// entries become 20 and 0.
		long offset = Long.MAX_VALUE;
		for (List<Long> times : lists)
		{
			if (times.size() > 0)
				offset = Math.min(offset, times.get(0).longValue());
		}
		// When every list is empty, nothing changes and 0 is returned.
		if (offset == Long.MAX_VALUE)
			return 0;
		for (List<Long> times : lists)
		{
			if (times.size() > 0)
				times.set(0, Long.valueOf(times.get(0).longValue() - offset));
		}
		return offset;
	}

	// the values of a data message; an AMF3 data message starts with a 0 byte before its AMF0 values
	private static AMFDataList parseData(byte[] data, int offset, int len)
	{
		try
		{
			if (len > 0 && data[offset] == 0)
				return new AMFDataList(data, offset + 1, len - 1);
			return new AMFDataList(data, offset, len);
		}
		catch (Exception e)
		{
			// Any parse error yields null, which the callers treat as "not this message".
			return null;
		}
	}

	// index of the message name, past a leading "@setDataFrame"
	private static int getNameIndex(AMFDataList list)
	{
		// Requires a value after it, so a lone "@setDataFrame" is itself read as the name.
		if (list.size() > 1 && SETDATAFRAME.equals(list.getString(0)))
			return 1;
		return 0;
	}

	private static AMFDataObj getNamedObject(AMFDataList list, String name)
	{
		if (list == null)
			return null;
		int index = getNameIndex(list);
		// Needs the name followed directly by an AMFDataObj; anything else gives null.
		if (list.size() > index + 1 && name.equals(list.getString(index)) && list.get(index + 1) instanceof AMFDataObj)
			return (AMFDataObj)list.get(index + 1);
		return null;
	}

	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		// Type 18 is an AMF0 data message and 15 is its AMF3 form.
		if (packet.getType() != 18 && packet.getType() != 15)
			return false;
		AMFDataList list = parseData(packet.getData(), 0, packet.getSize());
		return list != null && list.size() > getNameIndex(list) && ONMETADATA.equals(list.getString(getNameIndex(list)));
	}

	public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
	{
		AMFDataObj metadata = getNamedObject(parseData(packet.getData(), 0, packet.getSize()), ONMETADATA);
		if (metadata == null)
			return null;
		OnMetadataBasic result = new OnMetadataBasic();
		// Only the two data rates are copied out.
		result.audiodatarate = metadata.getDouble("audiodatarate");
		result.videodatarate = metadata.getDouble("videodatarate");
		return result;
	}

	// an onCuePoint message with its "time" set to the timecode it is written at; null for any other message
	private static byte[] updateOnCuePoint(byte[] data, int offset, int len, long timecode)
	{
		AMFDataList list = parseData(data, offset, len);
		AMFDataObj cuePoint = getNamedObject(list, ONCUEPOINT);
		if (cuePoint == null || !cuePoint.containsKey("time"))
			return null;
		// Time is stored in seconds: a timecode of 12345 ms becomes 12.345.
		cuePoint.put("time", new AMFDataItem((double)timecode / 1000.0));
		byte[] body = list.serialize();
		// A message that began with the AMF3 0 byte gets that byte back in front of the
		// re-serialized values.
		if (data[offset] != 0)
			return body;
		byte[] prefixed = new byte[body.length + 1];
		System.arraycopy(body, 0, prefixed, 1, body.length);
		return prefixed;
	}

	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long timecode)
	{
		byte[] updated = updateOnCuePoint(packet.getData(), 0, packet.getSize(), timecode);
		if (updated == null)
			return null;
		// The copy keeps the type, source and absolute timecode of the original.
		AMFPacket result = new AMFPacket(packet.getType(), packet.getSrc(), updated.length);
		result.addData(updated, 0, updated.length);
		result.setAbsTimecode(packet.getAbsTimecode());
		return result;
	}

	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer buffer, int type, long timecode)
	{
		byte[] data = new byte[buffer.remaining()];
		// duplicate() reads the bytes without moving the caller's buffer position.
		buffer.duplicate().get(data);
		byte[] updated = updateOnCuePoint(data, 0, data.length, timecode);
		// Any message that is not a cue point comes back as the same buffer.
		return updated == null ? buffer : ByteBuffer.wrap(updated);
	}

	// the FLV file header (audio and video flags set) and the first previous-tag-size
	public static void writeShortHeader(OutputStream out) throws IOException
	{
		// Flags 0x05 mark audio and video as present; the header size 9 is followed by a zero
		// previous-tag-size, since no tag comes before the first.
		out.write(new byte[] {'F', 'L', 'V', 1, 0x05, 0, 0, 0, FLV_HEADER_SIZE, 0, 0, 0, 0});
	}

	// the file header followed by an onMetaData tag
	public static void writeHeader(OutputStream out, double duration, int height, int width, String creationDate, Map<String, Object> extraMetadata) throws IOException
	{
		AMFDataMixedArray metadata = new AMFDataMixedArray();
		metadata.put("duration", new AMFDataItem(duration));
		// A negative width or height leaves that key out.
		if (width >= 0)
			metadata.put("width", new AMFDataItem(width));
		if (height >= 0)
			metadata.put("height", new AMFDataItem(height));
		if (creationDate != null)
			metadata.put("creationdate", new AMFDataItem(creationDate));
		if (extraMetadata != null)
		{
			// Extra values convert like call parameters, so any other type is stored as its
			// string.
			for (Map.Entry<String, Object> entry : extraMetadata.entrySet())
				metadata.put(entry.getKey(), AMFUtils.convertParams(new Object[] {entry.getValue()})[0]);
		}
		AMFDataList list = new AMFDataList();
		list.add(new AMFDataItem(ONMETADATA));
		list.add(metadata);
		byte[] body = list.serialize();
		writeShortHeader(out);
		// The metadata goes out as a type 18 tag at timecode 0.
		writeChunk(out, ByteBuffer.wrap(body), body.length, 0, (byte)18);
	}

	// one FLV tag: header, size bytes of the buffer (from its position, which is left alone), previous-tag-size;
	// write errors come out unchecked, as writers call this from methods that declare none
	public static void writeChunk(OutputStream out, ByteBuffer data, int size, long timecode, byte type)
	{
		byte[] tag = new byte[FLV_TAG_HEADER_SIZE + size + 4];
		tag[0] = type;
		// Size in 3 big-endian bytes: 300 becomes 00 01 2C.
		tag[1] = (byte)((size >> 16) & 0xFF);
		tag[2] = (byte)((size >> 8) & 0xFF);
		tag[3] = (byte)(size & 0xFF);
		// The timecode's low 24 bits come first, with its high byte in the extension slot:
		// 0x01020304 becomes 02 03 04 01. The stream id bytes stay 0.
		tag[4] = (byte)((timecode >> 16) & 0xFF);
		tag[5] = (byte)((timecode >> 8) & 0xFF);
		tag[6] = (byte)(timecode & 0xFF);
		tag[7] = (byte)((timecode >> 24) & 0xFF);
		if (size > 0)
			data.duplicate().get(tag, FLV_TAG_HEADER_SIZE, size);
		// The trailing previous-tag-size counts header plus payload, so a 300-byte payload gives
		// 311.
		ByteBuffer.wrap(tag).putInt(FLV_TAG_HEADER_SIZE + size, FLV_TAG_HEADER_SIZE + size);
		try
		{
			out.write(tag);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	// merges the audio, video and data buffers in timecode order; the timecode lists hold deltas that
	// continue from currentTCs (audio, video, data), which are left at the last timecode of each kind
	public static List<AMFPacket> interleavePackets(List<ByteBuffer> audioBuffers, List<ByteBuffer> videoBuffers, List<ByteBuffer> dataBuffers, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List<Integer> dataTypes, long[] currentTCs)
	{
		List<List<ByteBuffer>> buffers = new ArrayList<List<ByteBuffer>>();
		buffers.add(audioBuffers);
		buffers.add(videoBuffers);
		buffers.add(dataBuffers);
		List<List<Long>> timecodes = new ArrayList<List<Long>>();
		timecodes.add(audioTimecodes);
		timecodes.add(videoTimecodes);
		timecodes.add(dataTimecodes);
		// Candidates are checked in the order data, video, audio, and only a strictly smaller
		// timecode replaces the pick. On a tie, data therefore goes first, then video, then audio.
		int[] tieOrder = {2, 1, 0};
		int[] index = new int[3];
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		while (true)
		{
			int pick = -1;
			long pickTC = 0;
			for (int kind : tieOrder)
			{
				if (index[kind] >= buffers.get(kind).size())
					continue;
				// Audio deltas 0, 23, 23 from a currentTC of 1000 give 1000, 1023 and 1046.
				long timecode = currentTCs[kind] + timecodes.get(kind).get(index[kind]).longValue();
				if (pick < 0 || timecode < pickTC)
				{
					pick = kind;
					pickTC = timecode;
				}
			}
			if (pick < 0)
				break;
			// A data message takes its type from dataTypes at the same index, or 18 when no list
			// is given.
			int type = pick == 0 ? 8 : (pick == 1 ? 9 : (dataTypes == null ? 18 : dataTypes.get(index[pick]).intValue()));
			ByteBuffer buffer = buffers.get(pick).get(index[pick]);
			byte[] data = new byte[buffer.remaining()];
			buffer.duplicate().get(data);
			AMFPacket packet = new AMFPacket(type, 0, data.length);
			packet.addData(data, 0, data.length);
			packet.setAbsTimecode(pickTC);
			packets.add(packet);
			// Storing the picked timecode makes the next delta of that kind relative to this
			// packet.
			currentTCs[pick] = pickTC;
			index[pick]++;
		}
		return packets;
	}

	public static void writePackets(OutputStream out, List<ByteBuffer> audioBuffers, List<ByteBuffer> videoBuffers, List<ByteBuffer> dataBuffers, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List<Integer> dataTypes, long[] currentTCs, IFLVWriterAdjustTimecode adjustTimecode) throws IOException
	{
		for (AMFPacket packet : interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, dataTypes, currentTCs))
		{
			ByteBuffer data = packet.getDataBuffer();
			int type = packet.getType();
			// Only data messages go to the adjuster, together with the timecode they are written
			// at.
			if ((type == 18 || type == 15) && adjustTimecode != null)
				data = adjustTimecode.adjustDataTimecode(data, type, packet.getAbsTimecode());
			writeChunk(out, data, data.remaining(), packet.getAbsTimecode(), (byte)type);
		}
	}

	// timecode of the last tag of an FLV file (found through the trailing previous-tag-size), 0 if there is none
	public static long getLastTC(File file)
	{
		try (RandomAccessFile in = new RandomAccessFile(file, "r"))
		{
			long length = in.length();
			// A file shorter than the header, the first size field, one tag header and its
			// trailing size has no tag to read.
			if (length < FLV_HEADER_SIZE + 4 + FLV_TAG_HEADER_SIZE + 4)
				return 0;
			in.seek(length - 4);
			// The last four bytes hold the last tag's total size; subtracting that size steps back
			// to the tag's start.
			long tagStart = length - 4 - (in.readInt() & 0xFFFFFFFFL);
			if (tagStart < FLV_HEADER_SIZE + 4)
				return 0;
			// Skips the type byte and the 24-bit size to reach the timestamp.
			in.seek(tagStart + 4);
			byte[] tc = new byte[4];
			in.readFully(tc);
			// Three low timestamp bytes, plus the extension byte as the top 8 bits.
			return ((tc[3] & 0xFFL) << 24) | ((tc[0] & 0xFF) << 16) | ((tc[1] & 0xFF) << 8) | (tc[2] & 0xFF);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).warn("getLastTC: " + file.getPath() + ": " + e.toString());
			return 0;
		}
	}

	// sets "duration" (seconds) in the onMetaData tag that follows the file header, where the value fits in place
	public static void writeDuration(File file, double duration)
	{
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
		{
			// Offset 5 holds the header size; adding 4 skips the first previous-tag-size to reach
			// the first tag.
			raf.seek(5);
			long tagStart = raf.readInt() + 4;
			raf.seek(tagStart);
			byte[] header = new byte[FLV_TAG_HEADER_SIZE];
			raf.readFully(header);
			int size = ((header[1] & 0xFF) << 16) | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
			// Does nothing unless the first tag is a data tag.
			if (header[0] != 18)
				return;
			byte[] body = new byte[size];
			raf.readFully(body);
			AMFDataList list = new AMFDataList(body);
			AMFDataObj metadata = getNamedObject(list, ONMETADATA);
			if (metadata == null)
				return;
			metadata.put("duration", new AMFDataItem(duration));
			byte[] updated = list.serialize();
			// Rewrites only when the new encoding has the same length, since a longer or shorter
			// body would shift every tag after it.
			if (updated.length != size)
				return;
			raf.seek(tagStart + FLV_TAG_HEADER_SIZE);
			raf.write(updated);
		}
		catch (Exception e)
		{
			// Failures are only logged.
			WMSLoggerFactory.getLogger(FLVUtils.class).warn("writeDuration: " + file.getPath() + ": " + e.toString());
		}
	}
}
