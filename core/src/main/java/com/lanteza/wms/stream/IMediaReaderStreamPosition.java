package com.lanteza.wms.stream;

// A reader's position in its media file, as a seek finds it and setStreamPosition takes it back.
public interface IMediaReaderStreamPosition
{
	public boolean isValid();
}
