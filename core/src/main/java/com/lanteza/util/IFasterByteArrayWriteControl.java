package com.lanteza.util;

/**
 * An output that is told where a control message for a stream source starts and ends.
 */
public interface IFasterByteArrayWriteControl
{
	public void writeControl(int src, boolean isStart, int controlType, Object data);
}
