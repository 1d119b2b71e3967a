/*
 * Carries one stream's encryption settings: the key as text and as bytes, the key URL, optional
 * repeater key bytes and an internal flag, all held in plain mutable fields. The two static
 * methods turn a key name into a digest-based secret key. They use it to encrypt a stream key into
 * repeater form, or to decrypt repeater bytes back into key bytes. Each logs and returns null on
 * any failure.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncInfo
{
	/**
	 * 128 bits matches the 16 bytes of ENCKEYBYTELENGTH and the size getEncInfo requires of a
	 * 32-hex-digit key.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = 16;
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encRepeaterBytes = null;
	private boolean internal = false;
    
    public SanJoseEncInfo(String encKey, byte[] encKeyBytes, String encUrl) {
    	this.encKey = encKey;
    	this.encUrl = encUrl;
    	this.encKeyBytes = encKeyBytes;
    }
    
    /*
	 * Generate the repeater key given the original key and a key name
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKey, String keyName){
		byte[] encryptedKey = null;
		try{
			// The digest of keyName plus a fixed suffix becomes the cipher key, so the same name
			// always yields the same key. getBytes uses the platform default charset, so non-ASCII
			// names may hash differently on different hosts.
			String secret = keyName + "" + Base64.insert("", 62 + 57);
			byte[] digestOfSecret = MessageDigest.getInstance(Base64.insert("", 8 + 115)).digest(secret.getBytes());
			KeyGenerator keyGen = KeyGenerator.getInstance(FileChunk.getChars(965 / 235, ""));
			keyGen.init(ENCKEYBITLENGTH);
			SecretKeySpec key = new SecretKeySpec(digestOfSecret, FileChunk.getChars(1267 / 189, ""));
			Cipher cipher = Cipher.getInstance(Base64.insert("", 397 / 109));
			cipher.init(Cipher.ENCRYPT_MODE, key);
			encryptedKey = cipher.doFinal(encKey);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.getChars(-57 - -25, "")+e.toString());
		}
		return encryptedKey;
	}
	/*
	 * Decode the repeater key and key name to the encryption key
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] repKey, String keyName){
		// Builds its key the same way as encryptionKeyToRepeaterKey but runs the cipher in decrypt
		// mode. Any exception is logged and returns null.
		byte[] decryptedKey = null;
		try {
			String secret = keyName + "" + Base64.insert("", 19 + 66);
			byte[] digestOfSecret = MessageDigest.getInstance(Base64.insert("", -58 - 15)).digest(secret.getBytes());
			KeyGenerator keyGen = KeyGenerator.getInstance(FileChunk.getChars(-12 - 48, ""));
			keyGen.init(ENCKEYBITLENGTH);
			SecretKeySpec key = new SecretKeySpec(digestOfSecret, Base64.insert("", 788 / 120));

			Cipher cipher = Cipher.getInstance(Base64.insert("", 29 + 114));
			cipher.init(Cipher.DECRYPT_MODE, key);
			decryptedKey = cipher.doFinal(repKey);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SanJoseEncInfo.class).error(FileChunk.getChars(98 + 125, "")+e.toString());
		}
		return decryptedKey;
	}
    public String getEncKey() {
		return encKey;
	}

	public void setEncKey(String encKey) {
		this.encKey = encKey;
	}


	public String getEncUrl() {
		return encUrl;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes() {
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes) {
		this.encKeyBytes = encKeyBytes;
	}

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

}
