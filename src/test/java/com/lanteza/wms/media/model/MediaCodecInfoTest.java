/*
 * Round-trips video and audio codec info through serialize and deserialize at a buffer offset,
 * compares the copies with equals, and checks the codecs strings each builds.
 */
package com.lanteza.wms.media.model;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class MediaCodecInfoTest
{
	@Test
	public void serializesForStoresAndRepeatersAndNamesCodecs()
	{
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setCodecId(7);
		video.setVideoProfile(100);
		video.setVideoLevel(31);
		video.setVideoWidth(1280);
		video.setVideoHeight(720);
		video.setFrameRate(29.97);
		video.setCodecConfig(new byte[] {1, 100, 0x40, 31, (byte)0xff});
		// The three hex bytes come from config bytes 1 to 3: 100 = 0x64, 0x40, and 31 = 0x1f.
		assertEquals("avc1.64401f", video.toCodecsStr());

		// Three leading bytes make serialize honour its offset; it returns the number of bytes
		// written, which must equal getSerializeSize.
		byte[] buffer = new byte[3 + video.getSerializeSize()];
		assertEquals(video.getSerializeSize(), video.serialize(buffer, 3));
		MediaCodecInfoVideo videoCopy = new MediaCodecInfoVideo();
		videoCopy.deserialize(buffer, 3, video.getSerializeSize());
		assertEquals(video, videoCopy);
		assertEquals(29.97, videoCopy.getFrameRate());

		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setCodecId(10);
		audio.setAudioObjectType(2);
		audio.setAudioChannels(2);
		audio.setAudioSampleFrequency(44100);
		// The suffix 2 is the audio object type.
		assertEquals("mp4a.40.2", audio.toCodecsStr());
		buffer = new byte[audio.getSerializeSize()];
		audio.serialize(buffer, 0);
		MediaCodecInfoAudio audioCopy = new MediaCodecInfoAudio();
		audioCopy.deserialize(buffer, 0, buffer.length);
		assertEquals(audio, audioCopy);
		// A codec config that was never set stays null after the round trip.
		assertNull(audioCopy.getCodecConfig());
	}
}
