package org.farng.mp3.id3;

import org.farng.mp3.AbstractMP3FragmentBody;

/**
 * One ID3v2 frame: its identifier (3 characters in ID3v2.2, else 4) and its decoded body.
 */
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
