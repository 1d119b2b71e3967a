/*
 * Adapts an RtmpRequestMessage to IHTTPRequest. It passes headers and the client address through,
 * takes the content length from the body array and takes the query string from the path. The Range
 * header is parsed once, at construction.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

public class HTTPStreamerRequest implements IHTTPRequest
{
	private RtmpRequestMessage request;
	private HTTPStreamerByteRange byteRange = null;

	public HTTPStreamerRequest(RtmpRequestMessage request)
	{
		this.request = request;
		String range = request.getHeader("Range");
		// No Range header, or one that does not parse, leaves the byte range null.
		if (range != null)
			byteRange = HTTPStreamerByteRange.parse(range);
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return request;
	}

	public String getHeader(String name)
	{
		return request.getHeader(name);
	}

	public String getRemoteAddr()
	{
		return request.getRemoteAddr();
	}

	public long getContentLength()
	{
		// Uses the body's real length, not a Content-Length header.
		return request.getBody().length;
	}

	public String getQueryString()
	{
		String path = request.getPath();
		// "/live/s1/playlist.m3u8?sessionid=abc" gives "sessionid=abc"; a null path or one without
		// '?' gives null, and a trailing '?' gives an empty string.
		int pos = path == null ? -1 : path.indexOf('?');
		return pos < 0 ? null : path.substring(pos + 1);
	}

	/** The request's Range header (one range), or null. */
	public HTTPStreamerByteRange getByteRange()
	{
		return byteRange;
	}
}
