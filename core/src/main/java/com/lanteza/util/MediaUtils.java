/*
 * Turns numeric audio and video codec ids into fixed labels for display; an id with no case, such
 * as audio 9 or video 0, gives "UNKNOWN(n)" with the number.
 */
package com.lanteza.util;

public class MediaUtils
{
	public static String audioCodecTypeToString(int codecId)
	{
		switch (codecId)
		{
			case 0: return "PCM-BE";
			case 1: return "ADPCM";
			case 2: return "MP3";
			case 3: return "PCM-LE";
			case 4: return "ASAO-16KHZ";
			case 5: return "ASAO-8KHZ";
			case 6: return "ASAO";
			case 7: return "G711-ALAW";
			case 8: return "G711-MULAW";
			case 10: return "AAC";
			case 11: return "SPEEX";
			case 14: return "MP3-8KHZ";
			default: return "UNKNOWN(" + codecId + ")";
		}
	}

	public static String videoCodecTypeToString(int codecId)
	{
		// Video ids form a separate set from audio ids, so the same number gives a different label
		// in each method.
		switch (codecId)
		{
			case 1: return "JPEG";
			case 2: return "H263";
			case 3: return "SCREEN";
			case 4: return "VP6";
			case 5: return "VP6-ALPHA";
			case 6: return "SCREEN2";
			case 7: return "H264";
			default: return "UNKNOWN(" + codecId + ")";
		}
	}
}
