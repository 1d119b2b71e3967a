package com.lanteza.wms.stream;

// A stream without a client connection: the stream an HTTP streaming session reads a file or live stream through
// (its name and session are set with setName(name, query, ext, ...) and setHTTPStreamerSession).
public class MediaStreamDisconnected extends MediaStream
{
}
