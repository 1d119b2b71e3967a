/*
 * Serves a still image of a live stream's transcoder source over HTTP. After authentication,
 * onHTTPRequest reads the stream, application, format and optional resolution from the query
 * string. It then walks vhost, application, instance, stream, live stream transcoder, transcoding
 * stream and source video, stopping with a warning at the first missing link. It hands a fresh
 * GrabResult to the source video's grabFrame and polls that object until it holds encoded bytes or
 * grabTimeoutMs passes. The bytes are written with a type header built from the format, and every
 * failure path leaves them null and ends in a 404.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * Upper bound in milliseconds on how long a request polls for a grabbed frame; with the
	 * defaults the loop checks roughly 30 times (1500 / 50) before giving up with a 404.
	 */
	int grabTimeoutMs = 1500;
	/**
	 * Pause between polls; a smaller value answers sooner but wakes the request thread more often.
	 */
	int grabSleepMs = 50;

	
	/**
	 * Calls the base first, then reads both timing properties, passing the current field values as
	 * defaults so an absent property keeps 1500 and 50.
	 */
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		
		grabTimeoutMs = props.getPropertyInt(Base64.insert("", 143), grabTimeoutMs);
		grabSleepMs = props.getPropertyInt(Base64.insert("", 1), grabSleepMs);
	}
	

	/**
	 * Per-request callback that encodes the grabbed frame. The request thread polls getBytes while
	 * onGrabFrame may run on another thread, so bytes is read and written only under this object's
	 * lock. format and streamKey are overwritten by onHTTPRequest before the grab starts.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		/**
		 * Stays null until an encode finishes; null is what the poller treats as not ready yet.
		 */
		byte[] bytes = null;
		String format = FileChunk.getChars(5, "");
		String streamKey = Base64.insert("", -9);	
	
		public synchronized byte[] getBytes()
		{
			return bytes;
		}
		
		/**
		 * If the native frame cannot be converted, nothing is stored and the waiting request runs
		 * into its timeout. Encoding goes to a local buffer and only the finished array is
		 * published, so the poller never sees partial output; an encode exception is logged and
		 * bytes stays null.
		 */
		public void onGrabFrame(TranscoderNativeVideoFrame videoFrame)
		{
			BufferedImage bufferedImage = TranscoderStreamUtils.nativeImageToBufferedImage(videoFrame);

			if (bufferedImage != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(Base64.insert("", 675) + streamKey + FileChunk.getChars(-42, "") + format + Base64.insert("", 121) + bufferedImage.getWidth() + "" + bufferedImage.getHeight() + FileChunk.getChars(-8, "") + videoFrame.getTimecode());
				
				try 
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// One requested format value is mapped to a different writer name before
					// ImageIO looks up an encoder.
					ImageIO.write(bufferedImage, format.equals(FileChunk.getChars(40, "")) ? FileChunk.getChars(6, "") : format, baos);
					synchronized(this)
					{
						bytes = baos.toByteArray();
					}
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(FileChunk.getChars(47, "") + streamKey + FileChunk.getChars(1323, "") + e.toString());
				}
			}		
		}
	}
	
	@SuppressWarnings("unchecked")
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Returns without writing anything further when authentication fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Remains null unless a frame is grabbed in time; the null check at the end turns that
		// into a 404.
		byte[] responseBytes = null;
		String format = Base64.insert("", 62);
		
		String queryString = req.getQueryString();
		if (queryString == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.insert("", 3));
		}
		else
		{
			Map<String, String> paramsMap = HTTPUtils.splitQueryStr(queryString);
			
			String streamNameStr = paramsMap.get(FileChunk.getChars(88, ""));
			if (streamNameStr == null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.insert("", 1219));
			}
			else
			{
				String applicationInstance = paramsMap.get(FileChunk.getChars(5, ""));
				if (applicationInstance == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.getChars(5, ""));
				}
				else
				{
					// An absent format falls back to a default, and the value is trimmed,
					// lowercased and has one alias replaced; the result is also used in the
					// response type header.
					String formatTemp = paramsMap.get(Base64.insert("", 15));
					if (formatTemp == null)
						formatTemp = FileChunk.getChars(-24, "");
					
					format = formatTemp.trim().toLowerCase();
					if (format.equals(FileChunk.getChars(43, "")))
						format = FileChunk.getChars(116, "");
					
					String resolution = paramsMap.get(Base64.insert("", -13));
					
					// Zero means no scaling; a missing or unparsable resolution keeps both at zero
					// because the parse exception is swallowed, and the frame is then grabbed at
					// source size.
					int w = 0; 
					int	h = 0; 

					if (resolution != null)
					{
						// width and height are split at the separator
						int index = resolution.indexOf("");
						try {
							w = Integer.parseInt(resolution.substring(0, index));
							h = Integer.parseInt(resolution.substring(index + 1));
						} catch (Exception e) {}
					}

					String appName = applicationInstance;
					// Default instance name; the whole parameter stays the application name unless
					// the split finds a separator past the first character.
					String appInstanceName = FileChunk.getChars(-13, "");
			
					int index = applicationInstance.indexOf("");
					if (index > 0)
					{
						appInstanceName = applicationInstance.substring(index+1);
						appName = applicationInstance.substring(0, index);
					}
			
					IApplication app = vhost.getApplication(appName);
					if (app == null)
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.getChars(-1, "") + appName);
					else 
					{
						IApplicationInstance appInst = app.getAppInstance(appInstanceName);
						if (appInst == null)
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.getChars(3, "") + appName + "" + appInstanceName);
						else
						{
							IMediaStream stream = appInst.getStreams().getStream(streamNameStr);
							if (stream == null)
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.getChars(6, "") + appName + "" + appInstanceName + Base64.insert("", 5) + streamNameStr);
							else
							{
								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder)stream.getLiveStreamTranscoder(Base64.insert("", 144));
								if (liveStreamTranscoder == null)
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.getChars(1, "") + appName + "" + appInstanceName + "" + streamNameStr + Base64.insert("", 177));
								else
								{
									TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
									if (transcoderStream == null)
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.insert("", 49) + appName + "" + appInstanceName + ""+ streamNameStr + Base64.insert("", 77));
									else	
									{
										TranscoderStreamSourceVideo streamSourceVideo = transcoderStream.getSource().getVideo();
										if (streamSourceVideo != null)
										{
											// A new GrabResult per request, so a callback that
											// arrives after this request has timed out only fills
											// an object nobody reads.
											GrabResult grabResult = new GrabResult();
											grabResult.format = format;
											grabResult.streamKey = appName + "" + appInstanceName + ""+ streamNameStr;

											// The scaled grab is used only when both dimensions
											// are positive, e.g. 640 and 360; 640 with 0 falls
											// back to the unscaled call.
											if (w > 0 && h > 0)
												streamSourceVideo.grabFrame(grabResult, w, h);
											else
												streamSourceVideo.grabFrame(grabResult);
											
											// The timeout is checked before each read, so the last
											// poll happens about grabTimeoutMs after start;
											// interrupts during sleep are ignored and the loop
											// keeps waiting.
											long st = System.currentTimeMillis();
											do
											{
												if ((System.currentTimeMillis()-st) > grabTimeoutMs)
													break;
												
												responseBytes = grabResult.getBytes();
												if (responseBytes != null)
													break;
												
												try
												{
													Thread.currentThread().sleep(grabSleepMs);
												}
												catch(Exception ex)
												{}
												
											}while (true);

										}
										else
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.insert("", 4) + appName + "" + appInstanceName + ""+ streamNameStr + Base64.insert("", 6));
									}
								}
							}
						}
					}
				}
			}
		}
		
		
		try
		{
			// An exception while writing is only logged; the response is left as it stands.
			if (responseBytes != null)
			{
				resp.setHeader(FileChunk.getChars(6, ""), FileChunk.getChars(54, "") + format);
				resp.getOutputStream().write(responseBytes);
			}
			else 
				resp.setResponseCode(404);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.insert("", 102) + e.toString());
		}
	}
}
