/*
 * Declares what a per-stream index offers to the rest of the HTTP streamer: setup (init,
 * indexFile, open, close), a list of index items, encryption details, chunk lookup and filling,
 * stream names and bitrates, codec and ID3 data, and playlist text. In the shown playlist
 * implementation, indexFile fills the state that getStreamNames, getStreamBitrates,
 * getStreamNameByBitrate and getPlaylistStr later read.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{	
	/**
	 * Receives the stream name and extension as separate values, along with an adjusted name, a
	 * play start and a play duration.
	 */
	public abstract void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String adjustedStreamName, long playStart, long playDuration);

	public abstract void indexFile(IHTTPStreamerSession httpSession);
	public abstract void close();
	public abstract void open();

	public abstract int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem);
	public abstract int getIndexCount();
	public abstract IHTTPStreamerCupertinoIndexItem getIndexItem(int index);
	
	public abstract String getTitleStr();
	public abstract void setTitleStr(String titleStr);
	
	public abstract boolean isDoEncryption();
	public abstract String getEncURL();
	public abstract CupertinoEncInfo getEncInfo();
	
	/**
	 * Looks up a chunk by its file name, with a separate request mode for audio.
	 */
	public abstract LiveStreamPacketizerCupertinoChunk getChunk(String chunkFilename, boolean isAudioRequest);

	/**
	 * In the shown playlist implementation this method does nothing.
	 */
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioRequest);

	public abstract IHTTPStreamerApplicationContext getApplicationContext();
	public abstract IHTTPStreamerSession getHttpStreamerSession();
	

	public abstract String getStreamName();
	/**
	 * In the shown implementation, these names pass through adjustStreamName with nulls dropped,
	 * unlike getStreamNamesRaw.
	 */
	public abstract List<String> getStreamNames();
	/**
	 * In the shown implementation, there is one bitrate per rendition in playlist order.
	 */
	public abstract List<Long> getStreamBitrates();
	public abstract List<String> getStreamNamesRaw();
	
	public abstract int getStreamMode();
	public abstract void setStreamMode(int streamMode);

	public abstract int getAudioBitrate();
	public abstract void setAudioBitrate(int audioBitrate);

	public abstract int getVideoBitrate();
	public abstract void setVideoBitrate(int videoBitrate);

	/**
	 * @return the audioCodec
	 */
	public abstract int getAudioCodec();

	/**
	 * @param audioCodec the audioCodec to set
	 */
	public abstract void setAudioCodec(int audioCodec);

	public abstract int getID3Bitrate(boolean isAudioOnly);
	public abstract ID3Frames getID3FramesHeader();
	public abstract ID3Frames getID3FramesFooter();

	public abstract ID3Frames getID3FramesHeaderAudio();
	public abstract ID3Frames getID3FramesFooterAudio();

	
	public abstract MediaCodecInfoVideo getCodecInfoVideo();
	public abstract MediaCodecInfoAudio getCodecInfoAudio();
	public abstract String getCodecsStr();
	public abstract String getCodecsAudioStr();
	public abstract String getResolutionStr();
	
	public abstract double getDuration();
	public abstract void setDuration(double duration);
	
	/**
	 * In the shown implementation, the URL in each entry is keyed by bitrate.
	 */
	public abstract String getPlaylistStr(boolean audioOnly);

	public abstract WMSProperties getProperties();

	public abstract long getPlayStart();

	public abstract void setPlayStart(long playStart);

	public abstract long getPlayDuration();

	public abstract void setPlayDuration(long playDuration);
	
	/**
	 * In the shown implementation, returns null when no rendition has exactly this bitrate.
	 */
	public abstract String getStreamNameByBitrate(long bitrate);
}
