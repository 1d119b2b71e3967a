/*
 * Decodes a 128-byte ID3v1 block, whose first three bytes are the TAG marker, into text fields at
 * fixed offsets: 30-byte title, artist and album, a 4-byte year, a comment, an optional track
 * number and a genre name taken from a table. Everything is decoded once in the constructor and
 * the getters only return it. A shorter array makes the constructor throw.
 */
package org.farng.mp3.id3;

import java.nio.charset.StandardCharsets;

public class AbstractID3v1
{
	private static final String[] GENRES = {
		"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal",
		"New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno", "Industrial",
		"Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk",
		"Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
		"AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic",
		"Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta",
		"Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes",
		"Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock"
	};

	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	private final String comment;
	private final String track;
	private final String genre;

	public AbstractID3v1(byte[] tag)
	{
		title = text(tag, 3, 30);
		artist = text(tag, 33, 30);
		album = text(tag, 63, 30);
		year = text(tag, 93, 4);
		// A zero at byte 125 followed by a non-zero byte 126 marks the ID3v1.1 layout: the comment
		// shrinks to 28 bytes and byte 126 is the track, so a value of 7 gives "7".
		if (tag[125] == 0 && tag[126] != 0)
		{
			comment = text(tag, 97, 28);
			track = Integer.toString(tag[126] & 0xFF);
		}
		else
		{
			comment = text(tag, 97, 30);
			track = "";
		}
		int g = tag[127] & 0xFF;
		// Codes past the 80 names become their decimal number, so 150 gives "150", while 255 means
		// no genre.
		genre = g < GENRES.length ? GENRES[g] : (g == 255 ? "" : Integer.toString(g));
	}

	/**
	 * Reads up to the first zero byte or the field end, one character per byte in ISO-8859-1, then
	 * trims padding spaces.
	 */
	private static String text(byte[] b, int off, int len)
	{
		int end = off;
		while (end < off + len && b[end] != 0)
			end++;
		return new String(b, off, end - off, StandardCharsets.ISO_8859_1).trim();
	}

	public String getSongTitle()
	{
		return title;
	}

	public String getLeadArtist()
	{
		return artist;
	}

	public String getAlbumTitle()
	{
		return album;
	}

	public String getYearReleased()
	{
		return year;
	}

	public String getSongComment()
	{
		return comment;
	}

	public String getSongGenre()
	{
		return genre;
	}

	public String getTrackNumberOnAlbum()
	{
		return track;
	}
}
