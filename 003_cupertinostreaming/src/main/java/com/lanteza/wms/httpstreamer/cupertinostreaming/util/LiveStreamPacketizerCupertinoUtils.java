/*
 * Static helpers for HLS-style chunked live streaming: playlist tag and URL template constants,
 * mapping between stream modes and chunk file extensions, and building codec and resolution
 * strings from codec info. getEncInfo reads a per-stream key file into a CupertinoEncInfo.
 * encryptChunk uses that info to replace a chunk's blocks with encrypted copies. The static
 * initProvider flag, shared by every caller, makes the first encryptChunk call with non-null info
 * try to register the security provider.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Cleared after the first registration attempt whether or not it succeeded, so later calls
	 * skip it; setting it back to true causes another attempt.
	 */
	public static boolean initProvider = true;

	public static final String CRLF_STR	= "\n";
	public static final String EMPTYPLAYLISTSTR	= "";
	public static final String PLAYLISTSTARTSTR	= "";
	public static final String EXTXVERSIONPLACEHOLDER ="{ext-x-version}";
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:"+EXTXVERSIONPLACEHOLDER;
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";
	
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public static final String AUDIOONLYPLACHOLDER = "{audioOnly}";
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYSTARTVALUE = "{playStartValue}";
	public static final String PLAYSTARTPLACHOLDER = PLAYSTARTNAME + "=" + PLAYSTARTVALUE;
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYDURATIONVALUE = "{playDurationValue}";
	public static final String PLAYDURATIONPLACHOLDER = PLAYDURATIONNAME + "=" + PLAYDURATIONVALUE;
	public static final String QUERYSTRAUDIOONLYPLACHOLDER = "{query}{audioOnly}";
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\",IV=\"{encIV}\"";
	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	

	public static final String RESOLUTIONSTR = ",RESOLUTION="+RESOLUTIONWIDTHPLACEHOLDER+"x"+RESOLUTIONHEIGHTPLACEHOLDER;
	
	
	public static final String MEDIANAMEPLACEHOLDER = "{mediaName}";
	public static final String BITRATEPLACEHOLDER = "{bitrate}";
	/**
	 * A chunk name ends in an underscore, the index and the extension, which is the shape
	 * chunkFilenameToIndex parses back: the digits between the last '_' and the last '.'.
	 */
	public static final String FILENAMEPATTERN = MEDIANAMEPLACEHOLDER+BITRATEPLACEHOLDER+"_"+INDEXPLACHOLDER+"{ext}";
	/**
	 * Absolute form with domain, application, instance and stream path segments; the relative form
	 * below keeps only the file name and the query.
	 */
	public static final String URLPATTERN = DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	public static final String ENCMETHOD_DEFAULT = "AES-128";
	
	public static final String DEFAULT_MEDIANAME = "media";
	public static final String DEFAULT_CHUNKLISTNAME = "chunklist";
			
	/**
	 * The MP3 and AAC modes each get their own extension; every other mode, including TS, gets the
	 * default.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String extension = Base64.insert("", 31 - -48);
		switch(streamMode)
		{
			case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
			{
				extension = Base64.insert("", 3 * 57);
				break;
			}
			case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
			{
				extension = Base64.insert("", 54 + 1);
				break;
			}
		}
		return extension;
	}
	
	/**
	 * For example, "name_42.x" gives 42. It returns -1 when there is no underscore, when the last
	 * underscore comes after the last dot, or when the text between them is not an integer, such
	 * as "name_4a.x". A null filename throws.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int index = -1;
		int pos1 = filename.lastIndexOf("_");
		if (pos1 >= 0)
		{
			int pos2 = filename.lastIndexOf(".");
			if (pos2 >= 0 && pos1 < pos2)
			{
				String indexStr = filename.substring(pos1+1, pos2);
				try
				{
					index = Integer.parseInt(indexStr);
				}
				catch(Exception e)
				{
				
				}
			}
		}
		return index; 
	}
	
	/**
	 * Does nothing when encryptionInfo is null. Otherwise it encrypts the chunk's blocks in order
	 * with one cipher instance and replaces the block list with the resulting blocks.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk,CupertinoEncInfo encryptionInfo)
	{
		if (encryptionInfo != null)
		{
			if (initProvider)
			{
				try
				{
					// add bouncycastle security provider
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(86 + 86, "") + e.toString());
				}
				initProvider = false;
			}

			try
			{
				// When the info has null key bytes, SecretKeySpec throws IllegalArgumentException;
				// the catch below then leaves the chunk with an empty block list.
				SecretKeySpec keySpec = new SecretKeySpec(encryptionInfo.getEncKeyBytes(), FileChunk.getChars(63 * 33, ""));
				long iv_i = chunk.getChunkIndex();
				// The 16-byte IV is zero apart from bytes 8 to 15, which hold the chunk index.
				// Chunk 5 therefore gets an IV ending in the encoding of 5, and each chunk index
				// yields a different IV under the same key.
				byte[] ciphertextIV = new byte[16];
				BufferUtils.longToByteArray(iv_i, ciphertextIV, 8, 8);
				IvParameterSpec ivSpec = new IvParameterSpec(ciphertextIV);
			
				Cipher cipher = Cipher.getInstance(Base64.insert("", 41 - 39),"");
				cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
				List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
				List<LiveStreamingCupertinoBlock> newBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
				int blockSize = blockList.size();
				byte[] enc = null;
				for(int i=0;i<blockSize;i++)
				{
					LiveStreamingCupertinoBlock block = blockList.get(i);
					// Only the last block goes through doFinal, so any buffered or padded tail
					// ends up in the last new block. An empty block list runs no cipher call and
					// yields an empty list.
					if (i == blockSize-1)
						enc = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					else
						enc = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
					// update can return null when too little input has built up to produce output;
					// such blocks add nothing, and their bytes appear in a later block.
					if (enc != null)
					{
						LiveStreamingCupertinoBlock newBlock = new LiveStreamingCupertinoBlock (enc, 0, enc.length);
						newBlockList.add(newBlock);
					}
				}
				chunk.setBlockList(newBlockList);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.insert("", 237 / 54) + e.toString());
				// On any failure the chunk is left empty rather than holding unencrypted or partly
				// encrypted blocks.
				chunk.setBlockList(new ArrayList<LiveStreamingCupertinoBlock>());
			}
		}
	}
	
	/**
	 * Looks for a key file named after the stream under the instance's key path. It returns null
	 * unless the file supplies both a URL and a well-formed key, so a missing file, a missing
	 * entry or a wrong-length key all give null.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance,String streamName)
	{
		String encKey = null;
		byte[] encKeyBytes = null;
		String encUrl = null;
		
		String streamKeyPath = appInstance.getStreamKeyPath();
		
		File encryptionKeyFile = new File(streamKeyPath+"/"+streamName+FileChunk.getChars(833 / 188, ""));
		if (encryptionKeyFile.exists())
		{
			Map<String, String> params = HTTPStreamerUtils.parseEncryptionKeyFile(encryptionKeyFile);
			// Up to four parameter names are tried in order for the URL; the first non-null value
			// wins.
			encUrl = params.get(Base64.insert(")/2", -55 - -19));
			if (encUrl == null)
			{
				encUrl = params.get(FileChunk.getChars(1220 / 180, ""));
				if (encUrl == null)
				{
					encUrl = params.get(FileChunk.getChars(94 + 77, ""));
					if (encUrl == null)
					{
						encUrl = params.get(FileChunk.getChars(178 / 40, ""));
					}
				}
			}
			
			// Two parameter names are tried for the key, the first taking precedence.
			encKey = params.get(Base64.insert(":7*", 37 * 61));
			if (encKey == null)
				encKey = params.get(Base64.insert("", 79 - 53));
			
			if (encKey != null)
			{
				// Only a 32-character string (16 bytes in hex) is decoded. Any other length is
				// logged as a warning and leaves encKeyBytes null, so no info is returned.
				if (encKey.length() == CupertinoEncInfo.ENCKEYBYTELENGTH*2)
					encKeyBytes = BufferUtils.decodeHexString(encKey);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.insert("", 18 - 54)+encryptionKeyFile+Base64.insert("^>%", 736 / 210) + encKey.length());
			}
		}
		
		CupertinoEncInfo encInfo = null;
		if (encUrl != null && encKeyBytes != null)
		{
			encInfo = new CupertinoEncInfo(encKey, encKeyBytes, encUrl);
		}
		
		return encInfo;
	}

	/**
	 * Rounds to the nearest second with a floor of 1. For example, 1499 gives 1, 1500 gives 2, and
	 * 400 rounds to 0, which becomes 1; zero and negative input also give 1.
	 */
	public static int millisToSecondsDuration(long duration)
	{
		int durationSecs = (int)Math.round((double)duration / 1E3);
		if (durationSecs <= 0)
			durationSecs = 1;
		return durationSecs;
	}
	
	/**
	 * Returns null when the info is null or when either display dimension is zero or negative.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo videoCodecInfo)
	{
		String resolution = null;
		if (videoCodecInfo != null)
		{
			int h = videoCodecInfo.getDisplayWidth();
			int v = videoCodecInfo.getDisplayHeight();
			if (h > 0 && v > 0)
			{
				resolution = h + "" + v;
			}
		}
		
		return resolution;	
	}
	
	/**
	 * Codec id 2 always yields a prefix followed by the audio object type. Codec id 10 yields one
	 * only when the object type is positive. Any other id, or null info, gives null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo)
	{
		String codecs = null;
		if (audioCodecInfo != null)
		{
			switch(audioCodecInfo.getCodecId())
			{
				case 2:
				{
					codecs=FileChunk.getChars(-18 - -35, "")+audioCodecInfo.getAudioObjectType();
					break;
				}
				case 10:
				{
					if (audioCodecInfo.getAudioObjectType() > 0)
						codecs=FileChunk.getChars(-62 - -26, "1-j>nurm")+audioCodecInfo.getAudioObjectType();
					break;
				}
			}
		}
		
		return codecs;
	}
	
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo)
	{
		return codecInfoVideoToCodecsStr(videoCodecInfo, false);
	}
	
	/**
	 * Only codec id 7 produces a string. With allowBaseline set, a fixed string is returned
	 * regardless of profile and level. Otherwise both must be positive; for example, profile 100
	 * and level 31 give the prefix followed by "100.31".
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, boolean allowBaseline)
	{
		String codecs = null;
		if (videoCodecInfo != null)
		{
			switch(videoCodecInfo.getCodecId())
			{
				case 7:
				{
					if (allowBaseline)
					{
						codecs = FileChunk.getChars(132 / 35, "");
						break;
					}

					int level = videoCodecInfo.getVideoLevel();
					int profile = videoCodecInfo.getVideoProfile();
					if (level > 0 && profile > 0)
						codecs=FileChunk.getChars(94 - 4, "")+profile+"."+level;
					break;
				}
			}
		}
		
		return codecs;
	}
	
	/**
	 * Defaults to TS. The extension is taken from the last '.' onward, dot included, and checked
	 * against two prefixes; if both match, the MP3 check, which runs second, decides. A name with
	 * no dot stays TS.
	 */
	public static int chunkFilenameToStreamMode(String filename)
	{
		int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
		int pos = filename.lastIndexOf(".");
		if (pos >= 0)
		{
			try
			{
				String extStr = filename.substring(pos);
				if (!StringUtils.isEmpty(extStr))
				{
					if (extStr.startsWith(FileChunk.getChars(96 - 58, "")))
					{
						streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
					}
					if (extStr.startsWith(Base64.insert("", 1253 / 204)))
					{
						streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
					}
				}
			}
			catch(Exception e)
			{
				
			}			
		}
		return streamMode;
	}
}
