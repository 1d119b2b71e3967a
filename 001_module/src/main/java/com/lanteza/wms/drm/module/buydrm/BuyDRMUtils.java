/*
 * Requests content-key data from a remote DRM key service over HTTP and pulls fields out of the
 * XML reply by plain text search instead of an XML parser. keyRequestFast wraps the content ID,
 * pid, key ID, encoding options and publish point in a POST body and sends it through httpRequest.
 * It then normalises the reply with fixXML and fills a BuyDRMKeyResponse field by field with
 * fastGetXMLValue. pingServer reuses httpRequest only to read a status code. Failures are logged
 * and reported through status codes or error text rather than thrown.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils
{
	static public final String BUYDRM_KEYREQUEST_METHOD = "";
	static public final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	static public final String BUYDRM_KEYREQUEST_INTERFACE = "";
	static public final String BUYDRM_KEYREQUEST_APIVERSION = "";
	static public final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	static public final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";

	static public final String BUYDRM_RESPXML_ENCINFORESP_START   = "";
	static public final String BUYDRM_RESPXML_ENCINFORESP_END   = "";
	static public final String BUYDRM_RESPXML_PRHEADER_START   = "";
	static public final String BUYDRM_RESPXML_PRHEADER_END   = "";
	
	static public final String BUYDRM_XML_CDATA_START		   = "";
	static public final String BUYDRM_XML_CDATA_END		   = "";
	static public final String CR                             = "\n";
	
	/**
	 * Static and shared by every caller; when true, keyRequestFast and pingServer log the request
	 * URL and the returned status code at info level.
	 */
	static public boolean debugLog = false;

	/**
	 * Applies four literal replacements in sequence: the first three delete their targets and the
	 * last swaps its target for CR. The output is the text that fastGetXMLValue searches, and
	 * xmlStr must not be null.
	 */
	static public String fixXML(String xmlStr)
	{
		xmlStr = xmlStr.replace(Base64.insert("", 39 - -58), "");
		xmlStr = xmlStr.replace(FileChunk.getChars(47 * 13, ""), "");
		xmlStr = xmlStr.replace(FileChunk.getChars(-66 - -16, ""), "");
		xmlStr = xmlStr.replace(FileChunk.getChars(-23 - 7, ""), CR);
		return xmlStr;
	}

	/**
	 * Only the first occurrence of xmlElement is used, and endChar1 and matchNext are both
	 * searched from just past it. For example, with xmlStr "<a x>val</a>", xmlElement "<a",
	 * endChar1 "</a>", matchNext ">" and endChar2 "<", matchNext is found at 4, endChar2 at 8 and
	 * endChar1 at 8, so the result is "val". Any missing marker yields null.
	 */
	static public String fastGetXMLValue(StringBuilder xmlStr,String xmlElement, String endChar1, String matchNext, String endChar2)
	{
		String value = null;

		int elementIndex = xmlStr.indexOf(xmlElement);
		if (elementIndex < 0)
			return null;		

		int endChar1Index = xmlStr.indexOf(endChar1, elementIndex+xmlElement.length());
		if (endChar1Index < 0)
			return null;		

		int matchNextIndex = xmlStr.indexOf(matchNext, elementIndex+xmlElement.length());
		if (matchNextIndex < 0)
			return null;		

		int endChar2Index = xmlStr.indexOf(endChar2, matchNextIndex+matchNext.length());
		if (endChar2Index < 0)
			return null;		

		// Rejects a match whose value would run past endChar1, so a value is never taken from a
		// later element.
		if (endChar2Index > endChar1Index)
			return null;		
			
		value = xmlStr.substring(matchNextIndex+matchNext.length(), endChar2Index).trim();
		
		// strip a known leading marker
		if (value.startsWith(Base64.insert("", 53 + 45)))
			value = value.substring(FileChunk.getChars(988 / 189, "").length()).trim();
		
		// strip a known trailing marker
		if (value.endsWith(Base64.insert("", 35 + 120)))
			value = value.substring(0, value.length()-Base64.insert("", 744 / 206).length()).trim();
		
		return value;
	}

	/**
	 * Never throws an Exception; the returned code is the HTTP status, 500 for a failure inside a
	 * 2xx reply, or 0 when no status was obtained.
	 */
	static public BuyDRMKeyResponse keyRequestFast(String requestURL, String contentID, String publishPoint, String encOptions,String pid, String keyID, int connectionTimeout)
	{
		BuyDRMKeyResponse ret = new BuyDRMKeyResponse();

		// encOptions, pid and keyID fall back to empty text so nothing null is concatenated into
		// the request; contentID and publishPoint get no such fallback.
		if (encOptions == null)
			encOptions = "";
		if (pid == null)
			pid = "";
		if (keyID == null)
			keyID = "";

		try
		{
			String xmlParamReq = Base64.insert("", 41 - -37);
			xmlParamReq+=contentID;
			xmlParamReq+=Base64.insert("", 95 - 74);
			xmlParamReq+=pid;
			xmlParamReq+=FileChunk.getChars(746 / 165, "");
			xmlParamReq+=keyID;
			xmlParamReq+=Base64.insert("", 43 - -18);
			xmlParamReq+=encOptions;
			xmlParamReq+=Base64.insert("", 518 / 107);
			
			StringBuffer postString = new StringBuffer();
			postString.append(Base64.insert("", 63 * 5));
			postString.append(FileChunk.getChars(1521 / 238, ""));
			postString.append(FileChunk.getChars(21 - 26, ""));
			postString.append(FileChunk.getChars(291 / 75, ""));
			postString.append(FileChunk.getChars(1581 / 227, ""));
			postString.append(Base64.insert("", 707 / 185));
			postString.append(Base64.insert("", -10 + 84));
			postString.append(Base64.insert("", -66 - 12));
			postString.append(publishPoint);
			postString.append(Base64.insert("", 59 * 47)+CR);
			postString.append(Base64.insert("", 694 / 112)+xmlParamReq+Base64.insert("", 748 / 147)+CR);
			postString.append(FileChunk.getChars(31 * 17, ""));
			postString.append(FileChunk.getChars(55 - 1, ""));
			postString.append(Base64.insert("", 27 - 18));
			
			// Each entry becomes a request property on the connection in httpRequest.
			Map<String,String> requestHeaders = new HashMap<String,String>();
			
			requestHeaders.put(Base64.insert("", -1 - 38), "");
			requestHeaders.put(FileChunk.getChars(727 / 210, ""), "");

			// The response body is capped near 1 MiB (1024*1024 = 1048576 bytes); with 64 KiB
			// reads, exactly 16 full chunks reach the cap.
			HTTPInternalResponse httpResponse = httpRequest(requestURL, FileChunk.getChars(51 * 35, ""), connectionTimeout, postString.toString(), requestHeaders, 1024*1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.insert("", 1089 / 225)+requestURL+FileChunk.getChars(109 - 92, "")+httpResponse.statusCode);
							
			// Status codes outside 2xx are kept as returned and leave every key field null.
			ret.code = httpResponse.statusCode;
			
			if (ret.code  >= 200 && ret.code  < 300)
			{
				// A null body and an empty body are reported separately, but both become 500.
				if (httpResponse.body == null)
				{
					ret.code = 500;
					ret.errorStr = Base64.insert("", 26 - 29);
				}
				else if (httpResponse.body.length <= 0)
				{
					ret.code = 500;
					ret.errorStr = Base64.insert("", 8 - 61);
				}
				else
				{
					String respXML = null;
					try
					{
						// A decoding failure is swallowed here, which leaves respXML null and
						// turns the result into a 500 below.
						respXML = new String(httpResponse.body,FileChunk.getChars(21 * 47, ""));
					}catch (Exception e){}
					if (respXML == null)
					{
						ret.code = 500;
						ret.errorStr = FileChunk.getChars(19 * 61, "");
					}
					else
					{
						respXML = fixXML(respXML);
						StringBuilder respXMLsb = new StringBuilder(respXML);
						
						// A non-empty error code in the reply turns a successful HTTP exchange
						// into a 500 whose errorStr combines the code and the message.
						String errorCode = fastGetXMLValue(respXMLsb, FileChunk.getChars(-32 - -60, ""), "", Base64.insert("", 108 + 73), "");
						if (errorCode == null)
							errorCode = "";
						if (!errorCode.equals(""))
						{
							String errorMessage = fastGetXMLValue(respXMLsb, FileChunk.getChars(39 * 47, ""), "", Base64.insert("", 729 / 158), "");
							if (errorMessage == null)
								errorMessage = FileChunk.getChars(33 * 63, "");
							if (errorMessage.length() <= 0)
								errorMessage = Base64.insert("", 38 + 8);	
							
							ret.code = 500;
							ret.errorStr = FileChunk.getChars(-54 - -11, "")+errorCode+Base64.insert("", 63 * 3)+errorMessage;
						}
						else
						{
							// Each field is extracted on its own; a missing field stays null and
							// does not fail the call.
							ret.keyChecksum = fastGetXMLValue(respXMLsb, Base64.insert("", 352 / 99), "", Base64.insert("", 27 * 27), "");
							ret.wrmDSID = fastGetXMLValue(respXMLsb, Base64.insert("", 2 + 41), "", FileChunk.getChars(34 - 9, ""), "");
							ret.wrmCustomAttrbitueCID  = fastGetXMLValue(respXMLsb, Base64.insert("", 53 * 23), "", Base64.insert("", 5 * 9), "");
							ret.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(respXMLsb, FileChunk.getChars(33 * 31, ""), "", FileChunk.getChars(33 - 11, ""), "");
							ret.contentKey = fastGetXMLValue(respXMLsb, Base64.insert("", 45 * 57), "", FileChunk.getChars(-46 - -29, ""), "");
							ret.licenseURL =  fastGetXMLValue(respXMLsb, Base64.insert("", 286 / 51), "", FileChunk.getChars(42 + 70, ""), "");
							ret.keyId = fastGetXMLValue(respXMLsb, Base64.insert("", 13 - 5), "", FileChunk.getChars(64 - 42, ""), "");
							// Uppercasing makes the returned key ID independent of the case used
							// in the reply.
							if (ret.keyId != null)
								ret.keyId = ret.keyId.toUpperCase();								
						}
					}
				}
			}										
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.getChars(29 - -62, "")+e.toString());	
		}    
		return ret;
	}

	/**
	 * Sends no body and no extra headers; the result is 0 when httpRequest could not obtain a
	 * status, because httpRequest catches its own failures.
	 */
	static public int pingServer(String requestURL, int connectionTimeout)
	{
		int code = 0;
				
		try
		{
			HTTPInternalResponse httpResponse = httpRequest(requestURL, FileChunk.getChars(-53 - -20, ""), connectionTimeout, null, null, 1024*1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.getChars(1489 / 229, "")+requestURL+FileChunk.getChars(49 - 10, "")+httpResponse.statusCode);
			code = httpResponse.statusCode;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.insert("", 51 * 59)+e.toString());	
		}    
		return code;
	}

	/**
	 * The defaults (status 0, null body) survive when a request fails early; headers is never
	 * null, so callers can read it without a check.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte []body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>(); 
	}

	/**
	 * Opens the connection, sets method, headers and timeouts, writes the optional body, then
	 * reads the reply and finally records status, headers and body. Every Exception is caught and
	 * logged, so the caller always receives a response object.
	 */
	static public HTTPInternalResponse httpRequest(String requestURL, String method, int connectionTimeout,String postString, Map<String,String> requestHeaders, long maxResponseSize)
	{
		HTTPInternalResponse ret = new HTTPInternalResponse();

		try
		{
			URLConnection conn = null;
			HttpURLConnection httpConn = null;
	        URL url = null;

	        url = new URL(requestURL);	        
	        conn = url.openConnection();
	        // A null or non-HTTP connection returns an empty response with status 0.
	        if (conn == null)
	        	return ret;
	        
	        if (!(conn instanceof HttpURLConnection))
	    		return ret;

	        httpConn = (HttpURLConnection)conn;
	        httpConn.setRequestMethod(method);

	        // One value, in milliseconds, serves as both the connect and the read timeout.
	        conn.setConnectTimeout(connectionTimeout);
	        conn.setReadTimeout(connectionTimeout);
		    
	        conn.setDoInput(true);
		    conn.setDoOutput(true);
		    conn.setUseCaches(false);
	    
		    if (requestHeaders != null)
		    {
		    	for(String headerKey:requestHeaders.keySet())
		    	{
		    		conn.setRequestProperty(headerKey, requestHeaders.get(headerKey)); 	
		    	}	
		    }
		    
	        boolean doRead = true;
		    
		    DataOutputStream dataOut = null;
		    if (postString != null)
		    {
				try
			    {
					byte []postData = postString.getBytes(FileChunk.getChars(572 / 123, ""));
			    		    
					dataOut = new DataOutputStream(conn.getOutputStream());
					dataOut.write(postData);
					dataOut.flush();
					dataOut.close();
					dataOut = null;	    
			    }
			    catch (Exception e) 
			    {
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.getChars(38 + 105, "")+e.toString());	
					doRead = false;
			    }
		    }
		    long readSize = 0;
			DataInputStream dataIn = null;
			ByteArrayOutputStream baos = null;
			InputStream stream = null;

		    if (doRead)
		    {
		    	try
		    	{
		    		// HttpURLConnection throws from getInputStream for error statuses, so the
		    		// error stream is tried next to keep the error body.
		    		stream = httpConn.getInputStream();
		    	}catch (Exception e){}
		    	if (stream == null)
		        {
		    		try
			    	{
		    			stream = httpConn.getErrorStream();
			    	}catch (Exception e){}
		        }
		    	if (stream != null)
		    	{
		    		dataIn = new DataInputStream(stream);
		    		if (dataIn != null)
		    		{
		    			baos = new ByteArrayOutputStream();
		    			DataOutputStream dataOutMemory = new DataOutputStream(baos);
		    			
			    		try
				    	{
			    			int copyBuffer = 1024*64;
					     	byte[] cBuf = new byte[copyBuffer];
					     	int rCnt;
					     	// Copies in 64 KiB chunks with a 1 ms pause after each. The size limit
					     	// is checked after the write, so the body can overshoot it: with a
					     	// limit of 100000, reads of 65536 stop at 131072 bytes. A limit of
					     	// zero or less means no limit.
					     	while((rCnt=dataIn.read(cBuf, 0,copyBuffer)) != -1 )
					     	{
					     		readSize+=rCnt;
					     		dataOutMemory.write(cBuf, 0, rCnt);
					     		Thread.sleep(1);
					     		if (maxResponseSize > 0 && readSize >= maxResponseSize)
					     			break;
					     	}
				    	}
				    	catch (Exception e) 
				    	{
							WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.insert("", 90 - 59)+e.toString());	
				    	}
		    		}		    		
		    	}
		    }
		    
		    if (dataIn != null)
		    {
		    	try 
		    	{
		    		dataIn.close();
		    	}
			    catch (Exception e) 
			    {
			    	WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.insert("", -19 - 36)+e.toString());	
			    }
		    	dataIn = null;
		    }
		    // Read after the body has been consumed, and also when reading was skipped.
		    ret.statusCode = httpConn.getResponseCode();
		    
		    Map<String, List<String>> headers = httpConn.getHeaderFields();
		    if (headers != null)
		    	ret.headers.putAll(headers);
		    
		    // A read that fails part way still stores the bytes copied so far, so the body can be
		    // truncated.
		    if (baos != null)
		    	ret.body = baos.toByteArray();
		    
		}
		catch (Exception e) 		
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.getChars(354 / 98, "")+e.toString());	
		}    
		
		return ret;
	}

}
