/*
 * Carries one recorded chunk: its encoded bytes, DVR start and duration, UTC and packet start
 * times, bitrate, audio and video codec info, and encryption info. The bytes are what
 * DvrChunkToAMFPacketParser reads and what stripCodecConfigPackets replaces through setBytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class DvrChunk
{
	private byte[] bytes = null;
	private long dvrStart = 0;
	private int duration = 0;
	private long utcStart = 0;
	private long packetStart = 0;
	private long packetStart90 = 0;
	private int bitrate = 0;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private DvrEncryptionInfoHolder encrypts = null;

	public void deepCopy(DvrChunk other)
	{
		// Only the byte array is cloned; codec info and the encryption holder are shared with the
		// other chunk, so changes to them affect both.
		bytes = other.bytes == null ? null : other.bytes.clone();
		dvrStart = other.dvrStart;
		duration = other.duration;
		utcStart = other.utcStart;
		packetStart = other.packetStart;
		packetStart90 = other.packetStart90;
		bitrate = other.bitrate;
		mediaInfoAudio = other.mediaInfoAudio;
		mediaInfoVideo = other.mediaInfoVideo;
		encrypts = other.encrypts;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public long getDvrStart()
	{
		return dvrStart;
	}

	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public DvrEncryptionInfoHolder getEncrypts()
	{
		return encrypts;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encrypts = encrypts;
	}

	@Override
	public String toString()
	{
		// Size reads 0 when bytes is null.
		return "DvrChunk[dvrStart=" + dvrStart + ", duration=" + duration + ", size=" + (bytes == null ? 0 : bytes.length) + "]";
	}
}
