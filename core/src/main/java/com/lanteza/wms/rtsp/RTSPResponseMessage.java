package com.lanteza.wms.rtsp;

/** An RTSP response (the parts use the class only as a logger name). */
public class RTSPResponseMessage
{
}
