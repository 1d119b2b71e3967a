/*
 * Holds one output chunk as a list of byte blocks, plus the bookkeeping filled in while it is
 * built: byte size, payload size, audio, video and key-frame counts, start timecode, duration,
 * stream mode and codec info. The chunker appends blocks through addBlock and bumps the counters
 * as it writes each media unit. setBlockList swaps the whole list and recomputes size, so after
 * either call size equals the sum of the block lengths.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	/**
	 * Set only by the constructor and never changed, so the number stays fixed for the chunk's
	 * life.
	 */
	private int chunkIndex = 0;
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	private int size = 0;
	private int dataSize = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	/**
	 * -1 means no start has been set yet.
	 */
	private long startTimecode = -1L;
	private long duration = 0L;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private boolean newCodecInfo = false;
	private int audioCount = 0;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	/**
	 * Size grows by len, even when len is zero; for example, blocks of 188 and 376 bytes give a
	 * size of 564.
	 */
	public void addBlock(byte[] buffer, int offset, int len)
	{
		blockList.add(new LiveStreamingCupertinoBlock(buffer, offset, len));
		size += len;
	}

	/**
	 * Returns the chunk's own list. Blocks added to it directly are not counted in size, unlike
	 * blocks added through addBlock.
	 */
	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blockList;
	}

	// replaces the blocks (encryption changes their length): the size follows the new blocks
	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		this.blockList = blockList;
		size = 0;
		for (LiveStreamingCupertinoBlock block : blockList)
			size += block.getLen();
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	// total bytes of the blocks
	public int getSize()
	{
		return size;
	}

	// media payload bytes that went into the chunk
	public int getDataSize()
	{
		return dataSize;
	}

	/**
	 * The chunker adds the packet size for video and the group's data length for audio, so header
	 * and ID3 blocks are left out of this total.
	 */
	public void incDataSize(int len)
	{
		dataSize += len;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	/**
	 * The chunker calls this only for video packets whose first byte has 1 in its upper four bits.
	 */
	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}
}
