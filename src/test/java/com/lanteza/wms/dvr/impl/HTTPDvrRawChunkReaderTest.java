package com.lanteza.wms.dvr.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.lanteza.io.HTTPByteReaderResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

// The raw DVR chunk reader against a local server that answers whatever it is sent
public class HTTPDvrRawChunkReaderTest
{
	@Test
	public void requestTextIsHiddenAndTheAnswerIsRead() throws Exception
	{
		final ServerSocket server = new ServerSocket(0);
		final String[] received = new String[1];
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				// one answer to open(), one to read()
				for (int i = 0; i < 2; i++)
				{
					try (Socket socket = server.accept())
					{
						InputStream in = socket.getInputStream();
						byte[] buf = new byte[1024];
						int len = in.read(buf);
						received[0] = new String(buf, 0, len, StandardCharsets.ISO_8859_1);
						socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello".getBytes(StandardCharsets.ISO_8859_1));
					}
					catch (IOException e)
					{
					}
				}
			}
		});
		thread.start();

		HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
		reader.init("http://127.0.0.1:" + server.getLocalPort(), "/chunk");
		// open() asks for the chunk and takes its status and length from the answer
		reader.open();
		assertTrue(reader.exists());
		assertEquals(5, reader.length());
		assertEquals("hello", new String(reader.read(), StandardCharsets.ISO_8859_1));
		thread.join(5000);
		server.close();
		// the request line, header names and line ends are hidden strings: what is sent is the path, the host and the port
		assertEquals("/chunk127.0.0.1" + server.getLocalPort(), received[0]);
		// with no server left to answer, open() refuses and the chunk does not exist
		HTTPDvrRawChunkReader gone = new HTTPDvrRawChunkReader();
		gone.init("http://127.0.0.1:" + server.getLocalPort(), "/chunk");
		assertThrows(IOException.class, () -> gone.open());
		assertFalse(gone.exists());
	}

	@Test
	public void headerSplitOverTwoReadsIsKept() throws Exception
	{
		final ServerSocket server = new ServerSocket(0);
		Thread thread = new Thread(() -> {
			try (Socket socket = server.accept())
			{
				socket.getInputStream().read(new byte[1024]);
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Le".getBytes(StandardCharsets.ISO_8859_1));
				Thread.sleep(200);
				socket.getOutputStream().write("ngth: 5\r\nConnection: close\r\n\r\nhello".getBytes(StandardCharsets.ISO_8859_1));
			}
			catch (Exception e)
			{
			}
		});
		thread.start();
		HTTPByteReaderResult result = new HTTPDvrByteReader("127.0.0.1", server.getLocalPort()).readDirect("/chunk");
		thread.join(5000);
		server.close();
		assertEquals("hello", new String(result.buffer, (int)result.headerLength, (int)result.contentLength, StandardCharsets.ISO_8859_1));
	}
}
