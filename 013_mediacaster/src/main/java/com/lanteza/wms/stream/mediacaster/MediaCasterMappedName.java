package com.lanteza.wms.stream.mediacaster;

/**
 * A stream name as mapped to its media caster source, with the play request it came with.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0.0;
	public double playLen = -1.0;
	public int playTransition = 0;
}
