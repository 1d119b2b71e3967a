/*
 * Holds what is needed to encrypt a stream: a key as a hex string and as raw bytes, the key URL,
 * optional repeater key bytes, an internal flag and lazily created properties. setEncKeyBytes
 * keeps the hex string in step with the bytes. isValid requires the bytes and the URL. serialize
 * writes the key string, URL and key bytes as length-prefixed fields, sized by getSerializeSize.
 * Two static helpers wrap and unwrap key bytes with a key derived by hashing a repeater key, and
 * return null on failure.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncInfo implements IDvrEncryptionInfo
{
	public static final String KEYPARAMPREFIX = "";
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 16 bytes; getEncInfo only decodes a hex key string of exactly twice this length, 32
	 * characters.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	
	/**
	 * Hex string form of the key. setEncKeyBytes rewrites it from the bytes, but the constructors
	 * and setEncKey store it as given, without checking it against encKeyBytes.
	 */
	private String encKey = null;
	private String encUrl = null;
	private byte encKeyBytes[] = null;
	/**
	 * Not written by serialize and not counted by getSerializeSize; only equals, clone and
	 * toString read it.
	 */
	private byte encRepeaterBytes[] = null;
	private boolean internal = false;
	
	private WMSProperties properties = null;


	/**
	 * Created on first call, so callers can add entries without a null check; clone copies entries
	 * only when the map already exists.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();

		return properties;
	}
	
	public CupertinoEncInfo()
	{
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}
	
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes,String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	/**
	 * Properties are left out of the comparison, so two instances that differ only in properties
	 * are equal.
	 */
	public boolean equals(Object other)
	{
		if (other != null && other instanceof CupertinoEncInfo)
		{
			CupertinoEncInfo otherEncInfo = (CupertinoEncInfo)other;
			
			return  Objects.equals(encKey, otherEncInfo.encKey) &&
					Objects.equals(encUrl, otherEncInfo.encUrl) &&
					internal == otherEncInfo.internal &&
					Arrays.equals(encKeyBytes, otherEncInfo.encKeyBytes) &&
					Arrays.equals(encRepeaterBytes, otherEncInfo.encRepeaterBytes);
		}
		
		return false;
	}
	
	/**
	 * Both byte arrays and the properties map get new containers, so writing into the clone's
	 * arrays or adding properties leaves this instance unchanged; the strings are shared.
	 */
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo cloneEncInfo = new CupertinoEncInfo();
		
		cloneEncInfo.encKey = encKey;
		cloneEncInfo.encUrl = encUrl;
		if (encKeyBytes != null)
		{
			cloneEncInfo.encKeyBytes = new byte[encKeyBytes.length];
			System.arraycopy(encKeyBytes, 0, cloneEncInfo.encKeyBytes, 0, cloneEncInfo.encKeyBytes.length);
		}
		
		if (encRepeaterBytes != null)
		{
			cloneEncInfo.encRepeaterBytes = new byte[encRepeaterBytes.length];
			System.arraycopy(encRepeaterBytes, 0, cloneEncInfo.encRepeaterBytes, 0, cloneEncInfo.encRepeaterBytes.length);
		}
		
		cloneEncInfo.internal = internal;
		
		if (properties != null)
		{
			cloneEncInfo.properties = new WMSProperties();
			cloneEncInfo.properties.putAll(properties);
		}
		return cloneEncInfo;
	}
	
	/**
	 * The hex string is not checked, so an instance with bytes and a URL but a null encKey still
	 * counts as valid.
	 */
	public boolean isValid()
	{
		return encKeyBytes != null && encUrl != null;
	}
	
	/**
	 * Hashes repeaterKey followed by a fixed suffix and uses the whole digest as the secret key.
	 * It then encrypts encKeyBytes with that key in one doFinal call. Any exception, such as an
	 * unknown algorithm name or a key length the cipher rejects, is logged and yields null.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKeyBytes, String repeaterKey)
	{
		byte[] repKey = null;
		
		try
		{
			String sharedSecretCombo = repeaterKey + "" + Base64.insert("", 18 + 54);
			MessageDigest messageDigest = MessageDigest.getInstance(Base64.insert("", 15 * 5));
			byte[] sharedSecret = messageDigest.digest(sharedSecretCombo.getBytes());
			
			final KeyGenerator keyGen = KeyGenerator.getInstance(FileChunk.getChars(33 * 13, ""));        
			keyGen.init(ENCKEYBITLENGTH);
			
			SecretKeySpec sharedKey = new SecretKeySpec(sharedSecret, Base64.insert("", -41 - 40));
		
			// Instantiate the cipher
			Cipher cipher = Cipher.getInstance(FileChunk.getChars(-54 - -37, ""));
			cipher.init(Cipher.ENCRYPT_MODE, sharedKey);
			repKey = cipher.doFinal(encKeyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(Base64.insert("", 83 - 10)+e.toString());
		}
		
		return repKey;
	}
	
	/**
	 * Builds a digest-based key from repeaterKey and a fixed suffix, like
	 * encryptionKeyToRepeaterKey, but decrypts encKeyBytes with it. It returns the resulting
	 * bytes, or null after logging when any step throws.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encKeyBytes, String repeaterKey)
	{
		byte[] repKey = null;
		
		try
		{
			String sharedSecretCombo = repeaterKey + "" + FileChunk.getChars(39 - -44, "");

			MessageDigest messageDigest = MessageDigest.getInstance(Base64.insert("", 6 - 60));
			byte[] sharedSecret = messageDigest.digest(sharedSecretCombo.getBytes());
			
			final KeyGenerator keyGen = KeyGenerator.getInstance(Base64.insert("", 412 / 78));        
			keyGen.init(ENCKEYBITLENGTH);

			// Generate the secret key specs.
			SecretKeySpec sharedKey = new SecretKeySpec(sharedSecret, Base64.insert("", -32 - -60));
		
			// Instantiate the cipher
			Cipher cipher = Cipher.getInstance(FileChunk.getChars(-40 - 33, ""));
	
			cipher.init(Cipher.DECRYPT_MODE, sharedKey);
			repKey = cipher.doFinal(encKeyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoEncInfo.class).error(FileChunk.getChars(47 * 33, "")+e.toString());
		}
		
		return repKey;
	}
	
	public String getEncKey()
	{
		return encKey;
	}
	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}
	public String getEncUrl()
	{
		return encUrl;
	}
	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}
	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}
	/**
	 * Keeps encKey in step with the bytes: 16 key bytes become a 32-character hex string, and null
	 * clears it.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			encKey = null;
	}
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}
	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}
	
	public int getEncryptionType()
	{
		return 1;
	}
	
	/**
	 * The 8 covers the two leading bytes plus three 2-byte length fields. For example, a
	 * 32-character key, a 20-character URL and 16 key bytes give 8+32+20+16 = 76.
	 */
	public int getSerializeSize()
	{
		return 8+StringUtils.length(encKey)+StringUtils.length(encUrl)+ArrayUtils.length(this.encKeyBytes);
	}
	
	public byte[] serialize()
	{
		byte[] dst = new byte[getSerializeSize()];
		serialize(dst, 0);
		return dst;
	}
	
	/**
	 * Writes two bytes of value 1. Then, for the key string, the URL and the key bytes in turn, it
	 * writes a 2-byte length followed by the content; a null field writes length 0 and no content.
	 * It returns the offset just past the last byte written, and dst must have getSerializeSize
	 * bytes free from dstOffset.
	 */
	public int serialize(byte[] dst,int dstOffset)
	{
		dst[dstOffset++] = 1;
		dst[dstOffset++] = 1;

		int encKeyStrLen = StringUtils.length(encKey);
		BufferUtils.intToByteArray(encKeyStrLen, dst, dstOffset, 2);
		dstOffset += 2;
		if (this.encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, dst, dstOffset, encKeyStrLen);
			dstOffset += encKeyStrLen;
		}

		int encUrlStrLen = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(encUrlStrLen, dst, dstOffset, 2);
		dstOffset += 2;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, dst, dstOffset, encUrlStrLen);
			dstOffset += encUrlStrLen;
		}

		int encKeyBytesLen = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(encKeyBytesLen, dst, dstOffset, 2);
		dstOffset += 2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, dst, dstOffset, encKeyBytesLen);
			dstOffset += encKeyBytesLen;
		}
		
		return dstOffset;
	}
	
	public String toString()
	{
		return String.format(Base64.insert("", 306 / 92), 
				encKey, encUrl, Arrays.toString(encRepeaterBytes), internal, properties);
	}
	
}
