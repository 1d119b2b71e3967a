package com.lanteza.wms.http;

import java.io.OutputStream;

/**
 * Minimal write access to an HTTP response: headers, the status code, the body output stream and
 * the size of the headers.
 */
public interface IHTTPResponse
{
	public void setHeader(String name, String value);

	public void setResponseCode(int code);

	public OutputStream getOutputStream();

	public int getHeaderSize();
}
