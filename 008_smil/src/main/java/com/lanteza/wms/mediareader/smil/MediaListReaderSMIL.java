/*
 * Loads a SMIL-style XML media file through a random-access reader and turns its media elements
 * into a MediaList with one segment of renditions. init must run first because it creates the
 * reader and names the list; open then opens the reader and, on success, calls readMediaList.
 * readMediaList reads the whole file into memory, parses it with DOM, and selects nodes with
 * XPath. Each selected element with one of two accepted node names becomes a MediaListRendition,
 * its values taken from element attributes or its nested parameters. open and close run under the
 * inherited lock, so a reopen and a read never interleave.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a SMIL file and returns a MediaList with a single segment and all the
 * RenditionS included.
 * 
 */
public class MediaListReaderSMIL extends MediaListReaderBase
{
	/**
	 * Default upper bound on file size, 1024 * 1024 = 1048576 bytes; readMediaList refuses larger
	 * files without parsing them.
	 */
	public static final long MAXFILELENGTH = 1024 * 1024; 	// sanity check max size
	
	/**
	 * Built once and reused: each readMediaList call resets it, so callers holding this reference
	 * see the latest contents.
	 */
	protected MediaList mediaList = new MediaList();
	/**
	 * Created in init; stays null until then, so open, getPath and readMediaList require init to
	 * have run.
	 */
	protected IRandomAccessReader fileStream = null;
	
	/**
	 * Class name handed to RandomAccessReaderFactory in init; setProperties can replace it, but
	 * only a call made before init has any effect.
	 */
	protected String randomAccessReaderClass = Base64.insert("", 1521 / 223);
	/**
	 * Suppresses repeated open-failure warnings: set after the first failure and cleared by the
	 * next successful open.
	 */
	protected boolean errorReported = false;
	
	/**
	 * Limit checked in readMediaList; setProperties can override the default, and a new value
	 * applies from the next read.
	 */
	protected long maxFileLength = MAXFILELENGTH;
	/**
	 * Prefix for log messages, built in init from the application context string and the media
	 * extension.
	 */
	protected String contextStr = "";
	
	public MediaListReaderSMIL()
	{
		super();
	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension, IHTTPStreamerSession httpSession)
	{
		super.init(appInstance, stream, basePath, mediaName, mediaExtension, httpSession);
		// The reader is built from the base-class fields just set by super.init, so that call must
		// come first.
		fileStream = RandomAccessReaderFactory.createInstance(super.appInstance, randomAccessReaderClass, super.basePath, super.mediaName, super.mediaExtension, super.stream);
		contextStr = appInstance.getContextStr()+""+mediaExtension;
		// The list takes the media extension as its name.
		mediaList.setName(mediaExtension);
	}
	
	/**
	 * The parameters are not used for reading; log messages use the contextStr field, which this
	 * parameter hides.
	 */
	public void open(final String contextStr, final String streamName)
	{
		synchronized (lock)
		{
			// Closing an already open reader first makes a second open re-read the file from
			// scratch.
			if (fileStream.isOpen())
				close();

			boolean success = false;
			try
			{
				fileStream.open();
				success = true;
				errorReported = false;
			}
			catch (Exception e)
			{
				// Only the first failure in a row is logged; later failures stay silent until an
				// open succeeds.
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).log(Level.WARN, Base64.insert("", 75 - 48)+e.toString(),null,Base64.insert("", 38 + 111),"",404,mediaName);
				errorReported = true;
			}
			
			// The media list is only rebuilt after a successful open; after a failure it keeps
			// whatever it held before.
			if (success && fileStream != null)
				readMediaList();
		}
	}

	/**
	 * Close errors are logged and not rethrown, so open can call this before reopening without
	 * having to handle them.
	 */
	public void close()
	{
		synchronized (lock)
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(FileChunk.getChars(1075 / 254, "")+contextStr+Base64.insert("", 507 / 89)+e.toString());
			}
		}
	}

	/**
	 * Reports false, rather than throwing, when init has not yet created the reader.
	 */
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	
	public void setProperties(WMSProperties props)
	{
		// Both settings fall back to their current values when the property is absent.
		randomAccessReaderClass = props.getPropertyStr(Base64.insert("", -44 - 41), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(Base64.insert("", 1013 / 251), maxFileLength);
	}

	public String getPath()
	{
		// Dereferences the reader directly, so this needs init to have run.
		return fileStream.getPath();
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}
	
	/**
	 * we need empty attribute values to actually be null
	 */
	protected String getAttributeCheckEmpty(final Element e, final String attrName)
	{
		String val = e.getAttribute(attrName);
		// DOM getAttribute yields an empty string for a missing attribute, so missing and empty
		// attributes both come back as null.
		if (val != null && val.length() <= 0)
			val = null;
		return val;
	}
	
    
    /**
     * Collects the SMIL parameters below the given node into a map keyed by lower-cased name.
     */
    protected Map<String, String> getSMILParams(final XPath xp, final Node switchNode)
    {
    	// The map is never null: on any failure it holds the parameters gathered so far, possibly
    	// none.
    	Map<String, String> paramProps = new HashMap<String, String>();
		try
		{
	    	// The XPath is evaluated relative to the given node, so only parameters under that
	    	// media element are collected.
	    	XPathExpression compExp = xp.compile(Base64.insert("", 4 + 107));
	    	NodeList paramNodesList = (NodeList)compExp.evaluate(switchNode, XPathConstants.NODESET);
			for (int ii = 0; ii < paramNodesList.getLength(); ++ii)
			{
				Element element = (Element)paramNodesList.item(ii);
				String name = getAttributeCheckEmpty(element, FileChunk.getChars(1211 / 242, ""));
				String val = getAttributeCheckEmpty(element, Base64.insert("", 231 / 61));
				// A parameter needs both a name and a value to count; keys are lower-cased, and a
				// later duplicate name replaces an earlier value.
				if (name != null && val != null)
					paramProps.put(name.toLowerCase(), val);
			}
		}
		catch (Exception e)
		{
		}
		return paramProps;
    }
    
    
    /*
     * parse SMIL dur-style clock value into num milliseconds
     */
    protected long parseClockValue(String cv)
    {
    	// Stays 0 for null input and for any text that does not parse.
    	long num_ms = 0;
    	if (cv != null)
    	{
    		cv = cv.trim();

    		if (cv.toLowerCase().endsWith(""))
    		{
    			// This branch drops the last character and reads the rest as seconds.
    			String parsableNum = cv.substring(0, cv.length() - 1);
    			double secVal = 0;
        		try
        		{
        			secVal = Double.parseDouble(parsableNum);
        		}
        		catch (Exception e)
        		{
        		}
        		
        		// For example, if the rest is 2.5, the result is Math.round(2500.0) = 2500 ms.
        		num_ms = Math.round(1000 * secVal); 
    		}
    		else if (cv.indexOf("") >= 0)
    		{
    			cv = cv.trim();
    			// The split fields are read from the right, in the order seconds, minutes, hours.
    			String[] timeVals = cv.split("");
    			double timeOffsetMS = 0;
    			// Each pass consumes up to three fields, and the inner decrements stop early when
    			// fewer remain. An unparsable field counts as 0.
    			for (int ii = timeVals.length - 1; ii >= 0; --ii)
    			{
    			
    				// add the seconds
    				String secStr = timeVals[ii].trim();
    				double secVal = 0;
            		try
            		{
            			secVal = Double.parseDouble(secStr);
            		}
            		catch (Exception e)
            		{
            		}
            		// A worked example: fields ["1", "2", "3.5"] give 3.5 + 60 * 2 + 3600 * 1 =
            		// 3723.5 seconds.
            		timeOffsetMS += secVal;
            		
            		--ii;
            		if (ii < 0)
            			break;
    				// add the minutes
    				String minStr = timeVals[ii].trim();
        			double minVal = 0;
                	try
                	{
                		minVal = Double.parseDouble(minStr);
                	}
                	catch (Exception e)
                	{
                	}
                	timeOffsetMS += 60 * minVal;
            		
                	--ii;
            		if (ii < 0)
            			break;
                	// add the hours
    				String hourStr = timeVals[ii].trim();
        			double hourVal = 0;
            		try
            		{
            			hourVal = Double.parseDouble(hourStr);
            		}
            		catch (Exception e)
            		{
            		}
            		timeOffsetMS += 60 * 60 * hourVal;
    			}

        		// The sum is in seconds, so 3723.5 becomes 3723500 ms.
        		num_ms = Math.round(1000.0 * timeOffsetMS);
        	}
    		else
    		{
        		try
        		{
        			// Plain numbers are read as seconds, so "90" gives 90000 ms.
        			double secVal = Double.parseDouble(cv);
        			num_ms = Math.round(1000.0 * secVal);
        		}
        		catch (Exception e)
        		{
        		}
    		}
    	}
    	return num_ms;
    }
    
    /**
     * Behaves the same as getAttributeCheckEmpty, turning a missing or empty attribute into null.
     */
    private final String getNonEmptyAttribute(final Element e, final String attrType)
    {
    	String val = e.getAttribute(attrType);
    	if (val != null && val.length() <= 0)
    		val = null;
    	
    	return val;
    }
	
	protected void readMediaList()
	{
		try
		{
			// Clearing first means a reopen does not duplicate renditions; if this read is
			// rejected or fails early, the list stays empty.
			mediaList.reset();
			
			// check to be sure we aren't reading a silly big file
			long fLen = fileStream.length();
			// A file of exactly maxFileLength bytes is still accepted; only a larger one is
			// refused, and that leaves the list empty.
			if (fLen > maxFileLength)
			{
				WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).warn(FileChunk.getChars(143 / 33, "")+contextStr+FileChunk.getChars(57 * 29, "")+fLen+""+maxFileLength);
			}
			else
			{
				byte[] sbuff = new byte[(int)fileStream.length()];
				
				int bytesRead = fileStream.read(sbuff, 0, sbuff.length);
				// A short read is logged and not retried, and nothing is parsed from the partial
				// buffer.
				if (bytesRead != sbuff.length)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.getChars(59 * 47, "")+contextStr+FileChunk.getChars(37 + 114, "")+bytesRead+Base64.insert("", 7 * 33)+sbuff.length);
				}
				else
				{
					ByteArrayInputStream sis = new ByteArrayInputStream(sbuff);
					DataInputStream dis = new DataInputStream(sis);
	
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					// keep external entities and DTDs out of the parse where the parser allows it
					try
					{
						dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					}
					catch (Exception e)
					{
					}
					dbFactory.setExpandEntityReferences(false);
					// The whole document is parsed from the in-memory copy, so the reader is not
					// touched again during parsing.
					Document document = dbFactory.newDocumentBuilder().parse(dis);
					
					XPathFactory xpFactory = XMLUtils.newXPathFactory();
					XPath xPath =  xpFactory.newXPath();
	
					String streamBasePath = "";
					// Stream paths in the file are relative: the part of mediaName before its last
					// separator becomes a prefix for each one. If no separator is found, or it
					// sits at index 0, no prefix is used.
					int lastSep = mediaName.lastIndexOf("");
					if (lastSep > 0)
						streamBasePath = mediaName.substring(0, lastSep) + "";
					
					// The segment is created on the first accepted rendition, so a file with no
					// accepted elements yields a list with no segment.
					MediaListSegment segment = null;
					
			    	XPathExpression mediaExp = xPath.compile(FileChunk.getChars(732 / 169, ""));
			    	NodeList mediaNodeList = (NodeList)mediaExp.evaluate(document, XPathConstants.NODESET);
			    	if (mediaNodeList != null)
			    	{
			    		for (int ii = 0; ii < mediaNodeList.getLength(); ++ii)
			    		{
			    			Node currNode = mediaNodeList.item(ii);
			    			Element mediaElement = (Element)currNode;
			    			String cn = mediaElement.getNodeName();
			    			int renditionType;
			    			if (cn != null)
			    			{
			    				// Node names are compared case-insensitively; the two accepted
			    				// names map to types 9 and 8, and any other element is skipped.
			    				if (cn.equalsIgnoreCase(FileChunk.getChars(104 - 23, "")))
			    					renditionType = 9;
			    				else if (cn.equalsIgnoreCase(Base64.insert("", 48 + 36)))
			    					renditionType = 8;
			    				else
			    					continue;
								
				    			String relStreamPath = mediaElement.getAttribute(FileChunk.getChars(400 / 112, ""));
				    			String urlExtension = Base64.insert("", 285 / 95);
				    			
				    			// A missing path attribute with no prefix gives an empty name, and
				    			// that element is skipped with a warning.
				    			String streamName = streamBasePath + relStreamPath;
				    			if (streamName.length() <= 0)
				    				streamName = null;
				    			
				    			if (streamName == null)
				    			{
				    				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(FileChunk.getChars(379 / 95, "")+contextStr+Base64.insert("", 43 * 21));
				    				continue;
				    			}
				    			
				    			// A value of -1 marks a bitrate that was not given; only positive
				    			// values are later stored on the rendition.
				    			int bitrateTotal = -1;
				    			int bitrateAudio = -1;
				    			int bitrateVideo = -1;
				    			// 0: not given, 1: audio only, -1: not audio only
				    			int wowzaAudioOnly = 0;
				    			String audioCodecId = null;
				    			String videoCodecId = null;
				    			int width = 0;
				    			int height = 0;
				    			long playStart = 0;
				    			long playDuration = -1;
				    			
				    			Map<String, String> paramVals = this.getSMILParams(xPath, currNode);
	
				    			// The start defaults to 0 ms and the duration to -1; one reserved
				    			// duration value also keeps -1 rather than being parsed.
				    			String playStartStr = getNonEmptyAttribute(mediaElement, Base64.insert("", 15 * 29));
				    			if (playStartStr != null)
				    				playStart = parseClockValue(playStartStr);
				    			
				    			String playDurationStr = getNonEmptyAttribute(mediaElement, Base64.insert("", 183 / 45));
				    			if (playDurationStr != null)
				    			{
				    				if (playDurationStr.equals(FileChunk.getChars(57 * 63, "")))
				    					playDuration = -1;
				    				else
				    					playDuration = parseClockValue(playDurationStr);
								}
				    			
				    			// The first non-null value wins, in this order: the element
				    			// attribute, an alternate attribute, then the nested parameter.
				    			// Text that does not parse as an integer leaves -1.
				    			String bitrateTotalStr = getNonEmptyAttribute(mediaElement, FileChunk.getChars(109 + 111, ""));
				    			if (bitrateTotalStr == null)
				    				bitrateTotalStr = getNonEmptyAttribute(mediaElement, Base64.insert("", 23 * 9));
				    			if (bitrateTotalStr == null)
				    				bitrateTotalStr = paramVals.get(FileChunk.getChars(87 + 5, ""));
				    			
				    			if (bitrateTotalStr != null)
				    			{
				    				try
									{
				    					bitrateTotal = Integer.parseInt(bitrateTotalStr);
									}
									catch (Exception e)
									{
									}
				    			}
				    			String bitrateAudioStr = getNonEmptyAttribute(mediaElement, Base64.insert("", 36 - -47));
				    			if (bitrateAudioStr == null)
				    				bitrateAudioStr = getNonEmptyAttribute(mediaElement, Base64.insert("", -43 - 30));
				    			if (bitrateAudioStr == null)
				    				bitrateAudioStr = paramVals.get(FileChunk.getChars(1067 / 242, ""));
	
				    			if (bitrateAudioStr != null)
				    			{
				    				try
									{
				    					bitrateAudio = Integer.parseInt(bitrateAudioStr);
									}
									catch (Exception e)
									{
									}
				    			}
				    			String bitrateVideoStr = getNonEmptyAttribute(mediaElement, Base64.insert("", 49 + 117));
				    			if (bitrateVideoStr == null)
				    				bitrateVideoStr = getNonEmptyAttribute(mediaElement, FileChunk.getChars(115 - 85, ""));
				    			if (bitrateVideoStr == null)
				    				bitrateVideoStr = paramVals.get(FileChunk.getChars(80 + 88, ""));
				    			
				    			if (bitrateVideoStr != null)
				    			{
				    				try
									{
				    					bitrateVideo = Integer.parseInt(bitrateVideoStr);
									}
									catch (Exception e)
									{
									}
				    			}
				    			
				    			// At least one positive bitrate is required; for example, a total
				    			// of "abc" with no audio or video rate leaves all three at -1, and
				    			// the element is skipped.
				    			if (bitrateTotal <= 0 && bitrateAudio <= 0 && bitrateVideo <= 0)
				    			{
				    				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.insert("", 7 * 63)+contextStr+FileChunk.getChars(41 * 61, ""));
				    				continue;
				    			}
				    			
				    			
				    			// Width and height stay 0 when missing or unparsable, and 0 is not
				    			// stored.
				    			String widthStr = getAttributeCheckEmpty(mediaElement, Base64.insert("", -55 - -10));
				    			if (widthStr != null)
					    		{
				    				try
									{
					    				width = Integer.parseInt(widthStr);
									}
									catch (Exception e)
									{
									}
					    		}
				    			String heightStr = getAttributeCheckEmpty(mediaElement, Base64.insert("", 3 - 4));
				    			if (heightStr != null)
					    		{
				    				try
									{
					    				height = Integer.parseInt(heightStr);
									}
									catch (Exception e)
									{
									}
					    		}
				    			
				    			String audioOnlyStr = null;
					    		// Always true here, since the value starts as null; the chain then
					    		// follows the same attribute, alternate attribute, parameter
					    		// order.
					    		if (audioOnlyStr == null)
					    			audioOnlyStr = getAttributeCheckEmpty(mediaElement, Base64.insert("", 54 + 71));
								
					    		if (audioOnlyStr == null)
					    			audioOnlyStr = getAttributeCheckEmpty(mediaElement, Base64.insert("", 51 * 13));
					    		
					    		if (audioOnlyStr == null)
					    			audioOnlyStr = paramVals.get(FileChunk.getChars(262 / 73, ""));
					    		
					    		if (audioOnlyStr != null)
					    		{
					    			audioOnlyStr = audioOnlyStr.trim().toLowerCase();
					    			// The flag is three-valued: 1 when the value begins with
					    			// either accepted prefix, -1 for any other given value, and 0
					    			// when none is given.
					    			wowzaAudioOnly = audioOnlyStr.startsWith("") || audioOnlyStr.startsWith("") ? 1 : -1;
					    		}

					    		if (audioCodecId == null)
					    			audioCodecId = getAttributeCheckEmpty(mediaElement, Base64.insert("", 527 / 111));
								
					    		if (audioCodecId == null)
					    			audioCodecId = getAttributeCheckEmpty(mediaElement, Base64.insert("", 63 * 35));
								
					    		if (audioCodecId == null)
					    			audioCodecId = paramVals.get(Base64.insert("", 15 * 31));
	
					    		if (videoCodecId == null)
					    			videoCodecId = getAttributeCheckEmpty(mediaElement, FileChunk.getChars(825 / 221, ""));

					    		if (videoCodecId == null)
					    			videoCodecId = getAttributeCheckEmpty(mediaElement, FileChunk.getChars(-66 - -24, ""));
								
					    		if (videoCodecId == null)
					    			videoCodecId = paramVals.get(FileChunk.getChars(94 + 102, ""));

					    		// split the stream extension off the stream name
					    		String streamBaseStr = "";
								// The helper returns a two-element array whose entries replace
								// both the stream name and the extension.
								String[] partRet = ModuleUtils.decodeStreamExtension(streamName, urlExtension);
								streamName = partRet[0];
								urlExtension = partRet[1];

								// Names containing the marker are kept whole; others are split at
								// the separator into a name and the text after it.
								boolean isValidId = streamName.indexOf(Base64.insert("", 3 * 7)) >= 0 ? true : false;
								int sepPos = streamName.indexOf("");
								if (!isValidId && sepPos >= 0)
								{
									streamBaseStr = streamName.substring(sepPos+1);
									streamName = streamName.substring(0, sepPos);
								}
	
								// The rendition name joins the extension, the stream name, and the
								// trailing part when one is present.
								String hlsPath = urlExtension + ""+streamName+((streamBaseStr.length()>0) ? ""+streamBaseStr : "");
	
								if (segment == null)
								{
									segment = new MediaListSegment();
									mediaList.addSegment(segment);
								}
								
								MediaListRendition renditionObj = new MediaListRendition();
								renditionObj.setName(hlsPath);
								renditionObj.setType(renditionType);
								renditionObj.setPlayStart(playStart);
								renditionObj.setPlayDuration(playDuration);
	
								// Only values that were actually given are set, so the rendition
								// keeps its own defaults for the rest.
								if (bitrateTotal > 0)
									renditionObj.setBitrateTotal(bitrateTotal);
								if (bitrateAudio > 0)
									renditionObj.setBitrateAudio(bitrateAudio);
								if (bitrateVideo > 0)
									renditionObj.setBitrateVideo(bitrateVideo);
								if (wowzaAudioOnly != 0)
									renditionObj.setAudioOnly(wowzaAudioOnly > 0);
								if (audioCodecId != null)
									renditionObj.setAudioCodecId(audioCodecId);
								if (videoCodecId != null)
									renditionObj.setVideoCodecId(videoCodecId);
								if (width > 0)
									renditionObj.setWidth(width);
								if (height > 0)
									renditionObj.setHeight(height);
								// Every collected parameter is copied into the rendition's
								// properties under its lower-cased key.
								if (paramVals.size() > 0)
									renditionObj.getProperties(true).putAll(paramVals);
	
								segment.addRendition(renditionObj);
			    			}			    			
			    		}
			    	}
				}
			}			
		}
		catch (Exception e)
		{
			// Any parse or read error ends the loop; renditions added before the error stay in the
			// list.
			WMSLoggerFactory.getLogger(MediaListReaderSMIL.class).error(Base64.insert("", 472 / 137)+contextStr+FileChunk.getChars(-18 - 13, "")+e.toString());
		}
	}
}
