/*
 * Hashes a string's UTF-8 bytes with MD5 and rethrows the checked exception unchecked, since every
 * Java platform must provide MD5.
 */
package com.lanteza.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5DigestUtils
{
	// the 16-byte MD5 digest of the string's UTF-8 bytes
	public static byte[] generateHashBytes(String str)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
