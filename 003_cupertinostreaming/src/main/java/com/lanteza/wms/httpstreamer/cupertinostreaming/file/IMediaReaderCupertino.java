/*
 * Media reader for Cupertino files that first indexes a file into chunks and then fills one chunk
 * at a time, optionally with audio only, with ID3 frames given for the chunk's start and end.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderCupertino extends IMediaReader
{
	/**
	 * Fills the given index in place and returns nothing.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex index);

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter);

	public boolean isOnChunkStartResetCounter();

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter);
}
