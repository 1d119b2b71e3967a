/*
 * A byte range given as an array, an offset and a length.
 */
package com.lanteza.util;

public interface IPacketFragment
{
	public byte[] getBuffer();

	public int getOffset();

	public int getLen();
}
