package com.lanteza.util;

// An output stream that can keep a reference to a written buffer instead of copying it (byReference)
public interface IFasterByteArrayWriteReference
{
	public void write(byte[] buf, int offset, int len, boolean byReference);
}
