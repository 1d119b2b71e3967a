/*
 * Models one transcoding setup: a single source, a map of output destinations keyed by name, and a
 * name-groups object. The destination map is guarded by synchronizing on the map itself. Every
 * reader copies keys or values while holding that lock, so callers iterate a snapshot without
 * holding it. The count methods sort each destination's audio or video track into passthrough or
 * real encode, and skip destinations that lack that track. init and shutdown only forward to the
 * name groups. The static constants are shared by the destination classes: placeholder tokens,
 * codec sentinels, implementation ids, fit modes and FOURCC pixel formats.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public final static String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public final static String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public final static String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	/**
	 * Built by concatenation, so the token is literally "${SourceStreamName}"; the two tokens
	 * below follow the same "${...}" pattern.
	 */
	public final static String STREAMNAME_PLACEHOLDER = "${"+STREAMNAME_PLACEHOLDERNAME+"}";
	public final static String AUDIOBITRATE_PLACEHOLDER = "${"+AUDIOBITRATE_PLACEHOLDERNAME+"}";
	public final static String VIDEOBITRATE_PLACEHOLDER = "${"+VIDEOBITRATE_PLACEHOLDERNAME+"}";

	/**
	 * These sentinels are stored in a track's codec field in place of a real codec id.
	 * TranscoderStreamDestination compares against them to answer its isVideoPassThru,
	 * isAudioDisable and similar queries.
	 */
	public final static int TRANSCODING_PASSTHROUGH = -1;
	public final static int TRANSCODING_DISABLE = -2;
	
	public final static int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public final static int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;
	
	public final static int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public final static int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	/**
	 * The AUTO name shares the value 1 with QUICKSYNC, so code reading the field cannot tell the
	 * two apart.
	 */
	public final static int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC;
	public final static int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = 2;
	
	public final static int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	public final static int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	
	public final static int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public final static int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public final static int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public final static int FRAMESIZE_FITMODE_CROP = 4;
	public final static int FRAMESIZE_FITMODE_STRETCH = 5;
	public final static int FRAMESIZE_FITMODE_MATCHSOURCE = 6;
	
	/**
	 * Each FOURCC packs four ASCII characters little-endian: 0x32315659 is the bytes 59 56 31 32,
	 * read low byte first as 'Y' 'V' '1' '2'.
	 */
	public final static int FOURCC_YV12 = 0x32315659;
	public final static int FOURCC_I420 = 0x30323449;
	public final static int FOURCC_NV12 = 0x3231564e;
	public final static int FOURCC_ARGB = 0x42475241;
	public final static int FOURCC_BGRA = 0x41524742;
	public final static int FOURCC_VUYA = 0x41595556;
	
	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * Keyed by destination name; putDestination with an existing name replaces the earlier
	 * destination.
	 */
	private Map<String,TranscoderStreamDestination> destinations = new HashMap<String,TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
	
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcoderStream)
	{
		nameGroups.init(liveStreamTranscoder,transcoderStream);
	}

	/**
	 * Only destinations count, so a stream with a source but no outputs is still empty.
	 */
	public boolean isEmpty()
	{
		return destinations.size() <= 0;
	}

	/**
	 * Leaves all state as it is; the name groups are released only through shutdown.
	 */
	public void close(LiveStreamTranscoder transcoder)
	{
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}

	/**
	 * A destination with no audio track is counted neither here nor in getCountOfTrueAudioEncodes.
	 * With three destinations (passthrough audio, encoded audio, no audio), both methods return 1.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			for (TranscoderStreamDestination transcoderStreamDestination : destinations.values())
			{
				TranscoderStreamDestinationAudio audio = transcoderStreamDestination.getAudio();
				if (audio != null && audio.isPassThrough())
					count++;
			}
		}
		return count;
	}

	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			for (TranscoderStreamDestination transcoderStreamDestination : destinations.values())
			{
				TranscoderStreamDestinationAudio audio = transcoderStreamDestination.getAudio();
				if (audio != null && !audio.isPassThrough())
					count++;
			}
		}
		return count;
	}

	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			for (TranscoderStreamDestination transcoderStreamDestination : destinations.values())
			{
				TranscoderStreamDestinationVideo video = transcoderStreamDestination.getVideo();
				if (video != null && video.isPassThrough())
					count++;
			}
		}
		return count;
	}

	/**
	 * Same tally as the audio counters: video tracks that are null are skipped, and
	 * non-passthrough tracks count as real encodes.
	 */
	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		synchronized (destinations)
		{
			for (TranscoderStreamDestination transcoderStreamDestination : destinations.values())
			{
				TranscoderStreamDestinationVideo video = transcoderStreamDestination.getVideo();
				if (video != null && !video.isPassThrough())
					count++;
			}
		}
		return count;
	}

	public TranscoderStreamSource getSource()
	{
		return source;
	}

	public void putDestination(String name,TranscoderStreamDestination transcoderStreamDestination)
	{
		synchronized (destinations)
		{
			destinations.put(name,transcoderStreamDestination);
		}
	}

	/**
	 * Returns null when no destination is stored under that name.
	 */
	public TranscoderStreamDestination getDestination(String name)
	{
		synchronized (destinations)
		{
			return destinations.get(name);
		}
	}

	public TranscoderStreamDestination removeDestination(String name)
	{
		synchronized (destinations)
		{
			return destinations.remove(name);
		}		
	}

	/**
	 * Returns a new HashSet, so later put or remove calls do not show in it, and editing it does
	 * not touch the map.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized (destinations)
		{
			names.addAll(destinations.keySet());
		}
		return names;
	}

	/**
	 * Snapshot copy of the values, ordered by HashMap iteration rather than by insertion.
	 */
	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> l = new ArrayList<TranscoderStreamDestination>();
		synchronized (destinations)
		{
			l.addAll(destinations.values());
		}
		return l;
	}

	/**
	 * Wraps the source's text in fixed labels, then appends each destination's text. The counter i
	 * puts a fixed separator before every destination except the first. Iterating the copy from
	 * getDestinations means the map lock is not held while each destination's toString runs.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.insert("", 47 + 102));
		sb.append(FileChunk.getChars(-56 - -16, "") + source.toString() + FileChunk.getChars(47 - 11, "&)&"));
		sb.append(Base64.insert("", 31 * 63));
		
		int i = 0;
		List<TranscoderStreamDestination> destinations = getDestinations();
		for(TranscoderStreamDestination destination:destinations)
		{
			if (i > 0)
				sb.append(Base64.insert(";8", 5 * 11));
			sb.append(destination.toString());
			i++;
		}

		sb.append("}");

		return sb.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
}
