/*
 * A manifest entry holding the audio and video codec configuration, written as a K line whose
 * extra part is each codec serialized into a buffer of its getSerializeSize and hex-encoded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public class DvrManifestCodecEntry extends DvrManifestEntry
{
	private MediaCodecInfoAudio audioCodec = null;
	private MediaCodecInfoVideo videoCodec = null;

	public DvrManifestCodecEntry(int type, int index, long startTimecode, long stopTimecode, long utcStart, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
	{
		super(type, index, startTimecode, stopTimecode, utcStart);
		this.audioCodec = audioCodec;
		this.videoCodec = videoCodec;
	}

	public MediaCodecInfoAudio getAudioCodec()
	{
		return audioCodec;
	}

	public MediaCodecInfoVideo getVideoCodec()
	{
		return videoCodec;
	}

	@Override
	protected String getKind()
	{
		return "K";
	}

	@Override
	protected String getExtra()
	{
		// An absent codec still leaves an empty field, so the line always keeps two fields after
		// the times, the count the K branch of the parser requires.
		String audio = "";
		String video = "";
		if (audioCodec != null)
		{
			byte[] bytes = new byte[audioCodec.getSerializeSize()];
			audioCodec.serialize(bytes, 0);
			audio = BufferUtils.encodeHexString(bytes);
		}
		if (videoCodec != null)
		{
			byte[] bytes = new byte[videoCodec.getSerializeSize()];
			videoCodec.serialize(bytes, 0);
			video = BufferUtils.encodeHexString(bytes);
		}
		return audio + "," + video;
	}
}
