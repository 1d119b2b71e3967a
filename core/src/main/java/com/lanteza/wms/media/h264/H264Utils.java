/*
 * Works with H.264 codec configuration and frames. decodeAVCC parses a decoder configuration
 * record and its first SPS into an H264CodecConfigInfo. breakApartAVCC and codecConfigInfoToAVCC
 * split and build such records. The frame helpers convert length-prefixed NAL units into other
 * length sizes or start-code delimited form, or pull the parameter sets out of a frame. SPS
 * parsing strips emulation prevention bytes and reads bits through BitReader, whose overrun
 * exception the caller turns into null.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class H264Utils
{
	/**
	 * Width and height of the sample aspect ratio for each aspect_ratio_idc. Entry 0 (unspecified)
	 * is 0:0, so it leaves the display size unchanged.
	 */
	private static final int[][] SAMPLE_ASPECT_RATIOS = {{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11},
		{32, 11}, {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};

	public static H264CodecConfigInfo decodeAVCC(byte[] data)
	{
		return decodeAVCC(data, 0);
	}

	/**
	 * Decodes the record at offset; null when it is not a valid record with at least one SPS.
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		// Eight bytes reach the first SPS length. Byte 0 is the record version, which must be 1.
		if (data == null || data.length < offset + 8 || data[offset] != 1)
			return null;

		H264CodecConfigInfo info = new H264CodecConfigInfo();
		info.profileIDC = data[offset + 1] & 0xFF;
		info.levelIDC = data[offset + 3] & 0xFF;
		// The low two bits hold the length size minus one, so 0xFF gives 4.
		info.nalUnitLen = (data[offset + 4] & 0x03) + 1;

		// Only the first SPS is decoded, and its profile and level replace the ones read from the
		// record header.
		int spsCount = data[offset + 5] & 0x1F;
		int spsLen = ((data[offset + 6] & 0xFF) << 8) | (data[offset + 7] & 0xFF);
		// An SPS of fewer than 4 bytes cannot hold the NAL header, profile, constraint and level
		// bytes.
		if (spsCount < 1 || spsLen < 4 || data.length < offset + 8 + spsLen)
			return null;

		try
		{
			decodeSPS(data, offset + 8, spsLen, info);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// A truncated or garbled SPS makes BitReader throw, which is reported here as null.
			return null;
		}
		return info;
	}

	private static void decodeSPS(byte[] data, int offset, int len, H264CodecConfigInfo info)
	{
		// NAL header byte, then the RBSP without its emulation prevention bytes
		byte[] rbsp = new byte[len];
		int rlen = 0;
		int zeros = 0;
		// Starts after the NAL header byte. After two zero bytes, a 0x03 is dropped and the zero
		// count restarts, so 00 00 03 01 becomes 00 00 01.
		for (int i = offset + 1; i < offset + len; i++)
		{
			int b = data[i] & 0xFF;
			if (zeros >= 2 && b == 3)
			{
				zeros = 0;
				continue;
			}
			zeros = (b == 0) ? zeros + 1 : 0;
			rbsp[rlen++] = (byte)b;
		}
		// The bit length comes from rlen, so reading past the real RBSP throws even though the
		// array has spare bytes.
		BitReader br = new BitReader(rbsp, rlen);

		int profileIDC = br.bits(8);
		// Constraint flags, skipped.
		br.bits(8);
		int levelIDC = br.bits(8);
		// seq_parameter_set_id, skipped.
		br.ue();

		int chromaFormatIDC = 1;
		boolean separateColourPlane = false;
		// These profiles carry chroma format, bit depth and scaling matrix fields before the
		// common part; all other profiles keep 4:2:0 chroma.
		if (profileIDC == 100 || profileIDC == 110 || profileIDC == 122 || profileIDC == 244 || profileIDC == 44 || profileIDC == 83
			|| profileIDC == 86 || profileIDC == 118 || profileIDC == 128 || profileIDC == 138 || profileIDC == 139 || profileIDC == 134 || profileIDC == 135)
		{
			chromaFormatIDC = br.ue();
			if (chromaFormatIDC == 3)
				separateColourPlane = br.bits(1) == 1;
			// Luma and chroma bit depths, then the transform bypass flag.
			br.ue();
			br.ue();
			br.bits(1);
			if (br.bits(1) == 1)
			{
				// Eight lists, or twelve with 4:4:4 chroma; the first six are 4x4 lists of 16
				// entries, the rest 8x8 lists of 64.
				int lists = chromaFormatIDC != 3 ? 8 : 12;
				for (int i = 0; i < lists; i++)
				{
					if (br.bits(1) == 1)
						skipScalingList(br, i < 6 ? 16 : 64);
				}
			}
		}

		// log2_max_frame_num; then pic_order_cnt_type decides which fields follow.
		br.ue();
		int picOrderCntType = br.ue();
		if (picOrderCntType == 0)
			br.ue();
		else if (picOrderCntType == 1)
		{
			br.bits(1);
			br.se();
			br.se();
			int cycle = br.ue();
			for (int i = 0; i < cycle; i++)
				br.se();
		}
		// max_num_ref_frames, then the gaps_in_frame_num flag.
		br.ue();
		br.bits(1);
		int widthInMbs = br.ue() + 1;
		int heightInMapUnits = br.ue() + 1;
		// A 0 here means fields may be coded, so the map units count pairs of macroblock rows, and
		// the (2 - frameMbsOnly) factor doubles the height below.
		int frameMbsOnly = br.bits(1);
		// mb_adaptive_frame_field flag, present only without frameMbsOnly; the line after reads
		// direct_8x8_inference.
		if (frameMbsOnly == 0)
			br.bits(1);
		br.bits(1);

		int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
		if (br.bits(1) == 1)
		{
			cropLeft = br.ue();
			cropRight = br.ue();
			cropTop = br.ue();
			cropBottom = br.ue();
		}

		// Crop offsets count in chroma units. For 4:2:0 with frames only, both units are 2, so 120
		// by 68 macroblocks with a bottom crop of 4 give 1920 by 1088 - 8 = 1080.
		int chromaArrayType = separateColourPlane ? 0 : chromaFormatIDC;
		int cropUnitX = 1;
		int cropUnitY = 2 - frameMbsOnly;
		if (chromaArrayType != 0)
		{
			cropUnitX = (chromaArrayType == 1 || chromaArrayType == 2) ? 2 : 1;
			cropUnitY = (chromaArrayType == 1 ? 2 : 1) * (2 - frameMbsOnly);
		}

		info.profileIDC = profileIDC;
		info.levelIDC = levelIDC;
		info.width = widthInMbs * 16 - cropUnitX * (cropLeft + cropRight);
		info.height = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom);
		info.displayWidth = info.width;
		info.displayHeight = info.height;

		if (br.bits(1) == 1)
		{
			// VUI: sample aspect ratio and timing
			if (br.bits(1) == 1)
			{
				int sarW = 0, sarH = 0;
				int idc = br.bits(8);
				if (idc == 255)
				{
					sarW = br.bits(16);
					sarH = br.bits(16);
				}
				else if (idc < SAMPLE_ASPECT_RATIOS.length)
				{
					sarW = SAMPLE_ASPECT_RATIOS[idc][0];
					sarH = SAMPLE_ASPECT_RATIOS[idc][1];
				}
				// The sample aspect stretches one side only: wide samples widen the display and
				// tall ones heighten it. 1440x1080 with 4:3 samples displays as 1920x1080.
				if (sarW > 0 && sarH > 0)
				{
					if (sarW >= sarH)
						info.displayWidth = (int)Math.round((double)info.width * sarW / sarH);
					else
						info.displayHeight = (int)Math.round((double)info.height * sarH / sarW);
				}
			}
			// Overscan info.
			if (br.bits(1) == 1)
				br.bits(1);
			// Video signal type: 4 bits of format and range, then 24 bits of colour description.
			if (br.bits(1) == 1)
			{
				br.bits(4);
				if (br.bits(1) == 1)
					br.bits(24);
			}
			// Chroma sample locations.
			if (br.bits(1) == 1)
			{
				br.ue();
				br.ue();
			}
			if (br.bits(1) == 1)
			{
				// bits(32) returns an int that goes negative above 2^31 - 1; the mask restores the
				// unsigned value.
				long unitsInTick = br.bits(32) & 0xFFFFFFFFL;
				long timeScale = br.bits(32) & 0xFFFFFFFFL;
				// The rate is timeScale over twice the units per tick: 60000 over 2 × 1001 gives
				// about 29.97.
				if (unitsInTick > 0)
					info.frameRate = (double)timeScale / (2.0 * unitsInTick);
			}
		}
	}

	/**
	 * Reads the delta values only to move past them; once next reaches 0, nothing more of the list
	 * is read.
	 */
	private static void skipScalingList(BitReader br, int size)
	{
		int last = 8;
		int next = 8;
		for (int j = 0; j < size; j++)
		{
			if (next != 0)
				next = (last + br.se() + 256) % 256;
			last = (next == 0) ? last : next;
		}
	}

	/**
	 * The parts of the decoder configuration record at offset (len bytes); null when it holds no SPS.
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] data, int offset, int len)
	{
		// The SPS count sits at byte 5. Every SPS length must fit within len, or the whole record
		// is rejected.
		if (data == null || len < 7 || data[offset] != 1)
			return null;
		int end = offset + len;
		H264CodecConfigParts parts = new H264CodecConfigParts();
		int pos = offset + 5;
		int spsCount = data[pos++] & 0x1F;
		for (int i = 0; i < spsCount; i++)
		{
			if (pos + 2 > end)
				return null;
			int size = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
			if (pos + 2 + size > end)
				return null;
			// Only the first SPS is kept; the others are walked over to reach the PPS section.
			if (parts.sps == null)
				parts.sps = Arrays.copyOfRange(data, pos + 2, pos + 2 + size);
			pos += 2 + size;
		}
		// At least 4 bytes, since getProfileLevelIdStr reads bytes 1 to 3.
		if (parts.sps == null || parts.sps.length < 4)
			return null;
		// The PPS part is lenient: a missing count means none, and a PPS running past the end
		// stops the list while keeping the ones already read.
		int ppsCount = pos < end ? data[pos++] & 0xFF : 0;
		for (int i = 0; i < ppsCount && pos + 2 <= end; i++)
		{
			int size = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
			if (pos + 2 + size > end)
				break;
			parts.ppss.add(Arrays.copyOfRange(data, pos + 2, pos + 2 + size));
			pos += 2 + size;
		}
		return parts;
	}

	private static final byte[] START_CODE = {0, 0, 0, 1};

	/**
	 * The parameter sets each after a start code (00 00 00 01): SPS, then the PPSs.
	 */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(START_CODE);
		out.writeBytes(parts.sps);
		for (byte[] pps : parts.ppss)
		{
			out.writeBytes(START_CODE);
			out.writeBytes(pps);
		}
		return out.toByteArray();
	}

	/**
	 * The NAL units of a frame (lengths of fromLen bytes) rewritten with lengths of toLen bytes; null when the lengths don't add up.
	 */
	public static byte[] fixNALUnitSizeLen(byte[] data, int offset, int len, int fromLen, int toLen)
	{
		// Only the starting capacity; the buffer grows when toLen is larger than fromLen.
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 16);
		int pos = offset;
		int end = offset + len;
		while (pos < end)
		{
			// A trailing piece too short to hold a length rejects the whole frame. Going from
			// 4-byte to 2-byte lengths, units of 300 and 50 bytes turn 358 bytes into 354.
			if (pos + fromLen > end)
				return null;
			int size = (int)BufferUtils.byteArrayToLong(data, pos, fromLen);
			pos += fromLen;
			// A negative size catches a length too large for an int.
			if (size < 0 || pos + size > end)
				return null;
			out.writeBytes(BufferUtils.longToByteArray(size, toLen));
			out.write(data, pos, size);
			pos += size;
		}
		return out.toByteArray();
	}

	/**
	 * The NAL units of a frame (4-byte lengths) each after a start code; a key frame (frameType 1) starts with the parameter sets.
	 * The units are referenced, not copied.
	 */
	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] data, int offset, int len, int frameType, H264CodecConfigParts parts)
	{
		PacketFragmentList list = new PacketFragmentList();
		// A key frame with known parts starts with the SPS and the PPSs, each after its own start
		// code.
		if (frameType == 1 && parts != null)
			list.addPacketFragment(new PacketFragment(configPartsToSmoothPrivateData(parts)));
		int pos = offset;
		int end = offset + len;
		// Unlike fixNALUnitSizeLen, a bad length quietly ends the list, keeping the units found so
		// far.
		while (pos + 4 <= end)
		{
			int size = BufferUtils.byteArrayToInt(data, pos, 4);
			if (size < 0 || pos + 4 + size > end)
				break;
			list.addPacketFragment(new PacketFragment(START_CODE));
			list.addPacketFragment(new PacketFragment(data, pos + 4, size));
			pos += 4 + size;
		}
		return list;
	}

	/**
	 * The SPS (type 7) and PPS (type 8) units of a frame of NAL units with 4-byte lengths; null when it has no SPS and PPS.
	 */
	public static com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int offset, int len)
	{
		com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo info = new com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo();
		int pos = offset;
		int end = offset + len;
		// The strict < leaves at least one byte after the length for the NAL header; a zero length
		// stops the scan.
		while (pos + 4 < end)
		{
			int size = BufferUtils.byteArrayToInt(data, pos, 4);
			if (size <= 0 || pos + 4 + size > end)
				break;
			// The NAL type is the low 5 bits of the header byte, and the copies keep that header
			// byte.
			int type = data[pos + 4] & 0x1F;
			if (type == 7)
				info.spss.add(Arrays.copyOfRange(data, pos + 4, pos + 4 + size));
			else if (type == 8)
				info.ppss.add(Arrays.copyOfRange(data, pos + 4, pos + 4 + size));
			pos += 4 + size;
		}
		return info.spss.isEmpty() || info.ppss.isEmpty() ? null : info;
	}

	/**
	 * The decoder configuration record (avcC, 4-byte NAL lengths) of the parameter sets; null without an SPS.
	 */
	public static byte[] codecConfigInfoToAVCC(com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo info)
	{
		if (info == null || info.spss.isEmpty() || info.spss.get(0).length < 4)
			return null;
		byte[] sps0 = info.spss.get(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Version 1, then the profile, compatibility and level bytes copied from SPS bytes 1 to 3.
		out.write(1);
		out.write(sps0[1]);
		out.write(sps0[2]);
		out.write(sps0[3]);
		// Reserved bits set, with length size minus one equal to 3, which means 4-byte NAL
		// lengths.
		out.write(0xFF);
		// Three reserved bits above the 5-bit SPS count.
		out.write(0xE0 | info.spss.size());
		for (byte[] sps : info.spss)
		{
			// A 16-bit length, high byte first; write(int) keeps only the low 8 bits of its
			// argument.
			out.write(sps.length >> 8);
			out.write(sps.length);
			out.writeBytes(sps);
		}
		// The PPS count takes a full byte; with no PPS it is 0.
		out.write(info.ppss.size());
		for (byte[] pps : info.ppss)
		{
			out.write(pps.length >> 8);
			out.write(pps.length);
			out.writeBytes(pps);
		}
		return out.toByteArray();
	}

	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
			case 66: return "Baseline";
			case 77: return "Main";
			case 88: return "Extended";
			case 100: return "High";
			case 110: return "High10";
			case 122: return "High422";
			case 244: return "High444";
			// Unknown profiles print as their number.
			default: return "" + profileIDC;
		}
	}

	public static String levelIDCToString(int levelIDC)
	{
		// 31 gives "3.1" and 40 gives "4.0".
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}

	/**
	 * Reads bits most significant first from an RBSP. Running past its length throws
	 * ArrayIndexOutOfBoundsException, which decodeAVCC turns into null.
	 */
	private static class BitReader
	{
		private final byte[] data;
		private final int bitLength;
		private int pos = 0;

		BitReader(byte[] data, int len)
		{
			this.data = data;
			this.bitLength = len * 8;
		}

		int bits(int n)
		{
			int v = 0;
			for (int i = 0; i < n; i++)
			{
				if (pos >= bitLength)
					throw new ArrayIndexOutOfBoundsException("SPS ends at bit " + pos);
				v = (v << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 1);
				pos++;
			}
			return v;
		}

		/**
		 * Exp-Golomb: count the leading zeros, then read that many bits. 00111 has 2 zeros
		 * followed by 11, giving 3 + 3 = 6; a lone 1 gives 0.
		 */
		int ue()
		{
			int zeros = 0;
			while (bits(1) == 0)
				zeros++;
			return zeros == 0 ? 0 : (1 << zeros) - 1 + bits(zeros);
		}

		int se()
		{
			int k = ue();
			// Odd codes map to positive values and even codes to negative ones: 3 gives 2, and 4
			// gives -2.
			return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
		}
	}
}
