/*
 * Encrypts chunk data with a Cipher keyed from a CupertinoEncInfo. init must run first: it
 * registers the Bouncy Castle provider once, builds the key and an IV from the chunk count, and
 * sets the cipher to encrypt. encryptChunk then streams data through update and finishes with
 * doFinal on the last piece. close drops the key and cipher.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptor
{

    /**
     * Shared by all instances; it is cleared after the first attempt even when registration
     * throws, so registration is not retried.
     */
    public static boolean initProvider = true;
    SecretKeySpec keySpec = null;
    Cipher cipher = null;
    
	public void init(CupertinoEncInfo encInfo, int chunkCount) 
	{
		
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(com.lanteza.io.FileChunk.getChars(29+29*2, "") + e.toString());	
			}
			initProvider = false;
		}		
	
        keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), com.lanteza.util.Base64.insert("", 67+7));
        byte[] iv = new byte[16];
        // The IV begins as 16 zero bytes and the chunk count is written into it at byte 8, so the
        // IV changes with the chunk count under the same key.
        BufferUtils.longToByteArray(chunkCount, iv, 8, 8);
        IvParameterSpec ivP = new IvParameterSpec(iv);
        try
		{
			cipher = Cipher.getInstance(com.lanteza.util.Base64.insert("", 103+10*11), "");
	        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivP);
		}
		catch(Exception e)
		{
	        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(com.lanteza.util.Base64.insert("", 61*43) + e.toString());	
		}
	}

	public void close() 
	{
		keySpec = null;
		cipher = null;
	}

	/**
	 * Pieces that are not last go through update, and the last goes through doFinal, which
	 * completes the cipher. Any exception, including a null cipher after a failed init or after
	 * close, is logged and yields an empty array.
	 */
	public byte[] encryptChunk(byte[] buf, int offset, int len, boolean lastChunk) 
	{
        byte[] ret = null;
	    try
	    {
	    	if (lastChunk)
				ret = cipher.doFinal(buf, offset, len);
	    	else 
	   			ret = cipher.update(buf, offset, len);
	    }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(com.lanteza.util.Base64.insert("", -23-45) + e.toString());	
            ret = new byte[0];
        }
	    
	    return ret;
	}
}
