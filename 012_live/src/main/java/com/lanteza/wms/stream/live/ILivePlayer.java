/*
 * Declares what a live stream player offers: setting it up, play calls with or without an explicit
 * stream that write to an output stream, and playback control through pause, seek, buffer time,
 * reset, starting, switching and closing.
 */
package com.lanteza.wms.stream.live;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams);

	public int play(IMediaStream stream, OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters);

	public int play(OutputStream outStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters);

	public boolean play(IMediaStream stream);

	public boolean play();

	public void close();

	public void reset(boolean fullReset);

	public void setName(String streamName, String param1, String param2, String param3, double playStart, double playLen, int playTransition);

	public void pause(int pause, long timecode);

	public void seek(int timecode);

	public void setBufferTime(int bufferTime);

	public void startPlay();

	public void switchPlay();
}
