/*
 * Encrypts one chunk with a javax.crypto Cipher whose IV depends on the chunk index, so each chunk
 * gets a distinct IV under the same key. init must run before encryptChunk: it registers the
 * security provider once per process, builds the key from the encryption info and prepares the
 * cipher for encryption. Callers pass data in order through encryptChunk, marking the final piece
 * as lastBlock so padding is applied. close drops the key and cipher; init must run again before
 * further use.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Static, so provider registration is shared by every instance; the first init call clears it.
	 */
	public static boolean	 initProvider	= true;

	SecretKeySpec			 keySpec		= null;
	Cipher					 cipher			= null;

	public void init(SanJoseEncInfo encInfo, int chunkIndex)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 35 * 3) + ex.toString());
			}
			// Cleared even when registration threw, so a failed registration is not retried.
			initProvider = false;
		}

		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.insert("", 10 - 28));
		// The 16-byte IV keeps bytes 0..7 at zero and puts chunkIndex in bytes 8..15.
		byte[] ivb = new byte[16];
		BufferUtils.longToByteArray(chunkIndex, ivb, 8, 8);
		AlgorithmParameterSpec ivspec = new IvParameterSpec(ivb);
		try
		{
			cipher = Cipher.getInstance(FileChunk.getChars(119 - 10, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivspec);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 125 + 40) + ex.toString());
		}
	}

	public void close()
	{
		keySpec = null;
		cipher = null;
	}

	/**
	 * Intermediate pieces use update, which may return null when the input does not fill a cipher
	 * block; the last piece uses doFinal to flush buffered bytes and pad. Any exception, including
	 * a null cipher after a failed init, is logged and yields an empty array.
	 */
	public byte[] encryptChunk(byte[] src, int boffset, int len, boolean lastBlock)
	{
		byte[] crypt = null;
		try
		{
			if (lastBlock)
			{
				crypt = cipher.doFinal(src, boffset, len);
			}
			else
			{
				crypt = cipher.update(src, boffset, len);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(47 - -2, "") + ex.toString());
			crypt = new byte[0];
		}

		return crypt;
	}
}
