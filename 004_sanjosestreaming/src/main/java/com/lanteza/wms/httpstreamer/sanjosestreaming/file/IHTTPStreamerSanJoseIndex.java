/*
 * Sets the contract for a per-request stream index. init sets it up from the request, indexFile,
 * open and close manage the underlying file, and getChunk fetches a chunk by bitrate and number.
 * Queries return stream names, bitrates, playlist text, ABST data, the stream name for a bitrate,
 * and the play window. The live implementation leaves the chunk, playlist and ABST methods
 * returning null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String requestUrl, String streamExt, String streamName, long playStart, long playDuration);
	public void indexFile(IHTTPStreamerSession httpStreamerSession);
	public void close();
	public void open();
	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long chunkNumber);
	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	public String getStreamName();
	public List<String> getStreamNames();
	public List<String> getStreamNamesRaw();
	public List<Long> getBitrates();
	public String getPlaylistStr();
	public byte[] getABSTData(String queryStr);
	public String bitrateStrToStreamName(String bitrateStr);
	public long getPlayStart();
	public void setPlayStart(long playStart);
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
	public TranscoderVODSession getTranscoderSession();
}
