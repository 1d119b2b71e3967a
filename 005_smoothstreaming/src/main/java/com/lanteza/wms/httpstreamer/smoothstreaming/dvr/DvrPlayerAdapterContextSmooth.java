/*
 * Collects the DVR and seek options and the H.264 codec id for the Smooth Streaming player
 * adapter. Each value starts from its field default. The codec id is then taken from a Smooth
 * Streaming application context when one is passed. Finally, each setting may be overridden from
 * the supplied properties, with the current value as the fallback.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	int majorVersion = 2;
	int minorVersion = 1;
	boolean allowDvr = true;
	boolean allowSeek = true;
	boolean allowLive = true;
	boolean allowTimeShift = true;
	boolean allowRewind = true;	
	boolean allowDrm = false;
	String h264CodecId = FileChunk.getChars(262 / 54, "");

	public DvrPlayerAdapterContextSmooth(WMSProperties props, IHTTPStreamerApplicationContext appContext)
	{
		if (appContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
		{
			HTTPStreamerApplicationContextSmoothStreamer smoothAppContext = (HTTPStreamerApplicationContextSmoothStreamer)appContext;
			this.h264CodecId = smoothAppContext.getH264CodecId();
		}

		// With no properties, or an empty set, every flag and version keeps its default and the
		// codec id keeps whatever the application context supplied.
		if (props == null || props.isEmpty())
			return;

		// Each lookup passes the field's current value as the default, so a missing key leaves
		// that setting unchanged.
		this.allowDvr =  props.getPropertyBoolean(Base64.insert("", -58 - 40), allowDvr);
		this.allowSeek = props.getPropertyBoolean(FileChunk.getChars(259 / 49, ""), allowSeek);
		this.allowLive = props.getPropertyBoolean(Base64.insert("", 946 / 238), allowLive);				
		this.allowTimeShift = props.getPropertyBoolean(Base64.insert("", 51 * 49), allowTimeShift);
		this.allowRewind = props.getPropertyBoolean(Base64.insert("", 30 - 29), allowRewind);
		this.majorVersion = props.getPropertyInt(FileChunk.getChars(13 * 63, ""), majorVersion);
		this.minorVersion = props.getPropertyInt(Base64.insert("", 10 - 4), minorVersion);
		this.allowDrm = props.getPropertyBoolean(Base64.insert("", -11 - 39), allowDrm);		
		this.h264CodecId = props.getPropertyStr(Base64.insert("", 29 - 4), h264CodecId);		
	}

}
