/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.lanteza.wms.rtsp;

public class RTSPResponseMessage
{
}
