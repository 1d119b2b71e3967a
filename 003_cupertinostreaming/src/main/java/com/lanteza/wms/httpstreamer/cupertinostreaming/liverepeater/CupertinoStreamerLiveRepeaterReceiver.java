/*
 * Replays serialized packetizer commands carried in a live stream's video data into a Cupertino
 * packetizer. Video bytes are copied into a chunk buffer until chunkLen bytes have arrived. The
 * buffer is then deserialized into a CupertinoRepeaterHolder, and its type selects which
 * packetizer call to make. Audio and data bytes only advance their fill levels and are otherwise
 * dropped. The first video data after init, a reset or close replaces the stream's packetizer and
 * marks it as a repeater edge; close also removes it from the stream map.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> logClass = CupertinoStreamerLiveRepeaterReceiver.class;
	private IMediaStream mediaStream = null;
	/**
	 * Holds the video chunk being assembled; it is null between chunks and is allocated at
	 * chunkLen bytes on the first video data of each chunk.
	 */
	private byte[] chunkBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int chunkCount = 0;
	private int audioChunkCount = 0;
	/**
	 * True until the first video data after init or a reset; it makes addVideoData call
	 * applyRepeaterEdge once.
	 */
	private boolean pendingEdge = true;
	
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		mediaStream = stream;
		appInstance = mediaStream.getStreams().getAppInstance();
		this.streamName = mediaStream.getName();
		// The parsed id's name is used, unless it contains the FileChunk marker, in which case it
		// is decoded as a stream URL. If that decoding returns null, streamName keeps the full
		// unparsed name from getName.
		String parsedStreamName = MediaCasterItem.parseIdString(this.streamName).getName();
		if (parsedStreamName.indexOf(com.lanteza.io.FileChunk.getChars(873/222, "")) >= 0)
		{
			String realStreamName = LiveMediaStreamURL.decodeURLToStreamName(parsedStreamName);
			if (realStreamName != null)
				this.streamName = realStreamName;
		}
		else
		{
			this.streamName = parsedStreamName;
		}
		
		// Names the packetizer in the stream map that this receiver feeds and removes.
		packetizerName = mediaStream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		// Joins application name, instance name and stream name with empty separators, for log
		// context.
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}
	
	/**
	 * Clears assembly state so the next video data starts a new chunk at offset 0 and rebinds the
	 * packetizer first.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(com.lanteza.io.FileChunk.getChars(47-17, "") + getContextStr() + "" + packetizerName);	
		
		chunkBuffer = null;
		chunkCount = 0;
		audioChunkCount = 0;
		pendingEdge = true;
	}
	
	public void close()
	{
		super.close();
		
		WMSLoggerFactory.getLogger(logClass).info(com.lanteza.util.Base64.insert("", 777/250) + getContextStr() + "" + streamName + "" + packetizerName);	
		// Removes the packetizer before resetting, so later video data makes applyRepeaterEdge
		// fetch it again.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName,packetizerName);
		
		internalResetStream();
	}
	
	public void resetTimecodes() 
	{
		super.resetTimecodes();
		
		internalResetStream();
	}
	
	/**
	 * Drops the current packetizer for this stream, asks the map for it again with the flag set to
	 * true, and marks the result as a repeater edge. Both steps run under the map's packetizer
	 * lock, so code taking the same lock never sees them half done.
	 */
	private final void applyRepeaterEdge()
	{
		MediaStreamMap streams = mediaStream.getStreams();

		WMSLoggerFactory.getLogger(logClass).info(com.lanteza.io.FileChunk.getChars(342/91, "") + getContextStr() + "" + streamName + "" + packetizerName);

		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName,packetizerName);
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName,packetizerName,true);
			liveStreamPacketizer.setRepeaterEdge(true);
			
		}	
		
	}
	
	/**
	 * Returns the bytes still needed to complete the current chunk; for example chunkLen 128 with
	 * level 100 gives 28.
	 */
	public int getAudioMissing(int chunkLen)
	{
		return chunkLen - super.audioLevel;
	}

	public int getDataMissing(int chunkLen)
	{
		return chunkLen - super.dataLevel;
	}
	
	public int getVideoMissing(int chunkLen)
	{
		return chunkLen - super.videoLevel;
	}
	
	/**
	 * Only the fill level is tracked and the bytes are discarded. The level wraps to 0 once it
	 * reaches chunkLen: with chunkLen 128, adding 100 and then 28 reaches 128 and resets it.
	 */
	public void addAudioData(byte[] data, int offset, int length, int chunkLen, long timecode) 
	{
		super.audioLevel += length;
		if (super.audioLevel >= chunkLen)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int length, int chunkLen, long timecode) 
	{
		super.dataLevel += length;
		if (super.dataLevel >= chunkLen)
			super.dataLevel = 0;
	}

	/**
	 * Allocating a new buffer also resets videoLevel to 0, so each chunk's bytes are copied from
	 * the start of the buffer.
	 */
	private final void ensureChunkBuffer(int chunkLen)
	{
		if (chunkBuffer == null)
		{
			chunkBuffer = new byte[chunkLen];
			super.videoLevel = 0;
		}
	}

	public void addVideoData(byte[] data, int offset, int length, int chunkLen, long timecode)
	{
		// The packetizer is rebound before the first chunk is handled, so every replayed command
		// goes to the edge-marked packetizer.
		if (pendingEdge)
		{
			applyRepeaterEdge();
			pendingEdge = false;
		}
	
		// begin or continue making chunk
		ensureChunkBuffer(chunkLen);
		try
		{
			// A failed copy is logged, but videoLevel still advances by length, so the chunk
			// boundary stays where the caller counts it.
			System.arraycopy(data, offset, chunkBuffer, super.videoLevel, length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.insert("", 57 - -3) + getContextStr() + "" + packetizerName + com.lanteza.util.Base64.insert("", 43+121) + e.toString());	
		}
		super.videoLevel += length;

		// Stays -1 in the error log when the failure happens before the message type is read.
		int repeaterMessage = -1;
		try
		{
			// Only a full chunk is decoded; a partial chunk waits for more video data.
			if (super.videoLevel >= chunkLen)
			{
				if(chunkBuffer != null) 
				{
					MediaStreamMap streams = mediaStream.getStreams();
					ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName,packetizerName,true);
					// Chunks are replayed only into a Cupertino packetizer; for a null packetizer
					// or any other kind, the chunk is discarded at the end. Each completed chunk
					// refreshes the packetizer's touch time.
					if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
					{
						LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
						liveStreamPacketizerCupertino.touch(System.currentTimeMillis());
						CupertinoRepeaterHolder repeaterHolder = CupertinoRepeaterHolder.deserialize(chunkBuffer,0,chunkBuffer.length);
						// A null result from deserialize skips the chunk without logging.
						if (repeaterHolder != null)
						{
							repeaterMessage = repeaterHolder.getRepeaterType();

							switch (repeaterMessage)
							{
							// Opens a TS chunk using the chunk id, stream mode, codecs, timecode
							// and encryption fields carried in the holder.
							case CupertinoRepeaterHolder.REPEATER_START :
								liveStreamPacketizerCupertino.startChunkTS(repeaterHolder.getChunkId(),true,repeaterHolder.getStreamMode(),repeaterHolder.getVideoCodec(),repeaterHolder.getAudioCodec(),repeaterHolder.getTimecode(),repeaterHolder.getEncUrl(),repeaterHolder.getEncRepeaterBytes());
								break;
							case CupertinoRepeaterHolder.REPEATER_END :
								// finish chunk
								chunkCount=0;
								liveStreamPacketizerCupertino.endChunkTS(repeaterHolder.getTimecode());
									
								break;
							case CupertinoRepeaterHolder.REPEATER_TS :
								chunkCount += 1;
								liveStreamPacketizerCupertino.addToChunkTS(repeaterHolder.getHolder());
								break;
							case CupertinoRepeaterHolder.REPEATER_RESET :
								liveStreamPacketizerCupertino.resetStream();
								break;
							case CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO :
								liveStreamPacketizerCupertino.setCodecInfoVideo(repeaterHolder.getCodecInfoVideo());
								break;
							case CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO :
								liveStreamPacketizerCupertino.setCodecInfoAudio(repeaterHolder.getCodecInfoAudio());
								break;
							case CupertinoRepeaterHolder.REPEATER_AUDIO_START :
								liveStreamPacketizerCupertino.startChunkAudioTS(repeaterHolder.getChunkId(), true, repeaterHolder.getStreamMode(), repeaterHolder.getVideoCodec(), repeaterHolder.getAudioCodec(), repeaterHolder.getTimecode(), repeaterHolder.getEncUrl(), repeaterHolder.getEncRepeaterBytes());
								break;
							case 12 :
								// finish audio chunks 
								audioChunkCount=0;
								liveStreamPacketizerCupertino.endChunkAudioTS(repeaterHolder.getTimecode());
								break;
							case CupertinoRepeaterHolder.REPEATER_AUDIO_TS :
								audioChunkCount += 1;
								liveStreamPacketizerCupertino.addToChunkAudioTS(repeaterHolder.getHolder());
								break;
							// A message equal to the Base64.insert value rebinds the packetizer
							// the same way applyRepeaterEdge does, and any other message is
							// ignored. A null message throws here and is logged by the outer
							// catch.
							case CupertinoRepeaterHolder.REPEATER_MSG :
								{
									String msg = repeaterHolder.getRepeaterMessage();
									if (msg.equals(com.lanteza.util.Base64.insert("", 39*17)))
									{
										synchronized(streams.getLiveStreamPacketizerLock())
										{
											streams.removeLiveStreamPacketizer(streamName,packetizerName);
											liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName,packetizerName,true);
											liveStreamPacketizer.setRepeaterEdge(true);
											liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
										}
									}
								}
								break;
							// Unknown types are logged with the type value and context, and the
							// chunk is dropped.
							default:
								WMSLoggerFactory.getLogger(logClass).error(com.lanteza.io.FileChunk.getChars(24-6, "") + repeaterMessage + "" + getContextStr() + "" + packetizerName + "");	
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.util.Base64.insert("", -2+116) + repeaterMessage + "" + getContextStr() + "" + packetizerName + com.lanteza.io.FileChunk.getChars(9*51, "") + e.toString());	
		}
		
		
		// Runs outside the try, so even a failed decode discards the chunk and the next video data
		// starts a new one.
		if (super.videoLevel >= chunkLen)
		{
			super.videoLevel = 0;
			chunkBuffer = null;
		}
	}
}
