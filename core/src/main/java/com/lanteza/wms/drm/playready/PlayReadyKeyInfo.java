/*
 * Holds one content key with its key id, optional checksum, license URL, WRMDSID and custom
 * attributes, and turns them into a binary protection header. isComplete gates the output:
 * getProtectionHeaderBytes returns null until both the key id and the content key are 16 bytes. It
 * then builds the XML rights header, encodes it as UTF-16LE and prefixes it with little-endian
 * length, count, type and length fields. The key id goes into the XML in GUID byte order from
 * keyIdGuidBytes. The checksum is the stored one, or, when none was set, one computeChecksum
 * derives from the content key.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	public static final int ALGORITHM_AESCTR = 1;

	private byte[] keyId = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	private String licenseURL = null;
	private String WRMDSID = null;
	/**
	 * Insertion order is kept, so attributes appear in the header in the order first added; adding
	 * a name again replaces its value in place.
	 */
	private Map<String, String> WRMCustomAttributes = new LinkedHashMap<String, String>();
	/**
	 * Nothing here changes it, so the header always declares AESCTR.
	 */
	private int algorithmId = ALGORITHM_AESCTR;

	// 2: the encryption information of fragments
	public int getEncryptionType()
	{
		return 2;
	}

	public boolean isComplete()
	{
		// Both arrays must be exactly 16 bytes; the header code relies on this for the AES key
		// size and for the swaps in keyIdGuidBytes.
		return keyId != null && keyId.length == 16 && contentKey != null && contentKey.length == 16;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public String getKeyIdAsString()
	{
		return getKeyIdAsString(keyId);
	}

	// 8-4-4-4-12 hex digits
	public static String getKeyIdAsString(byte[] keyId)
	{
		if (keyId == null)
			return null;
		String hex = BufferUtils.encodeHexString(keyId);
		// A key id of any other length comes back as plain hex without dashes.
		if (hex.length() != 32)
			return hex;
		return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
	}

	// the key id as its GUID is stored: the first three fields little endian
	private byte[] keyIdGuidBytes()
	{
		// Works on a copy so keyId itself keeps its given order: 00 01 02 03 04 05 06 07 08...
		// becomes 03 02 01 00 05 04 07 06 08..., and the last eight bytes stay unchanged.
		byte[] b = keyId.clone();
		int[][] swaps = {{0, 3}, {1, 2}, {4, 5}, {6, 7}};
		for (int[] s : swaps)
		{
			byte t = b[s[0]];
			b[s[0]] = b[s[1]];
			b[s[1]] = t;
		}
		return b;
	}

	// the first 8 bytes of the key id (as stored) encrypted with the content key
	private byte[] computeChecksum() throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"));
		// The GUID-ordered id is exactly one 16-byte block, so NoPadding accepts it and ECB
		// amounts to one plain block encryption.
		byte[] out = cipher.doFinal(keyIdGuidBytes());
		byte[] sum = new byte[8];
		// Only the first 8 bytes of the 16-byte cipher block are kept.
		System.arraycopy(out, 0, sum, 0, 8);
		return sum;
	}

	private static String xml(String value)
	{
		// & is replaced first so that the & inside the entities added after it is not escaped a
		// second time.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// the protection header object: total length, one record (type 1, the rights management header as UTF-16LE XML)
	public byte[] getProtectionHeaderBytes()
	{
		if (!isComplete())
			return null;
		try
		{
			// A checksum given through setChecksum or the key file wins over the computed one.
			byte[] sum = checksum != null ? checksum : computeChecksum();
			StringBuilder sb = new StringBuilder();
			sb.append("<WRMHEADER xmlns=\"http://schemas.microsoft.com/DRM/2007/03/PlayReadyHeader\" version=\"4.0.0.0\"><DATA>");
			sb.append("<PROTECTINFO><KEYLEN>16</KEYLEN><ALGID>AESCTR</ALGID></PROTECTINFO>");
			sb.append("<KID>" + Base64.encodeBytes(keyIdGuidBytes(), Base64.DONT_BREAK_LINES) + "</KID>");
			sb.append("<CHECKSUM>" + Base64.encodeBytes(sum, Base64.DONT_BREAK_LINES) + "</CHECKSUM>");
			if (licenseURL != null)
				sb.append("<LA_URL>" + xml(licenseURL) + "</LA_URL>");
			if (WRMDSID != null)
				sb.append("<DS_ID>" + xml(WRMDSID) + "</DS_ID>");
			if (!WRMCustomAttributes.isEmpty())
			{
				sb.append("<CUSTOMATTRIBUTES>");
				for (Map.Entry<String, String> attribute : WRMCustomAttributes.entrySet())
					sb.append("<" + attribute.getKey() + ">" + xml(attribute.getValue()) + "</" + attribute.getKey() + ">");
				sb.append("</CUSTOMATTRIBUTES>");
			}
			sb.append("</DATA></WRMHEADER>");
			// UTF-16LE doubles the byte count: a 300-character header becomes a 600-byte record.
			byte[] record = sb.toString().getBytes(StandardCharsets.UTF_16LE);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The total counts the 4-byte length, the 2-byte record count, the 2-byte record type,
			// the 2-byte record length and the record: 10 + 600 = 610 for the example above.
			writeLE(out, 4 + 2 + 2 + 2 + record.length, 4);
			writeLE(out, 1, 2);
			writeLE(out, 1, 2);
			// Only two bytes are written here, so the record length must fit in 16 bits.
			writeLE(out, record.length, 2);
			out.write(record, 0, record.length);
			return out.toByteArray();
		}
		catch (Exception e)
		{
			// Any failure, including a cipher error, yields null just like an incomplete key.
			return null;
		}
	}

	private static void writeLE(ByteArrayOutputStream out, int value, int len)
	{
		// Least significant byte first, only the low len bytes: 610 with len 2 gives 0x62 0x02.
		for (int i = 0; i < len; i++)
			out.write((value >> (8 * i)) & 0xFF);
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public String getWRMDSID()
	{
		return WRMDSID;
	}

	public void setWRMDSID(String WRMDSID)
	{
		this.WRMDSID = WRMDSID;
	}

	public void addWRMCustomAttribute(String name, String value)
	{
		WRMCustomAttributes.put(name, value);
	}

	public void addWRMCustomAttributes(Map<String, String> attributes)
	{
		WRMCustomAttributes.putAll(attributes);
	}

	public Map<String, String> getWRMCustomAttributes()
	{
		// Returns the live map, so changes made through it show up in the next header.
		return WRMCustomAttributes;
	}

	public String toString()
	{
		return "{PlayReadyKeyInfo: keyId:" + getKeyIdAsString() + " licenseURL:" + licenseURL + " algorithm:" + PlayReadyUtils.algorithmIdToString(algorithmId) + "}";
	}
}
