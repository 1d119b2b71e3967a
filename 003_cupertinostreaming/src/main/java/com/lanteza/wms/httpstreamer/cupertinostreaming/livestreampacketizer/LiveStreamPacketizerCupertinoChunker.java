/*
 * Turns an ordered list of packet holders into the byte blocks of one chunk. fillChunk picks TS,
 * AAC or MP3 mode from the codecs, then writes a stream header and any header ID3 frames. It then
 * walks the packets: audio is buffered into groups that addAudioGroup flushes, video is converted
 * packet by packet in TS mode only, and data packets go to the context's listener for ID3 frames.
 * The single tsPacketizer is reused across chunks, so its counters carry on unless
 * onChunkStartResetCounter is set.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

public class LiveStreamPacketizerCupertinoChunker
{
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	private int audioGroupCount = LiveStreamPacketizerCupertino.AUDIOGROUPCOUNT;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
		tsPacketizer.setEnableDataEvents(enableDataEvents);
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer ctx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, boolean audioOnly, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames header, ID3Frames footer)
	{
		int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
		// With no video (audioOnly set, or a negative video codec id), audio codec 2 selects MP3
		// and any other id selects AAC.
		if (audioOnly || videoCodec < 0)
			streamMode = audioCodec == 2 ? LiveStreamPacketizerCupertino.STREAMMODE_MP3 : LiveStreamPacketizerCupertino.STREAMMODE_AAC;
		chunk.setStreamMode(streamMode);
		boolean isTS = streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS;

		// Start in 90 kHz units: the first packet's timecode90, or, with no packets, the chunk
		// start in ms times 90; for example, 2000 ms gives 180000.
		long startTimecode90 = packets.isEmpty() ? chunk.getStartTimecode() * 90L : packets.get(0).getTimecode90();
		if (isTS)
		{
			if (onChunkStartResetCounter)
				tsPacketizer.resetCounters();
			addBlock(chunk, tsPacketizer.getTSHeader(videoCodec, audioCodec));
		}
		else
			addBlock(chunk, tsPacketizer.getAudioID3TagHeader(startTimecode90));

		if (enableDataEvents && header != null && !header.isEmpty())
			addBlock(chunk, isTS ? tsPacketizer.dataPacketsToTS(header, startTimecode90) : tsPacketizer.dataPacketsToAAC(header));

		CupertinoPacketHolder audioGroup = null;
		long lastTimecode90 = startTimecode90;
		for (CupertinoPacketHolder holder : packets)
		{
			AMFPacket packet = holder.getPacket();
			int type = packet.getType();
			lastTimecode90 = holder.getTimecode90();
			if (type == 8)
			{
				holder.setType(8);
				holder.setTimecode(packet.getAbsTimecode());
				// Flagged as codec config when the upper nibble of the first byte is 10 and the
				// second byte is 0.
				holder.setCodecConfig(packet.getSize() >= 2 && (packet.getFirstByte() >> 4) == 10 && packet.getData()[1] == 0);
				if (audioGroup == null)
					audioGroup = new CupertinoPacketHolder(null, 8, audioCodec, false, packet.getAbsTimecode(), holder.getTimecode90());
				audioGroup.addHolder(holder);
				// A group closes at audioGroupCount packets. With a count of 3, seven audio
				// packets give blocks of 3 and 3, and the leftover 1 is flushed after the loop.
				// Video is written as it arrives, so an audio group's block can land after video
				// that came later than the group's first packet.
				if (audioGroup.getPacketCount() >= audioGroupCount)
				{
					addAudioGroup(chunk, audioGroup, streamMode);
					audioGroup = null;
				}
			}
			else if (type == 9 && isTS)
			{
				// Reached only in TS mode, so the audio modes drop type 9 packets. A null result
				// adds no block and leaves the counters unchanged.
				byte[] bytes = tsPacketizer.videoPacketToTS(holder);
				if (bytes != null)
				{
					addBlock(chunk, bytes);
					chunk.incVideoCount();
					if ((packet.getFirstByte() >> 4) == 1)
						chunk.incVideoKeyCount();
					chunk.incDataSize(packet.getSize());
				}
			}
			else if ((type == 18 || type == 15) && enableDataEvents)
			{
				// Each type 18 or 15 packet gets a fresh frame set for the listener to fill; if
				// the set stays empty, nothing is written.
				ID3Frames frames = new ID3Frames();
				ctx.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, audioOnly, packet, frames);
				if (!frames.isEmpty())
					addBlock(chunk, isTS ? tsPacketizer.dataPacketsToTS(frames, holder.getTimecode90()) : tsPacketizer.dataPacketsToAAC(frames));
			}
		}
		if (audioGroup != null)
			addAudioGroup(chunk, audioGroup, streamMode);

		if (enableDataEvents && footer != null && !footer.isEmpty())
			addBlock(chunk, isTS ? tsPacketizer.dataPacketsToTS(footer, lastTimecode90) : tsPacketizer.dataPacketsToAAC(footer));
	}

	/**
	 * Converts a full or leftover audio group with the writer that matches the stream mode. The
	 * counts and payload bytes are recorded only when bytes come back.
	 */
	private final void addAudioGroup(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder audioGroup, int streamMode)
	{
		byte[] bytes = null;
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
			bytes = tsPacketizer.audioPacketsToMP3(audioGroup.getHolders());
		else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
			bytes = tsPacketizer.audioPacketsToAAC(audioGroup.getHolders());
		else
			bytes = tsPacketizer.audioPacketsToTS(audioGroup.getHolders());
		if (bytes != null)
		{
			addBlock(chunk, bytes);
			chunk.incAudioCount();
			chunk.incDataSize(audioGroup.getDataLen());
		}
	}

	/**
	 * Null arrays from the packetizer add nothing, so callers need not check them.
	 */
	private static void addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] bytes)
	{
		if (bytes != null)
			chunk.addBlock(bytes, 0, bytes.length);
	}
}
