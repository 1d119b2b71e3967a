package com.lanteza.wms.http;

/** The HTTP server's version (the parts use the class as a logger name). */
public class HTTPServerVersion
{
}
