/*
 * Static helpers that encrypt one audio or video sample with a PlayReadyEncryptor, name algorithm
 * ids, and read key settings from a properties file. Both encrypt methods get a Cipher per sample
 * from startSample, passing the 8-byte IV array that is then stored in the
 * PlayReadyEncryptionResult. Both return null on any exception.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;

public class PlayReadyUtils
{
	public static PlayReadyEncryptionResult encryptAudio(PlayReadyEncryptor encryptor, byte[] data, int offset, int len)
	{
		try
		{
			byte[] iv = new byte[8];
			// The same iv array is stored in the result, so whatever startSample puts into it
			// reaches the sample data.
			Cipher cipher = encryptor.startSample(iv);
			// The whole sample is encrypted with no subsamples; a null return from update becomes
			// an empty fragment, and doFinal is not called.
			byte[] out = cipher.update(data, offset, len);
			PacketFragmentList fragments = new PacketFragmentList();
			fragments.addPacketFragment(new PacketFragment(out == null ? new byte[0] : out));
			return new PlayReadyEncryptionResult(fragments, iv, null);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// data holds NAL units with 4-byte lengths; the encrypted parts of a sample are one counter stream
	public static PlayReadyEncryptionResult encryptVideo(PlayReadyEncryptor encryptor, byte[] data, int offset, int len, int clearSize)
	{
		try
		{
			byte[] iv = new byte[8];
			Cipher cipher = encryptor.startSample(iv);
			// Encryption runs on a copy, so the caller's data stays unchanged.
			byte[] out = new byte[len];
			System.arraycopy(data, offset, out, 0, len);
			List<PlayReadySubSampleInfo> subSamples = new ArrayList<PlayReadySubSampleInfo>();
			int pos = 0;
			while (pos < len)
			{
				// Without a valid length prefix the rest of the data is one unit; a prefix counts
				// only when it is not negative and fits in the bytes after it.
				int unitLen = len - pos;
				if (len - pos >= 4)
				{
					int nalLen = BufferUtils.byteArrayToInt(out, pos, 4);
					if (nalLen >= 0 && nalLen <= len - pos - 4)
						unitLen = 4 + nalLen;
				}
				PlayReadySubSampleInfo subSample = new PlayReadySubSampleInfo();
				// With clearSize 5, a unit of 4+10 bytes gives 5 clear and 9 encrypted, a unit of
				// 4+3 gives 5 clear and 2 encrypted, and a unit no longer than clearSize is all
				// clear.
				subSample.bytesClear = Math.min(clearSize, unitLen);
				subSample.bytesEncrypted = unitLen - subSample.bytesClear;
				if (subSample.bytesEncrypted > 0)
					cipher.update(out, pos + subSample.bytesClear, subSample.bytesEncrypted, out, pos + subSample.bytesClear);
				subSamples.add(subSample);
				pos += unitLen;
			}
			PacketFragmentList fragments = new PacketFragmentList();
			fragments.addPacketFragment(new PacketFragment(out));
			return new PlayReadyEncryptionResult(fragments, iv, subSamples);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static String algorithmIdToString(int algorithmId)
	{
		switch (algorithmId)
		{
			// Ids 0 and 2 are named too; any other id prints as unknown(n).
			case 0: return "none";
			case PlayReadyKeyInfo.ALGORITHM_AESCTR: return "AES-CTR";
			case 2: return "AES-CBC";
		}
		return "unknown(" + algorithmId + ")";
	}

	// a properties file: keyId (32 hex digits, dashes allowed), contentKey (32 hex digits), licenseURL, checksum (hex)
	public static PlayReadyKeyInfo parseKeyFile(File file, String password)
	{
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file))
		{
			props.load(in);
		}
		catch (Exception e)
		{
			// An unreadable file gives null; missing properties only leave fields unset, so the
			// result may not pass isComplete.
			return null;
		}
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		String keyId = props.getProperty("keyId");
		String contentKey = props.getProperty("contentKey");
		String checksum = props.getProperty("checksum");
		// Dashes are removed from the key id only; whitespace around each value is trimmed before
		// hex decoding.
		if (keyId != null)
			keyInfo.setKeyId(BufferUtils.decodeHexString(keyId.replace("-", "").trim()));
		if (contentKey != null)
			keyInfo.setContentKey(BufferUtils.decodeHexString(contentKey.trim()));
		if (checksum != null)
			keyInfo.setChecksum(BufferUtils.decodeHexString(checksum.trim()));
		// Taken as written, null when the property is absent.
		keyInfo.setLicenseURL(props.getProperty("licenseURL"));
		return keyInfo;
	}
}
