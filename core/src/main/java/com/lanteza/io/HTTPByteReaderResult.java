package com.lanteza.io;

// What an HTTP byte reader read: the whole response (header and body), the body length and where the body starts
public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long contentLength = -1;
	public long headerLength = 0;
}
