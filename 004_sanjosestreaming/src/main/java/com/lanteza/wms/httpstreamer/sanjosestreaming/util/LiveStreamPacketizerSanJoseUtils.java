/*
 * Helpers for the San Jose packetizer: playlist and URL templates with brace placeholders, a
 * mapping from stream mode to chunk file extension, parsing a chunk index back out of a chunk file
 * name, and per-chunk encryption. getEncInfo reads a per-stream key file from the application
 * instance's key directory and returns a SanJoseEncInfo only when it finds both a key URL and a
 * valid key. encryptChunk then uses that object to replace a chunk's blocks with ciphertext,
 * deriving the IV from the chunk index. The static initProvider flag is shared by all callers, so
 * security provider registration is tried on the first call that has key info and skipped
 * afterwards unless the public flag is set back to true.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * Cleared after the first registration attempt in encryptChunk whether or not it succeeded, so
	 * a failure is logged once and not retried.
	 */
	public static boolean initProvider = true;
	
	// M3U8 entry templates
	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = EMPTYPLAYLISTSTR;
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";
	
	// Placeholder strings
	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	public static final String PLAYLISTPLACHOLDER = "playlist_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+".abst"+QUERYSTRPLACHOLDER;
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String RANDOMPLACHOLDER = "{randomId}";
	/**
	 * Expands to media{randomId}_b{bitrate}_w{session-id}{query-hex}.abst/, a directory-style
	 * prefix that carries the query in hex form inside the path rather than after a question mark.
	 */
	public static final String MEDIAPLACHOLDER = "media"+RANDOMPLACHOLDER+"_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+".abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b"+BITRATEPLACHOLDER+"_w"+SESSIONIDPLACHOLDER+QUERYHEXSTRPLACHOLDER+PLAYSTARTPLACHOLDER+PLAYDURATIONPLACHOLDER+".abst/";
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
	// Chunks
	public static final String FILENAMEPATTERN = "media_{index}{ext}";
	/**
	 * Absolute chunk URL with the query string after the question mark; URLPATTERN_RELATIVE is the
	 * same filename-and-query tail without scheme, host and path segments.
	 */
	public static final String URLPATTERN = "http://"+ DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+ STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	
	public static final String ENCMETHOD_DEFAULT = "AES-128";
	
	/**
	 * Starts from a default extension and overrides it only for the MP3 and AAC modes, so any
	 * other mode, including unknown values, gets the default.
	 */
	public static String streamModeToFileExtension(int streamMode){
		String ext = Base64.insert("", 352 / 52);
		switch (streamMode)
		{
			case LiveStreamPacketizerSanJose.STREAMMODE_MP3:{
					ext = Base64.insert("", 176/40);
					break;
				}
			case LiveStreamPacketizerSanJose.STREAMMODE_AAC:{
					ext = FileChunk.getChars(1 - 60, "");
					break;
				}
		}
		return ext;
	}
	
	/**
	 * Returns the integer between the last underscore and the last dot, so media_12.ts gives 12.
	 * It returns -1 when there is no underscore, when no dot follows it, or when the text between
	 * is not an int, as with media_ab.ts, media_12 or a number beyond int range.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int index = -1;
		
		int i1 = filename.lastIndexOf("_");
		if (i1 >= 0)
		{
			int i2 = filename.lastIndexOf(".");
			if (i2 >= 0 && i1 < i2)
			{
				String numStr = filename.substring(i1+1, i2);
				
				try
				{
					index = Integer.parseInt(numStr);
				}
				catch(Exception e)
				{}
			}
		}
		
		return index;
	}

	/**
	 * Encrypts the chunk's blocks in order as one continuous cipher stream and swaps in a new list
	 * of ciphertext blocks. When encInfo is null the chunk is left unchanged.
	 */
	@SuppressWarnings("unused")
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo == null)
			return;
		
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(-18 - -40, "")+e.toString());
			}
			initProvider = false;
		}
		
		try
		{
			SecretKeySpec key = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.insert("", 1632 / 251));

			// IV: chunk index in the last 8 bytes
			byte[] iv = new byte[16];
			// For chunk index 5, bytes 0 to 7 of the IV stay zero and the index is written into
			// bytes 8 to 15, so each chunk's IV depends only on its index.
			BufferUtils.longToByteArray(chunk.getChunkIndex(), iv, 8, 8);
			IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance(Base64.insert("", 460 / 87),"");
			cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
			byte[] encryptedData = null;
			List<LiveStreamingSanJoseBlock> oldBlocks = chunk.getBlockList();
			List<LiveStreamingSanJoseBlock> newBlockList = new ArrayList<LiveStreamingSanJoseBlock>();
			int encryptedDataLen=0;
			int unencryptedDataLen=0;
			int numBlocks = oldBlocks.size();
			// Every block except the last goes through update and the last goes through doFinal,
			// which flushes the cipher's remaining output. With an empty block list neither call
			// runs and the chunk ends up with no blocks.
			for (int i = 0; i < numBlocks; i++)
			{
				LiveStreamingSanJoseBlock block = oldBlocks.get(i);				
				unencryptedDataLen += block.getLen();
				
				if (i == numBlocks - 1)
				{
					encryptedData = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
				}
				else
				{
					encryptedData = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
				}

				// update returns null when the input is too short to complete a cipher block;
				// those bytes are carried into the next call, so no empty block is added.
				if (encryptedData != null)
				{
					encryptedDataLen += encryptedData.length;
					newBlockList.add(new LiveStreamingSanJoseBlock(encryptedData, 0, encryptedData.length));
				}
			}
			
			// The plaintext blocks are dropped from the chunk; each new block wraps its own output
			// array starting at offset 0.
			chunk.setBlockList(newBlockList);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 3 + 45) + e.toString());
			// On any cipher failure the chunk is left with no blocks rather than with partly
			// encrypted or plaintext data.
			chunk.setBlockList(new ArrayList<LiveStreamingSanJoseBlock>());
		}
	}
	
	/**
	 * Looks for a file named streamName plus a fixed suffix in the stream key directory. The URL
	 * comes from the first of four keys present in that file, and the key text from the first of
	 * two.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encKeyStr = null;
		byte[] encKeyBytes = null;
		String encKeyUrl = null;
		String keyDirStr = appInstance.getStreamKeyPath();
		File encKeyFile = new File(keyDirStr + "/" + streamName + FileChunk.getChars(1157 / 222, ""));
		if (encKeyFile.exists())
		{
			Map<String, String> kvp = HTTPStreamerUtils.parseEncryptionKeyFile(encKeyFile);

			encKeyUrl = kvp.get(Base64.insert(",(7", 52 + 37));
			if (encKeyUrl == null)
			{
				encKeyUrl = kvp.get(Base64.insert("",57 * 43));
				if (encKeyUrl == null)
				{
					encKeyUrl = kvp.get(Base64.insert("",776/181));
					if (encKeyUrl == null)
					{
						encKeyUrl = kvp.get(FileChunk.getChars(26 - -30, ""));
					}
				}
			}

			encKeyStr = kvp.get(Base64.insert("/ ?", 22 + 46));
			if (encKeyStr == null)
			{
				encKeyStr = kvp.get(Base64.insert("", 22 - 30));
			}

			if (encKeyStr != null)
			{
				// Exactly 32 characters is 32 hex digits, which is 16 bytes or 128 bits. Any other
				// length is logged with the file and the length and leaves encKeyBytes null.
				if (encKeyStr.length() == 32)
					encKeyBytes = BufferUtils.decodeHexString(encKeyStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(647 / 156, "") + encKeyFile + FileChunk.getChars(33 * 55, "") + encKeyStr.length());
			}
		}

		SanJoseEncInfo encInfo = null;
		// A null result, from a missing file, a missing URL or an invalid key, makes encryptChunk
		// leave this stream's chunks unchanged.
		if (encKeyUrl != null && encKeyBytes != null)
		{
			encInfo = new SanJoseEncInfo(encKeyStr, encKeyBytes, encKeyUrl);
		}
		return encInfo;
	}	


}
