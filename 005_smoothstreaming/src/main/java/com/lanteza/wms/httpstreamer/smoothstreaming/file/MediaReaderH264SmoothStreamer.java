/*
 * Serves fragmented MP4 from an H.264/AAC file read by the parent reader. indexEntry walks the
 * enabled video and audio tracks once, fills in codec and bitrate info, and cuts each track into
 * fragments of about two seconds. getVideoFragment and getAudioFragment later find a fragment by
 * timecode, read its samples from the file and build its bytes with
 * SmoothStreamerIndexBaseFrag.buildFragment. All times are converted to 100 ns units. Container
 * work runs under the parent's lock, and file reads are also synchronized on videoFileStream.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.util.ArrayList;
import java.util.List;

public class MediaReaderH264SmoothStreamer extends MediaReaderH264 implements MediaReaderFragmentSettings
{
	/**
	 * Target fragment length in ms. indexTrack compares it in 100 ns units, so 2000 ms becomes
	 * 20,000,000.
	 */
	public static final int FRAGMENT_MILLIS = 2000;
	// manifest FourCCs of the codecs
	public static final String FOURCC_H264 = "H264";
	public static final String FOURCC_AAC = "AACL";

	/**
	 * The settings that the MediaReaderFragmentSettings default methods read and write; they
	 * decide which tracks indexEntry looks at.
	 */
	private final Settings fragmentSettings = new Settings();

	/**
	 * Converts track ticks to 100 ns units. Example: at timescale 90000, tick 180000 becomes
	 * 180000 * 10000000 / 90000 = 20,000,000, which is 2 s. Multiplying before dividing keeps
	 * sub-tick precision. A zero timescale throws ArithmeticException.
	 */
	private static long to100ns(long tc, long timescale)
	{
		return tc * 10000000L / timescale;
	}

	// fragments of the track's samples; with keyFramesOnly a fragment starts only at a key frame
	private static List<SmoothStreamerIndexBaseFrag> indexTrack(QTMediaCursor cursor, boolean keyFramesOnly)
	{
		List<SmoothStreamerIndexBaseFrag> frags = new ArrayList<SmoothStreamerIndexBaseFrag>();
		long timescale = cursor.getTimescale();
		long count = cursor.getSampleCount();
		SmoothStreamerIndexBaseFrag frag = null;
		// Each sample either opens a new fragment or joins the current one, and sampleCount grows
		// for every sample. So the counts of all fragments add up to the track's sample count, and
		// the fragments come out in time order.
		for (long sample = 0; sample < count; sample++)
		{
			cursor.moveToSample(sample);
			long timecode = to100ns(cursor.getTimecode(), timescale);
			// The first sample always opens a fragment. After that, a new one opens once at least
			// 2 s have passed since the current one began and, for video, the sample is a key
			// frame. Example: with key frames every 1.5 s, fragments start at 0, 3 and 6 s,
			// because 1.5 s is too soon.
			boolean start = frag == null || (timecode - frag.timecode >= FRAGMENT_MILLIS * 10000L && (!keyFramesOnly || cursor.isKeyFrame()));
			if (start)
			{
				// The previous fragment ends where the next one begins. The last fragment keeps
				// endTimecode -1, which getFragment replaces with the track duration.
				if (frag != null)
					frag.endTimecode = timecode;
				frag = new SmoothStreamerIndexBaseFrag();
				frag.timecode = timecode;
				frag.firstSample = sample;
				frags.add(frag);
			}
			frag.sampleCount++;
		}
		return frags;
	}

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		// Empty lists are set first, so the entry holds lists even when a track is absent or
		// indexing throws.
		indexEntry.setVideoFrags(new ArrayList<SmoothStreamerIndexBaseFrag>());
		indexEntry.setAudioFrags(new ArrayList<SmoothStreamerIndexBaseFrag>());
		synchronized(lock)
		{
			try
			{
				// A track is indexed only when the container exists and the settings enable that
				// kind. trackIndexVideo and trackIndexAudio choose which track.
				QTAtomtrak videoTrack = (container != null && isSmoothVideo()) ? container.getMoovAtom().getVideoTrack(trackIndexVideo) : null;
				QTAtomtrak audioTrack = (container != null && isSmoothAudio()) ? container.getMoovAtom().getAudioTrack(trackIndexAudio) : null;
				indexEntry.setVideo(videoTrack != null);
				indexEntry.setAudio(audioTrack != null);

				if (videoTrack != null)
				{
					QTMediaCursor cursor = new QTMediaCursor(videoTrack);
					QTAtomstbl stbl = videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					long duration = to100ns(videoTrack.getMdiaAtom().getDuration(), cursor.getTimescale());
					SmoothStreamingMediaInfoVideo info = indexEntry.getMediaInfoVideo();
					info.setVideoFourCC(FOURCC_H264);
					info.setVideoWidth(stbl.getFrameWidth());
					info.setVideoHeight(stbl.getFrameHeight());
					info.setDisplayWidth(stbl.getDisplayWidth());
					info.setDisplayHeight(stbl.getDisplayHeight());
					info.setVideoTrackDuration(duration);
					// Bitrate in bits per second is total bytes * 8 divided by the duration in
					// seconds. Example: 5,000,000 bytes over 100,000,000 (10 s) gives 4,000,000.
					// It is skipped on a zero duration to avoid dividing by zero.
					if (duration > 0)
						info.setVideoBitrate((int)(cursor.getTotalTrackSize() * 8 * 10000000L / duration));
					AVCCData avcc = stbl.getAVCCData();
					// Without avcC bytes the video codec private data stays unset instead of
					// failing.
					H264CodecConfigParts parts = (avcc == null || avcc.getAvccBytes() == null) ? null : H264Utils.breakApartAVCC(avcc.getAvccBytes(), 0, avcc.getAvccBytes().length);
					if (parts != null)
						info.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(parts));
					// With keyFramesOnly, each video fragment opens on a key frame and can be
					// decoded without earlier fragments.
					indexEntry.setVideoFrags(indexTrack(cursor, true));
				}

				if (audioTrack != null)
				{
					QTMediaCursor cursor = new QTMediaCursor(audioTrack);
					QTAtomstbl stbl = audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					long duration = to100ns(audioTrack.getMdiaAtom().getDuration(), cursor.getTimescale());
					SmoothStreamingMediaInfoAudio info = indexEntry.getMediaInfoAudio();
					info.setAudioFourCC(FOURCC_AAC);
					// The sampling rate starts as the track timescale and the channel count comes
					// from the sample table. Both are overwritten below when a WAVEFORMATEX can be
					// built.
					info.setAudioSamplingRate((int)cursor.getTimescale());
					info.setAudioChannels(stbl.getAudioChannels());
					info.setAudioBitsPerSample(16);
					// Packet size is channels * 2 bytes, matching the fixed 16 bits per sample.
					// Stereo gives 4.
					info.setAudioPacketSize(stbl.getAudioChannels() << 1);
					info.setAudioTrackDuration(duration);
					if (duration > 0)
						info.setAudioBitrate((int)(cursor.getTotalTrackSize() * 8 * 10000000L / duration));
					ESDSData esds = stbl.getESDSData();
					byte[] config = esds == null ? null : esds.getSpecData();
					byte[] waveFormatEx = config == null ? null : AACUtils.codecConfigToWaveFormatEX(config, 0, config.length);
					if (waveFormatEx != null)
					{
						info.setAudioWaveFormatEx(waveFormatEx);
						// Reads the little-endian WAVEFORMATEX fields. The format tag comes from
						// bytes 0 and 1 and becomes its decimal string. The sampling rate comes
						// from bytes 4 to 6, and the channel count from byte 2.
						info.setAudioTag(((waveFormatEx[0] & 0xFF) | ((waveFormatEx[1] & 0xFF) << 8)) + "");
						info.setAudioSamplingRate((waveFormatEx[4] & 0xFF) | ((waveFormatEx[5] & 0xFF) << 8) | ((waveFormatEx[6] & 0xFF) << 16));
						info.setAudioChannels(waveFormatEx[2] & 0xFF);
					}
					// Audio ignores key frames, so any audio sample can open a fragment once 2 s
					// have passed.
					indexEntry.setAudioFrags(indexTrack(cursor, false));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("indexEntry[" + mediaName + "]: " + e.toString());
				// On any failure both flags are cleared, so the entry offers no tracks. Lists that
				// were already assigned stay in the entry.
				indexEntry.setVideo(false);
				indexEntry.setAudio(false);
			}
		}
	}

	/**
	 * Reads frag.sampleCount samples starting at frag.firstSample and passes them to
	 * buildFragment. Returns null for a missing track or fragment, or when reading or building
	 * throws.
	 */
	private PacketFragmentList getFragment(QTAtomtrak track, int type, SmoothStreamerIndexBaseFrag frag, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if (track == null || frag == null)
			return null;
		synchronized(lock)
		{
			try
			{
				QTMediaCursor cursor = new QTMediaCursor(track);
				long timescale = cursor.getTimescale();
				List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
				cursor.moveToSample(frag.firstSample);
				// Stops early if the track ends before sampleCount samples have been read.
				for (int i = 0; i < frag.sampleCount && !cursor.isAtEnd(); i++)
				{
					byte[] sample = new byte[(int)cursor.getSize()];
					// Another thread's seek must not come between this seek and read on the shared
					// stream, so the pair runs under the stream's own lock.
					synchronized(videoFileStream)
					{
						videoFileStream.seek(cursor.getFileLoc());
						videoFileStream.read(sample, 0, sample.length);
					}
					SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
					packet.setType(type);
					packet.setTimecode(to100ns(cursor.getTimecode(), timescale));
					packet.setCTTS((int)to100ns(cursor.getCTTS(), timescale));
					packet.setFrameType(cursor.isKeyFrame() ? 1 : 2);
					packet.getFragmentList().addPacketFragment(new PacketFragment(sample));
					packets.add(packet);
					cursor.moveNextSample();
				}
				// The last fragment of a track has endTimecode -1, so it ends at the track
				// duration instead.
				long end = frag.endTimecode >= 0 ? frag.endTimecode : to100ns(track.getMdiaAtom().getDuration(), timescale);
				IHTTPStreamerSmoothStreamerIndex index = entry.getStreamerIndex();
				// Type 9 takes the video encryptor and any other type the audio one. With no
				// streamer index there is no encryptor and the samples stay unencrypted.
				// buildFragment uses 5, the clearSize, only for video samples.
				return SmoothStreamerIndexBaseFrag.buildFragment(packets, frag.timecode, end, index == null ? null : (type == 9 ? index.getPlayReadyEncryptorVideo() : index.getPlayReadyEncryptorAudio()), 5);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("getFragment[" + mediaName + "]: " + e.toString());
			}
		}
		return null;
	}

	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry fragment, long timecode)
	{
		QTAtomtrak track = container == null ? null : container.getMoovAtom().getVideoTrack(trackIndexVideo);
		// findFrag is shared with the MP3 reader. timecode may be a fragment start in 100 ns units
		// or a fragment number.
		return getFragment(track, 9, MediaReaderMP3SmoothStreamer.findFrag(fragment.getVideoFrags(), timecode), fragment);
	}

	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry fragment, long timecode)
	{
		QTAtomtrak track = container == null ? null : container.getMoovAtom().getAudioTrack(trackIndexAudio);
		return getFragment(track, 8, MediaReaderMP3SmoothStreamer.findFrag(fragment.getAudioFrags(), timecode), fragment);
	}

	public Settings fragmentSettings()
	{
		return fragmentSettings;
	}
}
