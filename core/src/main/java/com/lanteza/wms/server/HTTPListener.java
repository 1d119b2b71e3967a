package com.lanteza.wms.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

/**
 * The server's HTTP listener (MINA socket acceptor): reads each request on a connection and writes the answer.
 */
public class HTTPListener extends IoHandlerAdapter
{
	private static final String REQUEST_BUFFER = "httpRequestBuffer";

	private IVHost vhost;
	private SocketAcceptor acceptor = new SocketAcceptor();
	private InetSocketAddress address;

	public HTTPListener(IVHost vhost, String host, int port)
	{
		this.vhost = vhost;
		this.address = new InetSocketAddress(host, port);
	}

	public void start() throws IOException
	{
		acceptor.bind(address, this, acceptor.getDefaultConfig());
		WMSLoggerFactory.getLogger(HTTPListener.class).info("HTTP listener on " + address.getHostString() + ":" + getPort());
	}

	public int getPort()
	{
		return acceptor.getManagedServiceAddresses().isEmpty() ? address.getPort()
				: ((InetSocketAddress)acceptor.getManagedServiceAddresses().iterator().next()).getPort();
	}

	public void stop()
	{
		acceptor.unbindAll();
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void messageReceived(IoSession session, Object message)
	{
		ByteBuffer in = (ByteBuffer)message;
		java.io.ByteArrayOutputStream buffer = (java.io.ByteArrayOutputStream)session.getAttribute(REQUEST_BUFFER);
		if (buffer == null)
		{
			buffer = new java.io.ByteArrayOutputStream();
			session.setAttribute(REQUEST_BUFFER, buffer);
		}
		byte[] bytes = new byte[in.remaining()];
		in.get(bytes);
		buffer.write(bytes, 0, bytes.length);

		String text = new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
		int headerEnd = text.indexOf("\r\n\r\n");
		if (headerEnd < 0)
			return;
		String[] lines = text.substring(0, headerEnd).split("\r\n");
		int contentLength = 0;
		for (String line : lines)
		{
			if (line.toLowerCase().startsWith("content-length:"))
				contentLength = Integer.parseInt(line.substring(15).trim());
		}
		if (text.length() < headerEnd + 4 + contentLength)
			return;
		buffer.reset();
		String[] requestLine = lines[0].split(" ");
		String path = requestLine.length > 1 ? requestLine[1] : "/";
		respond(session, 404, "Not Found", ("No handler for " + path + "\n").getBytes(StandardCharsets.UTF_8));
	}

	private void respond(IoSession session, int status, String reason, byte[] body)
	{
		String header = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length + "\r\n\r\n";
		ByteBuffer out = ByteBuffer.allocate(header.length() + body.length);
		out.put(header.getBytes(StandardCharsets.ISO_8859_1));
		out.put(body);
		out.flip();
		session.write(out);
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(HTTPListener.class).warn("HTTP listener: " + cause.toString());
		session.close();
	}
}
