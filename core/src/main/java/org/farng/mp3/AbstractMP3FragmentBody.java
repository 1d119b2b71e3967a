/*
 * Parses the body of one ID3v2 frame into named fields, chosen by frame id: text, user text,
 * comments and lyrics, links, user links and pictures, with any other frame kept whole as Data.
 * The constructor walks the content with one shared cursor, pos, which readEncoding, readFixed,
 * readString and readStrings each move forward, so fields must be read in the order they sit in
 * the frame. Results are read back through getObject and getBriefDescription.
 */
package org.farng.mp3;

import com.lanteza.wms.media.mp3.model.idtags.ID3V2Frame;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AbstractMP3FragmentBody
{
	public static final String TEXT_ENCODING = "TextEncoding";
	public static final String TEXT = "Text";
	public static final String DESCRIPTION = "Description";
	public static final String LANGUAGE = "Language";
	public static final String URL = "URL";
	public static final String MIME_TYPE = "MIMEType";
	public static final String PICTURE_TYPE = "PictureType";
	public static final String PICTURE_DATA = "PictureData";
	public static final String DATA = "Data";

	private final Map<String, Object> objects = new HashMap<String, Object>();
	private String briefDescription = null;
	private int pos = 0;

	public AbstractMP3FragmentBody(String frameId, byte[] content)
	{
		// Ids longer than three characters are cut to four and three-letter ids are kept, so both
		// id forms reach the same branch.
		String id = frameId.length() > 3 ? frameId.substring(0, 4) : frameId;
		// Empty content leaves every field unset and the brief description null.
		if (content.length == 0)
			return;
		if (id.equals("TXXX") || id.equals("TXX"))
		{
			// User text holds a description and then the value; this branch must come before the
			// general 'T' branch, which would otherwise take it.
			int encoding = readEncoding(content);
			objects.put(DESCRIPTION, readString(content, encoding));
			briefDescription = readStrings(content, encoding);
			objects.put(TEXT, briefDescription);
		}
		else if (id.charAt(0) == 'T')
		{
			int encoding = readEncoding(content);
			briefDescription = readStrings(content, encoding);
			objects.put(TEXT, briefDescription);
		}
		else if (id.equals("COMM") || id.equals("COM") || id.equals("USLT") || id.equals("ULT"))
		{
			int encoding = readEncoding(content);
			// Comments and lyrics carry a 3-byte language code, then a description, then the text
			// itself.
			objects.put(LANGUAGE, readFixed(content, 3));
			objects.put(DESCRIPTION, readString(content, encoding));
			briefDescription = readString(content, encoding);
			objects.put(TEXT, briefDescription);
		}
		else if (id.equals("WXXX") || id.equals("WXX"))
		{
			int encoding = readEncoding(content);
			objects.put(DESCRIPTION, readString(content, encoding));
			// The URL is always read as single-byte text (encoding 0), whatever the description's
			// encoding.
			briefDescription = readString(content, 0);
			objects.put(URL, briefDescription);
		}
		else if (id.charAt(0) == 'W')
		{
			briefDescription = readString(content, 0);
			objects.put(URL, briefDescription);
		}
		else if (id.equals("APIC") || id.equals("PIC"))
		{
			int encoding = readEncoding(content);
			String mimeType;
			if (id.equals("PIC"))
			{
				// The 3-letter format replaces the MIME type here: "JPG" becomes image/jpeg, "PNG"
				// image/png.
				String format = readFixed(content, 3).toLowerCase();
				mimeType = "image/" + (format.equals("jpg") ? "jpeg" : format);
			}
			else
				mimeType = readString(content, 0);
			objects.put(MIME_TYPE, mimeType);
			// One picture type byte, or 0 when the content ends first.
			objects.put(PICTURE_TYPE, Long.valueOf(pos < content.length ? content[pos++] & 0xFF : 0));
			briefDescription = readString(content, encoding);
			objects.put(DESCRIPTION, briefDescription);
			// The rest of the content is the image; Math.min keeps the range valid when the
			// strings ran to the end.
			objects.put(PICTURE_DATA, Arrays.copyOfRange(content, Math.min(pos, content.length), content.length));
		}
		else
			objects.put(DATA, content);
	}

	private int readEncoding(byte[] b)
	{
		// Reads the first byte; the constructor has already returned on empty content.
		int encoding = b[pos++] & 0xFF;
		objects.put(TEXT_ENCODING, Long.valueOf(encoding));
		return encoding;
	}

	private String readFixed(byte[] b, int len)
	{
		// Clamped, so a short frame gives a shorter string instead of an exception.
		int n = Math.min(len, b.length - pos);
		String s = new String(b, pos, n, StandardCharsets.ISO_8859_1);
		pos += n;
		return s;
	}

	/** Reads one string up to its terminator (one zero byte, two aligned zero bytes for UTF-16) or the end. */
	private String readString(byte[] b, int encoding)
	{
		boolean wide = encoding == 1 || encoding == 2;
		int start = pos;
		int end = start;
		// Encodings 1 and 2 step two bytes at a time, so a zero half of a character isn't taken as
		// the end. Example: bytes 41 00 00 00 42 00 stop at index 2 and move pos to 4.
		while (end < b.length && !(wide ? end + 1 < b.length && b[end] == 0 && b[end + 1] == 0 : b[end] == 0))
			end += wide ? 2 : 1;
		end = Math.min(end, b.length);
		// Skips the terminator; when the string ran to the end, pos stops at the length, so the
		// next read is empty.
		pos = Math.min(b.length, end + (wide ? 2 : 1));
		return new String(b, start, end - start, ID3V2Frame.textCharset(encoding));
	}

	/** Reads the zero-separated strings up to the end, joined with '/'. */
	private String readStrings(byte[] b, int encoding)
	{
		StringBuilder text = new StringBuilder();
		while (pos < b.length)
		{
			String s = readString(b, encoding);
			// Empty pieces are dropped: single-byte "a", 0, 0, "b" gives "a/b".
			if (s.length() > 0)
				text.append(text.length() > 0 ? "/" : "").append(s);
		}
		return text.toString();
	}

	/** Short text form of the frame: its text, link or picture description; null for frames without one. */
	public String getBriefDescription()
	{
		return briefDescription;
	}

	/** A field of the frame by name (TextEncoding and PictureType are Long, PictureData byte[], others String). */
	public Object getObject(String name)
	{
		return objects.get(name);
	}
}
