package com.lanteza.wms.http;

/**
 * Defines a class with no fields, methods or behaviour of its own.
 */
public class HTTPServerVersion
{
}
