/*
 * Serves HTTP for one virtual host over a MINA socket acceptor. messageReceived gathers each
 * connection's bytes until a whole request is present, parses it into an RtmpRequestMessage and
 * passes it to handleRequest. handleRequest routes it to the vhost's HTTP provider for the path,
 * otherwise to the first streamer adapter that accepts it, otherwise answers 404. A streamer may
 * leave the request pending, in which case a daemon ticker writes the answer later. A connection's
 * request servicing and its ticks both lock that connection's RtmpSessionInfo, so a streamer never
 * runs both at once for one connection.
 */
package com.lanteza.wms.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.transport.socket.nio.SocketAcceptor;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class HTTPListener extends IoHandlerAdapter
{
	/**
	 * Milliseconds from the end of one tick to the start of the next.
	 */
	public static final int TICK_INTERVAL = 100;

	/**
	 * Session attribute keys: the bytes of a request that is not yet complete, and the streamer
	 * that last served the connection, which tick looks up.
	 */
	private static final String REQUEST_BUFFER = "httpRequestBuffer";
	private static final String STREAMER = "httpStreamerAdapter";

	private IVHost vhost;
	private SocketAcceptor acceptor = new SocketAcceptor();
	private InetSocketAddress address;
	/**
	 * Filled by start in the vhost's list order, which is also the order handleRequest tries the
	 * streamers in.
	 */
	private List<HTTPStreamerAdapterBase> httpStreamers = new ArrayList<HTTPStreamerAdapterBase>();
	private ScheduledExecutorService ticker = null;

	public HTTPListener(IVHost vhost, String host, int port)
	{
		this.vhost = vhost;
		this.address = new InetSocketAddress(host, port);
	}

	public void start() throws IOException
	{
		// A streamer that cannot be created is logged and left out, so the listener still starts
		// with the others.
		for (HTTPStreamerItem item : vhost.getHTTPStreamerList())
		{
			try
			{
				httpStreamers.add(HTTPStreamerAdapterBase.createInstance(vhost, item));
				WMSLoggerFactory.getLogger(HTTPListener.class).info("HTTP streamer " + item.getName() + ": " + item.getAdapterClass());
			}
			catch (Throwable e)
			{
				WMSLoggerFactory.getLogger(HTTPListener.class).error("Cannot create HTTP streamer " + item.getName() + " (" + item.getAdapterClass() + "): " + e.toString());
			}
		}
		// Binding comes after the streamer list is complete, so the first request already sees
		// every streamer.
		acceptor.bind(address, this, acceptor.getDefaultConfig());
		// A daemon thread does not keep the JVM running once the other threads have ended.
		ticker = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "HTTPListenerTick");
			thread.setDaemon(true);
			return thread;
		});
		// With a fixed delay, a slow tick pushes the next one back instead of overlapping it.
		ticker.scheduleWithFixedDelay(this::tick, TICK_INTERVAL, TICK_INTERVAL, TimeUnit.MILLISECONDS);
		WMSLoggerFactory.getLogger(HTTPListener.class).info("HTTP listener on " + address.getHostString() + ":" + getPort());
	}

	public int getPort()
	{
		// Before binding, or after unbindAll, returns the configured port; otherwise returns the
		// port of the first address the acceptor reports as bound.
		return acceptor.getManagedServiceAddresses().isEmpty() ? address.getPort()
				: ((InetSocketAddress)acceptor.getManagedServiceAddresses().iterator().next()).getPort();
	}

	public void stop()
	{
		// shutdownNow stops later ticks and interrupts a tick that is running; the acceptor is
		// unbound afterwards.
		if (ticker != null)
			ticker.shutdownNow();
		acceptor.unbindAll();
	}

	public List<HTTPStreamerAdapterBase> getHTTPStreamers()
	{
		return httpStreamers;
	}

	public void sessionCreated(IoSession session)
	{
		// the streamers read the connection's RtmpSessionInfo under this attribute name
		session.setAttribute(FileChunk.getChars(96 - 74, ""), new RtmpSessionInfo());
	}

	private RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(96 - 74, ""));
	}

	public void messageReceived(IoSession session, Object message)
	{
		ByteBuffer in = (ByteBuffer)message;
		// Bytes that arrive split over several reads collect here until a whole request is
		// present.
		ByteArrayOutputStream buffer = (ByteArrayOutputStream)session.getAttribute(REQUEST_BUFFER);
		if (buffer == null)
		{
			buffer = new ByteArrayOutputStream();
			session.setAttribute(REQUEST_BUFFER, buffer);
		}
		byte[] bytes = new byte[in.remaining()];
		in.get(bytes);
		buffer.write(bytes, 0, bytes.length);

		// Loops so that several pipelined requests arriving in one read are each handled; it
		// returns as soon as the remaining bytes hold no complete request.
		while (true)
		{
			byte[] data = buffer.toByteArray();
			// ISO-8859-1 maps each byte to one char, so string indexes are also byte offsets into
			// data.
			String text = new String(data, StandardCharsets.ISO_8859_1);
			int headerEnd = text.indexOf("\r\n\r\n");
			if (headerEnd < 0)
				return;
			String[] lines = text.substring(0, headerEnd).split("\r\n");
			int contentLength = 0;
			for (String line : lines)
			{
				// 15 is the length of the prefix "content-length:". A later duplicate header
				// overrides an earlier one, an absent header means no body, and a non-numeric
				// value throws NumberFormatException out of this method.
				if (line.toLowerCase().startsWith("content-length:"))
					contentLength = Integer.parseInt(line.substring(15).trim());
			}
			// Example: if the blank line starts at index 100 and Content-Length is 20, the request
			// occupies bytes 0 to 123, so requestEnd is 124. With only 110 bytes buffered, the
			// method returns and waits for more.
			int requestEnd = headerEnd + 4 + contentLength;
			if (data.length < requestEnd)
				return;
			// The buffer keeps only the bytes after this request, and it does so before the
			// request is handled, so the next loop pass starts at the following request.
			buffer.reset();
			buffer.write(data, requestEnd, data.length - requestEnd);

			RtmpRequestMessage request = new RtmpRequestMessage(RtmpRequestMessage.TYPE_HTTPREQUEST, vhost);
			String[] requestLine = lines[0].split(" ");
			request.setMethod(requestLine[0]);
			// A request line with no path or protocol falls back to "/" and HTTP/1.0.
			request.setPath(requestLine.length > 1 ? requestLine[1] : "/");
			request.setProtocol(requestLine.length > 2 ? requestLine[2] : "HTTP/1.0");
			for (int i = 1; i < lines.length; i++)
			{
				int colon = lines[i].indexOf(':');
				// A line with no colon, or one starting with a colon, is dropped; a repeated
				// header keeps its last value.
				if (colon > 0)
					request.setHeader(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
			}
			// the streamers read the request URI from this pseudo-header
			request.setHeader(FileChunk.getChars(39 * 29, ""), request.getPath());
			if (session.getRemoteAddress() instanceof InetSocketAddress)
				request.setRemoteAddr(((InetSocketAddress)session.getRemoteAddress()).getAddress().getHostAddress());
			byte[] body = new byte[contentLength];
			System.arraycopy(data, headerEnd + 4, body, 0, contentLength);
			request.setBody(body);
			handleRequest(session, request);
		}
	}

	protected void handleRequest(IoSession session, RtmpRequestMessage request)
	{
		// Only an explicit "Connection: close" closes the connection after the response; otherwise
		// it stays open for the next request.
		boolean close = "close".equalsIgnoreCase(request.getHeader("Connection"));
		String path = request.getPath();
		// The query string is cut off for matching only; the request still carries the full URI.
		if (path.indexOf('?') >= 0)
			path = path.substring(0, path.indexOf('?'));
		// an HTTP provider answers the paths the settings give it; the streamers the rest
		HTTProvider2Base provider = vhost.getHTTPProvider(path);
		HTTPStreamerAdapterBase streamer = null;
		for (HTTPStreamerAdapterBase httpStreamer : httpStreamers)
		{
			// Because of the provider check, no streamer is chosen when a provider exists; among
			// streamers, the first whose canHandle accepts the path wins.
			if (provider == null && httpStreamer.canHandle(path))
			{
				streamer = httpStreamer;
				break;
			}
		}
		if (provider != null)
		{
			RtmpResponseMessage response = new RtmpResponseMessage();
			provider.onHTTPRequest(vhost, new HTTPStreamerRequest(request), new HTTPStreamerResponse(response));
			write(session, response, close);
			return;
		}
		if (streamer == null)
		{
			// A plain-text 404 that names the full request URI, query included.
			RtmpResponseMessage response = new RtmpResponseMessage();
			response.setResponseCode(404);
			response.setHeader("Content-Type", "text/plain");
			byte[] body = ("No handler for " + request.getPath() + "\n").getBytes(StandardCharsets.UTF_8);
			response.getBody().write(body, 0, body.length);
			write(session, response, close);
			return;
		}

		// Recorded so that later ticks service this connection through the same streamer.
		session.setAttribute(STREAMER, streamer);
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		RtmpResponseMessage response = new RtmpResponseMessage();
		// tick takes the same monitor, so a request and a tick of this connection never run in the
		// streamer at the same time.
		synchronized (sessionInfo)
		{
			try
			{
				streamer.service(session, request, response);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPListener.class).error("HTTP streamer " + streamer.getAdapterName() + ": " + e.toString(), e);
				// A fresh 500 response discards whatever the streamer had put into the response
				// before it failed.
				response = new RtmpResponseMessage();
				response.setResponseCode(500);
			}
			// a request waiting for content is answered by a later tick
			if (!sessionInfo.isPendingRequest())
				write(session, response, close);
		}
	}

	/** Ticks the streamer of every open connection; writes the answer when a pending request got one. */
	protected void tick()
	{
		// The whole tick is caught, because an exception escaping a fixed-delay task would cancel
		// every later tick.
		try
		{
			// Sessions are gathered first, from every bound address, and then ticked one by one.
			List<IoSession> sessions = new ArrayList<IoSession>();
			for (Object serviceAddress : acceptor.getManagedServiceAddresses())
				sessions.addAll(acceptor.getManagedSessions((SocketAddress)serviceAddress));
			for (IoSession session : sessions)
			{
				HTTPStreamerAdapterBase streamer = (HTTPStreamerAdapterBase)session.getAttribute(STREAMER);
				RtmpSessionInfo sessionInfo = getSessionInfo(session);
				// Skips connections that never reached a streamer and connections that have
				// closed.
				if (streamer == null || sessionInfo == null || !session.isConnected())
					continue;
				synchronized (sessionInfo)
				{
					boolean wasPending = sessionInfo.isPendingRequest();
					RtmpResponseMessage response = new RtmpResponseMessage();
					// Each tick passes a new request of TYPE_TICK, not the stored pending request.
					streamer.service(session, new RtmpRequestMessage(RtmpRequestMessage.TYPE_TICK, vhost), response);
					// Writes only on the tick where the request changes from pending to answered
					// and the response has something set. close is false here, so the connection
					// stays open.
					if (wasPending && !sessionInfo.isPendingRequest() && response.isAnswered() && session.isConnected())
						write(session, response, false);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPListener.class).error("HTTP listener tick: " + e.toString(), e);
		}
	}

	private void write(IoSession session, RtmpResponseMessage response, boolean close)
	{
		byte[] header = response.getHeaderBytes();
		byte[] body = response.getBody().toByteArray();
		// Header and body go out as one buffer; flip sets the limit to the bytes put and moves the
		// position back to 0, so the whole buffer is written.
		ByteBuffer out = ByteBuffer.allocate(header.length + body.length);
		out.put(header);
		out.put(body);
		out.flip();
		WriteFuture future = session.write(out);
		// Closing through the write future waits until the write completes, so the client receives
		// the response before the connection closes.
		if (close)
			future.addListener(IoFutureListener.CLOSE);
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(HTTPListener.class).warn("HTTP listener: " + cause.toString());
		// Any error on a connection closes it; only the exception text is logged, not its stack
		// trace.
		session.close();
	}
}
