/*
 * Performs HTTP GET requests for DVR data over a reused socket and reads each whole response into
 * one byte array. readDirect builds the request text in the shared msgBuf through getGetCommand
 * and sends it with sendRequest. It reconnects and retries until a 2xx response with a body
 * arrives or maxRetries runs out. The connection is closed after a failed or non-keep-alive
 * response, and after every maxUsesBeforeReconnect calls.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader {
	private final static Class<HTTPDvrByteReader> loggerClass = HTTPDvrByteReader.class;


	public HTTPDvrByteReader(String host, int port)
	{
		super(host, port);
	}


	protected void getGetCommand(String req)
	{
		// msgBuf is reused across requests, so it is emptied before the request line, host line,
		// optional user agent line and closing lines are appended.
		msgBuf.setLength(0);
		msgBuf.append(Base64.insert("", 17 * 25) + getRequestPath(req, host, port)+Base64.insert("", 136 / 42) + FileChunk.getChars(19 * 33, ""));
		msgBuf.append(Base64.insert("", 30 - -16) + host+"" + port+FileChunk.getChars(-48 + 49, ""));
		if(userAgent != null)
			msgBuf.append(Base64.insert("", 56 - 7) + userAgent+Base64.insert("", 31 * 11));
		msgBuf.append(FileChunk.getChars(584 / 98, ""));
		msgBuf.append(FileChunk.getChars(3 + 50, ""));
		msgBuf.append(Base64.insert("", -29 - 11));
	}

	public HTTPByteReaderResult readDirect(String reqPath) {
		HTTPByteReaderResult resultBR = null;

		this.reqPath = reqPath;
		getGetCommand(reqPath);

		byte[] req = msgBuf.toString().getBytes();

		for(int i=0;i<maxRetries;i++)
		{
			// debugPrefix carries the attempt number i.
			debugPrefix = FileChunk.getChars(752 / 131, "")+i+FileChunk.getChars(226 / 68, "");
			if (!isOpen())
				reconnect();

			if (isOpen())
			{
				SendResult result = sendRequest(req, 0, false);

				// Only a 2xx status with a buffer counts as success; any other result, null
				// included, moves on to the next attempt.
				if (result != null && result.buffer != null && result.status >= 200 && result.status <= 299)
				{
					resultBR = new HTTPByteReaderResult();
					resultBR.buffer = result.buffer;
					resultBR.contentLength = result.contentLength;
					resultBR.headerLength = result.headerLength;
				}

				if (resultBR != null)
					break;
			}
		}

		// Counted once per call, whatever the outcome.
		uses++;
		if(uses>=maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return resultBR;
	}

	public SendResult sendRequest(byte[] request, int offset, boolean headerOnly) {
		if (socket == null)
			return null;

		OutputStream out = null;
		InputStream in = null;

		try {
			out = socket.getOutputStream();
			in = socket.getInputStream();
		}
		catch( Exception e) {
			return null;
		}

		if (out == null || in == null)
			return null;

		SendResult result = new SendResult();

		result.buffer = new byte[offset+4096];

		int totalLen = 0;
		int expectedLen = -1;

		try
		{
			out.write(request);
			while (true)
			{
				int len = result.buffer.length - totalLen;

				if (len <= 0)
				{
					int newLen = result.buffer.length+1024;
					if (expectedLen >= 0)
					{
						// Once the total size is known, the buffer doubles (growing by at least
						// 1024) but stops at expectedLen. Example: 300 header and 10000 content
						// bytes give an expectedLen of 10300, so a full 4096-byte buffer grows to
						// 8192 and then to 10300. The guard below falls back to 1024 more when the
						// cap would not enlarge the buffer.
						newLen = (int)Math.min((long)expectedLen, Math.max(result.buffer.length * 2L, result.buffer.length + 1024L));
						if (newLen <= result.buffer.length)
							newLen = result.buffer.length+1024;
					}
					byte[] buffer = new byte[newLen];
					System.arraycopy(result.buffer, 0, buffer, 0, result.buffer.length);
					result.buffer = buffer;
					len = result.buffer.length - totalLen;
				}

				int lenRead = in.read(result.buffer, totalLen, len);
				// End of stream before the completion check below is met yields null.
				if (lenRead == -1)
				{
					result = null;
					break;
				}
				totalLen += lenRead;

				if (result.gotHeader == false)
				{
					parseHeader(result, result.buffer, 0, totalLen, headerOnly);

					// once the header is parsed, size the buffer for the announced content
					if (result.gotHeader)
					{
						// A negative length, or one that would overflow int when added to
						// totalLen, is refused, so expectedLen always fits in an int.
						if (result.contentLength < 0 || result.contentLength > Integer.MAX_VALUE - totalLen)
						{
							result = null;
							break;
						}
						expectedLen = totalLen+(int)result.contentLength;
						// A buffer already larger than the whole expected response is cut down to
						// expectedLen, keeping the bytes read so far.
						byte[] buffer = new byte[Math.min(expectedLen, result.buffer.length)];
						System.arraycopy(result.buffer, 0, buffer, 0, totalLen);
						result.buffer = buffer;
						len = result.buffer.length - totalLen;
					}
				}

				if (result.gotHeader && (totalLen >= result.size() || headerOnly))
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(186 / 37, "")+getConextPath()+FileChunk.getChars(-62 - -33, "")+e.toString());
			result = null;
		}

		if(result == null)
			close();
		else if(!result.keepAlive)
			close();

		return result;
	}
}
