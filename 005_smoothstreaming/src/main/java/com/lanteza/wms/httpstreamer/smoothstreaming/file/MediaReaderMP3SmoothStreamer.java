/*
 * Serves fragmented MP4 audio from an MP3 file. indexEntry scans every frame once from the first
 * header and groups the frames into fragments of about two seconds. For each fragment it records
 * the file position, first frame and time, and it also records codec info and the average bitrate.
 * getAudioFragment later seeks to a fragment's recorded position, rereads its frames with their
 * 4-byte headers and passes them to buildFragment. Both passes move the parent's shared bitstream
 * and h, so they run under its lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.mediareader.mp3.MP3StreamPosition;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;

import java.util.ArrayList;
import java.util.List;

public class MediaReaderMP3SmoothStreamer extends MediaReaderMP3 implements MediaReaderFragmentSettings
{
	public static final int FRAGMENT_MILLIS = 2000;

	private final Settings fragmentSettings = new Settings();

	/**
	 * Converts a frame index to 100 ns units. Example: frame 100 of 1152-sample frames at 44100 Hz
	 * gives 100 * 1152 * 10000000 / 44100 = 26,122,448, about 2.6 s.
	 */
	private long frameToTimecode(long frame)
	{
		return frame * samplesPerFrame * 10000000L / frequency;
	}

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		List<SmoothStreamerIndexBaseFrag> frags = new ArrayList<SmoothStreamerIndexBaseFrag>();
		// The video list is emptied and video turned off at the start, because this reader only
		// produces audio.
		indexEntry.setVideoFrags(new ArrayList<SmoothStreamerIndexBaseFrag>());
		indexEntry.setAudioFrags(frags);
		indexEntry.setVideo(false);
		// With audio disabled the entry's audio flag is left as it was.
		if (!isSmoothAudio())
			return;
		synchronized(lock)
		{
			try
			{
				// frequency and samplesPerFrame must be positive because both are divisors below.
				if (!isOpen() || frequency <= 0 || samplesPerFrame <= 0)
				{
					indexEntry.setAudio(false);
					return;
				}
				// Rewinds to the first frame after headerOffset, so the scan covers the whole
				// file.
				setStreamPosition(new MP3StreamPosition(headerOffset, 0));
				// Frames per fragment, rounded up and at least 1. Example: 2000 ms * 44100 / (1000
				// * 1152) = 76.6, which becomes 77 frames.
				int framesPerFrag = (int)Math.max(1, ((long)FRAGMENT_MILLIS * frequency + 1000L * samplesPerFrame - 1) / (1000L * samplesPerFrame));
				byte[] frameHeader = new byte[4];
				byte[] waveFormatEx = null;
				long frames = 0;
				long bytes = 0;
				SmoothStreamerIndexBaseFrag frag = null;
				while ((h = bitstream.readFrame()) != null)
				{
					// Only the first frame's 4-byte sync header is used to build the WAVEFORMATEX.
					if (waveFormatEx == null)
					{
						h.getSyncHeader(frameHeader);
						waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(frameHeader);
					}
					// Every framesPerFrag-th frame opens a fragment.
					if (frames % framesPerFrag == 0)
					{
						frag = new SmoothStreamerIndexBaseFrag();
						frag.timecode = frameToTimecode(frames);
						frag.firstSample = frames;
						// The reader has consumed this frame's 4 header bytes and framesize body
						// bytes. Stepping back by both gives the frame's start, which is where
						// getAudioFragment seeks later.
						frag.filePos = fileReader.getFilePointer() - 4 - bitstream.framesize;
						if (!frags.isEmpty())
							frags.get(frags.size() - 1).endTimecode = frag.timecode;
						frags.add(frag);
					}
					frag.sampleCount++;
					bytes += 4 + bitstream.framesize;
					frames++;
					bitstream.closeFrame();
				}
				// A file with no readable frames turns audio off.
				if (frag == null)
				{
					indexEntry.setAudio(false);
					return;
				}
				// Only the last fragment needs its end set here; the others got theirs when the
				// next one opened.
				frag.endTimecode = frameToTimecode(frames);

				SmoothStreamingMediaInfoAudio info = indexEntry.getMediaInfoAudio();
				// MP3 has no manifest FourCC: the format tag of its WAVEFORMATEX names it
				info.setAudioFourCC("");
				info.setAudioSamplingRate(frequency);
				info.setAudioChannels(channels);
				info.setAudioBitsPerSample(16);
				info.setAudioPacketSize(channels << 1);
				info.setAudioWaveFormatEx(waveFormatEx);
				if (waveFormatEx != null)
					info.setAudioTag(((waveFormatEx[0] & 0xFF) | ((waveFormatEx[1] & 0xFF) << 8)) + "");
				info.setAudioTrackDuration(frag.endTimecode);
				// Average bitrate over the whole file is the frame bytes * 8 divided by the
				// duration. Example: 1,600,000 bytes over 1,000,000,000 (100 s) gives 128,000 bits
				// per second.
				info.setAudioBitrate((int)(bytes * 8 * 10000000L / frag.endTimecode));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SmoothStreamer.class).error("indexEntry[" + mediaName + "]: " + e.toString());
				indexEntry.setAudio(false);
			}
		}
	}

	// the fragment starting at timecode (100 ns), else the one numbered timecode, else the one holding that time
	static SmoothStreamerIndexBaseFrag findFrag(List<SmoothStreamerIndexBaseFrag> frags, long timecode)
	{
		if (frags == null || frags.isEmpty())
			return null;
		SmoothStreamerIndexBaseFrag holding = null;
		for (SmoothStreamerIndexBaseFrag frag : frags)
		{
			// An exact start returns at once. Otherwise, because the list is in start order,
			// holding ends as the last fragment starting at or before timecode.
			if (frag.timecode == timecode)
				return frag;
			if (frag.timecode <= timecode)
				holding = frag;
		}
		// Small values are read as fragment numbers. Example: timecode 3 with ten fragments
		// returns the fourth, even though the first, starting at 0, also starts before it. Past
		// the count, the holding fragment is returned, or null when timecode is before every
		// start.
		if (timecode >= 0 && timecode < frags.size())
			return frags.get((int)timecode);
		return holding;
	}

	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry fragment, long timecode)
	{
		SmoothStreamerIndexBaseFrag frag = findFrag(fragment.getAudioFrags(), timecode);
		if (frag == null)
			return null;
		synchronized(lock)
		{
			try
			{
				// Seeks to the recorded start of the fragment's first frame. The second argument
				// is that frame's sample position, frame index * samplesPerFrame.
				setStreamPosition(new MP3StreamPosition(frag.filePos, frag.firstSample * samplesPerFrame));
				List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
				for (int i = 0; i < frag.sampleCount; i++)
				{
					h = bitstream.readFrame();
					// A failed read ends the fragment with the frames read so far.
					if (h == null)
						break;
					// Each sample is the 4-byte sync header followed by the frame body, the same
					// layout the index scan stepped over.
					byte[] sample = new byte[4 + bitstream.framesize];
					h.getSyncHeader(sample);
					System.arraycopy(bitstream.frame_bytes, 0, sample, 4, bitstream.framesize);
					bitstream.closeFrame();
					SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
					packet.setType(8);
					packet.setTimecode(frameToTimecode(frag.firstSample + i));
					packet.getFragmentList().addPacketFragment(new PacketFragment(sample));
					packets.add(packet);
				}
				IHTTPStreamerSmoothStreamerIndex index = fragment.getStreamerIndex();
				// The fragment spans from its start to its end timecode. It uses only the audio
				// encryptor, with clearSize 0.
				return SmoothStreamerIndexBaseFrag.buildFragment(packets, frag.timecode, frag.endTimecode, index == null ? null : index.getPlayReadyEncryptorAudio(), 0);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SmoothStreamer.class).error("getAudioFragment[" + mediaName + "]: " + e.toString());
			}
		}
		return null;
	}

	// an MP3 file has no video
	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry fragment, long timecode)
	{
		return null;
	}

	public Settings fragmentSettings()
	{
		return fragmentSettings;
	}
}
