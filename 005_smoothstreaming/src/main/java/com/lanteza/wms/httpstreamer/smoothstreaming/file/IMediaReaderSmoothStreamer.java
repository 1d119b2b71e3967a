/*
 * Defines a media reader that serves smooth-streaming content. Beyond the base reader contract, it
 * accepts index entries and returns audio or video fragment packet lists for an index entry and
 * timecode. It also carries per-reader state: the smooth-streaming media major and minor version,
 * whether audio and video are served smooth, and the HTTP streamer session it belongs to.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaReader;

public abstract interface IMediaReaderSmoothStreamer extends IMediaReader
{
	public static final String MEDIAREADER_POSTFIX = "smooth";

	public abstract void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);

	public abstract int getSmoothStreamingMediaMajorVersion();

	public abstract void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion);

	public abstract int getSmoothStreamingMediaMinorVersion();

	public abstract void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion);

	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry fragment, long timecode);

	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry fragment, long timecode);
	
	public boolean isSmoothVideo();
	
	public void setSmoothVideo(boolean useSmoothVideo);
	
	public boolean isSmoothAudio();
	
	public void setSmoothAudio(boolean useSmoothAudio);

	public abstract IHTTPStreamerSession getHttpStreamerSession();

	public abstract void setHttpStreamerSession(IHTTPStreamerSession httpSession);
}
