/*
 * Collects an HTTP response in memory: a status code, ordered headers and a body stream. It
 * renders the status line and headers, which HTTPListener writes ahead of the body. The answered
 * flag lets the listener's tick tell whether a streamer put anything into the response.
 */
package com.lanteza.wms.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class RtmpResponseMessage
{
	/**
	 * 200 unless setResponseCode changes it.
	 */
	private int responseCode = 200;
	private boolean answered = false;
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private ByteArrayOutputStream body = new ByteArrayOutputStream();

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		this.answered = true;
	}

	public void setHeader(String name, String value)
	{
		// Names are kept exactly as given, so "content-type" and "Content-Type" become two
		// separate header lines.
		headers.put(name, value);
		answered = true;
	}

	public ByteArrayOutputStream getBody()
	{
		// Merely taking the body stream counts as answering, even if nothing is then written to
		// it.
		answered = true;
		return body;
	}

	/** True once a code, a header or the body was set. */
	public boolean isAnswered()
	{
		return answered;
	}

	/** The status line and headers as they go on the wire (with Content-Length). */
	public byte[] getHeaderBytes()
	{
		StringBuilder buf = new StringBuilder();
		// The status line always says HTTP/1.1, whatever protocol the request named.
		buf.append("HTTP/1.1 ").append(responseCode).append(' ').append(reasonPhrase(responseCode)).append("\r\n");
		for (Map.Entry<String, String> header : headers.entrySet())
		{
			// a header without a name can't go on the wire
			if (header.getKey().length() > 0 && !header.getKey().equalsIgnoreCase("Content-Length"))
				buf.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
		}
		// Content-Length always comes from the actual body size and replaces any value set by
		// hand: a 12-byte body gives "Content-Length: 12".
		buf.append("Content-Length: ").append(body.size()).append("\r\n\r\n");
		return buf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	public static String reasonPhrase(int code)
	{
		switch (code)
		{
		case 200: return "OK";
		case 206: return "Partial Content";
		case 302: return "Found";
		case 401: return "Unauthorized";
		case 400: return "Bad Request";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 416: return "Requested Range Not Satisfiable";
		case 500: return "Internal Server Error";
		// Codes not listed get a generic phrase: 304 renders as "HTTP/1.1 304 Status".
		default: return "Status";
		}
	}
}
