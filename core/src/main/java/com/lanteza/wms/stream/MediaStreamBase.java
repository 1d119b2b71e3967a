package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

// The server's licence information, read by the parts' licence checks. No licence is installed: it stays empty.
public class MediaStreamBase
{
	public static final Map<String, Object> sinfo = new HashMap<String, Object>();
}
