/*
 * Starts the full server from a conf folder written into a temporary home. It checks that a listed
 * application exists and that the HTTP listener answers an unknown path with 404, then stops the
 * server. writeConf and confLines are public so other tests build their folders the same way.
 */
package com.lanteza.wms.bootstrap;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BootstrapTest
{
	@TempDir
	Path home;

	/** Writes a conf folder under the temporary home: the given settings on a free port. */
	public static File writeConf(Path home, String settings) throws Exception
	{
		File conf = home.resolve("conf").toFile();
		conf.mkdirs();
		home.resolve("content").toFile().mkdirs();
		// Port 0 lets the system choose a free port, which getHTTPPort reads back. Backslashes
		// become slashes because a properties file treats a backslash as an escape.
		Files.writeString(conf.toPath().resolve("server.properties"), "http.address=127.0.0.1\nhttp.port=0\nhomePath=" + home.toString().replace('\\', '/') + "\n" + settings);
		return conf;
	}

	/** The lines of the shipped conf/server.properties that start with one of the prefixes. */
	public static String confLines(String... prefixes) throws Exception
	{
		StringBuilder lines = new StringBuilder();
		// The path is relative, so the shipped file is found only from the project root. A line
		// matching two prefixes is appended twice.
		for (String line : Files.readAllLines(Path.of("conf", "server.properties")))
		{
			for (String prefix : prefixes)
			{
				if (line.startsWith(prefix))
					lines.append(line).append('\n');
			}
		}
		return lines.toString();
	}

	@Test
	public void startsServesAndStops() throws Exception
	{
		Bootstrap bootstrap = new Bootstrap(writeConf(home, "applications=vod, live\n"));
		bootstrap.start();
		try
		{
			assertNotNull(bootstrap.getVHost().getApplication("vod"));
			try (Socket socket = new Socket("127.0.0.1", bootstrap.getHTTPPort()))
			{
				OutputStream out = socket.getOutputStream();
				out.write("GET /nothing HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				InputStream in = socket.getInputStream();
				byte[] buf = new byte[1024];
				int len = in.read(buf);
				assertTrue(new String(buf, 0, len, StandardCharsets.ISO_8859_1).startsWith("HTTP/1.1 404"));
			}
		}
		finally
		{
			bootstrap.stop();
		}
	}
}
