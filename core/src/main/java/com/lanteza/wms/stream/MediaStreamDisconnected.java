/*
 * A MediaStream subtype that adds nothing, so it behaves exactly as MediaStream.
 */
package com.lanteza.wms.stream;

public class MediaStreamDisconnected extends MediaStream
{
}
