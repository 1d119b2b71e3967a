package com.lanteza.wms.media.webm;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;

public class WebMUtils
{
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo info, int trackIndex, int headerSize)
	{
		ByteArrayOutputStream video = new ByteArrayOutputStream();
		element(video, 0xB0, uint(info.getVideoWidth()));
		element(video, 0xBA, uint(info.getVideoHeight()));
		element(video, 0x54B0, uint(info.getDisplayWidth()));
		element(video, 0x54BA, uint(info.getDisplayHeight()));
		return track(trackIndex, 1, info.getCodecId() == 8 ? "V_VP8" : "V_UNKNOWN", info.getCodecConfig(), 0xE0, video.toByteArray(), headerSize);
	}

	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio info, int trackIndex, int headerSize)
	{
		ByteArrayOutputStream audio = new ByteArrayOutputStream();
		long frequency = Double.doubleToLongBits(info.getAudioSampleFrequency());
		byte[] f = new byte[8];
		for (int i = 0; i < 8; i++)
			f[i] = (byte)(frequency >> (56 - 8 * i));
		element(audio, 0xB5, f);
		element(audio, 0x9F, uint(info.getAudioChannels()));
		return track(trackIndex, 2, info.getCodecId() == 9 ? "A_VORBIS" : "A_UNKNOWN", info.getCodecConfig(), 0xE1, audio.toByteArray(), headerSize);
	}

	private static byte[] track(int trackIndex, int trackType, String codecId, byte[] codecPrivate, int settingsId, byte[] settings, int headerSize)
	{
		ByteArrayOutputStream entry = new ByteArrayOutputStream();
		element(entry, 0xD7, uint(trackIndex + 1));
		element(entry, 0x73C5, uint(trackIndex + 1));
		element(entry, 0x83, uint(trackType));
		element(entry, 0x86, codecId.getBytes());
		if (codecPrivate != null)
			element(entry, 0x63A2, codecPrivate);
		element(entry, settingsId, settings);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[headerSize], 0, headerSize);
		element(out, 0xAE, entry.toByteArray());
		return out.toByteArray();
	}

	private static byte[] uint(long value)
	{
		int len = 1;
		while (len < 8 && (value >> (8 * len)) != 0)
			len++;
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++)
			b[i] = (byte)(value >> (8 * (len - 1 - i)));
		return b;
	}

	// element id (its own length marker included), size as an 8-byte EBML number, data
	private static void element(ByteArrayOutputStream out, int id, byte[] data)
	{
		if (id > 0xFFFF)
			out.write(id >> 16);
		if (id > 0xFF)
			out.write(id >> 8);
		out.write(id);
		out.write(0x01);
		long size = data.length;
		for (int i = 6; i >= 0; i--)
			out.write((int)(size >> (8 * i)));
		out.write(data, 0, data.length);
	}
}
