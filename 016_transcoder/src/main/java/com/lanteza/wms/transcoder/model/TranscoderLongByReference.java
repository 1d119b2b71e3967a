/*
 * A mutable long box, so a value can be handed back through a method parameter.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderLongByReference
{
	public long value = 0;
}
