package com.lanteza.wms.stream;

/**
 * A stream whose timecode base can be reset (a new publish starts from zero again).
 */
public interface IMediaStreamTimecodeControl
{
	public void resetTimecodes();
}
