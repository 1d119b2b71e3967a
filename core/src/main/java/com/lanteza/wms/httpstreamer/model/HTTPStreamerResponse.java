/*
 * Wraps a server RtmpResponseMessage as an IHTTPResponse, so HTTP streaming code can set headers,
 * status and body on it. Every call forwards to the wrapped message, which must not be null.
 */
package com.lanteza.wms.httpstreamer.model;

import java.io.OutputStream;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

public class HTTPStreamerResponse implements IHTTPResponse
{
	private RtmpResponseMessage response;

	public HTTPStreamerResponse(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void setHeader(String name, String value)
	{
		response.setHeader(name, value);
	}

	public void setResponseCode(int code)
	{
		response.setResponseCode(code);
	}

	public OutputStream getOutputStream()
	{
		return response.getBody();
	}

	/**
	 * Reads the length of the header byte array the message returns when called, so it reflects
	 * the headers set up to that point.
	 */
	public int getHeaderSize()
	{
		return response.getHeaderBytes().length;
	}
}
