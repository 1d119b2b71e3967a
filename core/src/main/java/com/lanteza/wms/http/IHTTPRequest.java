package com.lanteza.wms.http;

/**
 * Minimal read access to an HTTP request: one header by name, the client address, the body length
 * and the query string.
 */
public interface IHTTPRequest
{
	public String getHeader(String name);

	public String getRemoteAddr();

	public long getContentLength();

	public String getQueryString();
}
