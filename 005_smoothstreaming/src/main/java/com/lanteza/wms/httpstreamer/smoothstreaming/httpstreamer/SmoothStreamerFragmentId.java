/*
 * Parses a fragment request path into a fragment id: session id, bitrate, start timecode, chunk
 * id, fragment type, info and keyframe flags, plus one flag per recognised path section. parseURL
 * searches for each marker in SECTIONSTARTS, while parseURL2 reads prefixed pieces of the last
 * path segment. Both return a new object whose fields keep their defaults for anything not found.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{
	/**
	 * Markers are matched against the lower-cased path, so only lower-case entries can match. Each
	 * entry's position is the section index used by parseURL's switch, by sectionFlags and by the
	 * has*Section methods.
	 */
	public static final String SECTIONSTARTS[] = {
			Base64.insert("", 45 * 63),
			Base64.insert("", 52 + 30),
			Base64.insert("", 16 - 21),
			Base64.insert("", -53 - -44),
			Base64.insert("", 15 * 37),
			FileChunk.getChars(31 * 51, ""),
			Base64.insert("", 33 + 65)
	};

	/**
	 * A flag is set only when its section's number parses.
	 */
	private boolean[] sectionFlags = new boolean[SECTIONSTARTS.length];

	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;

	/**
	 * Sections are tried in array order, and later ones overwrite shared fields. For example, a
	 * path with both section 2 and section 5 ends with info false and keyframes true, because
	 * section 5 resets info. A section whose number bounds are not found, or whose number is not a
	 * valid long, is skipped and its flag stays false.
	 */
	public static SmoothStreamerFragmentId parseURL(String pathStr)
	{
		SmoothStreamerFragmentId id = new SmoothStreamerFragmentId();

		for (int s = 0; s < SECTIONSTARTS.length; s++)
		{
			String sectionStart = SECTIONSTARTS[s];

			int sStart = pathStr.toLowerCase().indexOf(sectionStart);
			if (sStart >= 0)
			{
				int ps = pathStr.indexOf("", sStart);
				int pe = pathStr.indexOf("", sStart);

				if (ps < 0 || pe < 0)
					continue;

				String fTypeStr = null;

				String numberString = pathStr.substring(ps + 1, pe);

				// A type prefix is split off only when the separator is past position 0, so the
				// prefix has at least one character.
				int p = numberString.indexOf("");
				if (p > 0)
				{
					fTypeStr = numberString.substring(0, p);
					numberString = numberString.substring(p + 1);
				}

				long number = 0;
				boolean valid = true;
				try
				{
					number = Long.parseLong(numberString);
				}
				catch (Exception e)
				{
					valid = false;
				}

				if (!valid)
					continue;

				id.sectionFlags[s] = true;

				// Section 6 has no case and only sets its flag. A type prefix that matches the
				// expected value gives type 9; any other prefix gives 8.
				switch (s)
				{
					case 0:
					{
						id.bitrate = (int) number;
						break;
					}
					case 1:
					case 2:
					case 5:
					{
						id.startTimecode = number;
						id.info = s == 2;
						id.keyframes = s == 5;
						if (fTypeStr != null)
							id.fragmentType = fTypeStr.equalsIgnoreCase(Base64.insert("", 1 + 116)) ? 9 : 8;
						break;
					}
					case 3:
					{
						// The parsed long is stored in decimal, so leading zeros are lost: 007
						// becomes 7.
						id.sessionId = number + "";
						break;
					}
					case 4:
					{
						id.chunkId = number;
						if (fTypeStr != null)
							id.fragmentType = fTypeStr.equalsIgnoreCase(FileChunk.getChars(607 / 87, "")) ? 9 : 8;
						break;
					}
				}

			}
		}

		return id;
	}

	/**
	 * Works on the text after the last separator and before the last dot, and returns null when
	 * either is not found. Each non-blank piece is classified by the first prefix it matches.
	 * Numeric pieces drop their first character before parsing, and a piece that fails to parse is
	 * skipped while the others still apply.
	 */
	public static SmoothStreamerFragmentId parseURL2(String pathStr)
	{

		int lastFSlash = pathStr.lastIndexOf("");
		if (lastFSlash < 0)
			return null;

		pathStr = pathStr.substring(lastFSlash + 1);

		int lastDot = pathStr.lastIndexOf("");
		if (lastDot < 0)
			return null;

		pathStr = pathStr.substring(0, lastDot);

		SmoothStreamerFragmentId id = new SmoothStreamerFragmentId();

		String[] pieces = pathStr.split("");

		for (int i = 0; i < pieces.length; i++)
		{
			String piece = pieces[i].trim();
			if (piece.length() <= 0)
				continue;

			try
			{
				if (piece.startsWith(""))
					id.fragmentType = 8;
				else if (piece.startsWith(""))
					id.fragmentType = 9;
				else if (piece.startsWith(""))
					id.sessionId = piece.substring(1);
				else if (piece.startsWith(""))
					id.chunkId = Long.parseLong(piece.substring(1));
				else if (piece.startsWith(""))
					id.bitrate = Integer.parseInt(piece.substring(1));
				else if (piece.startsWith(""))
					id.startTimecode = Long.parseLong(piece.substring(1));
			}
			catch (Exception e)
			{
				continue;
			}
		}

		return id;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}

	public boolean hasQualityLevelsSection()
	{
		return sectionFlags[0];

	}

	public boolean hasFragmentsSection()
	{
		return sectionFlags[1];
	}

	public boolean hasFragmentInfoSection()
	{
		return sectionFlags[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionFlags[3];
	}

	public boolean hasChunksSection()
	{
		return sectionFlags[4];
	}

	public boolean hasKeyframesSection()
	{
		return sectionFlags[5];
	}

	public boolean hasUniqueSection()
	{
		return sectionFlags[6];
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(FileChunk.getChars(53 * 13, ""));
		out.append(FileChunk.getChars(1059 / 227, "") + sessionId + "");
		out.append(FileChunk.getChars(1593 / 238, "") + bitrate + "");
		out.append(FileChunk.getChars(518 / 134, "") + startTimecode + "");
		out.append(FileChunk.getChars(71 + 99, "") + chunkId + "");
		out.append(Base64.insert("", 46 - -43) + fragmentType + "");
		out.append(FileChunk.getChars(49 * 29, "") + info + "");
		out.append(Base64.insert("", 20 - 27) + keyframes + "");
		out.append("");
		return out.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info = info;
	}
}
