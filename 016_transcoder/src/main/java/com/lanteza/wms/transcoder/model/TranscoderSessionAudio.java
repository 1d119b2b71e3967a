/*
 * Audio decode session built on the base decode bookkeeping. The shared lock guards the codec
 * info, the decoder's channel count and sample rate, and the encode sessions, which are kept by
 * name in insertion order. Adding an encode session under a name already present replaces the
 * earlier session but keeps its original position.
 */
package com.lanteza.wms.transcoder.model;

import java.util.LinkedHashMap;
import java.util.Map;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

public class TranscoderSessionAudio extends TranscoderSessionDecodeBase
{
	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;
	private Map<String, TranscoderSessionAudioEncode> encodes = new LinkedHashMap<String, TranscoderSessionAudioEncode>();

	protected void freeEncoderFrame()
	{
		// Audio has no separate ring of encoder buffers. So when the last encoder finishes a
		// frame, the decoder slot itself is freed, and getDecoderNextFrame can hand out a slot
		// again. This runs from markEncoderFrameDone, which already holds the lock.
		decoderCurrentFrame++;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			this.decoderChannels = channels;
			this.decoderSampleRate = sampleRate;
		}
	}

	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode();
			encodes.put(name, encode);
			return encode;
		}
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}
}
