/*
 * Holds parsed DVR header values as public mutable fields; codec starts at -1, and every other
 * field starts at 0.
 */
package com.lanteza.wms.parsers.atom;

public class UUIDDvrHeaderData
{
	public int version = 0;
	public long dvrStart = 0;
	public int duration = 0;
	public int bitrate = 0;
	public long packetStart = 0;
	public long packetStart90 = 0;
	public long utcStart = 0;
	public int type = 0;
	public int codec = -1;
}
