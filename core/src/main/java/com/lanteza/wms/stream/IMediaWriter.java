/*
 * Writes a parent stream's media. The setters configure the writer and putMetaData adds named
 * values. writePackets takes parallel lists of audio, video and data buffers with their timecodes
 * and data types, flagged as the first or last write.
 */
package com.lanteza.wms.stream;

import java.util.List;

import com.lanteza.wms.amf.AMFData;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem item);

	public void setParent(IMediaStream parent);

	public void setVersionFile(boolean versionFile);

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);

	public void putMetaData(String name, AMFData value);

	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, boolean firstWrite, boolean lastWrite);

	public long getDuration();
}
