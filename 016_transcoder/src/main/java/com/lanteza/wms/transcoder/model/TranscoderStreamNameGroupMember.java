/*
 * Holds one member of a stream name group: the destination name it looks up and the media-list
 * rendition that describes it. getAudioCodec and geVideoCodec resolve the codec a destination will
 * output, using the source codec for passthrough. checkRediness fills the rendition's name,
 * bitrates, codec ids and size from the transcoder session, and flags on a shared rediness object
 * whatever is not known yet. isAudio and isVideo limit which half is handled, and isAllReady ends
 * further checks once a pass finds nothing missing.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	/**
	 * Usually replaced by the owning group's lock through setLock when the member is added.
	 */
	protected Object lock = new Object();

	protected String name = "";
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	/**
	 * Cleared by the group when the destination disables video; once false, geVideoCodec returns
	 * -1 and checkRediness skips video.
	 */
	protected boolean isVideo = true;
	/**
	 * Cleared by the group when the destination disables audio, with the same effect on the audio
	 * half.
	 */
	protected boolean isAudio = true;
	/**
	 * Set once a pass finds every value present; nothing here clears it.
	 */
	protected boolean isAllReady = false;

	public Object getLock()
	{
		return lock;
	}
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * Returns -1 when audio is off, when either destination is missing, or when the destination
	 * has no audio settings. A passthrough setting is replaced by the session's source codec, so
	 * passthrough with source codec 10 yields 10, which the group's codec check accepts.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		int audioCodec = -1;

		if (isAudio)
		{
			TranscoderStreamDestination transcoderStreamDestination = transcodingStream.getDestination(name);
			TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination transcoderSessionDestination = transcoderSession.getSessionDestination(name);

			// set audio data
			if (transcoderStreamDestination != null && transcoderSessionDestination != null)
			{
				TranscoderStreamDestinationAudio audio = transcoderStreamDestination.getAudio();
				if (audio != null)
				{
					audioCodec = audio.getCodec();
					if (audioCodec == TranscoderStream.TRANSCODING_PASSTHROUGH)
						audioCodec = transcoderSession.getSourceAudioCodec();
				}
			}
		}

		return audioCodec;
	}

	/**
	 * Same resolution as getAudioCodec, applied to the destination's video settings and the
	 * session's source video codec.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		int videoCodec = -1;

		if (isVideo)
		{
			TranscoderStreamDestination transcoderStreamDestination = transcodingStream.getDestination(name);
			TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination transcoderSessionDestination = transcoderSession.getSessionDestination(name);

			// set video data
			if (transcoderStreamDestination != null && transcoderSessionDestination != null)
			{
				TranscoderStreamDestinationVideo video = transcoderStreamDestination.getVideo();
				if (video != null)
				{
					videoCodec = video.getCodec();
					if (videoCodec == TranscoderStream.TRANSCODING_PASSTHROUGH)
						videoCodec = transcoderSession.getSourceVideoCodec();
				}
			}
		}

		return videoCodec;
	}

	/**
	 * Each call recomputes every value from the session and sets whatever is known on the
	 * rendition. Flags raised here accumulate on rediness across all members, so one missing value
	 * from any member marks the whole group.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		synchronized(lock)
		{
			if (isAllReady)
				return;
		}

		TranscoderStreamDestination transcoderStreamDestination = transcodingStream.getDestination(name);
		TranscoderSession transcoderSession = liveStreamTranscoder.getTranscodingSession();
		TranscoderSessionDestination transcoderSessionDestination = transcoderSession.getSessionDestination(name);

		// set rendition name from the destination stream
		if (transcoderStreamDestination != null && transcoderSessionDestination != null)
		{
			// Rendition name is the destination stream extension joined directly to the
			// destination stream name.
			String streamName = transcoderSessionDestination.getDstStreamExt() + "" + transcoderSessionDestination.getDstStreamName();
			mediaListRendition.setName(streamName);

			// check for rediness and set data
			boolean isBitrateMissing = false;
			boolean isVideoCodecIdMissing = false;
			boolean isAudioCodecIdMissing = false;
			boolean isSizeMissing = false;

			// set audio data
			if (transcoderStreamDestination.isEnable() && isAudio)
			{
				TranscoderStreamDestinationAudio audio = transcoderStreamDestination.getAudio();
				if (audio != null)
				{

					int audioCodec = audio.getCodec();

					// use session audio if set to use the source
					if (audioCodec == TranscoderStream.TRANSCODING_PASSTHROUGH)
					{
						if (transcoderSession.isSourceAudioBitrateAvailable())
							mediaListRendition.setBitrateAudio((int)transcoderSession.getSourceAudioBitrate());
						else
							isBitrateMissing = true;

						int sourceAudioCodec = transcoderSession.getSourceAudioCodec();
						if (sourceAudioCodec != -1)
						{
							if (sourceAudioCodec == 10)
							{
								MediaCodecInfoAudio codecInfo = transcoderSession.getSessionAudio().getCodecInfo();
								if (codecInfo != null)
									mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
								else
									isAudioCodecIdMissing = true;
							}
							else if (sourceAudioCodec == 2)
							{
								MediaCodecInfoAudio codecInfo = transcoderSession.getSessionAudio().getCodecInfo();
								if (codecInfo != null)
									mediaListRendition.setAudioCodecId(codecInfo.toCodecsStr());
								else
									isAudioCodecIdMissing = true;
							}
							else
							{
								MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(sourceAudioCodec);
								mediaListRendition.setAudioCodecId(audioCodecInfo.toCodecsStr());
							}
						}
						else
						{
							isAudioCodecIdMissing = true;
						}
					}
					else if (audioCodec == 10 || audioCodec == 9)
					{
						int bitrateAudio = audio.getBitrate();
						if (bitrateAudio > 0)
							mediaListRendition.setBitrateAudio(bitrateAudio);
						else
							isBitrateMissing = true;

						MediaCodecInfoAudio audioCodecInfo = null;
						TranscoderSessionAudioEncode encode = transcoderSession.getSessionAudio().getEncode(name);
						if (encode != null)
							audioCodecInfo = encode.getCodecInfo();

						if (audioCodecInfo != null)
							mediaListRendition.setAudioCodecId(audioCodecInfo.toCodecsStr());
						else
							isAudioCodecIdMissing = true;
					}
					else
					{
						int bitrateAudio = audio.getBitrate();
						if (bitrateAudio > 0)
							mediaListRendition.setBitrateAudio(bitrateAudio);
						else
							isBitrateMissing = true;

						MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(audioCodec);
						mediaListRendition.setAudioCodecId(audioCodecInfo.toCodecsStr());
					}
				}
			}

			// set video data
			if (transcoderStreamDestination.isEnable() && isVideo)
			{
				TranscoderStreamDestinationVideo video = transcoderStreamDestination.getVideo();
				// Unlike audio, missing video settings flag bitrate, codec id and size, so such a
				// video member never becomes ready.
				if (video == null)
				{
					isBitrateMissing = true;
					isVideoCodecIdMissing = true;
					isSizeMissing = true;
				}
				else
				{
					int videoCodec = video.getCodec();

					// use session video if set to use the source
					if (videoCodec == TranscoderStream.TRANSCODING_PASSTHROUGH)
					{
						if (transcoderSession.isSourceVideoBitrateAvailable())
							mediaListRendition.setBitrateVideo((int)transcoderSession.getSourceVideoBitrate());
						else
							isBitrateMissing = true;

						int sourceVideoCodec = transcoderSession.getSourceVideoCodec();
						if (sourceVideoCodec != -1)
						{
							if (sourceVideoCodec == 7)
							{
								MediaCodecInfoVideo videoCodecInfo = transcoderSession.getSessionVideo().getCodecInfo();
								if (videoCodecInfo != null)
								{
									mediaListRendition.setVideoCodecId(videoCodecInfo.toCodecsStr());
									mediaListRendition.setSize(videoCodecInfo.getDisplayWidth(), videoCodecInfo.getDisplayHeight());
								}
								else
								{
									isVideoCodecIdMissing = true;
									isSizeMissing = true;
								}
							}
							else
							{
								MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
								videoCodecInfo.setCodecId(sourceVideoCodec);
								mediaListRendition.setVideoCodecId(videoCodecInfo.toCodecsStr());
							}
						}
						else
						{
							isVideoCodecIdMissing = true;
							isSizeMissing = true;
						}
					}
					else if (videoCodec == 7 || videoCodec == 8)
					{
						int bitrateVideo = video.getBitrate();
						if (bitrateVideo > 0)
							mediaListRendition.setBitrateVideo(bitrateVideo);
						else
							isBitrateMissing = true;

						MediaCodecInfoVideo videoCodecInfo = null;
						TranscoderSessionVideoEncode encode = transcoderSession.getSessionVideo().getEncode(name);
						if (encode != null)
							videoCodecInfo = encode.getCodecInfo();

						if (videoCodecInfo != null)
						{
							mediaListRendition.setVideoCodecId(videoCodecInfo.toCodecsStr());
							mediaListRendition.setSize(videoCodecInfo.getDisplayWidth(), videoCodecInfo.getDisplayHeight());
						}
						else
						{
							isVideoCodecIdMissing = true;
							isSizeMissing = true;
						}
					}
					else
					{
						int bitrateVideo = video.getBitrate();
						if (bitrateVideo > 0)
							mediaListRendition.setBitrateVideo(bitrateVideo);
						else
							isBitrateMissing = true;

						MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
						videoCodecInfo.setCodecId(videoCodec);
						mediaListRendition.setVideoCodecId(videoCodecInfo.toCodecsStr());
					}
				}
			}

			// Flags are only ever set to true, never cleared, so the shared rediness keeps any
			// miss from an earlier member.
			if (isBitrateMissing)
				rediness.bitrateMissing = true;
			if (isAudioCodecIdMissing)
				rediness.audioCodecIdMissing = true;
			if (isVideoCodecIdMissing)
				rediness.videoCodecIdMissing = true;
			if (isSizeMissing)
				rediness.sizeMissing = true;

			synchronized(lock)
			{
				// When either destination is missing, no values are checked and isAllReady stays
				// false, so the member is checked again on the next pass.
				if (!isBitrateMissing && !isVideoCodecIdMissing && !isAudioCodecIdMissing && !isSizeMissing)
					isAllReady = true;
			}
		}
	}

	/**
	 * Returns this member's name with a fixed placeholder token replaced by memberName.
	 */
	public String getName(String memberName)
	{
		String aliasName = getName();
		if (aliasName == null)
			aliasName = FileChunk.getChars(-58 - -57, "") + name;
		return aliasName.replace(FileChunk.getChars(95 - 59, ""), memberName);
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * Returns the rendition object itself, which the owning group's media-list segment also holds,
	 * so changes here appear in the published list.
	 */
	public MediaListRendition getMediaListRendition()
	{
		synchronized(lock)
		{
			return mediaListRendition;
		}
	}

}
