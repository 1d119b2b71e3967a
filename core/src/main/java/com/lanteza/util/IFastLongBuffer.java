/*
 * Read access to a table of long fields by row and column, with its row count and a search.
 */
package com.lanteza.util;

public interface IFastLongBuffer
{
	public long get(int row, int col);

	public int getCount();

	/**
	 * Row of the last entry whose first field is at most value (the table is sorted on it), or -1.
	 */
	public int search(long value);
}
