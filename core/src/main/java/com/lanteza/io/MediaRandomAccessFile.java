package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * Random-access media file the writers open; the mode is handed to java.io.RandomAccessFile as given.
 */
public class MediaRandomAccessFile extends RandomAccessFile
{
	public MediaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}
}
