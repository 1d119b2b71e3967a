package com.lanteza.wms.http;

/** An HTTP request as the HTTP streamers and providers see it. */
public interface IHTTPRequest
{
	public String getHeader(String name);

	public String getRemoteAddr();

	public long getContentLength();

	public String getQueryString();
}
