/*
 * Builds the index for a file-backed HTTP stream, chooses the encryption settings for each index
 * item, and fills and encrypts chunks on request. A caller runs init, then open, then indexFile,
 * then fillChunk per chunk, and finally close. init creates the stream object and reads the key
 * and encryption settings. open uses that stream to create the media reader that indexFile and
 * fillChunk delegate to. indexFile attaches encryption info to every item, and fillChunk reads it
 * back from the item to encrypt the chunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set only by open, and only when the factory returns an IMediaReaderCupertino; while null,
	 * indexFile and fillChunk skip all reader work.
	 */
	private IMediaReaderCupertino mediaReader = null;

	private String keyUrlPrefix = null;
	private String keyPathPrefix = null;
	/**
	 * The four ID3 sets are chosen by isAudio in fillChunk and getID3Bitrate; the getters return
	 * these same instances, so frames added through them change both the chunks and the computed
	 * overhead.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	private boolean encryptionEnabled = false;
	/**
	 * The stream name as passed to init, not the adjusted one; the VOD key URL is built from it.
	 */
	private String sessionStreamName = null;

	/**
	 * Runs the listener start notification, the reader fill, optional encryption and the end
	 * notification, in that order, so listeners see the chunk before and after encryption.
	 */
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudio)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this,item,chunk,isAudio);
		ID3Frames id3TagsHeader = isAudio ? id3FramesHeaderAudio : id3FramesHeader;
		ID3Frames id3TagsFooter = isAudio ? id3FramesFooterAudio : id3FramesFooter;
		
		if (mediaReader != null)
			mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext,this, item, chunk, isAudio, id3TagsHeader, id3TagsFooter);
		
    	CupertinoEncInfo encInfo = item.getEncInfo();
    	// Encryption depends only on the info that indexFile attached to the item; a null value
    	// means the chunk is sent in plain form.
    	if (encInfo != null)
    	{
				
    		if (encryptionEnabled)
    		{
    			// The module callback receives the same encInfo object that encryptChunk uses
    			// next, together with the chunk index and mode 3.
    			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, chunk.getChunkIndex(), 3);
    		}
    				
    		// encrypt (if enabled)
    		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encInfo);
    	}
    		
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this,item,chunk,isAudio);
	}
	
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String adjustedStreamName, long playStart, long playDuration)
	{
		super.init(appContext, httpSession, streamName, streamExt, adjustedStreamName, playStart, playDuration);
		
		MediaStreamMap mediaStreams = this.appInstance.getStreams();

		// The stream is a disconnected stream named with the adjusted name; open later reaches the
		// application instance and vhost through it.
		stream = new MediaStreamDisconnected();
		stream.init(mediaStreams, 0,new WMSProperties());
		stream.setName(adjustedStreamName,null,streamExt,null,0,-1,1);
		stream.setHTTPStreamerSession(httpSession);
		
		this.sessionStreamName = streamName;
		
		WMSProperties vhostProps = appContext.getProperties();
		WMSProperties instanceProps = this.appInstance.getProperties();
		
		// Each setting is read from the vhost properties first, then from the instance properties
		// with the vhost value as the default, so the instance wins; if neither is set, the field
		// keeps its initial null or false.
		keyUrlPrefix = vhostProps.getPropertyStr(Base64.insert("",15*19),keyUrlPrefix);
		keyUrlPrefix = instanceProps.getPropertyStr(FileChunk.getChars(192/56,""),keyUrlPrefix);

		keyPathPrefix = vhostProps.getPropertyStr(Base64.insert("",94-72),keyPathPrefix);
		keyPathPrefix = instanceProps.getPropertyStr(Base64.insert("",89+55),keyPathPrefix);
		
		encryptionEnabled = vhostProps.getPropertyBoolean(Base64.insert("",1273/196),encryptionEnabled);
		encryptionEnabled = instanceProps.getPropertyBoolean(Base64.insert("",15*3),encryptionEnabled);
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		if (mediaReader != null)
			mediaReader.indexFile(this);

		// check for an encryption key from a module
		String playerStreamName = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		// The key comes from exactly one source: a module callback when encryption is enabled,
		// otherwise a context key with a URL built from keyUrlPrefix, otherwise the utility
		// lookup.
		if (encryptionEnabled)
		{
			CupertinoEncInfo moduleEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, moduleEncInfo, -1L, 1);
			// A module answer is adopted only if valid; otherwise encInfo keeps whatever value it
			// already had.
			if (moduleEncInfo.isValid())
				encInfo = moduleEncInfo;
			// check for an encryption key from properties
		}
		else if (keyUrlPrefix != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKey != null)
			{
				// allow the module to override
				if (httpSession != null)
					appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, encKey);

				// The key URL is the prefix, then the application name, then the instance name,
				// then the URL-encoded session stream name, then a fixed suffix.
				String vodKeyUrlPrefix = keyUrlPrefix;

				if (!vodKeyUrlPrefix.endsWith(""))
					vodKeyUrlPrefix += "";
				vodKeyUrlPrefix += appInstance.getApplication().getName() + "" + appInstance.getName() + "";
				vodKeyUrlPrefix += HTTPStreamerUtils.urlEncode(sessionStreamName);
				vodKeyUrlPrefix += Base64.insert("",23*7);

				// The key is stored both as a hex string and as raw bytes, and the info is flagged
				// internal.
				encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, vodKeyUrlPrefix);
				encInfo.setInternal(true);
			}

		}
		else
		{
			encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		}
		
		if (encInfo != null)
		{
			// Only the part of the key after its first 28 characters is logged.
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(28,"")+ playerStreamName + Base64.insert("",670/193)+ encInfo.getEncKey().substring(28));
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("",13*45)+ playerStreamName + FileChunk.getChars(-15-14,"")+ encInfo.getEncUrl());

				
		}
		
		Iterator<IHTTPStreamerCupertinoIndexItem> i = items.iterator();

		// Counts items from 1, so the first item is reported to the module as index 1.
		long prevChunkIndex = 0;
		CupertinoEncInfo prevEncInfo = encInfo;
		
		while(i.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = i.next();
			
			// The module gets a clone of the file-level info, or an empty info if there is none,
			// so it cannot alter encInfo itself. If the module returns key A for items 1 and 2 and
			// key B for item 3, then items 1 and 2 share one object and item 3 gets B. An invalid
			// answer reuses the previous item's info.
			if (encryptionEnabled)
			{
				CupertinoEncInfo chunkEncInfo = null;
				
				if (encInfo == null)
				{
					chunkEncInfo = new CupertinoEncInfo();
				}
				else
					chunkEncInfo = encInfo.clone();

				prevChunkIndex++;
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, chunkEncInfo, prevChunkIndex, 2);
				if (chunkEncInfo.isValid() &&  !chunkEncInfo.equals(prevEncInfo)) 
				{
					prevEncInfo = chunkEncInfo;
				}
			}
			
			// With encryption disabled, every item gets the file-level encInfo, which may be null.
			indexItem.setEncInfo(prevEncInfo);
		}
	}

	public void close()
	{
		super.close();
		try
		{
			// If mediaReader.close throws, the field is not cleared; the exception is only logged.
			if (mediaReader != null)
				mediaReader.close();
			mediaReader = null;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.insert("",51-42)+ex.toString());
		}
	}

	public void open()
	{
		super.open();
		
		if (mediaReader != null)
			close();
		mediaReader = null;
		try
		{
			// The reader type is the stream extension plus a fixed suffix, and it is looked up
			// among the vhost's registered readers.
			String mediaReaderType = streamExt+FileChunk.getChars(-18- -55,"");
			IMediaReader mediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), mediaReaderType);
			if (mediaReader != null)
			{
				// This local shadows the field. The storage path is passed both as the init path
				// and as the open path.
				IApplicationInstance appInstance = stream.getStreams().getAppInstance();
				String filePath = appInstance.getStreamStoragePath();
				
				mediaReader.init(appInstance, stream, mediaReaderType, filePath, streamName);
				mediaReader.open(filePath, streamName);
				// Any other reader type is closed again and an error is logged, leaving the field
				// null.
				if (mediaReader instanceof IMediaReaderCupertino)
					this.mediaReader = (IMediaReaderCupertino)mediaReader;
				else
				{
					mediaReader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.insert("",123-84)+streamExt+""+streamName);
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.insert("",255/82)+ex.toString());
		}
	}

	/**
	 * Converts the ID3 header and footer bytes of one chunk into a bitrate. With a 100-byte
	 * header, no footer and chunkDurationTarget 2000, the result is 8*100*1000/2000 = 400. The 8L
	 * keeps the product in long, and a target of zero or less returns 0 instead of dividing.
	 */
	public int getID3Bitrate(boolean isAudio)
	{
		int id3Bitrate = 0;
		ID3Frames id3TagsHeader = isAudio ? id3FramesHeaderAudio : id3FramesHeader;
		ID3Frames id3TagsFooter = isAudio ? id3FramesFooterAudio : id3FramesFooter;

		if (chunkDurationTarget > 0)
		{
			id3Bitrate += (int)((8L * id3TagsHeader.getSize() * 1000) / this.chunkDurationTarget);
			id3Bitrate += (int)((8L * id3TagsFooter.getSize() * 1000) / this.chunkDurationTarget);
		}	

		return id3Bitrate;
	}

	/**
	 * Null until open has produced a compatible reader, and again after close succeeds.
	 */
	public IMediaReaderCupertino getMediaReader()
	{
		return mediaReader;
	}

	public ID3Frames getID3FramesHeader()
	{
		return id3FramesHeader;
	}
	
	public ID3Frames getID3FramesFooter()
	{
		return id3FramesFooter;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3FramesHeaderAudio;
	}
	
	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FramesFooterAudio;
	}
}
