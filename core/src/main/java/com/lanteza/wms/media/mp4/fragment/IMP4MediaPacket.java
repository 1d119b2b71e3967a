package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

// One sample of a media fragment: type (8 audio, 9 video, 18 data), time and composition offset in 100 ns units, size, frame type (1 key) and its bytes
public interface IMP4MediaPacket
{
	public int getType();

	public long getTimecode();

	public int getCTTS();

	public int getFrameType();

	public int getSize();

	public PacketFragmentList getFragmentList();
}
