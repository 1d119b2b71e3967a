/*
 * Specifies a media file reader. It is given an item and properties, initialised with its
 * application instance, stream and location, and opened by base path and name. It is then
 * positioned with seek, rewind or a saved stream position and asked to write packets. Every write
 * method takes the same cursor, write control, results and counters parameters and returns an int.
 */
package com.lanteza.wms.stream;

import java.io.OutputStream;
import java.util.List;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

public interface IMediaReader
{
	public void setMediaReaderItem(MediaReaderItem item);

	public void setProperties(WMSProperties properties);

	public void init(IApplicationInstance appInstance, IMediaStream stream, String readerType, String basePath, String name);

	public void open(String basePath, String name);

	public boolean isOpen();

	public void close();

	public long getDuration();

	public long getLength();

	public String getPath();

	public String getMediaExtension();

	public List getMetadata();

	public PlaylistSeekResult seek(long timecode, int mode);

	public void rewind();

	/**
	 * The position object returned here is of the same type that setStreamPosition accepts, and
	 * IMediaReaderStreamPosition reports through isValid whether it is valid.
	 */
	public IMediaReaderStreamPosition getStreamPosition();

	public void setStreamPosition(IMediaReaderStreamPosition position);

	public void startPlayback();

	/**
	 * This overload writes to an output stream, with separate AMF objects for audio, video and
	 * data; unlike the list overload it also takes the stream and playReset.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] counters, FastPlaySettings fastPlaySettings, boolean playReset);

	// the packets up to the write control's maximum timecode, into a list (a file published as a live stream)
	public int writePackets(List<com.lanteza.wms.amf.AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] counters, FastPlaySettings fastPlaySettings);

	/**
	 * Takes exactly the same parameters as the stream-writing writePackets.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] counters, FastPlaySettings fastPlaySettings, boolean playReset);

	/**
	 * The timecode here is an int, while seek takes a long.
	 */
	public int sendZeroLengthPacket(int type, int timecode, boolean forceHeader, IMediaStream stream, OutputStream out, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults results, long[] counters, boolean playReset);
}
