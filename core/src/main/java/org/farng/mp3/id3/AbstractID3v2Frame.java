/*
 * Pairs a frame identifier with a body object built from that identifier and the frame's decoded
 * content; both are set once at construction.
 */
package org.farng.mp3.id3;

import org.farng.mp3.AbstractMP3FragmentBody;

public class AbstractID3v2Frame
{
	private final String identifier;
	private final AbstractMP3FragmentBody body;

	public AbstractID3v2Frame(String identifier, byte[] content)
	{
		this.identifier = identifier;
		this.body = new AbstractMP3FragmentBody(identifier, content);
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public AbstractMP3FragmentBody getBody()
	{
		return body;
	}
}
