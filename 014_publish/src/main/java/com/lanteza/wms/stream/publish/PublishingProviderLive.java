/*
 * Relays a live stream of the application instance to a Publisher, re-basing each packet's
 * timecode on lastTimecode and adding timeOffset. The constructor records the newest buffered
 * packet, and each play call forwards packets whose sequence number is past lastSeq through
 * sendPacket. sendPacket sends stream metadata once, and codec configuration once before the first
 * video and first audio packet. On the first play that sees packets, play can rewind to an earlier
 * video key frame; keyFrameDuration then holds later output that far behind the newest video. play
 * returns false once duration milliseconds of wall-clock time have passed since its first call.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every outgoing timecode after it has been re-based on lastTimecode.
	 */
	private long timeOffset = 0;
	private String streamName = null;
	private boolean initialSendPending = true;
	/**
	 * Sequence number of the last packet handed to sendPacket; play forwards only packets numbered
	 * beyond it.
	 */
	private long lastSeq = -1;
	/**
	 * Base absolute timecode subtracted in sendPacket; packets earlier than it are dropped there.
	 */
	private long lastTimecode = -1;
	private long realTimeStart = -1;

	/**
	 * While true, play skips video packets that are not key frames; audio and data still pass.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean debugEnabled = false;
	/**
	 * These two flags make sendPacket send the codec configuration packet only once, before the
	 * first video or audio packet.
	 */
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	/**
	 * Wall-clock limit in milliseconds, counted from playStartTime; 0 means no limit.
	 */
	private long duration = 0;
	private boolean playing = true;
	private long playStartTime = -1;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	/**
	 * Most milliseconds of buffered video that play walks back when looking for a start key frame.
	 */
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Milliseconds of video from the chosen start key frame to the newest buffered video packet;
	 * stays 0 unless startOnPreviousKeyFrame picked a key frame.
	 */
	private long keyFrameDuration = 0;
	
	public PublishingProviderLive(Publisher publisher, long streamTimeOffset, String liveStreamName)
	{
		timeOffset = streamTimeOffset;
		streamName = liveStreamName;


		// If the stream is missing or empty, lastSeq and lastTimecode keep -1 until the first play
		// that finds packets.
		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(streamName);
		if(stream == null)
			return;
		
		List<AMFPacket> packets = stream.getPlayPackets();
		
		if(packets.size() == 0)
			return;

		AMFPacket packet = packets.get(packets.size()-1);
		
		lastSeq = packet.getSeq();
		lastTimecode = packet.getAbsTimecode();
		
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	public void close()
	{
	}

	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		long curTime = System.currentTimeMillis();

		if(playStartTime < 0)
			playStartTime = curTime;
		
		// Once the limit is passed, no more packets are read and play keeps returning false.
		if(duration > 0 && (curTime - playStartTime) >= duration) {
			playing = false;
		}
		else {
			IMediaStream stream = streams.getStream(streamName);
	
			// A stream that is not present yet keeps playing true, so the caller goes on polling.
			if(stream == null)
				return playing;
			
			List<AMFPacket> packets = stream.getPlayPackets();
			if(packets.size() > 0)
			{
				if(realTimeStart < 0)
					realTimeStart = curTime;

				if(initialSendPending)
				{
					// Defaults: start at the newest packet, preceded by the stream's last key
					// frame.
					AMFPacket packet = packets.get(packets.size()-1);

					AMFPacket keyPacket = stream.getLastKeyFrame();
					
					if(startOnPreviousKeyFrame)
					{
						long curTimecode = -1;
						long bufferDuration = 0; 
						// Walks backward over video packets only (type 9), adding the gaps between
						// them. A negative gap counts as 0 and one above 1500 ms as 33, so a
						// timecode jump does not use up the window. With 33 ms frames and 4100 ms,
						// about 124 frames are scanned before giving up.
						for(int i=packets.size()-1;i>=0;i--)
						{
							AMFPacket p = packets.get(i);
							// video packets only
							if(p == null || p.getType() != 9)
								continue;

							long newTimecode = p.getAbsTimecode();
							
							if(curTimecode >= 0)
							{
								// check if from the same timecode base
								long deltaTime = curTimecode-newTimecode;
								if(deltaTime < 0)
									deltaTime = 0;
								if(deltaTime > 1500)
									deltaTime = 33;
								
								bufferDuration+=deltaTime;
								
								if(bufferDuration >= startOnPreviousBufferTime)
									break;
							}
							
							curTimecode = newTimecode;
							
							if(FLVUtils.isVideoKeyFrame(p))
							{
								packet = p;
								// Cleared because the chosen key frame is itself sent by the send
								// loop below.
								keyPacket = null;
								
								long startTimecode = p.getAbsTimecode();
								
								curTimecode = startTimecode;

								long lastTimecode = curTimecode;									
								long duration = curTimecode;
								
								// Sums video gaps forward from the key frame to the newest packet,
								// with the same clamping. Example: key frame at 10000 and video
								// every 40 ms up to 12000 gives keyFrameDuration 2000.
								for(int j=i+1;j<packets.size();j++)
								{
									AMFPacket p2 = packets.get(j);
									if(p2 == null || p2.getType() != 9)
										continue;
									
									newTimecode = p2.getAbsTimecode();

									// check if from the same timecode base
									long deltaTime = newTimecode - lastTimecode;
									if(deltaTime < 0)
										deltaTime = 0;
									if(deltaTime > 1500)
										deltaTime = 33;
										
									duration += deltaTime;

									lastTimecode = newTimecode;
								}
								
								keyFrameDuration = duration-startTimecode;
								
								break;
							}
						}
					}
					
					if(packet != null)
					{
						// One less than the start packet's sequence number, so the send loop below
						// sends that packet too.
						lastSeq = packet.getSeq()-1;
						lastTimecode = packet.getAbsTimecode();
					}

					// Without a rewind, a null packet (sent as empty audio) and then the last key
					// frame go out, both at lastTimecode, so both get outTimecode equal to
					// timeOffset.
					if(keyPacket != null)
					{
						sendPacket(stream, publisher, null, lastTimecode);
						sendPacket(stream, publisher, keyPacket, lastTimecode);
					}
					
					initialSendPending = false;
				}
				
				AMFPacket packet = packets.get(packets.size()-1);
				
				if(packet.getSeq() != lastSeq)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.getChars(23 * 17, "")+packets.size()+""+packet.getSeq()+""+lastSeq);

					// Assumes contiguous sequence numbers: with 100 buffered packets, newest 500
					// and lastSeq 490, sending starts at index 90. A negative index means packets
					// left the buffer unsent, so sending restarts at 0 from the next key frame.
					int startIdx = (int)(packets.size() - (packet.getSeq()-lastSeq));
					
					if(startIdx < 0)
					{
						waitingForKeyFrame = true;
						startIdx = 0;
					}
					
					int endIdx = packets.size();
					
					// Walking back from the newest video packet, endIdx ends just after the oldest
					// video packet still within keyFrameDuration-1 ms. Newer packets are left for
					// later calls.
					if(keyFrameDuration > 0)
					{
						long curTimecode = -1;
						long bufferDuration = 0; 
						for(int i=packets.size()-1;i>=0;i--)
						{
							AMFPacket p = packets.get(i);
							if(p == null || p.getType() != 9)
								continue;

							long newTimecode = p.getAbsTimecode();
							
							if(curTimecode >= 0)
							{
								// check if from the same timecode base
								long deltaTime = curTimecode-newTimecode;
								if(deltaTime < 0)
									deltaTime = 0;
								if(deltaTime > 1500)
									deltaTime = 33;
								
								bufferDuration+=deltaTime;
								
								if(bufferDuration >= (keyFrameDuration-1))
									break;
								endIdx = i+1;
							}
							
							curTimecode = newTimecode;
						}
					}

					for(int i=startIdx;i<endIdx;i++)
					{
						AMFPacket p = packets.get(i);
						
						if(waitingForKeyFrame && p.getType() == 9)
						{
							if(!FLVUtils.isVideoKeyFrame(p))
								continue;
							waitingForKeyFrame = false;
						}
						
						sendPacket(stream, publisher, p, -1);
						lastSeq = p.getSeq();
					}
				}
			}
		}

		return playing;
	}
	
	/**
	 * A negative packetAbsTimecode means the packet's own timecode is used. A packet before
	 * lastTimecode returns at once, before metadata or configuration are sent.
	 */
	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket packet, long packetAbsTimecode)
	{
		long absTimecode = packetAbsTimecode<0?packet.getAbsTimecode():packetAbsTimecode;
		long outTimecode = absTimecode - lastTimecode;
		if(outTimecode < 0)
			return;
		
		outTimecode+=timeOffset;

		// Cleared even when sending fails or no provider exists, so metadata is tried once only.
		if(metadataPending)
		{
			if(sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if(metaDataProvider != null)
					{
						List<AMFPacket> metadataList = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metadataList, packetAbsTimecode);
						for(AMFPacket metadataPacket : metadataList)
						{
							if(metadataPacket == null || metadataPacket.getSize() <= 0)
								continue;
							byte[] metadata = metadataPacket.getData();
							if(metadata == null)
								continue;
							if(debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.insert("", 5 * 41)+outTimecode);
							publisher.addDataData(metadata,metadata.length,outTimecode);
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(FileChunk.getChars(21 + 76, "")+e.toString());
					e.printStackTrace();
				}
			}

			metadataPending = false;
		}
		
		// A null packet is sent as empty audio data at the computed timecode.
		if(packet == null)
		{
			if(debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.getChars(77 - 6, "")+outTimecode+Base64.insert("", 1039 / 188));
			publisher.addAudioData(new byte[0],0,outTimecode);
		}
		else
		{
			// Types 9, 8 and 15/18 go to video, audio and data; any other type is dropped.
			switch(packet.getType())
			{
				case 9: // video
					if(debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.insert("", 2 + 82)+(FLVUtils.isVideoKeyFrame(packet) ? "":"")+""+outTimecode+""+packet.getSeq());
					
					if(videoConfigPending)
					{
						// The configuration is looked up for this packet's absolute timecode and
						// sent at the same output timecode, ahead of the packet.
						AMFPacket videoCodecPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
						if(videoCodecPacket != null)
							publisher.addVideoData(videoCodecPacket.getData(),videoCodecPacket.getSize(), outTimecode);
						
						videoConfigPending = false;
					}
					
					publisher.addVideoData(packet.getData(),packet.getSize(), outTimecode);
					
					break;
				case 8: // audio
					if(debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.insert("", 104 - 70)+outTimecode+""+packet.getSeq());
					
					if(audioConfigPending)
					{
						AMFPacket audioPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
						if(audioPacket != null)
							publisher.addAudioData(audioPacket.getData(),audioPacket.getSize(), outTimecode);
						
						audioConfigPending = false;
					}
					
					publisher.addAudioData(packet.getData(),packet.getSize(), outTimecode);
					
					break;
				case 15: // data
				case 18:
					if(debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.insert("", 59 + 77)+outTimecode+""+packet.getSeq());

					publisher.addDataData(packet.getData(), packet.getSize(), outTimecode);
					break;
			}
		}
	}
	
	/**
	 * A live source cannot seek; both overloads return false.
	 */
	public boolean seek(long position)
	{
		return false;
	}

	public boolean seek(long position, int seekMode)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long newDuration)
	{
		duration = newDuration;
	}

	public void setRealTimeStartTime(long newRealTimeStart)
	{
		realTimeStart = newRealTimeStart;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}
	
	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}
}
