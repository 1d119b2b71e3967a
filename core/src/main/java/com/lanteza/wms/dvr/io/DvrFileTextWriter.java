/*
 * Text writer over a local file: init sets the path, setAppend and setCharset change the defaults
 * (append, UTF-8), open creates the stream, and write and close use it, so open must come before
 * write.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.dvr.IDvrTextWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class DvrFileTextWriter implements IDvrTextWriter
{
	private String path = null;
	private boolean append = true;
	private Charset charset = StandardCharsets.UTF_8;
	private Writer writer = null;

	public void init(String path)
	{
		this.path = path;
	}

	public void setCharset(Charset charset)
	{
		this.charset = charset;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void open() throws IOException
	{
		// With append false, opening empties an existing file.
		writer = new OutputStreamWriter(new FileOutputStream(path, append), charset);
	}

	public void write(String text) throws IOException
	{
		writer.write(text);
	}

	public void close() throws IOException
	{
		if (writer != null)
			writer.close();
		// Clearing the writer lets close run twice and open be called again.
		writer = null;
	}
}
