/*
 * Turns FLV-style video, audio and data packets into MPEG-2 transport stream packets for Cupertino
 * chunks, or into packed audio made of ADTS or MP3 frames with ID3 tags. getTSHeader writes the
 * PAT and PMT and decides which PID carries the PCR. AVC and AAC config packets fill decoder state
 * that later frames need (SPS, PPS, NAL length size, AAC object type, frequency and channels), so
 * config packets must be fed before those frames. Each PID keeps a 4-bit continuity counter across
 * calls, reset only by resetCounters, so one instance serves one output stream; nothing here is
 * synchronized.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CupertinoTSPacketizer
{
	public static final int TS_PACKET_SIZE = 188;
	public static final int TS_SYNC_BYTE = 0x47;

	public static final int PID_PAT = 0x0000;
	/**
	 * The PAT points to PID_PMT, and the PCR goes on PID_VIDEO or PID_AUDIO.
	 */
	public static final int PID_PMT = 0x1000;
	public static final int PID_VIDEO = 0x0100;
	public static final int PID_AUDIO = 0x0101;
	public static final int PID_DATA = 0x0102;
	public static final int PROGRAM_NUMBER = 1;

	public static final int STREAMTYPE_H264 = 0x1B;
	public static final int STREAMTYPE_AAC = 0x0F;
	public static final int STREAMTYPE_MP3 = 0x03;
	public static final int STREAMTYPE_METADATA = 0x15;

	public static final int STREAMID_VIDEO = 0xE0;
	public static final int STREAMID_AUDIO = 0xC0;
	public static final int STREAMID_PRIVATE1 = 0xBD;

	// owner of the ID3 PRIV frame that carries the 33-bit timestamp of the first sample of a packed audio chunk
	public static final String TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";

	/**
	 * Position i is the sampling frequency index written into ADTS headers; a rate missing from
	 * this list gets no AAC config from codec info.
	 */
	private static final int[] AAC_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	private static final byte[] START_CODE = {0, 0, 0, 1};
	/**
	 * Every video PES starts with an access unit delimiter, so the frame's own delimiter NALs are
	 * dropped below.
	 */
	private static final byte[] ACCESS_UNIT_DELIMITER = {0, 0, 0, 1, 0x09, (byte)0xF0};

	private boolean forceH264BaselineProfile = false;
	/**
	 * A value above zero replaces the stream's AAC object type in ADTS headers.
	 */
	private int forceAACProfile = -1;
	/**
	 * When off, the PMT gets no metadata descriptors and no metadata stream.
	 */
	private boolean enableDataEvents = true;

	private int counterPAT = 0;
	private int counterPMT = 0;
	private int counterVideo = 0;
	private int counterAudio = 0;
	private int counterData = 0;
	/**
	 * Set by getTSHeader and read by the PES writers to decide where the PCR goes; video until
	 * then.
	 */
	private int pcrPid = PID_VIDEO;

	private List<byte[]> spsList = new ArrayList<byte[]>();
	private List<byte[]> ppsList = new ArrayList<byte[]>();
	/**
	 * Number of bytes in each NAL length prefix, taken from the AVC config; 4 until a config is
	 * read.
	 */
	private int nalLengthSize = 4;

	/**
	 * -1 means no AAC config yet; AAC frames are dropped until one arrives from a config packet or
	 * from codec info.
	 */
	private int aacObjectType = -1;
	private int aacFrequencyIndex = -1;
	private int aacChannels = -1;

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * Restarts every continuity counter at zero.
	 */
	public void resetCounters()
	{
		counterPAT = 0;
		counterPMT = 0;
		counterVideo = 0;
		counterAudio = 0;
		counterData = 0;
	}

	/**
	 * Returns the current counter and then advances it modulo 16, as the 4-bit continuity field
	 * requires, so 15 is followed by 0; every PID other than PAT, PMT, video and audio shares the
	 * data counter.
	 */
	private final int nextCounter(int pid)
	{
		int counter = 0;
		switch (pid)
		{
		case PID_PAT:
			counter = counterPAT;
			counterPAT = (counterPAT + 1) & 0x0F;
			break;
		case PID_PMT:
			counter = counterPMT;
			counterPMT = (counterPMT + 1) & 0x0F;
			break;
		case PID_VIDEO:
			counter = counterVideo;
			counterVideo = (counterVideo + 1) & 0x0F;
			break;
		case PID_AUDIO:
			counter = counterAudio;
			counterAudio = (counterAudio + 1) & 0x0F;
			break;
		default:
			counter = counterData;
			counterData = (counterData + 1) & 0x0F;
			break;
		}
		return counter;
	}

	/**
	 * FLV audio codec id 10 is AAC and 2 is MP3; any other id gives -1, and the PMT then lists no
	 * audio.
	 */
	private static int audioStreamType(int audioCodecId)
	{
		switch (audioCodecId)
		{
		case 10:
			return STREAMTYPE_AAC;
		case 2:
			return STREAMTYPE_MP3;
		}
		return -1;
	}

	// PAT and PMT, one packet each; the PCR is carried on the video PID, else on the audio PID
	public byte[] getTSHeader(int videoCodecId, int audioCodecId)
	{
		// 7 is the FLV id for AVC; any other video codec id means the PMT lists no video.
		boolean hasVideo = videoCodecId == 7;
		int audioStreamType = audioStreamType(audioCodecId);
		// Example: AAC without video puts the PCR on PID_AUDIO; with video, or with neither video
		// nor a known audio codec, it stays on PID_VIDEO.
		pcrPid = (hasVideo || audioStreamType < 0) ? PID_VIDEO : PID_AUDIO;

		ByteArrayOutputStream pat = new ByteArrayOutputStream();
		writeShort(pat, 1); // transport_stream_id
		pat.write(0xC1); // version 0, current
		pat.write(0);
		pat.write(0);
		writeShort(pat, PROGRAM_NUMBER);
		// The top three reserved bits are set, and the PMT PID fills the low 13 bits.
		writeShort(pat, 0xE000 | PID_PMT);

		ByteArrayOutputStream pmt = new ByteArrayOutputStream();
		writeShort(pmt, PROGRAM_NUMBER);
		pmt.write(0xC1);
		pmt.write(0);
		pmt.write(0);
		// PCR_PID with its reserved bits set; program_info_length follows.
		writeShort(pmt, 0xE000 | pcrPid);
		if (enableDataEvents)
		{
			// metadata_pointer_descriptor: ID3 timed metadata in this program
			writeShort(pmt, 0xF000 | 17);
			pmt.write(0x25);
			pmt.write(15);
			writeMetadataFormat(pmt);
			pmt.write(0x1F);
			writeShort(pmt, PROGRAM_NUMBER);
		}
		else
			writeShort(pmt, 0xF000);
		if (hasVideo)
			writeStream(pmt, STREAMTYPE_H264, PID_VIDEO, null);
		if (audioStreamType >= 0)
			writeStream(pmt, audioStreamType, PID_AUDIO, null);
		if (enableDataEvents)
		{
			// metadata_descriptor
			ByteArrayOutputStream desc = new ByteArrayOutputStream();
			desc.write(0x26);
			desc.write(13);
			writeMetadataFormat(desc);
			desc.write(0x0F);
			writeStream(pmt, STREAMTYPE_METADATA, PID_DATA, desc.toByteArray());
		}

		// Exactly two packets, PAT first and then PMT, each of which must fit in one packet; 0x00
		// and 0x02 are the PAT and PMT table ids.
		byte[] out = new byte[TS_PACKET_SIZE * 2];
		writeSectionPacket(out, 0, PID_PAT, 0x00, pat.toByteArray());
		writeSectionPacket(out, TS_PACKET_SIZE, PID_PMT, 0x02, pmt.toByteArray());
		return out;
	}

	/**
	 * Shared by both metadata descriptors, so they name the same format.
	 */
	private static void writeMetadataFormat(ByteArrayOutputStream out)
	{
		writeShort(out, 0xFFFF);
		out.write('I');
		out.write('D');
		out.write('3');
		out.write(' ');
		out.write(0xFF);
		out.write('I');
		out.write('D');
		out.write('3');
		out.write(' ');
		out.write(0); // metadata_service_id
	}

	private static void writeStream(ByteArrayOutputStream out, int streamType, int pid, byte[] descriptors)
	{
		// Elementary stream entry: the stream type, the PID with reserved bits, then the
		// descriptor length and the descriptors.
		out.write(streamType);
		writeShort(out, 0xE000 | pid);
		writeShort(out, 0xF000 | (descriptors == null ? 0 : descriptors.length));
		if (descriptors != null)
			out.write(descriptors, 0, descriptors.length);
	}

	/**
	 * Big-endian; only the low 16 bits of value are written.
	 */
	private static void writeShort(ByteArrayOutputStream out, int value)
	{
		out.write((value >> 8) & 0xFF);
		out.write(value & 0xFF);
	}

	// one PSI section (table id, section length, body, CRC) in one packet
	private final void writeSectionPacket(byte[] out, int pos, int pid, int tableId, byte[] body)
	{
		// The section length counts the body plus the 4-byte CRC. Example: the 9-byte PAT body
		// gives 13.
		int sectionLength = body.length + 4;
		int p = pos;
		out[p++] = (byte)TS_SYNC_BYTE;
		// 0x40 sets payload_unit_start, since a section begins right after the pointer field.
		out[p++] = (byte)(0x40 | (pid >> 8));
		out[p++] = (byte)(pid & 0xFF);
		// 0x10 means payload only, with no adaptation field.
		out[p++] = (byte)(0x10 | nextCounter(pid));
		out[p++] = 0; // pointer_field
		int sectionStart = p;
		out[p++] = (byte)tableId;
		out[p++] = (byte)(0xB0 | (sectionLength >> 8));
		out[p++] = (byte)(sectionLength & 0xFF);
		System.arraycopy(body, 0, out, p, body.length);
		p += body.length;
		// The CRC covers the section from the table id through the body.
		int crc = crc32(out, sectionStart, p - sectionStart);
		out[p++] = (byte)(crc >> 24);
		out[p++] = (byte)(crc >> 16);
		out[p++] = (byte)(crc >> 8);
		out[p++] = (byte)crc;
		// The rest of the 188 bytes is 0xFF stuffing.
		while (p < pos + TS_PACKET_SIZE)
			out[p++] = (byte)0xFF;
	}

	// CRC-32 of MPEG-2 sections (polynomial 0x04C11DB7, initial value all ones, no reflection)
	public static int crc32(byte[] buf, int offset, int len)
	{
		// Processes each byte with its most significant bit first; when run over a whole section
		// including its CRC, the result is zero.
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (buf[i] & 0xFF) << 24;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	// ID3 tag with a PRIV frame holding the timestamp; starts each packed audio chunk
	public byte[] getAudioID3TagHeader(long timecode90)
	{
		// ISO-8859-1 gives one byte per character, so owner.length equals the string length.
		byte[] owner = TIMESTAMP_OWNER.getBytes(StandardCharsets.ISO_8859_1);
		// The frame body is the owner string, its terminating zero byte (left 0 by the new array)
		// and 8 timestamp bytes.
		int frameBodyLen = owner.length + 1 + 8;
		// A 10-byte ID3 header, a 10-byte frame header, then the frame body.
		byte[] out = new byte[10 + 10 + frameBodyLen];
		out[0] = 'I';
		out[1] = 'D';
		out[2] = '3';
		// ID3v2.4, with revision 0 and no flags left as zeros from the new array.
		out[3] = 4;
		// The tag size excludes the 10-byte tag header.
		putSynchsafe(out, 6, 10 + frameBodyLen);
		out[10] = 'P';
		out[11] = 'R';
		out[12] = 'I';
		out[13] = 'V';
		putSynchsafe(out, 14, frameBodyLen);
		System.arraycopy(owner, 0, out, 20, owner.length);
		// Keeps only the low 33 bits, as a PES timestamp does, and writes them big-endian in 8
		// bytes. Example: 0x200000005 becomes 5.
		long ts = timecode90 & 0x1FFFFFFFFL;
		int p = 20 + owner.length + 1;
		for (int i = 7; i >= 0; i--)
			out[p++] = (byte)(ts >> (8 * i));
		return out;
	}

	private static void putSynchsafe(byte[] b, int pos, int size)
	{
		// Synchsafe: 7 bits per byte with the top bit clear, most significant first. Example: 300
		// is written as 0 0 2 44.
		for (int i = 0; i < 4; i++)
			b[pos + i] = (byte)((size >> (7 * (3 - i))) & 0x7F);
	}

	// AVCDecoderConfigurationRecord of an AVC sequence header packet (at data offset 5): NAL length size, SPS and PPS
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		// Too short for the 5-byte FLV prefix plus 7 bytes, so the current SPS, PPS and length
		// size stay.
		if (size < 5 + 7)
			return;
		int p = 5;
		List<byte[]> sps = new ArrayList<byte[]>();
		List<byte[]> pps = new ArrayList<byte[]>();
		// The low two bits of the fifth record byte hold the NAL length size minus one, so 3 means
		// 4-byte prefixes.
		int lengthSize = (data[p + 4] & 0x03) + 1;
		p += 5;
		// The SPS count sits in the low 5 bits; each SPS is a 2-byte big-endian length followed by
		// its bytes.
		int count = data[p++] & 0x1F;
		for (int i = 0; i < count && p + 2 <= size; i++)
		{
			int len = ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
			p += 2;
			sps.add(copy(data, p, len));
			p += len;
		}
		if (p < size)
		{
			count = data[p++] & 0xFF;
			for (int i = 0; i < count && p + 2 <= size; i++)
			{
				int len = ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
				p += 2;
				pps.add(copy(data, p, len));
				p += len;
			}
		}
		// The three values are assigned together at the end, so they always come from one record.
		nalLengthSize = lengthSize;
		spsList = sps;
		ppsList = pps;
	}

	private static byte[] copy(byte[] data, int offset, int len)
	{
		byte[] out = new byte[len];
		System.arraycopy(data, offset, out, 0, len);
		return out;
	}

	// an FLV AVC packet (frame type/codec byte, AVC packet type, composition time, NAL units with length prefixes) as one PES
	public byte[] videoPacketToTS(CupertinoPacketHolder packetHolder)
	{
		AMFPacket packet = packetHolder.getPacket();
		byte[] data = packet.getData();
		int size = packet.getSize();
		// Handles only AVC (7 in the low nibble) with the full 5-byte prefix; anything else gives
		// null.
		if (size < 5 || (data[0] & 0x0F) != 7)
			return null;
		// AVC packet type 0 is a sequence header: it updates the config and produces no output, so
		// it must arrive before the first key frame.
		if (data[1] == 0)
		{
			videoCodecConfigIngest(packet);
			return null;
		}
		// Any type other than 1 (NAL units), such as end of sequence, is dropped.
		if (data[1] != 1)
			return null;

		// The composition time offset is a signed 24-bit value in milliseconds, sign-extended
		// here, so 0xFFFFFF becomes -1.
		int cts = ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
		if ((cts & 0x800000) != 0)
			cts |= 0xFF000000;
		// A frame is key if the holder says so or if the FLV frame type nibble is 1.
		boolean isKey = packetHolder.isKey() || (data[0] & 0xF0) == 0x10;

		ByteArrayOutputStream es = new ByteArrayOutputStream(size + 64);
		es.write(ACCESS_UNIT_DELIMITER, 0, ACCESS_UNIT_DELIMITER.length);
		// Key frames repeat the stored SPS and PPS after the delimiter, so a decoder can start at
		// any key frame.
		if (isKey)
		{
			// The original SPS length is passed, which is safe because forceBaseline returns an
			// array of the same length.
			for (byte[] sps : spsList)
				writeNAL(es, forceBaseline(sps), 0, sps.length);
			for (byte[] pps : ppsList)
				writeNAL(es, pps, 0, pps.length);
		}
		int p = 5;
		// Converts length-prefixed NAL units to start-code form; a zero, negative or overrunning
		// length stops the loop and drops the rest of the packet.
		while (p + nalLengthSize <= size)
		{
			int len = 0;
			for (int i = 0; i < nalLengthSize; i++)
				len = (len << 8) | (data[p + i] & 0xFF);
			p += nalLengthSize;
			if (len <= 0 || p + len > size)
				break;
			// NAL type 9 is an access unit delimiter, skipped because one has already been
			// written.
			if ((data[p] & 0x1F) != 9)
				writeNAL(es, data, p, len);
			p += len;
		}

		long dts = packetHolder.getTimecode90();
		// CTS is in milliseconds, and the 90 kHz clock has 90 ticks per millisecond. Example: DTS
		// 900000 with CTS 40 gives PTS 903600.
		long pts = dts + cts * 90L;
		// The random access flag follows isKey, and the PCR is added only when the PMT placed it
		// on the video PID.
		return pesToTS(PID_VIDEO, STREAMID_VIDEO, es.toByteArray(), pts, dts, pcrPid == PID_VIDEO, isKey);
	}

	private static void writeNAL(ByteArrayOutputStream es, byte[] buf, int offset, int len)
	{
		es.write(START_CODE, 0, START_CODE.length);
		es.write(buf, offset, len);
	}

	// Main and Extended profile SPS share the Baseline syntax: only the profile byte changes
	private final byte[] forceBaseline(byte[] sps)
	{
		// Returns the SPS unchanged unless forcing is on; profiles 77 and 88 become 66, and any
		// other profile is left as is.
		if (!forceH264BaselineProfile || sps.length < 2)
			return sps;
		int profile = sps[1] & 0xFF;
		if (profile != 77 && profile != 88)
			return sps;
		// Cloned, so spsList keeps the real profile and the setting can be switched back.
		byte[] out = sps.clone();
		out[1] = 66;
		return out;
	}

	// a group of FLV audio packets (AAC or MP3) as one PES on the audio PID
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		if (holders == null)
			return null;
		byte[] es = audioPacketsToES(holders);
		// Null when nothing was written, for example when the group holds only config packets, or
		// AAC frames arrive before any config.
		if (es == null || es.length == 0)
			return null;
		// PTS equals DTS for audio, so the PES header carries only a PTS.
		long pts = firstAudioTimecode90(holders);
		return pesToTS(PID_AUDIO, STREAMID_AUDIO, es, pts, pts, pcrPid == PID_AUDIO, false);
	}

	// packed audio: ADTS frames
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		if (holders == null)
			return null;
		byte[] es = audioPacketsToES(holders);
		return (es == null || es.length == 0) ? null : es;
	}

	// packed audio: MP3 frames
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToAAC(holders);
	}

	/**
	 * The first non-config packet gives the timestamp, since config packets produce no audio; the
	 * fallback to the first holder is reached only with a non-empty list, because an empty one
	 * yields no ES.
	 */
	private static long firstAudioTimecode90(List<CupertinoPacketHolder> holders)
	{
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet != null && !isAACConfig(packet))
				return holder.getTimecode90();
		}
		return holders.get(0).getTimecode90();
	}

	private static boolean isAACConfig(AMFPacket packet)
	{
		byte[] data = packet.getData();
		// Sound format 10 (AAC) with AAC packet type 0 is an AudioSpecificConfig.
		return packet.getSize() >= 2 && ((data[0] & 0xF0) >> 4) == 10 && data[1] == 0;
	}

	private final byte[] audioPacketsToES(List<CupertinoPacketHolder> holders)
	{
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			// Packets with no payload after the FLV header bytes are skipped.
			if (packet == null || packet.getSize() < 2)
				continue;
			byte[] data = packet.getData();
			int size = packet.getSize();
			// The sound format is the high nibble of the first byte; MP3 drops only that one FLV
			// byte, and codecs other than AAC and MP3 are ignored.
			int codec = (data[0] & 0xF0) >> 4;
			if (codec == 10)
			{
				if (data[1] == 0)
				{
					aacConfigIngest(data, 2, size - 2);
					continue;
				}
				// Codec info from the holder is the fallback when no config packet has been seen.
				if (aacObjectType < 0)
					aacConfigFromCodecInfo(holder.getCodecInfo());
				if (aacObjectType < 0)
					continue;
				// Each raw AAC frame gets its own ADTS header, and the payload excludes the 2-byte
				// FLV prefix.
				writeADTSHeader(es, size - 2);
				es.write(data, 2, size - 2);
			}
			else if (codec == 2)
				es.write(data, 1, size - 1);
		}
		return es.toByteArray();
	}

	// AudioSpecificConfig: object type, sampling frequency index, channel configuration (explicit SBR: the core's values)
	private final void aacConfigIngest(byte[] data, int offset, int len)
	{
		if (len < 2)
			return;
		// The first 16 bits hold a 5-bit object type, a 4-bit frequency index and a 4-bit channel
		// configuration. Example: 0x12 0x10 gives object type 2, index 4 (44100) and 2 channels.
		int bits = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
		int objectType = bits >> 11;
		int frequencyIndex = (bits >> 7) & 0x0F;
		int channels = (bits >> 3) & 0x0F;
		// This needs 4 bytes; with fewer, object type 5 or 29 itself is kept.
		if ((objectType == 5 || objectType == 29) && len >= 4)
		{
			int more = ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
			objectType = (more >> 10) & 0x1F;
		}
		aacObjectType = objectType;
		aacFrequencyIndex = frequencyIndex;
		aacChannels = channels;
	}

	private final void aacConfigFromCodecInfo(IMediaCodecInfo codecInfo)
	{
		if (!(codecInfo instanceof MediaCodecInfoAudio))
			return;
		MediaCodecInfoAudio info = (MediaCodecInfoAudio)codecInfo;
		// Only a frequency found in AAC_SAMPLE_RATES sets the state; otherwise all three values
		// stay -1 and AAC frames are dropped.
		for (int i = 0; i < AAC_SAMPLE_RATES.length; i++)
		{
			if (AAC_SAMPLE_RATES[i] == info.getAudioSampleFrequency())
			{
				aacObjectType = info.getAudioObjectType();
				aacFrequencyIndex = i;
				aacChannels = info.getAudioChannels();
				break;
			}
		}
	}

	private final void writeADTSHeader(ByteArrayOutputStream out, int payloadLen)
	{
		// Object types 1 to 4 map to ADTS profiles 0 to 3 (type 2 gives 1); anything else,
		// including a forced SBR or PS type, is written as profile 1.
		int objectType = forceAACProfile > 0 ? forceAACProfile : aacObjectType;
		int profile = (objectType >= 1 && objectType <= 4) ? objectType - 1 : 1;
		// The ADTS frame length includes the 7-byte header. Example: a 371-byte frame gives 378,
		// spread over three bytes as 13 bits.
		int frameLen = payloadLen + 7;
		out.write(0xFF);
		// 0xFFF sync, MPEG-4 and no CRC, hence the 7-byte header.
		out.write(0xF1);
		out.write((profile << 6) | (aacFrequencyIndex << 2) | ((aacChannels >> 2) & 0x01));
		out.write(((aacChannels & 0x03) << 6) | ((frameLen >> 11) & 0x03));
		out.write((frameLen >> 3) & 0xFF);
		// The low 5 bits here and 0xFC set buffer fullness to all ones and one raw frame per
		// header.
		out.write(((frameLen & 0x07) << 5) | 0x1F);
		out.write(0xFC);
	}

	// timed metadata: the ID3 tag of the frames as a PES on the metadata PID
	public byte[] dataPacketsToTS(ID3Frames frames, long timecode90)
	{
		byte[] tag = frames.serialize(true, true, 0);
		// PTS equals DTS, so only a PTS is written; this PES never carries the PCR or a random
		// access flag.
		return pesToTS(PID_DATA, STREAMID_PRIVATE1, tag, timecode90, timecode90, false, false);
	}

	// timed metadata in packed audio: the ID3 tag itself
	public byte[] dataPacketsToAAC(ID3Frames frames)
	{
		return frames.serialize(true, true, 0);
	}

	public byte[] dataPacketsToMP3(ID3Frames frames)
	{
		return frames.serialize(true, true, 0);
	}

	// PES header (PTS, and DTS when it differs) and payload cut into transport packets; the first carries the PCR when asked
	private final byte[] pesToTS(int pid, int streamId, byte[] payload, long pts, long dts, boolean writePCR, boolean randomAccess)
	{
		// DTS is written only when it differs from PTS, which takes 10 header data bytes instead
		// of 5.
		boolean hasDTS = dts != pts;
		int headerDataLen = hasDTS ? 10 : 5;
		// The PES packet length counts the 3 bytes after the length field plus header data and
		// payload. Example: a 1000-byte video payload with DTS gives 1013, and pes is 1019 bytes.
		int pesLen = 3 + headerDataLen + payload.length;
		byte[] pes = new byte[6 + pesLen];
		pes[0] = 0;
		pes[1] = 0;
		pes[2] = 1;
		pes[3] = (byte)streamId;
		// A length above 0xFFFF is left at zero, the unbounded value.
		if (pesLen <= 0xFFFF)
		{
			pes[4] = (byte)(pesLen >> 8);
			pes[5] = (byte)pesLen;
		}
		pes[6] = (byte)0x84; // marker bits, data alignment
		pes[7] = (byte)(hasDTS ? 0xC0 : 0x80);
		pes[8] = (byte)headerDataLen;
		// Prefix 3 for the PTS of a PTS and DTS pair, 2 for a PTS alone; the DTS uses 1.
		writeTimestamp(pes, 9, hasDTS ? 0x03 : 0x02, pts);
		if (hasDTS)
			writeTimestamp(pes, 14, 0x01, dts);
		System.arraycopy(payload, 0, pes, 9 + headerDataLen, payload.length);

		int packetCount = 0;
		// Sized for at least 176 payload bytes per packet, the least any packet carries here (188
		// minus 4 header bytes minus 8 with a PCR), plus spare room; only the packets used are
		// copied out at the end.
		byte[] out = new byte[((pes.length / 176) + 2) * TS_PACKET_SIZE];
		int pos = 0;
		int outPos = 0;
		while (pos < pes.length)
		{
			boolean first = pos == 0;
			int afLen = -1; // adaptation field length byte value, -1: no adaptation field
			boolean pcr = first && writePCR;
			// Only the first packet gets an adaptation field of its own: 7 bytes with a PCR, or 1
			// flag byte for random access alone.
			if (pcr || (first && randomAccess))
				afLen = pcr ? 7 : 1;
			// Example: with no adaptation field 184 payload bytes fit; with a PCR, 188 - 4 - 8 =
			// 176.
			int room = TS_PACKET_SIZE - 4 - (afLen >= 0 ? afLen + 1 : 0);
			int remaining = pes.length - pos;
			if (remaining < room)
			{
				// stuffing: the adaptation field grows by the bytes the payload leaves free
				int stuffing = room - remaining;
				// Example: 100 bytes left with no adaptation field give stuffing 84 and afLen 83,
				// so 4 + 1 + 83 + 100 = 188; with 183 left, afLen 0 is just the length byte.
				afLen = afLen < 0 ? stuffing - 1 : afLen + stuffing;
			}
			int p = outPos;
			out[p++] = (byte)TS_SYNC_BYTE;
			// payload_unit_start is set only on the first packet, where the PES header begins.
			out[p++] = (byte)((first ? 0x40 : 0) | (pid >> 8));
			out[p++] = (byte)(pid & 0xFF);
			// 0x30 means adaptation field and payload, 0x10 payload only; the counter advances
			// once per packet.
			out[p++] = (byte)((afLen >= 0 ? 0x30 : 0x10) | nextCounter(pid));
			if (afLen >= 0)
			{
				out[p++] = (byte)afLen;
				if (afLen > 0)
				{
					// Flags byte: random access indicator 0x40 and PCR flag 0x10.
					out[p++] = (byte)(((first && randomAccess) ? 0x40 : 0) | (pcr ? 0x10 : 0));
					if (pcr)
					{
						// The PCR base is the DTS in 33 bits, followed by 6 reserved one bits and
						// a 9-bit extension of zero.
						long base = dts & 0x1FFFFFFFFL;
						out[p++] = (byte)(base >> 25);
						out[p++] = (byte)(base >> 17);
						out[p++] = (byte)(base >> 9);
						out[p++] = (byte)(base >> 1);
						out[p++] = (byte)(((base & 0x01) << 7) | 0x7E);
						out[p++] = 0;
					}
					// Pads the adaptation field with 0xFF up to its declared length.
					int end = outPos + 4 + 1 + afLen;
					while (p < end)
						out[p++] = (byte)0xFF;
				}
			}
			// The packet is always filled exactly, by either the rest of the PES or the space left
			// after the adaptation field.
			int len = Math.min(remaining, TS_PACKET_SIZE - (p - outPos));
			System.arraycopy(pes, pos, out, p, len);
			pos += len;
			outPos += TS_PACKET_SIZE;
			packetCount++;
		}
		// Copies only the packets written. Example: the 1019-byte PES above, with a PCR in its
		// first packet, takes 6 packets, or 1128 bytes.
		byte[] result = new byte[packetCount * TS_PACKET_SIZE];
		System.arraycopy(out, 0, result, 0, result.length);
		return result;
	}

	// 33-bit timestamp in 5 bytes: 4-bit prefix, marker bits
	private static void writeTimestamp(byte[] b, int pos, int prefix, long ts)
	{
		// Only 33 bits survive; they are split into 3, 15 and 15 bits, each followed by a marker
		// bit of 1.
		ts &= 0x1FFFFFFFFL;
		b[pos] = (byte)((prefix << 4) | (int)(((ts >> 30) & 0x07) << 1) | 0x01);
		b[pos + 1] = (byte)(ts >> 22);
		b[pos + 2] = (byte)((((ts >> 15) & 0x7F) << 1) | 0x01);
		b[pos + 3] = (byte)(ts >> 7);
		b[pos + 4] = (byte)(((ts & 0x7F) << 1) | 0x01);
	}
}
