/*
 * Plays a stream to a client. init binds the player to its parent stream and the map, and setName
 * picks what to play. play then writes to an output using the given audio, video and data chunk
 * objects and the counters array.
 */
package com.lanteza.wms.stream;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFObj;

public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);

	public IMediaStream getParent();

	public void setName(String name, String query, String streamExt, String source, double playStart, double playLen, int playReset);

	public void startPlay();

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] counters);

	public void seek(long timecode);

	public void pause(int pauseLocation, long timecode);

	public void setBufferTime(int bufferTime);

	public void switchPlay();

	public void close();
}
