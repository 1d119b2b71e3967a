package com.lanteza.wms.rtsp;

import java.util.LinkedHashMap;
import java.util.Map;

/** An RTSP response: status code and headers (the parts use the class as a logger name). */
public class RTSPResponseMessage
{
	private int responseCode = 200;
	private Map<String, String> headers = new LinkedHashMap<String, String>();

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}
}
