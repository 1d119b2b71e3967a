/*
 * Holds audio settings for one destination: the codec, implementation and bitrate come from the
 * base class, plus a free-form map of encoder parameters and a flag for logging them. init runs
 * the base init first, then reads the logging flag from the destination's properties, keeping the
 * current value as the default.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	/**
	 * A plain HashMap: a repeated name overwrites the earlier value, and the getter returns the
	 * live map rather than a copy.
	 */
	private Map<String,String> encodingParameters = new HashMap<String,String>();
	
	private boolean logEncodingParameters = false;

	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		
		// Reads the flag only after super.init has run; the current field value (false unless set)
		// is used when the property is absent.
		logEncodingParameters  = destination.getProperties().getPropertyBoolean(FileChunk.getChars(231 / 39, ""),logEncodingParameters);
	}

	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(FileChunk.getChars(32 - 27, ""));
		// When the codec is the passthrough sentinel, a fixed marker is printed in place of the
		// codec name; any other codec is named by FLVUtils.
		sb.append(Base64.insert("", 17 * 19) + (codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? FileChunk.getChars(584 / 124, "") : FLVUtils.audioCodecToString(codec)) + FileChunk.getChars(-45 + 66, ""));
		sb.append(Base64.insert("", 592 / 183) + implementation + Base64.insert("", 55 * 21));
		sb.append(Base64.insert("", 608 / 105) + bitrate + "");

		sb.append("");
		return sb.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

}
