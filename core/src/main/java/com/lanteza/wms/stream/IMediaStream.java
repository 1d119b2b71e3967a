/*
 * Specifies a media stream as used by playback, publishing and HTTP streaming. It belongs to a
 * MediaStreamMap and has a src number, both given in init. Its send methods write play, seek,
 * pause, status and stop notices to an output stream, and each returns an int. Published audio,
 * video and data arrive in parts through per-type calls. A published stream also exposes its live
 * packets, codec configuration packets, transcoders, RTP session and I/O counters.
 */
package com.lanteza.wms.stream;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.IOPerformanceCounter;

public interface IMediaStream
{
	public MediaStreamMap getStreams();

	public WMSProperties getProperties();

	public IClient getClient();

	public int getSrc();

	public String getName();

	public IMediaStreamPlay getPlayer();

	public FastPlaySettings getFastPlaySettings();

	public boolean isPlaying();

	public void setIsPlaying(boolean isPlaying);

	public boolean isReceiveAudio();

	public boolean isReceiveVideo();

	public int getReceiveVideoFPS();

	public int getBufferTime();

	public boolean isAppend();

	public File getStreamFileForWrite();

	public boolean isSendPlayStopLogEvent();

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent);

	/**
	 * playStart and playLen are doubles and playReset is an int, the same types the full setName
	 * takes.
	 */
	public void notifyActionPlay(String name, double playStart, double playLen, int playReset);

	public void notifyActionStop();

	public AMFObj getRespAMFAudioObj();

	public AMFObj getRespAMFVideoObj();

	public AMFObj getRespAMFDataObj();

	/**
	 * The first of two sendPlayStart overloads; this one has no live flag.
	 */
	public int sendPlayStart(OutputStream out, String name, boolean isSwitch, long timecode, List<Integer> seekTypes);

	public int sendPlayReset(OutputStream out, String name);

	public int sendPlaySeek(OutputStream out, long reqTimecode, long resTimecode, String name, List<Integer> seekTypes);

	public int sendUnpauseNotify(OutputStream out, long timecode, String name, List<Integer> seekTypes);

	public int sendPlayStatus(OutputStream out, long timecode, int code, double bytes, double duration);

	public int sendPlayStop(OutputStream out, long timecode, String name);

	public int sendVODPlaySwitch(OutputStream out, String name, long timecode);

	public int sendControlBytes(int eventType, OutputStream out);

	public int sendStreamNotFound(String name);

	public int sendPauseNotify(long timecode, String name);

	public byte[] getBurstStartStop(boolean start);

	public String getContextStr();

	public int getClientId();

	public String getStreamType();

	public boolean isOpen();

	public void setOpen(boolean open);

	public void setPlay(boolean play);

	public boolean isRecord();

	public void setRecord(boolean record);

	public void setAppend(boolean append);

	public void setName(String name);

	public String getExt();

	public void setExt(String ext);

	/**
	 * The query can be set on its own here, or together with the name through the full setName.
	 */
	public void setQueryStr(String queryStr);

	public void setMergeOnMetadata(boolean mergeOnMetadata);

	public File getStreamFileForRead();

	// publishing: a message of size bytes at timecode (absolute, or a delta to the last one) comes in chunks
	public void startPublishing();

	public void stopPublishing();

	public void close();

	// the publish is over: what is still held back is finished
	public void publish();

	public void flush();

	/**
	 * Audio, video and data each have their own timecode, size, start and add calls; data
	 * additionally carries a data type through setDataType.
	 */
	public void setVideoTC(long timecode, boolean absolute);

	public void setVideoSize(int size);

	public void startVideoPacket();

	/**
	 * Data is added as a slice: len bytes of data, starting at offset.
	 */
	public void addVideoData(byte[] data, int offset, int len);

	public void setAudioTC(long timecode, boolean absolute);

	public void setAudioSize(int size);

	public void startAudioPacket();

	public void addAudioData(byte[] data, int offset, int len);

	public int getDataType();

	public void setDataType(int dataType);

	public void setDataTC(long timecode, boolean absolute);

	public void setDataSize(int size);

	public void startDataPacket();

	public void addDataData(byte[] data, int offset, int len);

	public void notifyActionPublish(String name, boolean record, boolean append);

	public void notifyActionUnPublish(String name, boolean record, boolean append);

	// the live side of a published stream (its live receiver)
	public List<AMFPacket> getPlayPackets();

	public AMFPacket getLastKeyFrame();

	public AMFPacket getLastPacket();

	public AMFPacket getVideoCodecConfigPacket(long timecode);

	public AMFPacket getAudioCodecConfigPacket(long timecode);

	public IMediaStreamMetaDataProvider getMetaDataProvider();

	// the codec ids of what is published (FLV codec numbers), -1 while none is known
	public int getPublishVideoCodecId();

	public int getPublishAudioCodecId();

	// what a transcoder sets on the streams it publishes: their codec ids, and that they are a transcoder's result
	public void setPublishVideoCodecId(int codecId);

	public void setPublishAudioCodecId(int codecId);

	public void setTranscodeResult(boolean transcodeResult);

	// the last audio and video timecodes published
	public long getAudioTC();

	public long getVideoTC();

	// the RTP session a stream comes in through (null: it does not come over RTP)
	public RTPStream getRTPStream();

	// the live stream transcoders of a published stream; by name, an empty or unknown name gives the first (null: none)
	public LiveStreamTranscoderList getLiveStreamTranscoders();

	public ILiveStreamTranscoder getLiveStreamTranscoder(String name);

	public String getLiveStreamPacketizer();

	public String getLiveStreamRepeater();

	// a client's play drives the media caster of what it plays
	public boolean isMediaCasterPlay();

	/**
	 * Same as the sendPlayStart above, with an isLive flag between isSwitch and timecode.
	 */
	public int sendPlayStart(OutputStream out, String name, boolean isSwitch, boolean isLive, long timecode, List<Integer> seekTypes);

	/**
	 * The live play notices come in three forms: start, which also takes the first timecode, then
	 * switch and seek, which take a single timecode.
	 */
	public int sendLivePlayStart(OutputStream out, String name, long timecode, long firstTimecode);

	public int sendLivePlaySwitch(OutputStream out, String name, long timecode);

	public int sendLivePlaySeek(OutputStream out, String name, long timecode);

	/** The bytes and messages sent through the stream (HTTP streaming counts the chunks it serves). */
	public IOPerformanceCounter getMediaIOPerformance();

	public void init(MediaStreamMap streams, int src, WMSProperties properties);

	// what a play request names: the stream name, its query and file extension
	public void setName(String name, String query, String streamExt, String source, double playStart, double playLen, int playReset);

	// the HTTP streaming session a stream without a client serves
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
