package com.lanteza.wms.mediareader.h264.atom;

/**
 * One font table entry of a timed text sample entry.
 */
public class QTTX3GFont
{
	public int fontId = 0;
	public String fontName = "";
}
