/*
 * Sample read by the MP4 fragment writers: its type and frame type decide sync status, its
 * timecode and getCTTS value give timing, and getSize gives its byte count.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public interface IMP4MediaPacket
{
	public int getType();

	public long getTimecode();

	public int getCTTS();

	public int getFrameType();

	public int getSize();

	public PacketFragmentList getFragmentList();
}
