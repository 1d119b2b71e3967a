/*
 * Read access to a table of int fields by row and column, with its row count.
 */
package com.lanteza.util;

public interface IFastIntBuffer
{
	public int get(int row, int col);

	public int getCount();
}
