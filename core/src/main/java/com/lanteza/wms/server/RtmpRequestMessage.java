/*
 * Carries one request through the HTTP listener and its streamers. The type separates a parsed
 * HTTP request from a tick. The method, URI, protocol, headers, remote address and body are set by
 * the parser after construction.
 */
package com.lanteza.wms.server;

import java.util.LinkedHashMap;
import java.util.Map;

import com.lanteza.wms.vhost.IVHost;

public class RtmpRequestMessage
{
	public static final int TYPE_HTTPREQUEST = 1;
	public static final int TYPE_TICK = 3;

	private int type;
	/**
	 * Wall-clock milliseconds at construction, from System.currentTimeMillis.
	 */
	private long createTime = System.currentTimeMillis();
	private IVHost vhost;
	private String method;
	private String path;
	private String protocol;
	private String remoteAddr;
	/**
	 * Keeps headers in insertion order, under lower-cased names.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	/**
	 * Starts empty, so a request with no body, such as a tick, returns a zero-length array rather
	 * than null.
	 */
	private byte[] body = new byte[0];

	public RtmpRequestMessage(int type, IVHost vhost)
	{
		this.type = type;
		this.vhost = vhost;
	}

	public int getType()
	{
		return type;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	/** The request URI as sent, query string included. */
	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	public String getRemoteAddr()
	{
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr)
	{
		this.remoteAddr = remoteAddr;
	}

	/** Header names are case-insensitive: they are kept lower-cased. */
	public String getHeader(String name)
	{
		// Example: after setHeader("Content-Type", v), getHeader("content-type") returns v. A null
		// name throws NullPointerException.
		return headers.get(name.toLowerCase());
	}

	public void setHeader(String name, String value)
	{
		headers.put(name.toLowerCase(), value);
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}
}
