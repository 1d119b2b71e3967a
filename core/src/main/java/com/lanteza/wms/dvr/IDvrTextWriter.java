package com.lanteza.wms.dvr;

import java.io.IOException;

public interface IDvrTextWriter
{
	public void init(String path);

	public void setAppend(boolean append);

	public void open() throws IOException;

	public void write(String text) throws IOException;

	public void close() throws IOException;
}
