package com.lanteza.util;

/**
 * A table of fixed-size rows of int fields (a sample table of an MP4 file).
 */
public interface IFastIntBuffer
{
	public int get(int row, int col);

	public int getCount();
}
