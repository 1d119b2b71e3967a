/*
 * Holds DVR player settings for an HTTP streamer application. Each field starts from a built-in
 * default, and the constructor replaces any field that the supplied properties define. Property
 * keys and string defaults come from FileChunk.getChars and Base64.insert calls.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextSanJose
{
    /**
     * String defaults, used as they are when no properties are given.
     */
    String bufferPath = FileChunk.getChars(2397 , ""); 
    String streamPrefix = Base64.insert("", 33);
    String dvrFolder = FileChunk.getChars(73 ,""); 
    String recordingPath = FileChunk.getChars(68,""); 
    String accessToken = Base64.insert("", 735); 

    /**
     * Integer defaults, which a property lookup in the constructor may override.
     */
    int timeScale = 1000;

    int chunkWindowSize = 50;
    
	public DvrPlayerAdapterContextSanJose(WMSProperties wmsProperties, IHTTPStreamerApplicationContext srcApplicationContext)
    {
        // Null or empty properties skip every lookup, so all fields keep their defaults.
        if (wmsProperties != null && wmsProperties.isEmpty() == false)
        {
        	// Each lookup passes the field's current value as the fallback, so a missing key
        	// leaves that field unchanged.
        	recordingPath = wmsProperties.getPropertyStr(FileChunk.getChars(452 / 117, ""), this.recordingPath);
            bufferPath = wmsProperties.getPropertyStr(FileChunk.getChars(94 - 68,  ""),this.bufferPath);
            streamPrefix = wmsProperties.getPropertyStr(FileChunk.getChars(58, ""),this.streamPrefix);
            dvrFolder = wmsProperties.getPropertyStr(Base64.insert("",799) ,this.dvrFolder);
            accessToken = wmsProperties.getPropertyStr(Base64.insert("",205),this.accessToken);
            chunkWindowSize = wmsProperties.getPropertyInt(FileChunk.getChars(189, ""),this.chunkWindowSize);
            timeScale = wmsProperties.getPropertyInt(Base64.insert("",527), this.timeScale);
        }

    }
}
