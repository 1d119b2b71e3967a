/*
 * A media reader that fills an index item's entries and writes one entry's data into a chunk;
 * HTTPStreamerSanJoseIndexItem keeps only readers of this type.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderSanJose extends IMediaReader
{
	public final static String MEDIAREADER_POSTFIX = "sanjose";
	public void indexFile(HTTPStreamerSanJoseIndexItem index);
	public void fillChunk(HTTPStreamerSanJoseIndexItem index, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk);
}
