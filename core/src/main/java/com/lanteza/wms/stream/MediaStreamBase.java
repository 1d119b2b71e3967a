/*
 * Keeps one static map from string keys to objects, shared JVM-wide.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	public static final Map<String, Object> sinfo = new HashMap<String, Object>();
}
