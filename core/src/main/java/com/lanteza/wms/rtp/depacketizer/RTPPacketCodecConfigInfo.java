package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

// The H.264 parameter sets found in a frame's NAL units (SPS and PPS, without length prefixes)
public class RTPPacketCodecConfigInfo
{
	public List<byte[]> spss = new ArrayList<byte[]>();
	public List<byte[]> ppss = new ArrayList<byte[]>();
}
