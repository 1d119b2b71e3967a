package com.lanteza.wms.media.h264;

/**
 * H.264 helpers: the AVC decoder configuration record (avcC) and the sequence parameter set it carries.
 */
public class H264Utils
{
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
		if (data == null || data.length < offset + 8 || data[offset] != 1)
			return null;

		H264CodecConfigInfo info = new H264CodecConfigInfo();
		info.profileIDC = data[offset + 1] & 0xFF;
		info.levelIDC = data[offset + 3] & 0xFF;
		info.nalUnitLen = (data[offset + 4] & 0x03) + 1;

		int spsCount = data[offset + 5] & 0x1F;
		int spsLen = ((data[offset + 6] & 0xFF) << 8) | (data[offset + 7] & 0xFF);
		if (spsCount < 1 || spsLen < 4 || data.length < offset + 8 + spsLen)
			return null;

		try
		{
			decodeSPS(data, offset + 8, spsLen, info);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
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
		BitReader br = new BitReader(rbsp, rlen);

		int profileIDC = br.bits(8);
		br.bits(8);
		int levelIDC = br.bits(8);
		br.ue();

		int chromaFormatIDC = 1;
		boolean separateColourPlane = false;
		if (profileIDC == 100 || profileIDC == 110 || profileIDC == 122 || profileIDC == 244 || profileIDC == 44 || profileIDC == 83
			|| profileIDC == 86 || profileIDC == 118 || profileIDC == 128 || profileIDC == 138 || profileIDC == 139 || profileIDC == 134 || profileIDC == 135)
		{
			chromaFormatIDC = br.ue();
			if (chromaFormatIDC == 3)
				separateColourPlane = br.bits(1) == 1;
			br.ue();
			br.ue();
			br.bits(1);
			if (br.bits(1) == 1)
			{
				int lists = chromaFormatIDC != 3 ? 8 : 12;
				for (int i = 0; i < lists; i++)
				{
					if (br.bits(1) == 1)
						skipScalingList(br, i < 6 ? 16 : 64);
				}
			}
		}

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
		br.ue();
		br.bits(1);
		int widthInMbs = br.ue() + 1;
		int heightInMapUnits = br.ue() + 1;
		int frameMbsOnly = br.bits(1);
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
				if (sarW > 0 && sarH > 0)
				{
					if (sarW >= sarH)
						info.displayWidth = (int)Math.round((double)info.width * sarW / sarH);
					else
						info.displayHeight = (int)Math.round((double)info.height * sarH / sarW);
				}
			}
			if (br.bits(1) == 1)
				br.bits(1);
			if (br.bits(1) == 1)
			{
				br.bits(4);
				if (br.bits(1) == 1)
					br.bits(24);
			}
			if (br.bits(1) == 1)
			{
				br.ue();
				br.ue();
			}
			if (br.bits(1) == 1)
			{
				long unitsInTick = br.bits(32) & 0xFFFFFFFFL;
				long timeScale = br.bits(32) & 0xFFFFFFFFL;
				if (unitsInTick > 0)
					info.frameRate = (double)timeScale / (2.0 * unitsInTick);
			}
		}
	}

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
			default: return "" + profileIDC;
		}
	}

	public static String levelIDCToString(int levelIDC)
	{
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}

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
			return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
		}
	}
}
