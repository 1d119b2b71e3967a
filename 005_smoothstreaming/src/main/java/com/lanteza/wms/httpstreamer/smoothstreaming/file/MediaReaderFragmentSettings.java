/*
 * Gives a media reader a group of fragment settings through default methods. Each getter or setter
 * reads or writes one field of the Settings object returned by fragmentSettings. An implementer
 * supplies only fragmentSettings, and it must return the same instance on every call, or values
 * written by the setters are lost.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface MediaReaderFragmentSettings extends IMediaReaderSmoothStreamer
{
	/**
	 * The fields are package-private. Outside the package they are reached only through the
	 * default methods. Defaults are major version 2, minor version 1, video and audio off, and no
	 * session.
	 */
	public static class Settings
	{
		int majorVersion = 2;
		int minorVersion = 1;
		boolean video = false;
		boolean audio = false;
		IHTTPStreamerSession httpStreamerSession = null;
	}

	/**
	 * Must return one stable instance. Both readers in this package return a final field.
	 */
	public Settings fragmentSettings();

	public default int getSmoothStreamingMediaMajorVersion()
	{
		return fragmentSettings().majorVersion;
	}

	public default void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion)
	{
		fragmentSettings().majorVersion = smoothStreamingMediaMajorVersion;
	}

	public default int getSmoothStreamingMediaMinorVersion()
	{
		return fragmentSettings().minorVersion;
	}

	public default void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion)
	{
		fragmentSettings().minorVersion = smoothStreamingMediaMinorVersion;
	}

	public default boolean isSmoothVideo()
	{
		return fragmentSettings().video;
	}

	public default void setSmoothVideo(boolean smoothVideo)
	{
		fragmentSettings().video = smoothVideo;
	}

	public default boolean isSmoothAudio()
	{
		return fragmentSettings().audio;
	}

	public default void setSmoothAudio(boolean smoothAudio)
	{
		fragmentSettings().audio = smoothAudio;
	}

	public default IHTTPStreamerSession getHttpStreamerSession()
	{
		return fragmentSettings().httpStreamerSession;
	}

	public default void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		fragmentSettings().httpStreamerSession = httpStreamerSession;
	}
}
