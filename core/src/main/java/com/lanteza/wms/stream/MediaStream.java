/*
 * Models one stream of a client or a server-side publisher. init assigns its index and its four
 * chunk objects. The send methods build onStatus and onPlayStatus messages and control events and
 * write them to a given output, or straight to the client. On the publish side, callers set each
 * message's timecode and size and then feed its chunks, which go to the live receiver. The
 * receiver's buffered packets answer the packet and codec getters, and flags, names and codec ids
 * are kept as plain fields.
 */
package com.lanteza.wms.stream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.IOPerformanceCounter;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStream implements IMediaStream
{
	/**
	 * Control event codes; controlEvent writes the code as the event's first two bytes. Begin goes
	 * before play starts, seeks and unpauses, and EOF goes before a play stop.
	 */
	public static final int EVENT_STREAM_BEGIN = 0;
	public static final int EVENT_STREAM_EOF = 1;
	public static final int EVENT_BUFFER_EMPTY = 31;
	public static final int EVENT_BUFFER_READY = 32;

	protected MediaStreamMap streams = null;
	/**
	 * Stream index: the id inside control events and status messages, and the base of the chunk
	 * object numbers.
	 */
	protected int src = 0;
	protected WMSProperties properties = null;
	protected IClient client = null;
	protected String name = "";
	protected String ext = "";
	protected IMediaStreamPlay player = null;
	protected FastPlaySettings fastPlaySettings = null;
	protected boolean isPlaying = false;
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	protected int bufferTime = 0;
	protected boolean append = false;
	protected boolean sendPlayStopLogEvent = false;

	// publishing and the live side
	protected String streamType = null;
	protected String queryStr = "";
	protected boolean open = false;
	protected boolean play = true;
	protected boolean record = false;
	protected boolean mergeOnMetadata = true;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * Null unless set, for example by getStreamClientless from the stream type. While it is null,
	 * the start and add calls drop their data and the packet getters return an empty list or null.
	 */
	protected IMediaStreamLiveReceiver liveReceiver = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Size and timecode of the message arriving now for each kind, passed to the receiver with
	 * every chunk.
	 */
	protected int videoSize = 0;
	protected int audioSize = 0;
	protected int dataSize = 0;
	protected long videoTC = 0;
	protected long audioTC = 0;
	protected long dataTC = 0;
	/**
	 * Type of the data message in progress; it starts at 18, the type sendPlayStatus uses.
	 */
	protected int dataType = 18;
	/**
	 * -1 until set; while unset, the codec getters work the codec out from the receiver's packets.
	 */
	protected int publishVideoCodecId = -1;
	protected int publishAudioCodecId = -1;
	/**
	 * True for a stream that a transcoder publishes; startPublishing then starts no transcoders on
	 * it.
	 */
	protected boolean transcodeResult = false;
	protected int tss = 0;
	protected LiveStreamTranscoderList liveStreamTranscoders = new LiveStreamTranscoderList();

	/**
	 * Null until init, so no send may run before init.
	 */
	protected AMFObj respAMFStatusObj = null;
	protected AMFObj respAMFAudioObj = null;
	protected AMFObj respAMFVideoObj = null;
	protected AMFObj respAMFDataObj = null;

	// each stream has its own four chunk streams
	public void init(MediaStreamMap streams, int src, WMSProperties properties)
	{
		this.streams = streams;
		this.src = src;
		this.properties = properties;
		// For example, src 3 gets 12, 13, 14 and 15, so two streams with different indices never
		// share a chunk object number.
		respAMFStatusObj = new AMFObj(4 * src);
		respAMFAudioObj = new AMFObj(4 * src + 1);
		respAMFVideoObj = new AMFObj(4 * src + 2);
		respAMFDataObj = new AMFObj(4 * src + 3);
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public int getSrc()
	{
		return src;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	public boolean isReceiveAudio()
	{
		return receiveAudio;
	}

	public boolean isReceiveVideo()
	{
		return receiveVideo;
	}

	public int getReceiveVideoFPS()
	{
		return receiveVideoFPS;
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public boolean isAppend()
	{
		return append;
	}

	public File getStreamFileForWrite()
	{
		// For example, name cam1 and ext flv give the file cam1.flv in the instance's storage
		// path; getStreamFileForRead returns the same file.
		return new File(streams.getAppInstance().getStreamStoragePath(), name + "." + ext);
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public void notifyActionPlay(String name, double playStart, double playLen, int playReset)
	{
		WMSLoggerFactory.getLogger(MediaStream.class).info("play " + name + " start=" + playStart + " len=" + playLen + " reset=" + playReset + " (stream " + src + ")");
	}

	public void notifyActionStop()
	{
		WMSLoggerFactory.getLogger(MediaStream.class).info("stop " + name + " (stream " + src + ")");
	}

	public AMFObj getRespAMFAudioObj()
	{
		return respAMFAudioObj;
	}

	public AMFObj getRespAMFVideoObj()
	{
		return respAMFVideoObj;
	}

	public AMFObj getRespAMFDataObj()
	{
		return respAMFDataObj;
	}

	public int sendPlayStart(OutputStream out, String name, boolean isSwitch, long timecode, List<Integer> seekTypes)
	{
		// The result is the total bytes written. A switch sends only the status, with no begin
		// event. A failed control write counts as zero bytes.
		int bytes = 0;
		if (!isSwitch)
			bytes += sendControlBytes(EVENT_STREAM_BEGIN, out);
		return bytes + sendStatus(out, timecode, "status", "NetStream.Play.Start", name);
	}

	public int sendPlayReset(OutputStream out, String name)
	{
		return sendStatus(out, 0, "status", "NetStream.Play.Reset", name);
	}

	public int sendPlaySeek(OutputStream out, long reqTimecode, long resTimecode, String name, List<Integer> seekTypes)
	{
		// Sends the begin event, then Seek.Notify and Play.Start, both at resTimecode.
		int bytes = sendControlBytes(EVENT_STREAM_BEGIN, out);
		bytes += sendStatus(out, resTimecode, "status", "NetStream.Seek.Notify", name);
		return bytes + sendStatus(out, resTimecode, "status", "NetStream.Play.Start", name);
	}

	public int sendUnpauseNotify(OutputStream out, long timecode, String name, List<Integer> seekTypes)
	{
		int bytes = sendControlBytes(EVENT_STREAM_BEGIN, out);
		return bytes + sendStatus(out, timecode, "status", "NetStream.Unpause.Notify", name);
	}

	// code 1: the playlist switched to its next item, 2: the playlist is complete
	public int sendPlayStatus(OutputStream out, long timecode, int code, double bytes, double duration)
	{
		AMFDataObj info = new AMFDataObj();
		info.put("level", new AMFDataItem("status"));
		// Any code but 1 reports completion; for example, code 2 and code 0 both send
		// NetStream.Play.Complete.
		info.put("code", new AMFDataItem(code == 1 ? "NetStream.Play.Switch" : "NetStream.Play.Complete"));
		info.put("bytes", new AMFDataItem(bytes));
		info.put("duration", new AMFDataItem(duration));
		return sendPlayStatus(out, timecode, info);
	}

	public int sendVODPlaySwitch(OutputStream out, String name, long timecode)
	{
		// The new name goes in details. This is sent as onPlayStatus on the data chunk object, and
		// sendLivePlaySwitch sends the same message.
		AMFDataObj info = new AMFDataObj();
		info.put("level", new AMFDataItem("status"));
		info.put("code", new AMFDataItem("NetStream.Play.TransitionComplete"));
		info.put("details", new AMFDataItem(name));
		return sendPlayStatus(out, timecode, info);
	}

	public int sendPlayStop(OutputStream out, long timecode, String name)
	{
		int bytes = sendControlBytes(EVENT_STREAM_EOF, out);
		return bytes + sendStatus(out, timecode, "status", "NetStream.Play.Stop", name);
	}

	// a user control event about this stream
	public int sendControlBytes(int eventType, OutputStream out)
	{
		byte[] data = controlEvent(eventType);
		try
		{
			out.write(data);
		}
		catch (IOException e)
		{
			// Logging and returning 0 keeps callers' byte totals limited to what was written.
			WMSLoggerFactory.getLogger(MediaStream.class).error("sendControlBytes: " + e.toString());
			return 0;
		}
		return data.length;
	}

	public int sendStreamNotFound(String name)
	{
		// Level error at timecode 0, sent outside the play loop; the result is the message size.
		return sendDirect(0, "error", "NetStream.Play.StreamNotFound", name);
	}

	public int sendPauseNotify(long timecode, String name)
	{
		return sendDirect(timecode, "status", "NetStream.Pause.Notify", name);
	}

	// the buffer-empty event starts a burst of data sent ahead of time, buffer-ready ends it
	public byte[] getBurstStartStop(boolean start)
	{
		return controlEvent(start ? EVENT_BUFFER_EMPTY : EVENT_BUFFER_READY);
	}

	protected byte[] controlEvent(int eventType)
	{
		// For example, event 1 on stream 5 gives the bytes 00 01 00 00 00 05. The message is
		// framed with the client's send chunk size, so a client must be set.
		byte[] event = new byte[] {(byte)(eventType >> 8), (byte)eventType, (byte)(src >> 24), (byte)(src >> 16), (byte)(src >> 8), (byte)src};
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		try
		{
			StreamUtils.writeMessage(message, StreamUtils.CHUNKSTREAM_CONTROL, 0, 0, 4, 0, event, 0, event.length, client.getSendChunkSize());
		}
		catch (IOException e)
		{
		}
		return message.toByteArray();
	}

	protected int sendStatus(OutputStream out, long timecode, String level, String code, String name)
	{
		// The status goes on this stream's status chunk object. It carries the client's id, so a
		// client must be set.
		ResponseFunction function = new ResponseFunction(client, respAMFStatusObj);
		function.createFunction("onStatus", 0);
		function.setSrc(src);
		function.setType(20);
		// A negative timecode goes out as 0; for example, -1 becomes 0.
		function.setTimecode(Math.max(timecode, 0));
		AMFDataObj info = new AMFDataObj();
		info.put("level", new AMFDataItem(level));
		info.put("code", new AMFDataItem(code));
		info.put("details", new AMFDataItem(name));
		info.put("clientid", new AMFDataItem(client.getClientId()));
		function.addBody(info);
		return function.write(out, true, client.getSendChunkSize());
	}

	protected int sendPlayStatus(OutputStream out, long timecode, AMFDataObj info)
	{
		// Unlike sendStatus, the caller's info object is sent as it is, as onPlayStatus on the
		// data chunk object.
		ResponseFunction function = new ResponseFunction(client, respAMFDataObj);
		function.createSeekMessage("onPlayStatus");
		function.setSrc(src);
		function.setType(18);
		function.setTimecode(Math.max(timecode, 0));
		function.addBody(info);
		return function.write(out, true, client.getSendChunkSize());
	}

	// a status message outside the send loop goes straight to the client's connection
	protected int sendDirect(long timecode, String level, String code, String name)
	{
		// The message is built in memory first, so client.sendDirect gets it whole and its size
		// can be returned.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sendStatus(out, timecode, level, code, name);
		client.sendDirect(out.toByteArray());
		return out.size();
	}

	public String getContextStr()
	{
		// For example, context x and name cam1 give x/cam1.
		return streams.getAppInstance().getContextStr() + "/" + name;
	}

	public int getClientId()
	{
		// -1 when no client is set, as for a clientless stream.
		return client == null ? -1 : client.getClientId();
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void setLiveReceiver(IMediaStreamLiveReceiver liveReceiver)
	{
		this.liveReceiver = liveReceiver;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isPlay()
	{
		return play;
	}

	public void setPlay(boolean play)
	{
		this.play = play;
	}

	public boolean isRecord()
	{
		return record;
	}

	public void setRecord(boolean record)
	{
		this.record = record;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	// the name alone, as a live player switching streams sets it
	public void setJustName(String name)
	{
		this.name = name;
	}

	public String getExt()
	{
		return ext;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public File getStreamFileForRead()
	{
		return getStreamFileForWrite();
	}

	// the live receiver starts with the published name
	public void startPublishing()
	{
		if (liveReceiver != null)
			liveReceiver.init(this);
		// the application's live stream transcoders start with the stream (not with a transcoder's own result)
		if (!transcodeResult)
			liveStreamTranscoders.start(this);
	}

	public void stopPublishing()
	{
		// Undoes startPublishing: the receiver is closed and this stream's transcoders are shut
		// down.
		if (liveReceiver != null)
			liveReceiver.close();
		liveStreamTranscoders.shutdown(this);
	}

	public void close()
	{
		// Only the flag changes; the receiver and the transcoders stay until stopPublishing.
		open = false;
	}

	// a live stream holds nothing back: each message reaches the live receiver as its last chunk comes in
	public void publish()
	{
	}

	public void flush()
	{
	}

	// a publish ended: the next one starts from zero
	public void reset()
	{
		// The relative timecode setters add to these values, so without zeroing, the next
		// publish's first delta would carry on from the old end.
		videoTC = 0;
		audioTC = 0;
		dataTC = 0;
		videoSize = 0;
		audioSize = 0;
		dataSize = 0;
	}

	// a live stream has no file: no length, no size, nothing to log
	public void updateLoggingValues()
	{
	}

	public double length()
	{
		return 0.0;
	}

	public long size()
	{
		return 0;
	}

	public void setVideoTC(long timecode, boolean absolute)
	{
		// absolute replaces the value; otherwise the delta is added. For example, at 1000, a delta
		// of 40 gives 1040, while an absolute 40 gives 40.
		videoTC = absolute ? timecode : videoTC + timecode;
	}

	public void setVideoSize(int size)
	{
		videoSize = size;
	}

	public void startVideoPacket()
	{
		if (liveReceiver != null)
			liveReceiver.startVideoPacket();
	}

	public void addVideoData(byte[] data, int offset, int len)
	{
		// Each chunk carries the current message's total size and timecode, so setVideoSize and
		// setVideoTC must come before that message's chunks.
		if (liveReceiver != null)
			liveReceiver.addVideoData(data, offset, len, videoSize, videoTC);
	}

	public void setAudioTC(long timecode, boolean absolute)
	{
		// Same absolute-or-delta rule as setVideoTC.
		audioTC = absolute ? timecode : audioTC + timecode;
	}

	public void setAudioSize(int size)
	{
		audioSize = size;
	}

	public void startAudioPacket()
	{
		if (liveReceiver != null)
			liveReceiver.startAudioPacket();
	}

	public void addAudioData(byte[] data, int offset, int len)
	{
		// Same rule as addVideoData, using audioSize and audioTC.
		if (liveReceiver != null)
			liveReceiver.addAudioData(data, offset, len, audioSize, audioTC);
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public void setDataTC(long timecode, boolean absolute)
	{
		// Same absolute-or-delta rule as setVideoTC.
		dataTC = absolute ? timecode : dataTC + timecode;
	}

	public void setDataSize(int size)
	{
		dataSize = size;
	}

	public void startDataPacket()
	{
		if (liveReceiver != null)
			liveReceiver.startDataPacket();
	}

	public void addDataData(byte[] data, int offset, int len)
	{
		// Same rule as addVideoData, using dataSize and dataTC.
		if (liveReceiver != null)
			liveReceiver.addDataData(data, offset, len, dataSize, dataTC);
	}

	public void notifyActionPublish(String name, boolean record, boolean append)
	{
		WMSLoggerFactory.getLogger(MediaStream.class).info("publish " + name + " record=" + record + " append=" + append + " (stream " + src + ")");
	}

	public void notifyActionUnPublish(String name, boolean record, boolean append)
	{
		WMSLoggerFactory.getLogger(MediaStream.class).info("unpublish " + name + " record=" + record + " append=" + append + " (stream " + src + ")");
	}

	public List<AMFPacket> getPlayPackets()
	{
		// A new empty list when there is no receiver, so callers can always iterate the result.
		return liveReceiver == null ? new ArrayList<AMFPacket>() : liveReceiver.getPlayPackets();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver == null ? null : liveReceiver.getLastKeyFrame();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver == null ? null : liveReceiver.getLastPacket();
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver == null ? null : liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver == null ? null : liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return liveReceiver == null ? null : liveReceiver.getMetaDataProvider();
	}

	// the published video codec: that of its codec configuration, else of its last key frame
	public int getPublishVideoCodecId()
	{
		// A stored id of 0 or more wins. Otherwise each call asks the receiver again, so the
		// answer can change as packets arrive; -1 means nothing is known yet.
		if (publishVideoCodecId >= 0)
			return publishVideoCodecId;
		AMFPacket packet = getVideoCodecConfigPacket(-1);
		if (packet == null)
			packet = getLastKeyFrame();
		return packet == null ? -1 : FLVUtils.getVideoCodec(packet);
	}

	// the published audio codec: that of its codec configuration, else of its last packet when that is audio
	public int getPublishAudioCodecId()
	{
		// Same order as the video case: a stored id, then the codec configuration, then the last
		// packet.
		if (publishAudioCodecId >= 0)
			return publishAudioCodecId;
		AMFPacket packet = getAudioCodecConfigPacket(-1);
		if (packet == null && getLastPacket() != null && getLastPacket().getType() == 8)
			packet = getLastPacket();
		return packet == null ? -1 : FLVUtils.getAudioCodec(packet);
	}

	public void setPublishVideoCodecId(int codecId)
	{
		// A negative id hands the answer back to the receiver's packets.
		publishVideoCodecId = codecId;
	}

	public void setPublishAudioCodecId(int codecId)
	{
		publishAudioCodecId = codecId;
	}

	public void setTranscodeResult(boolean transcodeResult)
	{
		this.transcodeResult = transcodeResult;
	}

	// the licence stamp a transcoder gives the streams it publishes
	public void setTss(int tss)
	{
		this.tss = tss;
	}

	public long getAudioTC()
	{
		return audioTC;
	}

	public long getVideoTC()
	{
		return videoTC;
	}

	// a stream published here never comes over RTP
	public RTPStream getRTPStream()
	{
		return null;
	}

	public LiveStreamTranscoderList getLiveStreamTranscoders()
	{
		return liveStreamTranscoders;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String name)
	{
		return liveStreamTranscoders.get(name);
	}

	// the packetizer and repeater names of a live repeater's stream: its own, else those its stream type's properties give
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer != null ? liveStreamPacketizer : getStreamTypeProperty("liveStreamPacketizer");
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater != null ? liveStreamRepeater : getStreamTypeProperty("liveStreamRepeater");
	}

	private String getStreamTypeProperty(String name)
	{
		// Null when there is no map, no definition for streamType, or no such property.
		StreamItem streamDef = streams == null ? null : streams.getVHost().getStreamTypes().getStreamDef(streamType);
		return streamDef == null ? null : streamDef.getProperties().getPropertyStr(name);
	}

	public boolean isMediaCasterPlay()
	{
		// True whenever a client is set.
		return client != null;
	}

	public int sendPlayStart(OutputStream out, String name, boolean isSwitch, boolean isLive, long timecode, List<Integer> seekTypes)
	{
		// Live and on-demand starts send the same messages.
		return sendPlayStart(out, name, isSwitch, timecode, seekTypes);
	}

	public int sendLivePlayStart(OutputStream out, String name, long timecode, long firstTimecode)
	{
		// Always a non-switch start, so the begin event is sent first.
		return sendPlayStart(out, name, false, timecode, null);
	}

	public int sendLivePlaySwitch(OutputStream out, String name, long timecode)
	{
		return sendVODPlaySwitch(out, name, timecode);
	}

	public int sendLivePlaySeek(OutputStream out, String name, long timecode)
	{
		// The requested and the resulting timecode are the same.
		return sendPlaySeek(out, timecode, timecode, name, null);
	}

	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	public void setName(String name, String query, String streamExt, String source, double playStart, double playLen, int playReset)
	{
		this.name = name;
		// A null query is stored as an empty string.
		this.queryStr = query == null ? "" : query;
		this.ext = streamExt;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
}
