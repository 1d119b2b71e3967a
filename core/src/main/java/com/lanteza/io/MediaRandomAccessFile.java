/*
 * RandomAccessFile subtype with no behaviour of its own; the constructor passes file and mode to
 * the parent.
 */
package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class MediaRandomAccessFile extends RandomAccessFile
{
	public MediaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}
}
