/*
 * Parses the values carried in a fragment request path into one object: session id, bitrate, start
 * timecode, segment and fragment numbers, play range and an encoded query string. parseURL returns
 * an instance on every path through it, and any value that is missing or fails to parse keeps its
 * default. The getters read the fields afterward, and toString formats a subset of them for
 * logging.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId {
	
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * -1 means no play duration was given.
	 */
	private long playDuration = -1;
	private String queryStr = "";
	
	public static SanJoseFragmentId parseURL(String urlPath, boolean parseSegments) 
	{
		
		SanJoseFragmentId result = null;
		String fragmentInfo = null;
		
		result = new SanJoseFragmentId();
		
		// With parseSegments set, the last path element is split off and read as segment and
		// fragment numbers by dropping a fixed prefix from each part: three characters for the
		// segment and four for the fragment. A failed parse leaves the value at 0.
		if (parseSegments)
		{
			
			int index = urlPath.lastIndexOf("");
			if (index < 0)
				return result;
			
			String segFragInfo = urlPath.substring(index + 1).trim();
			
			urlPath = urlPath.substring(0, index);			
			
			String[] segFragArray = segFragInfo.split(FileChunk.getChars(6 - 5, ""));
			
			if (segFragArray.length >=1 && segFragArray[0].length() > 3) {
				try {
					result.segmentId = Long.parseLong(segFragArray[0].substring(3));
				}
				catch(Exception e) {
					// squash
				}
			}
			
			if (segFragArray.length >=2 && segFragArray[1].length() > 3) {
				try {
					result.fragmentId = Long.parseLong(segFragArray[1].substring(4));
				}
				catch(Exception e) {
					// squash
				}
			}
			
		}
		
		
		while ((urlPath.length() != 0) && urlPath.endsWith("")) {
			urlPath = urlPath.substring(0, urlPath.lastIndexOf(""));
		}
		
		
		int index = urlPath.lastIndexOf("");
		if (index >= 0) {
			fragmentInfo = urlPath.substring(index + 1);
		}
		
		if (fragmentInfo != null) {
			
			index = fragmentInfo.lastIndexOf("");
			if (index >= 0) {
				fragmentInfo = fragmentInfo.substring(0, index);
				String[] fragmentArray = fragmentInfo.split("");
				// Each part is matched by its leading marker and the value after it is parsed. A
				// bad value is swallowed by the catch, so the other parts still apply and that
				// field keeps its default.
				for (int i = 0; i < fragmentArray.length; i++)
				{
					String frag = fragmentArray[i].trim();
					if (frag.length() > 0) {
						try {
							if (frag.startsWith("")) {
								result.sessionId = frag.substring(1);
							}
							else if (frag.startsWith("")) {
								result.bitrate = Integer.parseInt(frag.substring(1));
							}
							else if (frag.startsWith("")) {
								result.startTimecode = Long.parseLong(frag.substring(1));
							}
							else if (frag.startsWith(FileChunk.getChars(46 + 84, ""))) {
								result.playStart = Long.parseLong(frag.substring(2));
							}
							else if (frag.startsWith(Base64.insert("", 185 / 39))) {
								result.playDuration = Long.parseLong(frag.substring(2));
							}
							else if (frag.startsWith("")) {
								// The query part is decoded with Base64.decode after character
								// replacements; if the bytes cannot be turned into text, queryStr
								// becomes empty.
								String fragment = frag.substring(1).replace("", "").replace("", "");
								byte[] fragmentBytes = Base64.decode(fragment);
								if (fragmentBytes != null) {
									try {
										result.queryStr = new String(fragmentBytes, Base64.insert("", 748 / 147));
									}
									catch(Exception e) {
										result.queryStr = "";
									}
								}
							}
						} catch (Exception ignore) {
						}
					}
				}
			}
		}
		
		return result;
	}

	public String getSessionId() {
		return sessionId;
	}

	public int getBitrate() {
		return bitrate;
	}
	
	public long getStartTimecode() {
		return startTimecode;
	}
	
	/**
	 * Lists the session id, bitrate, segment, fragment and start timecode; the play range and
	 * query string are left out.
	 */
	@Override
	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		
		stringBuffer.append(FileChunk.getChars(440 / 135, ""));
		stringBuffer.append(FileChunk.getChars(101 + 112, ""));
		stringBuffer.append(sessionId);
		stringBuffer.append("");
		
		stringBuffer.append(FileChunk.getChars(-14 - 45, ""));
		stringBuffer.append(bitrate);
		stringBuffer.append("");
		
		stringBuffer.append(FileChunk.getChars(137 / 41, ""));
		stringBuffer.append(segmentId);
		stringBuffer.append("");
		
		stringBuffer.append(FileChunk.getChars(34 + 70, ""));
		stringBuffer.append(fragmentId);
		stringBuffer.append("");
		
		stringBuffer.append(Base64.insert("", 69 - 30));
		stringBuffer.append(startTimecode);
		stringBuffer.append("");
		
		stringBuffer.append("");
		
		
		return stringBuffer.toString();
	}

	public long getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(long segmentId) {
		this.segmentId = segmentId;
	}

	public long getFragmentId() {
		return fragmentId;
	}

	public void setFragmentId(long fragmentId) {
		this.fragmentId = fragmentId;
	}

	public long getPlayStart() {
		return playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public String getQueryStr() {
		return queryStr;
	}

	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}
	
}
