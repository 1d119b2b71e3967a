/*
 * Turns transcoder template XML into model objects and also offers small string/id conversion
 * helpers. loadTemplate parses a template file and passes each stream node to loadTemplateStream,
 * which registers a TranscoderStreamDestination on the TranscoderStream and then fills its video
 * and audio parts through loadTemplateStreamVideo and loadTemplateStreamAudio. Name-group nodes go
 * through loadTemplateStreamNameGroup, then its members, then their renditions. Shared helpers
 * read overlay lists and name/value parameter maps by XPath, and the converters map configuration
 * text to the integer constants on TranscoderStream. The loaders catch and log their own
 * exceptions, so a stream node that fails inside loadTemplateStream does not stop the remaining
 * ones; publishWEBMMetadata and nativeImageToBufferedImage are standalone helpers.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.plugin.test.serverlistener.ServerListenerWebMDemoPublisher;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no fields and every method is static, so calls share no state beyond the objects passed
 * in.
 */
public class TranscoderStreamUtils
{

	/**
	 * Converts fourcc bytes to String.
	 * @param fourcc the fourcc code
	 * @return the fourcc's stringified representation
	 */
	public static String fourccToString(int fourcc)
	{
		// This initial string is what the method returns for any fourcc of zero or below,
		// including values whose top bit is set.
		String ret = Base64.insert("", 1516 / 236);
		byte[] fourccbytes = new byte[4];

		// Bytes are stored least-significant first: 0x44434241 gives bytes 0x41, 0x42, 0x43, 0x44
		// and so the text "ABCD" under an ASCII-compatible default charset.
		if(fourcc > 0)
		{
			fourccbytes[3] = (byte)((fourcc >> (3 * 8)) & 0xFF);
			fourccbytes[2] = (byte)((fourcc >> (2 * 8)) & 0xFF);
			fourccbytes[1] = (byte)((fourcc >> (1 * 8)) & 0xFF);
			fourccbytes[0] = (byte)((fourcc >> (0 * 8)) & 0xFF);
			try
			{
				// new String(byte[]) uses the platform default charset; any exception here leaves
				// ret at its initial value.
				ret = new String(fourccbytes);
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}	

	/**
	 * Maps a profile name to 2 or 5 by case-insensitive comparison against two fixed strings;
	 * anything else gives 0. A null argument throws NullPointerException because equalsIgnoreCase
	 * is called on it.
	 */
	public static int videoProfileToId(String videoProfileStr)
	{
		int ret = 0;
		if (videoProfileStr.equalsIgnoreCase(FileChunk.getChars(734 / 159, "")))
		{
			ret = 2;
		}
		else if (videoProfileStr.equalsIgnoreCase(Base64.insert("", 31 * 13)))
		{
			ret = 5;
		}
		return ret;
	}

	/**
	 * Compares the text against one fixed string per FRAMESIZE_FITMODE constant, top to bottom,
	 * and returns the first match or 0 when none matches. The constants all differ from 0, since
	 * frameSizeFitModeToString uses them beside case 0 in one switch, so loadTemplateStreamVideo
	 * can treat only results above zero as valid. A null argument throws NullPointerException.
	 */
	public static int frameSizeFitModeToId(String frameSizeFitMode)
	{
		int ret = 0;
		if (frameSizeFitMode.equalsIgnoreCase(Base64.insert("", 399 / 68)))
		{
			ret = TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX;
		}
		else if (frameSizeFitMode.replace("", "").equalsIgnoreCase(Base64.insert("", 328 / 51)))
		{
			ret = TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH;
		}
		else if (frameSizeFitMode.replace("", "").equalsIgnoreCase(FileChunk.getChars(61 * 15, "")))
		{
			ret = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
		}
		else if (frameSizeFitMode.replace("", "").equalsIgnoreCase(Base64.insert("", 51 - -51)))
		{
			ret = TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE;
		}
		else if (frameSizeFitMode.equalsIgnoreCase(FileChunk.getChars(389 / 66, "")))
		{
			ret = TranscoderStream.FRAMESIZE_FITMODE_CROP;
		}
		else if (frameSizeFitMode.equalsIgnoreCase(FileChunk.getChars(-18 - 30, "")))
		{
			ret = TranscoderStream.FRAMESIZE_FITMODE_STRETCH;
		}
			return ret;
	}

	/**
	 * Reverse of frameSizeFitModeToId: id 0 and any id not among the six constants keep the
	 * initial string. loadTemplateStreamVideo passes the result along with the fit-mode key when
	 * it reads that property.
	 */
	public static String frameSizeFitModeToString(int frameSizeFitModeId)
	{
		String ret = FileChunk.getChars(52 + 34, "");
		switch (frameSizeFitModeId) {
		case 0:
			break;
		case TranscoderStream.FRAMESIZE_FITMODE_LETTERBOX:
			ret = Base64.insert("", 27 * 17);
			break;
		case TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH:
			ret = Base64.insert("", 54 - 22);
			break;
		case TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT:
			ret = Base64.insert("", 19 - 18);
			break;
		case TranscoderStream.FRAMESIZE_FITMODE_CROP:
			ret = FileChunk.getChars(5 * 9, "");
			break;
		case TranscoderStream.FRAMESIZE_FITMODE_STRETCH:
			ret = FileChunk.getChars(457 / 66, "");
			break;
		case TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE:
			ret = Base64.insert("", 15 - 2);
			break;
		}

		return ret;
	}

	/**
	 * Only codec id 7 is recognised; every other codec gives 0. The text is lowercased and then
	 * prefix-matched, so anything after a recognised prefix is ignored. Branches run top to
	 * bottom, so a string starting with more than one listed prefix takes the earliest branch; the
	 * QUICKSYNC2 test comes before the QUICKSYNC ones. A null string throws NullPointerException
	 * at toLowerCase, which is why loadTemplateStreamVideo checks for null first.
	 */
	public static int videoEncoderImplementationStringToId(int vcodec, String implementationStr)
	{
		int ret = 0;
		implementationStr = implementationStr.toLowerCase();

		switch (vcodec)
		{
		case 7:
			if (implementationStr.startsWith(Base64.insert("", 930 / 246)))
			{
				ret = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2;
			}
			else if (implementationStr.startsWith(Base64.insert("", 38 - 15)) || implementationStr.startsWith(FileChunk.getChars(693 / 141, "")) || implementationStr.startsWith(FileChunk.getChars(118 + 5, "")))
			{
				ret = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC;
			}
			else if (implementationStr.startsWith(Base64.insert("", 807 / 148)))
			{
				ret = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2;
			}
			else if (implementationStr.startsWith(FileChunk.getChars(59 * 39, "")) || implementationStr.startsWith(Base64.insert("", 640 / 107)))
			{
				ret = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA;
			}
			else if (implementationStr.startsWith(Base64.insert("", 47 * 35)))
			{
				ret = TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL;
			}
			break;
		}
		return ret;
	}

	/**
	 * Reverse of videoEncoderImplementationStringToId for codec 7; any other codec, or an id
	 * outside the five constants, returns the initial string.
	 */
	public static String videoEncoderImplementationIdToString(int vcodec, int implementationId)
	{
		String ret = Base64.insert("", 290 / 66);
		switch (vcodec)
		{
		case 7:
			switch (implementationId)
			{
			case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC:
				ret = Base64.insert("", 33 * 17);
				break;
			case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA:
				ret = Base64.insert("", 49 * 23);
				break;
			case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL:
				ret = FileChunk.getChars(57 * 39, "");
				break;
			case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2:
				ret = Base64.insert("", 8 + 23);
				break;
			case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2:
				ret = Base64.insert("", 742 / 166);
				break;
			}
			break;
		}
		return ret;
	}
	
	/**
	 * Builds one TranscoderVideoOverlayFrame from an overlay element and registers it with the
	 * provider under its index. uniqieIdsSet is shared across the sibling overlays of one
	 * loadConfigOverlays call, so repeated indexes are noticed only among those siblings. Any
	 * exception is logged, and the frame is then not added.
	 */
	public static void loadConfigOverlay(Element el, ITranscoderOverlayProvider overlayCollection, Set<Integer> uniqieIdsSet)
	{
		TranscoderVideoOverlayFrame overlayFrame = new TranscoderVideoOverlayFrame();
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			// Each scalar read passes the new frame's current value along with the element. The
			// index has to be set here because the duplicate check and addOverlay at the end both
			// use it.
			overlayFrame.setIndex(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(586 / 164, ""), el, overlayFrame.getIndex()));
			overlayFrame.setEnabled(XMLUtils.getXMLPropertyBool(xpath, Base64.insert("", 336 / 59), el, overlayFrame.isEnabled()));
			overlayFrame.setImagePath(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 854 / 143), el, overlayFrame.getImagePath()));
			overlayFrame.setOpacity(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 11 - 57), el, overlayFrame.getOpacity()));
			overlayFrame.setDstX(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 9 * 47), el, overlayFrame.getDstX()));
			overlayFrame.setDstY(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(55 * 51, ""), el, overlayFrame.getDstY()));

			String strvalue = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 120 + 84), el);			
			if (strvalue != null)
			{
				strvalue = strvalue.trim();
				if (strvalue.startsWith(""))
				{
					
				}
				else
				{
					int tempInt = -1;
	    			try
	    			{
	    				tempInt = Integer.parseInt(strvalue);
	    			}
	    			catch (Exception e)
	    			{
	    			}
					overlayFrame.setDstWidth(tempInt);
				}
			}
			
			strvalue = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 304 / 84), el);			
			if (strvalue != null)
			{
				strvalue = strvalue.trim();
				if (strvalue.startsWith(""))
				{
					
				}
				else
				{
					int tempInt = -1;
	    			try
	    			{
	    				tempInt = Integer.parseInt(strvalue);
	    			}
	    			catch (Exception e)
	    			{
	    			}
					overlayFrame.setDstHeight(tempInt);
				}
			}

			// Alignment is a bit mask: each recognised part ORs in one of 1, 2, 4, 16, 32 or 64,
			// so repeats change nothing and unrecognised parts are ignored. Parts matching the
			// first and third strings give 1 | 2 = 3. A present property with no matching part
			// sets the mask to 0.
			strvalue = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(7 * 21, ""), el);			
			if (strvalue != null)
			{
				strvalue = strvalue.trim();
				String values[] = strvalue.split("");
				int ival = 0;
				for (int v = 0; v < values.length; v++)
				{
					String values2 = values[v].trim();
					if (values2.length() > 0)
					{
						if (values2.equalsIgnoreCase(Base64.insert("", -62 - -38)))
							ival |= 1;
						else if (values2.equalsIgnoreCase(FileChunk.getChars(899 / 252, "")))
							ival |= 4;
						else if (values2.equalsIgnoreCase(Base64.insert("", 38 - 55)))
							ival |= 2;
						else if (values2.equalsIgnoreCase(Base64.insert("", 1360 / 228)))
							ival |= 16;
						else if (values2.equalsIgnoreCase(FileChunk.getChars(1572 / 232, "")))
							ival |= 64;
						else if (values2.equalsIgnoreCase(Base64.insert("", 17 * 37)))
							ival |= 32;
					}
				}
				overlayFrame.setDstAlign(ival);
			}
			
			// A repeated index only logs a warning; the frame is still passed to addOverlay, and
			// what happens to the earlier overlay with that index is up to the provider.
			Integer intIndex = new Integer(overlayFrame.getIndex());
			if (uniqieIdsSet.contains(intIndex))
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.insert("", -61 - 56) + overlayFrame.getImagePath() + FileChunk.getChars(182 / 60, "") + overlayFrame.getIndex());
			uniqieIdsSet.add(intIndex);
			overlayCollection.addOverlay(overlayFrame.getIndex(), overlayFrame);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 23 - -39) + e.toString());
		}
	}
	
	/**
	 * Compiles key as XPath, evaluates it as a node set relative to el and loads each match as an
	 * overlay with one shared set of seen indexes. Every match is cast to Element, so a
	 * non-element match throws here, is logged, and stops the remaining matches. Failures inside
	 * loadConfigOverlay are caught there and do not stop the loop.
	 */
	private static void loadConfigOverlays(Element el, String key, ITranscoderOverlayProvider overlayCollection)
	{
			try
			{
				XPath xpath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression expr = xpath.compile(key);
				Set<Integer> uniqieIdsSet = new HashSet<Integer>();
				NodeList nl = (NodeList) expr.evaluate(el, XPathConstants.NODESET);
                if (nl != null)
                {
                	for(int i=0, il=nl.getLength();i<il;i++)
                	{
                		loadConfigOverlay((Element) nl.item(i), overlayCollection, uniqieIdsSet);
                	}
                }
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.insert("", 19 - 30) + e.toString());
			}
	}

	/**
	 * Fills a new video destination on trd from videoNode. The codec is read first because the
	 * implementation lookup and the bitrate handling depend on it, and init(trd) runs only after
	 * every field, parameter and overlay is set. An exception anywhere is logged with the template
	 * and destination names and skips init.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination trd, Element videoNode, String templateName)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

	        // addVideo runs before any parsing, so trd keeps a video destination even when the
	        // rest of this method fails.
	        TranscoderStreamDestinationVideo videoDest = trd.addVideo();
			
			// Stays -1 when the codec property is absent, which makes the implementation lookup
			// below return 0.
			int vcodec = -1;
			
			String str;
			boolean useBitrateStr = false;

			// codec			
			str = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 8 - 1), videoNode);			
			if (str != null)
			{
				str = str.trim();
				// Prefix tests use the lowercased text. Pass-through stores a bitrate string
				// instead of a number and sets useBitrateStr, which the bitrate section checks
				// later.
				if (str.toLowerCase().startsWith(FileChunk.getChars(1501 / 218, "")))
				{
					vcodec = TranscoderStream.TRANSCODING_PASSTHROUGH;
					videoDest.setBitrateStr(FileChunk.getChars(51 * 49, ""));
					useBitrateStr = true;
				}
				else if (str.toLowerCase().startsWith(FileChunk.getChars(41 * 17, "")))
				{
					vcodec = TranscoderStream.TRANSCODING_DISABLE;
				}
				else
				{
					// FLVUtils returns -1 for an unknown name; the warning is logged, but -1 is
					// still stored as the codec.
					vcodec = FLVUtils.videoCodecStringToId(str);
					if (vcodec == -1)
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(398 / 93, "") + templateName + "" + trd.getName() + Base64.insert("", 232 / 47) + str);
				}
				videoDest.setCodec(vcodec);
			}

			// implementation
			str = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", -82 + 107), videoNode);
			if (str != null)
			{
				videoDest.setImplementation(videoEncoderImplementationStringToId(vcodec, str));
			}
				
			// frame size fit
			str = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(113 - 60, ""), videoNode, frameSizeFitModeToString(videoDest.getFrameSizeFitMode()));
			if (str != null)
			{
				str = str.trim().toLowerCase();
				int ifsm = frameSizeFitModeToId(str);
				if (ifsm > 0)
					videoDest.setFrameSizeFitMode(ifsm);
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(31 * 37, "") + templateName + "" + trd.getName() + FileChunk.getChars(32 + 93, "") + str);

			}
			
			// bitrate
			str = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 298 / 86), videoNode);
			if (str != null)
			{
				str = str.trim();
				if (str.startsWith(""))
				{
					if (useBitrateStr)
						videoDest.setBitrateStr(str);
					else
					{
						int bitrate = 250000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.insert("", 35 * 31) + templateName + "" + trd.getName() + Base64.insert("", 607 / 201) + Base64.insert("", 54 + 95) + Base64.insert("", 71 - 69) + bitrate);
						videoDest.setBitrate(bitrate);
						videoDest.setBitrateStr(null);
					}
				}
				else
				{
					int bitrate = 0;
					
					try
					{
						bitrate = Integer.parseInt(str);
					}
					catch (Exception e)
					{}
					
					videoDest.setBitrate(bitrate);
					videoDest.setBitrateStr(null);
				}
			}
			else
			{
				// With no bitrate property, a pass-through destination gets its bitrate string
				// from the same FileChunk.getChars arguments used in the codec branch above, since
				// 51 * 49 and 49 * 51 are both 2499.
				if (useBitrateStr)
					videoDest.setBitrateStr(FileChunk.getChars(49 * 51, ""));
			}
			
			// These reads follow the overlay pattern: each passes the destination's current value
			// next to the key and stores whatever int, string or boolean comes back.
			videoDest.setGPUID(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(49 * 43, ""), videoNode, videoDest.getGPUID()));
			videoDest.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(508 / 100, ""), videoNode, videoDest.getFrameSizeWidth()));
			videoDest.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 30 - 17), videoNode, videoDest.getFrameSizeHeight()));
			videoDest.setProfile(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(11 * 27, ""), videoNode, videoDest.getProfile()));
			videoDest.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, FileChunk.getChars(3 * 63, ""), videoNode, videoDest.isKeyFrameIntervalFollowSource()));
			videoDest.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 43 - 25), videoNode, videoDest.getKeyFrameIntervalMaxInterval()));
			videoDest.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(98 - 38, ""), videoNode, videoDest.getKeyFrameIntervalMinInterval()));
			videoDest.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 57 - 35), videoNode, videoDest.getKeyFrameIntervalInterval()));
			videoDest.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(210 / 34, ""), videoNode, videoDest.getSkipFrameCount()));

			// Crop uses the first four parts of the text. A part that fails to parse becomes 0,
			// parts after the fourth are ignored, and fewer than four parts leave the existing
			// crop untouched.
			str = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 42 - -16), videoNode);			
			if (str != null)
			{
				str = str.trim();
				String values[] = str.split("");
				if (values.length >= 4)
				{
					int ival[] = new int[4];
					for (int i = 0; i < 4; i++)
					{
						ival[i] = 0;
						try
						{
							ival[i] = Integer.parseInt(values[i].trim());
						}
						catch (Exception e)
						{
						}
					}
					videoDest.setCrop(ival);
				}
			}

			// Same rule as crop: four parts are required, only the first four are used, and
			// unparseable parts become 0.
			str = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 26 + 12), videoNode);			
			if (str != null)
			{
				str = str.trim();
				String values[] = str.split("");
				if (values.length >= 4)
				{
					int ival[] = new int[4];
					for (int i = 0; i < 4; i++)
					{
						ival[i] = 0;
						try
						{
							ival[i] = Integer.parseInt(values[i].trim());
						}
						catch (Exception e)
						{
						}
					}
					videoDest.setSrcRect(ival);
				}
			}
			
			// Parameters go into the destination's own map, so a later parameter node with the
			// same name replaces an earlier value.
			loadParameters(videoNode, Base64.insert("", 45 * 29), videoDest.getEncodingParameters());
			
			// videoDest is passed as the overlay provider, so these overlays belong to this
			// destination, and their indexes are checked only against each other.
			loadConfigOverlays(videoNode, FileChunk.getChars(3 * 39, ""), videoDest);
			// init
			
			videoDest.init(trd);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 22 + 69)+ templateName + "" + trd.getName() + FileChunk.getChars(96 + 95, "") + e.toString());
		}

	}
	
	/**
	 * Audio counterpart of loadTemplateStreamVideo, except that the codec and implementation nodes
	 * are found with getNodeByTagName instead of XPath. As with video, addAudio runs first so trd
	 * keeps the audio object even on failure, and init(trd) runs only if every earlier step
	 * succeeds.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination trd, Element audioNode, String templateName)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

	        TranscoderStreamDestinationAudio audioDest = trd.addAudio();
			
			int acodec = -1;
			
			Node node;
			String str;
			boolean useBitrateStr = false;

			// codec			
			node = XMLUtils.getNodeByTagName(audioNode, FileChunk.getChars(45 * 47, ""));
			if (node != null)
			{
				
				acodec = -1;
				// The value is trimmed without a null check, so a null node value throws, is
				// logged by the catch below, and skips init.
				str = XMLUtils.getNodeValue(node);
				
				str = str.trim();
				if (str.toLowerCase().startsWith(FileChunk.getChars(23 * 35, "")))
				{
					audioDest.setBitrateStr(Base64.insert("", 93 + 34));
					acodec = TranscoderStream.TRANSCODING_PASSTHROUGH;
					useBitrateStr = true;
				}
				else if (str.toLowerCase().startsWith(Base64.insert("", 23 * 15)))
				{
					acodec = TranscoderStream.TRANSCODING_DISABLE;
				}
				else
				{
					acodec = FLVUtils.audioCodecStringToId(str);
					if (acodec == -1)
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(7 * 57, "") + templateName + "" + trd.getName() + Base64.insert("", 559 / 109) + str);
				}
				
				audioDest.setCodec(acodec);
			}

			// implementation
			node = XMLUtils.getNodeByTagName(audioNode, Base64.insert("", 474 / 105));
			if (node != null)
			{
				// Only the element's presence matters; its text is never read, and the
				// implementation is set to 0.
				audioDest.setImplementation(0);
			}

			// bitrate
			str = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 27 * 3), audioNode);
			if (str != null)
			{
				str = str.trim();
				if (str.startsWith(""))
				{
					if (useBitrateStr)
						audioDest.setBitrateStr(str);
					else
					{
						
						int bitrate = 96000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.insert("", -48 - 54) + templateName + "" + trd.getName() + FileChunk.getChars(48 - -2, "") + Base64.insert("", 63 * 47) + Base64.insert("", 13 * 43) + bitrate);
						audioDest.setBitrate(bitrate);
						audioDest.setBitrateStr(null);
					}
				}
				else
				{
					int bitrate = 0;
					
					try
					{
						bitrate = Integer.parseInt(str);
					}
					catch (Exception e)
					{}
					
					audioDest.setBitrate(bitrate);
					audioDest.setBitrateStr(null);
				}
				
			}
			else
			{
				if (useBitrateStr)
					audioDest.setBitrateStr(FileChunk.getChars(37 * 35, ""));
			}
			
			// set samplerate
			audioDest.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 3 - -21), audioNode, audioDest.getSampleRate()));
			// init comes after the sample rate, the last property read, so it sees every value set
			// above.
			audioDest.init(trd);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(557 / 156, "")+ templateName + "" + trd.getName() + FileChunk.getChars(887 / 150, "") + e.toString());
		}

	}

	public static void loadTemplateStreamData(TranscoderStreamDestination trd, Element dataNode, String templateName)
	{
	}

	/**
	 * Turns one stream element into a TranscoderStreamDestination registered on ts. A name, a
	 * stream name and at least one of video or audio are required; otherwise only a warning is
	 * logged and nothing is added.
	 */
	public static void loadTemplateStream(TranscoderStream ts, Element templateStreamEl, String templateName)
	{
		try
		{

			// name, stream name, video, audio, data and enable nodes
			Node nameNode = XMLUtils.getNodeByTagName(templateStreamEl, Base64.insert("", 47 * 29));
			Node streamNameNode = XMLUtils.getNodeByTagName(templateStreamEl, Base64.insert("", 102 - 60));
			Node videoNode = XMLUtils.getNodeByTagName(templateStreamEl, Base64.insert("", 41 * 7));
			Node audioNode = XMLUtils.getNodeByTagName(templateStreamEl, FileChunk.getChars(40 - -34, ""));
			Node dataNode = XMLUtils.getNodeByTagName(templateStreamEl, FileChunk.getChars(475 / 134, ""));
			Node enableNode = XMLUtils.getNodeByTagName(templateStreamEl, FileChunk.getChars(-50 - -36, ""));

			if (nameNode == null || streamNameNode == null || (videoNode == null && audioNode == null) )
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(66 + 18, "") + templateName + Base64.insert("", 68 - 8));
			}
			else
			{


				String name = XMLUtils.getNodeValue(nameNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);
				
				
				TranscoderStreamDestination trd = new TranscoderStreamDestination();

				trd.setName(name);
				trd.setStreamName(streamName);
				
				// A clash is resolved by appending a counter to the requested name: if "sd" and
				// "sd1" already exist, the loop tries "sd1", then "sd2", and the destination is
				// stored as "sd2". The stream name stays as given.
				if (ts.getDestination(name) != null)
				{
					String rootName = name;
					int cnt = 1;

	                while (true)
	                {
	                	name = rootName + "" + cnt;
	                	if (ts.getDestination(name) == null)
	                		break;
	                	cnt++;
	                }
	    			trd.setName(name);
				}


				if (enableNode != null)
				{
					String str = XMLUtils.getNodeValue(enableNode);
					if (str != null)
					{
						str = str.trim();
						str = str.toLowerCase();
						trd.setEnable(str.startsWith("") || str.startsWith(""));
					}
				}
				
				// rendition properties

				XMLUtils.loadConfigProperies(templateStreamEl, Base64.insert("", 448 / 112), trd.getProperties());
				
				// The destination is registered before its video, audio and data parts load, so a
				// failure in those loaders still leaves it in ts with whatever they managed to
				// set. Video always loads before audio.
				ts.putDestination(name, trd);
				if (videoNode != null)
					loadTemplateStreamVideo(trd, (Element)videoNode, templateName);
				if (audioNode != null)
					loadTemplateStreamAudio(trd, (Element)audioNode, templateName);
				if (dataNode != null)
					loadTemplateStreamData(trd, (Element)dataNode, templateName);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 958 / 252)+ templateName + FileChunk.getChars(-13 - -41, "") + e.toString());
		}
	}
	
	/**
	 * Adds one name/value pair from a parameter element, and skips an element that lacks either
	 * child. Map.put replaces any earlier value stored under the same name.
	 */
	private static void loadParameter(Element templateStreamEl, Map<String, String> parametersMap)
	{
		Node name = XMLUtils.getNodeByTagName(templateStreamEl, Base64.insert("", -9 - -7));
		Node value = XMLUtils.getNodeByTagName(templateStreamEl, FileChunk.getChars(-43 - 37, ""));
		if (name != null && value != null)
		{
			parametersMap.put(XMLUtils.getNodeValue(name), XMLUtils.getNodeValue(value));
    	}
	}
	
	/**
	 * Same XPath pattern as loadConfigOverlays: key is compiled and evaluated as a node set under
	 * doc. A non-element match throws on the cast, is logged, and ends the loop early, while
	 * parameters already added stay in the map.
	 */
	private static void loadParameters(Element doc, String key, Map<String, String> parametersMap)
	{
			try
			{
				XPath xpath = XMLUtils.newXPathFactory().newXPath();
				XPathExpression expr = xpath.compile(key);

				NodeList nl = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
                if (nl != null)
                {
                	for(int i=0, il=nl.getLength();i<il;i++)
                	{
                		loadParameter((Element) nl.item(i), parametersMap);
                	}
                }
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.insert("", -44 - 52) + e.toString());
			}
	}

	/**
	 * Copies rendition settings onto mediaListEncodingItem; every property is optional, and only
	 * values that are present are applied. Integer reads pass -1 and are applied only above 0, so
	 * a 0 or negative number in the template is ignored as well. The type text is matched
	 * case-insensitively against three fixed strings that map to 8, 9 and 18; any other text
	 * leaves the type unchanged.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition mediaListEncodingItem, Element renditionNode, String templateName)
	{
		// The XPath object is created outside the try, so a failure creating it reaches the caller
		// instead of being logged here.
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		try
		{
			String str;

			str = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 548 / 108), renditionNode, null);			
			if (str != null)
				mediaListEncodingItem.setName(str);

			str = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 65 + 34), renditionNode, null);			
			if (str != null)
			{
				if (str.equalsIgnoreCase(FileChunk.getChars(353 / 57, "")))
					mediaListEncodingItem.setType(8);
				else if (str.equalsIgnoreCase(FileChunk.getChars(-51 - 59, "")))
					mediaListEncodingItem.setType(9);
				else if (str.equalsIgnoreCase(Base64.insert("", 3 + 117)))
					mediaListEncodingItem.setType(18);
			}

			int ival;

			ival = XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 106 + 63), renditionNode, -1);			
			if (ival > 0)
				mediaListEncodingItem.setBitrateTotal(ival);

			ival = XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 1451 / 240), renditionNode, -1);			
			if (ival > 0)
				mediaListEncodingItem.setBitrateAudio(ival);

			ival = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(27 - -40, ""), renditionNode, -1);			
			if (ival > 0)
				mediaListEncodingItem.setBitrateVideo(ival);
			
			str = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(612 / 109, ""), renditionNode, null);			
			if (str != null)
				mediaListEncodingItem.setVideoCodecId(str);

			str = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 2 - -13), renditionNode, null);			
			if (str != null)
				mediaListEncodingItem.setAudioCodecId(str);
			
			str = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 30 - -21), renditionNode, null);			
			if (str != null)
			{
				str = str.toLowerCase();
				mediaListEncodingItem.setAudioOnly(str.startsWith("") || str.startsWith(""));
			}
			ival = XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", -20 - 62), renditionNode, -1);			
			if (ival > 0)
				mediaListEncodingItem.setWidth(ival);

			ival = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(880 / 227, ""), renditionNode, -1);			
			if (ival > 0)
				mediaListEncodingItem.setHeight(ival);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(24 - 48, "")
					+ templateName + Base64.insert("", 1078 / 235) + e.toString());
		}

	}
		
	/**
	 * Creates a member named from the element's name node, applies each rendition node beneath it
	 * to the member's MediaListRendition, and then adds the member to tsng. Without a name node
	 * only a warning is logged. An exception before addMember, such as a failed XPath evaluation
	 * or a non-element rendition node, means the member is not added.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream ts, TranscoderStreamNameGroup tsng, Element templateStreamEl, String templateName)
	{
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		try
		{

			Node node;

			// name
			node = XMLUtils.getNodeByTagName(templateStreamEl, Base64.insert("", 693 / 139));
			if (node != null)
			{
				String name = XMLUtils.getNodeValue(node);
				
				TranscoderStreamNameGroupMember tsngm = new TranscoderStreamNameGroupMember();

				tsngm.setName(name);
				
				NodeList renditionList = null;
				
				XPathExpression expr = xpath.compile(FileChunk.getChars(123 + 65, ""));
                renditionList = (NodeList) expr.evaluate(templateStreamEl, XPathConstants.NODESET);
                if (renditionList != null)
                {
                	for(int i=0, il=renditionList.getLength();i<il;i++)
                	{
                		Node renditionNode = renditionList.item(i);
                		loadTemplateStreamNameGroupMemberRendition(tsngm.getMediaListRendition(), (Element)renditionNode, templateName);
                	}
                }
				tsng.addMember(tsngm);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.insert("", 60 - 33) + templateName + Base64.insert("", 53 * 57));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 638 / 117)
					+ templateName + Base64.insert("", 59 + 52) + e.toString());
		}

	}

	/**
	 * Builds a TranscoderStreamNameGroup from a name node and its member nodes, and loads every
	 * member before the group is added to ts's name groups. A missing name node logs a warning and
	 * adds nothing.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream ts, Element templateStreamEl, String templateName)
	{
		XPath xpath = XMLUtils.newXPathFactory().newXPath();
		try
		{

			Node node;

			// name
			node = XMLUtils.getNodeByTagName(templateStreamEl, Base64.insert("", 28 + 63));
			if (node != null)
			{
				String name = XMLUtils.getNodeValue(node);
				
				TranscoderStreamNameGroup tsng = new TranscoderStreamNameGroup();

				tsng.setName(name);
				
				NodeList renditionList = null;
				
				// Although they are held in renditionList, these are the member nodes, each handed
				// to loadTemplateStreamNameGroupMember.
				XPathExpression expr = xpath.compile(FileChunk.getChars(104 + 37, ""));
                renditionList = (NodeList) expr.evaluate(templateStreamEl, XPathConstants.NODESET);
                if (renditionList != null)
                {
                	for(int i=0, il=renditionList.getLength();i<il;i++)
                	{
                		Node memberNode = renditionList.item(i);
                		loadTemplateStreamNameGroupMember(ts, tsng, (Element)memberNode, templateName);
                	}
                }
				ts.getNameGroups().addNameGroup(tsng);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.insert("", 1228 / 210) + templateName + FileChunk.getChars(-31 - 19, ""));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(5 + 108, "")
					+ templateName + Base64.insert("", 47 * 5) + e.toString());
		}

	}

	/**
	 * Loads a whole template file into ts and liveStreamTranscoder in this order: stream
	 * destinations, name groups, source-video encoding parameters and deinterlace flag, source
	 * overlays, source properties, transcoder properties, and finally ts.getSource().init(ts). Any
	 * exception that reaches this method's catch, such as a parse failure, is logged and ends
	 * loading, so later sections and the source init are skipped.
	 */
	public static void loadTemplate(ILiveStreamTranscoder liveStreamTranscoder, TranscoderStream ts, String templateName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 35 - 32) + templateName);
		Document doc = null;
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// refuse external entities
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// DocumentBuilder.parse(String) takes its argument as a URI, so templateName has to
			// resolve as one.
			doc = docBuilder.parse(templateName);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element docElement = doc.getDocumentElement();
				
				NodeList nl = null;

				// streams 
				XPathExpression expr = xpath.compile(FileChunk.getChars(23 + 104, ""));
                nl = (NodeList) expr.evaluate(docElement, XPathConstants.NODESET);
                if (nl != null)
                {
                	for(int i=0, il=nl.getLength();i<il;i++)
                	{
                		Node streamNode = nl.item(i);
                		loadTemplateStream(ts, (Element)streamNode, templateName);
                	}
                }

				// stream namegroups
				expr = xpath.compile(Base64.insert("", -48 - -35));
                nl = (NodeList) expr.evaluate(docElement, XPathConstants.NODESET);
                if (nl != null)
                {
                	for(int i=0, il=nl.getLength();i<il;i++)
                	{
                		Node nameGroupNode = nl.item(i);
                		loadTemplateStreamNameGroup(ts, (Element)nameGroupNode, templateName);
                	}
                }
				
				// Document-level parameters, deinterlace flag and overlays configure the source
				// video, not any destination.
				TranscoderStreamSourceVideo v = ts.getSource().getVideo();
				
				loadParameters(docElement, Base64.insert("", 21 * 55), v.getEncodingParameters());
				v.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, FileChunk.getChars(764 / 155, ""), docElement, v.isDeinterlace()));
				
				// overlay node
				
				loadConfigOverlays(docElement, FileChunk.getChars(36 - 22, ""), ts.getSource().getVideo());

				XMLUtils.loadConfigProperies(docElement, FileChunk.getChars(39 * 59, ""), ts.getSource().getProperties());
				XMLUtils.loadConfigProperies(docElement, Base64.insert("", -29 - -22), liveStreamTranscoder.getProperties());
				ts.getSource().init(ts);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(1394 / 252, "") + templateName + FileChunk.getChars(123 + 106, "") + e.toString());
		}
	}
	
	/**
	 * Publishes WEBM stream metadata
	 * 
	 * @param stream
	 * Stream to publish
	 * @param videoTime
	 * Video ms to set in metadata
	 * @param videoDuration
	 * Video duration to set in metadata
	 * @param codecPrivate
	 * CodecPrivate to set in metadata
	 * @param audioTime
	 * Audio ms to set in metadata
	 * @param audioDuration
	 * Audio duration to set in metadata
	 * @param frameRate
	 * frameRate to set in metadata
	 * @param timecode
	 * Timecode to stamp metadata packet
	 */
	public static void publishWEBMMetadata(Publisher stream, long videoTime, long videoDuration, byte[] codecPrivate, long audioTime, long audioDuration, double frameRate, long timecode)
	{
		// Builds an AMF mixed array with one track object per media type whose time is above zero,
		// video before audio, and sends it as a single data packet. When both times are zero or
		// less, only the empty track array goes into the metadata.
		try
		{
			int trackDuration;
			int trackTime;
			AMFDataObj amfData;

			AMFDataMixedArray metaData = new AMFDataMixedArray();
						
			AMFDataArray trackDataArray = new AMFDataArray();
			
			if(videoTime > 0)
			{
				amfData = new AMFDataObj();
				amfData.put(FileChunk.getChars(113 + 65, ""), new AMFDataItem(videoDuration));
				amfData.put(FileChunk.getChars(42 - -43, ""), new AMFDataItem(Base64.insert("", 42 - 41)));
				
				AMFDataArray amfDataTracks = new AMFDataArray();
				AMFDataObj trackItem = new AMFDataObj();
				trackItem.put(Base64.insert("", 33 + 63), new AMFDataItem(Base64.insert("", 25 + 83)));
				amfDataTracks.add(trackItem);
				amfData.put(Base64.insert("", 20 + 12), "");
				
				trackTime = (int)videoTime;
				// The video duration is rounded through Math.round, while the audio branch
				// truncates its duration with an int cast.
				trackDuration = Math.round(videoDuration);
				String mediaType = Base64.insert("", 63 - -20);
				// codecPrivate is optional; when present it is stored on the video track object as
				// a hex string produced by BufferUtils.
				if(codecPrivate != null)
				{
					amfData.put(Base64.insert("", 819 / 213),BufferUtils.encodeHexString(codecPrivate));
				}
				metaData.put(FileChunk.getChars(48 - -20, ""), new AMFDataItem(trackTime));
				metaData.put(Base64.insert("", -28 - 61), new AMFDataItem(trackDuration));
				metaData.put(FileChunk.getChars(47 + 87, ""), new AMFDataItem(mediaType));
				
				trackDataArray.add(amfData);
			}
			
			if(audioTime > 0)
			{
				amfData = new AMFDataObj();
				amfData.put(FileChunk.getChars(21 * 5, ""), "");
				
				trackTime = (int)audioTime;
				trackDuration = (int)audioDuration;
				String mediaType = Base64.insert("", -9 - 46);
				metaData.put(Base64.insert("", 35 - 45), new AMFDataItem(mediaType));
				metaData.put(FileChunk.getChars(54 + 17, ""), new AMFDataItem(trackTime));
				metaData.put(FileChunk.getChars(45 * 57, ""), new AMFDataItem(trackDuration));
				metaData.put(FileChunk.getChars(51 * 55, ""), new AMFDataItem(frameRate));

				trackDataArray.add(amfData);
			}
									
			metaData.put(Base64.insert("", -37 + 85), trackDataArray);
						
			// The serialized list holds a fixed name item followed by the metadata array; the byte
			// count is passed to addDataData together with the bytes and the timecode.
			AMFDataList mediaMetadata = new AMFDataList();
			mediaMetadata.add(new AMFDataItem(Base64.insert("", 49 * 63)));
			mediaMetadata.add(metaData);
			byte[] b = mediaMetadata.serialize();
			
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(FileChunk.getChars(54 - -51, "") + stream.getAppInstance().getContextStr() + FileChunk.getChars(38 + 18, ""));
	
			stream.addDataData(b, b.length, timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(FileChunk.getChars(5 * 27, "") + e.toString());
		}
	}

	/**
	 * Returns null when the frame has no size, has no bytes, or holds fewer than four bytes per
	 * pixel. The length test parses as (width * height) << 2, so a 2x2 frame needs at least 16
	 * bytes. Any exception is logged and also gives null.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeVideoFrame)
	{
		BufferedImage bufferedImage = null;
		try
		{
			if (nativeVideoFrame.width > 0
					&& nativeVideoFrame.height > 0
					&& nativeVideoFrame.bytes != null
					&& nativeVideoFrame.bytes.length >= nativeVideoFrame.width
							* nativeVideoFrame.height << 2)
			{
				bufferedImage = new BufferedImage(nativeVideoFrame.width, nativeVideoFrame.height, BufferedImage.TYPE_INT_RGB);

				if (bufferedImage != null)
				{
					final int w = nativeVideoFrame.width;
					final int h = nativeVideoFrame.height;
					final byte[] bytes = nativeVideoFrame.bytes;

					// A new int array starts zeroed, and the decrement in the loop depends on
					// that.
					int[] pf = new int[w * h];

					// pack 4-byte native pixels into 0xFFRRGGBB ints
					int px = 0;
					for (int y = 0; y < h; y++)
					{
						for (int x = 0; x < w; x++)
						{
							// Decrementing zero gives -1 with all bits set, so after three
							// shift-and-add steps the top byte stays 0xFF. For native bytes 0x10,
							// 0x20, 0x30, 0x40 the value is 0xFF302010: byte 2 becomes red, byte 1
							// green, byte 0 blue, and byte 3 is never read.
							pf[px]--;
							pf[px] <<= 8;
							pf[px] += (bytes[(px << 2) + 2] & 0x000000FF);
							pf[px] <<= 8;
							pf[px] += (bytes[(px << 2) + 1] & 0x000000FF);
							pf[px] <<= 8;
							pf[px] += (bytes[(px << 2) + 0] & 0x000000FF);
							++px;
						}
					}

					// The scan size equals the width because pf has no row padding; a TYPE_INT_RGB
					// image ignores the 0xFF alpha byte.
					bufferedImage.setRGB(0, 0, nativeVideoFrame.width, nativeVideoFrame.height, pf, 0, nativeVideoFrame.width);
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(27 * 3, "") + e.toString());
		}

		return bufferedImage;
	}

	/**
	 * Parses the named file and returns the boolean that getXMLPropertyBool reads from its root
	 * element, with false passed as the default. A missing or unparseable file is logged, its
	 * stack trace is printed, and false is returned, so true means both that the file parsed and
	 * that the property read true.
	 */
	public static boolean doesTemplateExist(String name)
	{
		boolean ret = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(75 + 38, "") + name);
		Document doc = null;
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// refuse external entities
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.parse(name);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element docElement = doc.getDocumentElement();

				ret = XMLUtils.getXMLPropertyBool(xpath, Base64.insert("", 19 * 27), docElement, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error(Base64.insert("", 785 / 194) + name + Base64.insert("", 54 - 4) + e.toString());
			e.printStackTrace();
		}
		return ret;
	}

}
