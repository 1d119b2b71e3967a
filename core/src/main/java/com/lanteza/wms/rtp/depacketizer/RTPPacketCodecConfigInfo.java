/*
 * Holds two public lists of byte arrays, spss and ppss, both empty at construction.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

public class RTPPacketCodecConfigInfo
{
	public List<byte[]> spss = new ArrayList<byte[]>();
	public List<byte[]> ppss = new ArrayList<byte[]>();
}
