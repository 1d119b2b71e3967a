/*
 * Builds one AMF message and writes it to a stream. createSeekMessage or createFunction starts the
 * body list, and addBody appends values to it. The setters fill in the header values. write
 * serialises the body and passes it, together with those header values, to
 * StreamUtils.directOutput.
 */
package com.lanteza.wms.response;

import java.io.OutputStream;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.util.StreamUtils;

public class ResponseFunction
{
	private AMFObj amfObj;
	private AMFDataList body = new AMFDataList();
	private int src = 0;
	/**
	 * The message type written in the header unless setType changes it.
	 */
	private int type = 18;
	private long timecode = 0;

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.amfObj = amfObj;
	}

	// a data message: the handler name, then the bodies
	public void createSeekMessage(String name)
	{
		// Replaces any body built earlier, so both create methods must be called before addBody.
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
	}

	// a command: the handler name, the transaction id and a null command object, then the bodies
	public void createFunction(String name, double transactionId)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(transactionId));
		// The cast selects the String constructor of AMFDataItem for the null value.
		body.add(new AMFDataItem((String)null));
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void addBody(AMFData data)
	{
		body.add(data);
	}

	public int write(OutputStream out, boolean absTimecode, int chunkSize)
	{
		byte[] data = body.serialize();
		// Header triple of type, body length and the timecode cut to its low 32 bits: a timecode
		// of 4294967301 becomes 5.
		int[] hdr = new int[] {type, data.length, (int)(timecode & 0xffffffffL)};
		// absTimecode, src and chunkSize pass to directOutput unchanged, and its return value is
		// returned as is.
		return StreamUtils.directOutput(data, hdr, absTimecode, src, out, amfObj, null, chunkSize);
	}
}
