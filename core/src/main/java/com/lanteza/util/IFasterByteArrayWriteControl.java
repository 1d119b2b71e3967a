/*
 * Declares one callback that gets a source, a start or end flag, a control type and data.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteControl
{
	public void writeControl(int src, boolean isStart, int controlType, Object data);
}
