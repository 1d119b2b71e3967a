/*
 * Describes one rendition of a stored stream: its media details (size, bitrate, AVC profile and
 * level, duration), an ordered list of per-chunk entries, and a media reader that produces chunk
 * data. open() obtains a reader from the factory through an alias built from the stream's
 * extension. indexFile() lets that reader fill the entry list, and getChunk() maps a one-based
 * chunk number to an entry and has the reader fill a chunk for it. close() releases the reader.
 * The owning index supplies the application instance, session and media stream.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	/**
	 * These size and duration fields stay at -1 until their setters are called.
	 */
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;

	protected String streamName = null;
	protected String mimeType = FileChunk.getChars((98+99),"");
	
	/**
	 * Entries keep the order they were added; position i serves chunk number i + 1 in getChunk.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	/**
	 * Null until open keeps a reader that implements IMediaReaderSanJose; while null, indexFile
	 * does nothing and getChunk returns null.
	 */
	protected IMediaReaderSanJose mediaReader = null;
	protected HTTPStreamerSanJoseIndex index = null;
	/**
	 * When true, open resolves the stored name through the application's play alias before
	 * decoding it.
	 */
	protected boolean resolvePlayAlias = false;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}
	
	/**
	 * Duplicates are kept; the return value is the new entry's zero-based position.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Positions past the end give null, but a negative position reaches ArrayList.get and throws.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		return null;
	}
	
	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Span from the first entry's start timecode to the last entry's stop timecode. For example, a
	 * start of 2000 and a stop of 62000 give 60000. With no entries, it falls back to the duration
	 * field.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem firstItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem lastItem = items.get(items.size()-1);
			long trimmedDuration = lastItem.getStopTimecode() - firstItem.getStartTimecode();
			return trimmedDuration;
		}
		else
			return duration;
	}
	
	public long getDuration()
	{		
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * The reader is expected to call back into this item, for example through addIndexItem, to
	 * fill the entry list.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		if (mediaReader != null)
			mediaReader.indexFile(this);
	}

	/**
	 * If the reader's close throws, the exception is logged and the field keeps the reader,
	 * because the null assignment is skipped.
	 */
	public void close()
	{
    	try
    	{
    		if (mediaReader != null)
        		mediaReader.close();
    		mediaReader = null;
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.insert("", 83-48) + e.toString());
    	}		
	}
	
	/**
	 * Any reader still held is closed first, and any failure leaves mediaReader null. A name that
	 * resolves to null, an alias with no registered reader, or a reader of the wrong type also
	 * leaves it null; only the last of these is logged.
	 */
	public void open()
	{
		if (mediaReader!= null)
			close();
		mediaReader = null;
	    try
	    {
    	    IApplicationInstance appInstance = index.getAppInstance();
    	    
    	    int offset = -66-(-56);
    	    String prefix = "";
    	    String separator = FileChunk.getChars(offset,prefix);    	    
    	    String streamName = this.streamName;
    
    		if (resolvePlayAlias)
    		{
    			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
    		}

        	if (streamName != null)
        	{
    			// The stored name is split into a base name and an extension; the extension picks
    			// the reader alias below.
    			String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, separator);
    			streamName = streamNameParts[0];
    			String streamExt = streamNameParts[1];
    			
    			int extIndex = streamName.indexOf("");
    			boolean wowzaMP4 = (streamName.indexOf(FileChunk.getChars((751/122),"")) >= 0);
    			
    			if (!wowzaMP4 && extIndex >= 0)
    			{
    				// the extension part is computed but the decoded extension is kept
    				streamName.substring(extIndex + 1);
    				streamName = streamName.substring(0, extIndex);
    			}
    			
    		 	// The alias is the decoded extension plus a fixed suffix. The factory searches the
    		 	// virtual host's reader list with it and may return null.
    		 	String mediaReaderAlias = streamExt + Base64.insert(prefix, 23*3);   	    	
    	    	IMediaReader mr = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), mediaReaderAlias);
    			if (mr != null)
    			{
    				String rootDir = appInstance.getStreamStoragePath();
    				// The reader is given the index's media stream and the application's storage
    				// path, and that same path and name are then passed to open.
    				mr.init(appInstance, index.getStream(), mediaReaderAlias, rootDir,streamName);
    				mr.open(rootDir,streamName);
    				if (mr instanceof IMediaReaderSanJose)
    					mediaReader = (IMediaReaderSanJose)mr;
    				else
    				{
    					// A reader that cannot fill SanJose chunks is closed right away, so no
    					// unused reader is left open.
    					mr.close();
    				    WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.insert(prefix, 5*59) + index.getStreamExt() + "" + this.streamName); 				    
    				}
    			}
        	}	
	    }
	    catch(Exception e)
	    {
		    String prefix = "";
		    String errorPrefix = Base64.insert(prefix, 59*61);
		    WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(errorPrefix + e.toString());
	    }
	}
	
	/**
	 * Chunk numbers are one-based: chunk 3 uses entry 2 and needs at least three entries. Chunk 0
	 * gives position -1, and the resulting exception is logged. Returns null when no reader is
	 * open or the number is past the end.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkNumber)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
	    {
    		if (mediaReader != null)
    		{
    			int chunkIndex = (int)(chunkNumber-1);
    			if (chunkIndex < items.size())
    			{
    				IHTTPStreamerSanJoseIndexItem indexItem = items.get(chunkIndex);
    				// The chunk is built with the zero-based position, not the requested number.
    				chunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
    				mediaReader.fillChunk(this,indexItem,chunk);
    				// The header is added only after fillChunk returns. If fillChunk throws, the
    				// chunk already created is still returned, without this header.
    				chunk.addMDATHeader();
    			}
    		}
	    }
		catch(Exception e)
		{
    	    int offset = 21+81;
    	    String prefix = "";
    	    String error = Base64.insert(prefix, offset);
    	    WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(error + e.toString());
	    }
		
		return chunk;
	}
	
	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
