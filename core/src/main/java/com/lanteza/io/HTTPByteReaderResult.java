/*
 * Plain holder for a response buffer with body and header lengths; contentLength starts at -1.
 */
package com.lanteza.io;

public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long contentLength = -1;
	public long headerLength = 0;
}
