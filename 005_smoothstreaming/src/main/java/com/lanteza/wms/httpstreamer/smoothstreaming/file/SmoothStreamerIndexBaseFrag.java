/*
 * One entry of a track's fragment index, plus the routine that turns a fragment's samples into the
 * bytes sent to a client. The readers fill the fields while scanning a file. They later pass the
 * fragment's packets to buildFragment along with its start and end.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.List;

public class SmoothStreamerIndexBaseFrag
{
	/**
	 * Fragment start in 100 ns units; the readers' lookups match requests against it.
	 */
	public long timecode = 0;
	/**
	 * End in 100 ns units. It stays -1 until the next fragment starts, and the H.264 reader's last
	 * fragment keeps -1.
	 */
	public long endTimecode = -1;
	/**
	 * Index of the fragment's first sample or frame within its track.
	 */
	public long firstSample = 0;
	public int sampleCount = 0;
	/**
	 * File offset of the fragment's first frame; only the MP3 reader sets it.
	 */
	public long filePos = 0;

	// the fragment of the samples (their timecodes 100 ns): the header (moof, mdat header), then the samples'
	// bytes; with an encryptor the samples are encrypted (video NAL units keep clearSize bytes clear)
	public static PacketFragmentList buildFragment(List<IMP4MediaPacket> packets, long startTimecode, long endTimecode, PlayReadyEncryptor encryptor, int clearSize)
	{
		PlayReadySampleData sampleData = null;
		if (encryptor != null)
		{
			sampleData = new PlayReadySampleData();
			for (IMP4MediaPacket packet : packets)
			{
				byte[] bytes = packet.getFragmentList().toByteArray();
				// Type 9 packets are encrypted as video, keeping clearSize bytes clear, and all
				// others as audio. The cast requires each packet to be a
				// SmoothStreamingMediaPacket so its bytes can be replaced.
				PlayReadyEncryptionResult result = packet.getType() == 9 ? PlayReadyUtils.encryptVideo(encryptor, bytes, 0, bytes.length, clearSize) : PlayReadyUtils.encryptAudio(encryptor, bytes, 0, bytes.length);
				((SmoothStreamingMediaPacket)packet).setFragmentList(result.getFragments());
				sampleData.add(result);
			}
			sampleData.flush();
		}

		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.packets = packets;
		media.lastTimecode = endTimecode;
		media.startTimecode = startTimecode;
		// The duration covers the whole fragment in 100 ns units, from its start to the next
		// one's.
		media.duration = endTimecode - startTimecode;
		media.playReadySampleData = sampleData;

		// The header array is sized up front. The box writers below fill it in order, each
		// returning the next offset. The order follows the nesting: moof holding mfhd and traf,
		// traf holding tfhd, trun, sdtp, the PlayReady box when encrypting, then uuid, and finally
		// the mdat header.
		int headerSize = MP4FragmentWriter.getFragmentSize(media, false);
		byte[] header = new byte[headerSize];
		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		int offset = MP4FragmentWriter.writeStartMOOF(header, 0, ctx);
		offset = MP4FragmentWriter.writeAtomMFHD(header, offset, ctx, media);
		offset = MP4FragmentWriter.writeStartTRAF(header, offset, ctx);
		offset = MP4FragmentWriter.writeAtomTFHD(header, offset, ctx, media);
		offset = MP4FragmentWriter.writeAtomTRUN(header, offset, ctx, media);
		offset = MP4FragmentWriter.writeAtomSDTP(header, offset, ctx, media);
		if (sampleData != null)
			offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(header, offset, ctx, media);
		offset = MP4FragmentWriter.writeAtomUUID(header, offset, ctx, media);
		offset = MP4FragmentWriter.writeStopTRAF(header, offset, ctx);
		offset = MP4FragmentWriter.writeStopMOOF(header, offset, ctx);
		offset = MP4FragmentWriter.writeStartMDAT(header, offset, ctx);
		// The mdat header records the total sample size. The samples themselves are not written
		// into the header array.
		MP4FragmentWriter.writeStopMDAT(header, offset, ctx, MP4FragmentWriter.getMediaSize(media));

		PacketFragmentList fragment = new PacketFragmentList();
		fragment.addPacketFragment(new PacketFragment(header));
		// The samples follow the header in packet order, which is the order trun describes.
		for (IMP4MediaPacket packet : packets)
			fragment.addPacketFragments(packet.getFragmentList());
		return fragment;
	}
}
