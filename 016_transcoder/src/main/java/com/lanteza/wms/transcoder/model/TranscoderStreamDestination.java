/*
 * Describes one output of a stream: its name, an optional output stream name, optional audio and
 * video tracks, a data track created at construction, per-destination properties and an enable
 * flag. The audio and video tracks stay null until addAudio or addVideo is called, and every
 * passthrough or disable query answers false for a missing track. getStreamName falls back to a
 * fixed prefix followed by the destination name when no stream name is set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enabled = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	/**
	 * Handed out through getLock so callers can serialize work on this destination; the class
	 * itself never synchronizes on it.
	 */
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	public boolean isVideoPassThru()
	{
		// True only when the codec equals the passthrough sentinel. A missing video track gives
		// false, so false here does not mean the video is encoded.
		return video == null ? false : (video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}

	public boolean isVideoDisable()
	{
		return video == null ? false : (video.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	public boolean isAudioPassThru()
	{
		return audio == null ? false : (audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}

	public boolean isAudioDisable()
	{
		return audio == null ? false : (audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	/**
	 * Answers true whatever the data track holds.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}

	/**
	 * Creates the track only once; later calls return the same instance, so settings made on it
	 * are kept. After setAudio(null), the next call builds a fresh track.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}

	/**
	 * The data track is created with the object, so this builds a new one only after
	 * setData(null).
	 */
	public TranscoderStreamDestinationData addData()
	{
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Resolves the name through getStreamName(), then replaces every occurrence of a fixed token
	 * with placeholderValue. String.replace matches literally, not as a regex.
	 */
	public String getStreamName(String placeholderValue)
	{
		String v = getStreamName();
		if(v==null)
			v = FileChunk.getChars(85 + 100, "") + name;
		return v.replace(FileChunk.getChars(1377 / 234, ""), placeholderValue);
	}

	/**
	 * Returns the configured name when one is set. Otherwise the result is a fixed prefix plus the
	 * destination name; for a destination named "360p", it is that prefix followed by "360p".
	 */
	public String getStreamName()
	{
		if (streamName == null)
			return  FileChunk.getChars(27 * 3, "") + name;
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	/**
	 * Prints the raw streamName field, so an unset name shows as null rather than as the fallback.
	 * A missing audio or video track prints a fixed marker.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(225 / 73, ""));
		sb.append(FileChunk.getChars(6 - 48, "") + name + Base64.insert("", 61 - 24));
		sb.append(Base64.insert("", 1185 / 201) + streamName + FileChunk.getChars(43 * 59, ""));
		sb.append(FileChunk.getChars(19 * 3, "") + (audio==null?FileChunk.getChars(124 - 60, ""):audio.toString()) + FileChunk.getChars(75 + 9, ""));
		sb.append(FileChunk.getChars(27 * 9, "") + (video==null?FileChunk.getChars(56 - -24, ""):video.toString()) +Base64.insert("", 37 * 3));
		sb.append(FileChunk.getChars(61 + 40, "") + (data==null?Base64.insert("", -38 - -9):data.toString()));

		sb.append("");
		return sb.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Defaults to true.
	 */
	public boolean isEnable() {
		return enabled;
	}

	public void setEnable(boolean enabled) {
		this.enabled = enabled;
	}
	
	
}
