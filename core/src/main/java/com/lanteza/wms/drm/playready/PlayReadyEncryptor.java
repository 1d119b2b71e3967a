/*
 * Encrypts samples with AES in counter mode: init sets the content key and a random starting IV,
 * then each startSample hands out the next IV and a new cipher.
 */
package com.lanteza.wms.drm.playready;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	private PlayReadyKeyInfo keyInfo = null;
	private SecretKeySpec key = null;
	private long nextIV = 0;

	public void init(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		this.key = new SecretKeySpec(keyInfo.getContentKey(), "AES");
		this.nextIV = new SecureRandom().nextLong();
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	// the cipher of the next sample; its IV is written to iv (8 bytes)
	public Cipher startSample(byte[] iv) throws Exception
	{
		// init must come first. The IV counter wraps on overflow and is written big-endian, so
		// 0x0102 gives 00 00 00 00 00 00 01 02.
		long value = nextIV++;
		for (int i = 7; i >= 0; i--)
		{
			iv[i] = (byte)value;
			value >>= 8;
		}
		// The IV fills the high 8 bytes and the low 8 stay zero, so counting restarts at zero for
		// each sample.
		byte[] counter = new byte[16];
		System.arraycopy(iv, 0, counter, 0, 8);
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(counter));
		return cipher;
	}
}
