/*
 * Attached-picture frame: serializeBody lays out the text encoding byte, the MIME type, the
 * picture type byte, the description and the raw image bytes, in that order.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import java.io.ByteArrayOutputStream;

public class ID3V2FrameAttachedPicture extends ID3V2Frame
{
	private int textEncoding = 0;
	private String mimeType = "";
	private int pictureType = 0;
	private String description = "";
	private byte[] pictureData = new byte[0];

	public String getFrameId()
	{
		return "APIC";
	}

	protected byte[] serializeBody()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(pictureData.length + 64);
		// write(int) keeps only the low 8 bits of textEncoding and pictureType.
		out.write(textEncoding);
		// The MIME type is always ISO-8859-1, whatever textEncoding says; only the description
		// uses textEncoding.
		writeText(out, mimeType, 0);
		out.write(pictureType);
		writeText(out, description, textEncoding);
		out.write(pictureData, 0, pictureData.length);
		return out.toByteArray();
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}
}
