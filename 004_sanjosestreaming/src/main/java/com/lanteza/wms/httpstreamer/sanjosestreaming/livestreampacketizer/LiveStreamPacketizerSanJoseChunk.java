/*
 * Collects the output of one stream chunk as an ordered list of byte blocks, with a running byte
 * total in size, plus per-chunk timing, frame counters, encryption settings, codec info and a
 * metadata holder. Callers append payload with addBlock and can frame each payload with
 * addRTMPHeader before it and addRTMPFooter after it. addMDATHeader reads the accumulated size, so
 * it must run after every other block has been added; it then prepends an 8-byte header at index
 * 0.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int								   chunkIndex	= 0;			// Sequence number of the chunk

	private List<LiveStreamingSanJoseBlock>	   blockList	= new ArrayList<LiveStreamingSanJoseBlock>();

	/**
	 * Running total of bytes in blockList, kept by addBlock and insertBlock; it is separate from
	 * dataSize, which changes only through setDataSize and incDataSize.
	 */
	private int								   size			= 0;					// Size of the chunk

	private int								   dataSize		= 0;

	/**
	 * Stays at -1 until setStartTimecode is called.
	 */
	private long							   startTimecode	= -1L;	// Chunk start time code
	private long							   duration			= 0L;	// Chunk duration

	private boolean							   cacheable		= false;
	private String							   encUrl			= "";
	private byte[]							   encRepeaterBytes	= null;

	private boolean							   writePAT			= true;
	private int								   audioCount		= 0;
	private int								   videoCount		= 0;
	private int								   videoKeyCount	= 0;

	private int								   streamMode		= LiveStreamPacketizerSanJose.STREAMMODE_TS;

	private MediaCodecInfoAudio				   codecInfoAudio	= null;
	private MediaCodecInfoVideo				   codecInfoVideo	= null;

	private SanJoseTSHolder					   metaDataHolder	= null;

	public LiveStreamPacketizerSanJoseChunk(int id)
	{
		chunkIndex = id;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	/**
	 * Appends a view of block[boffset, boffset+len) and adds len to size; an empty block (len 0)
	 * still adds an entry and leaves size unchanged.
	 */
	public void addBlock(byte[] block, int boffset, int len)
	{
		blockList.add(new LiveStreamingSanJoseBlock(block, boffset, len));
		size = size + len;
	}

	/**
	 * ArrayList.add shifts later blocks right; index must be between 0 and getBlockCount()
	 * inclusive, or IndexOutOfBoundsException is thrown before size changes.
	 */
	public void insertBlock(int index, byte[] block, int boffset, int len)
	{
		blockList.add(index, new LiveStreamingSanJoseBlock(block, boffset, len));
		size = size + len;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Overrides the running total; later addBlock or insertBlock calls add to this value, not to
	 * the real sum of the blocks.
	 */
	public void setSize(int size)
	{
		this.size = size;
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

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	/**
	 * Replaces the list without recomputing size, so the caller must keep size in step with the
	 * new list.
	 */
	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void incDataSize(int dataLen)
	{
		this.dataSize = dataSize + dataLen;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	/**
	 * Builds an 11-byte tag header: 1 type byte, 3-byte big-endian size, 4 timecode bytes, 3 zero
	 * stream-id bytes. For example size 300 gives 00 01 2C, and timecode 0x12345678 gives 34 56 78
	 * 12.
	 */
	public void addRTMPHeader(int type, int size, long timecode)
	{
		byte[] blockData = new byte[11];
		int p = 0;

		// type marker (audio, video, script)
		blockData[p + 0] = (byte) type;
		p += 1;

		// data size
		blockData[p + 0] = (byte) (0xFF & (size >> 16));
		blockData[p + 1] = (byte) (0xFF & (size >> 8));
		blockData[p + 2] = (byte) (0xFF & size);
		p += 3;

		// time code
		blockData[p + 0] = (byte) (0xFF & (timecode >> 16));
		blockData[p + 1] = (byte) (0xFF & (timecode >> 8));
		blockData[p + 2] = (byte) (0xFF & timecode);
		// The timecode's top byte goes after its low 24 bits rather than first, which is why the
		// byte order here is not a plain big-endian long.
		blockData[p + 3] = (byte) (0xFF & (timecode >> 24));
		p += 4;

		// stream id
		blockData[p + 0] = 0;
		blockData[p + 1] = 0;
		blockData[p + 2] = 0;
		p += 3;

		addBlock(blockData, 0, blockData.length);
	}

	/**
	 * Writes 11 + size as a 4-byte big-endian value; size 300 becomes 311, bytes 00 00 01 37,
	 * matching the 11-byte header from addRTMPHeader plus the payload.
	 */
	public void addRTMPFooter(int size)
	{
		byte[] blockData = new byte[4];
		int p = 0;

		int backPointer = 11 + size;

		blockData[p + 0] = (byte) (0xFF & (backPointer >> 24));
		blockData[p + 1] = (byte) (0xFF & (backPointer >> 16));
		blockData[p + 2] = (byte) (0xFF & (backPointer >> 8));
		blockData[p + 3] = (byte) (0xFF & backPointer);

		addBlock(blockData, 0, blockData.length);
	}

	/**
	 * The box length is size + 8 because the 8-byte header counts itself; with 1000 bytes already
	 * queued the length field is 1008.
	 */
	public void addMDATHeader()
	{
		byte[] blockData = new byte[8];

		// box length
		BufferUtils.intToByteArray(size + 8, blockData, 0, 4);

		// Bytes 4..7 take the first four bytes of the box type tag; the tag must be at least four
		// bytes or arraycopy throws.
		byte[] typeBytes = Base64.insert("7?=)", -29 - -23).getBytes();
		System.arraycopy(typeBytes, 0, blockData, 4, 4);

		// Inserting at index 0 puts the header ahead of all payload, and insertBlock adds 8 to
		// size, so afterwards size equals the box length written above.
		insertBlock(0, blockData, 0, blockData.length);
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

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}
}
