/*
 * Turns the first metadata entry of a media reader into a single-line Base64 string. The whole
 * backing array of that ByteBuffer is encoded, whatever its position or limit. An empty list
 * yields null. Any exception, including one from a null list or a non-ByteBuffer entry, is logged
 * and also yields null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String metadataStr = null;
		List<?> metadata = mediaReader.getMetadata();
		
		try
		{
			if (metadata.size() > 0)
			{
				metadataStr = Base64.encodeBytes(((ByteBuffer)metadata.get(0)).array(), Base64.DONT_BREAK_LINES);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.insert("", 5 * 7)+e.toString());
		}
		
		return metadataStr;
	}
	
}
