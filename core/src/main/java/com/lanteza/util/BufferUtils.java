/*
 * Converts between integers and byte runs of any length, big-endian unless a little-endian flag is
 * passed, and also offers hex and Latin-1 string forms. All integer reads go through
 * byteArrayToLong and all writes go through longToByteArray, so the narrower types are truncations
 * of the long value.
 */
package com.lanteza.util;

import java.nio.charset.StandardCharsets;

public class BufferUtils
{
	public static int byteArrayToInt(byte[] b)
	{
		return byteArrayToInt(b, 0, 4);
	}

	public static int byteArrayToInt(byte[] b, int offset)
	{
		return byteArrayToInt(b, offset, 4);
	}

	public static int byteArrayToInt(byte[] b, int offset, int len)
	{
		// The cast keeps the low 32 bits, so a 2-byte read of FF FF gives 65535, not -1.
		return (int)byteArrayToLong(b, offset, len, false);
	}

	public static int byteArrayToInt(byte[] b, int offset, int len, boolean littleEndian)
	{
		return (int)byteArrayToLong(b, offset, len, littleEndian);
	}

	public static short byteArrayToShort(byte[] b, int offset, int len)
	{
		return (short)byteArrayToLong(b, offset, len, false);
	}

	public static long byteArrayToLong(byte[] b)
	{
		return byteArrayToLong(b, 0, 8, false);
	}

	public static long byteArrayToLong(byte[] b, int offset, int len)
	{
		return byteArrayToLong(b, offset, len, false);
	}

	public static long byteArrayToLong(byte[] b, int offset, int len, boolean littleEndian)
	{
		// Each byte is shifted in unsigned at the low end: bytes 01 02 give 0x0102 big-endian and
		// 0x0201 little-endian. With more than 8 bytes, only the last 8 shifted in remain.
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			int idx = littleEndian ? offset + len - 1 - i : offset + i;
			value = (value << 8) | (b[idx] & 0xFF);
		}
		return value;
	}

	public static String byteArrayToString(byte[] b)
	{
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] b = new byte[len];
		intToByteArray(value, b, 0, len);
		return b;
	}

	public static void intToByteArray(int value, byte[] b, int offset, int len)
	{
		longToByteArray(value, b, offset, len);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] b = new byte[len];
		longToByteArray(value, b, 0, len);
		return b;
	}

	public static void longToByteArray(long value, byte[] b, int offset, int len)
	{
		// Fills from the last byte backward, so the lowest byte lands at the end. When len is
		// shorter than the value, the high bytes are dropped. The signed shift fills extra leading
		// bytes of a negative value with FF.
		for (int i = len - 1; i >= 0; i--)
		{
			b[offset + i] = (byte)(value & 0xFF);
			value >>= 8;
		}
	}

	public static String encodeHexString(byte[] b)
	{
		StringBuilder sb = new StringBuilder(b.length * 2);
		// Two lowercase hex digits per byte; the masks undo sign extension.
		for (int i = 0; i < b.length; i++)
			sb.append(Character.forDigit((b[i] >> 4) & 0x0F, 16)).append(Character.forDigit(b[i] & 0x0F, 16));
		return sb.toString();
	}

	public static byte[] decodeHexString(String str)
	{
		// An odd-length string ignores its last character.
		byte[] b = new byte[str.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		return b;
	}
}
