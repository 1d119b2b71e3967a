/*
 * The raw parameter sets of a decoder configuration record, as breakApartAVCC returns them: the
 * first SPS with its NAL header, and every PPS.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	// profile, constraint flags and level: the 3 bytes after the SPS NAL header, as hex
	public String getProfileLevelIdStr()
	{
		byte[] b = new byte[3];
		// Reads SPS bytes 1 to 3, so the SPS must hold at least 4 bytes.
		System.arraycopy(sps, 1, b, 0, 3);
		return BufferUtils.encodeHexString(b);
	}

	// the parameter sets in base64, comma separated: SPS first
	public String getSpropParameterSetsStr()
	{
		// With no PPS, the result is the SPS alone, without a comma.
		StringBuilder sb = new StringBuilder(Base64.encodeBytes(sps, Base64.DONT_BREAK_LINES));
		for (byte[] pps : ppss)
			sb.append(",").append(Base64.encodeBytes(pps, Base64.DONT_BREAK_LINES));
		return sb.toString();
	}
}
