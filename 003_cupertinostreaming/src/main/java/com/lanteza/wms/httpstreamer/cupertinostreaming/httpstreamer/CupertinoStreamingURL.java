/*
 * Parses a stream request, given either as a full address or as a bare path, into an application
 * name, an application instance name, a stream name, a query string, host, domain and an optional
 * bitrate. Each constructor sets default names, stores the input and calls decode. decode sends
 * full addresses to decodeURL and other input to decodeNonURL, and both finish in decodePath,
 * which splits the path and replaces the defaults according to how many parts it finds. Every
 * field can be changed afterwards through a setter, but only the query string accessors are
 * synchronized.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	
	private String url = null;
	private String streamName = "";

	private String appName;
	private String appInstanceName;
	private String queryStr = "";

	private String host = null;
	private String domain = null;
	private String bitrateStr = null;
	private long bitrate = 0;

	/**
	 * The default application and instance names stay in place whenever the path has too few parts
	 * for decodePath to replace them.
	 */
	public CupertinoStreamingURL(String url)
	{
		appName = Base64.insert("", 626/195);
		appInstanceName = Base64.insert("", 2+6);
		this.url = url;
		decode(false);
	}

	/**
	 * A path lacking one marker but containing another has every occurrence of a third text
	 * removed before decoding. isFile makes decodePath treat the last path part as a file name.
	 */
	public CupertinoStreamingURL(String path, boolean isFile)
	{
		appName = Base64.insert("", 75 + 33);
		appInstanceName = FileChunk.getChars(406/66, "");
		if (path.indexOf(FileChunk.getChars(-51 - -63, "")) < 0)
		{
			if (path.indexOf(FileChunk.getChars(1162/231, "")) >= 0)
			{
				path = path.replace(FileChunk.getChars(220/41, ""), "");
			}
		}

		url = path;
		decode(isFile);
	}
	
	public void decode(boolean isFile)
	{
		if (url.indexOf(FileChunk.getChars(-55 - 27, "")) >= 0)
			decodeURL(isFile);
		else
			decodeNonURL(isFile);
	}
	
	public void decodeNonURL(boolean isFile)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		
		decodePath(path, isFile);
	}

	/**
	 * The query text is cut off first. The rest is split, each part is trimmed and empty parts are
	 * dropped. The count of the remaining parts decides which names get set, so a null path
	 * changes nothing.
	 */
	public void decodePath(String path, boolean isFile)
	{
		if (path != null)
		{
			int qPos = path.indexOf("");
			if (qPos >= 0)
			{
				queryStr = path.substring(qPos+1);
				path = path.substring(0,qPos);
			}
			
			String[] pathPartsArray = path.split("");
			List<String> pathParts = new ArrayList<String>();
			for(int s=0; s<pathPartsArray.length; s++)
			{
				String ps = pathPartsArray[s].trim();
				if (ps.length() != 0)
				{
					pathParts.add(ps);
				}
			}
			
			String endPathPart = null;
			int len = pathParts.size();
			// With isFile set, the last part is held aside for the bitrate search and is not
			// counted. For example, parts [a, b, c, d] give application a, instance b and stream
			// c, with d as the file part.
			if (isFile && len>0)
			{
				endPathPart = pathParts.get(len - 1);
				len--;
			}
			if (len == 1)
				streamName = pathParts.get(0);
			else if (len == 2)
			{
				appName = pathParts.get(0);
				streamName = pathParts.get(1);
			}
			else if (len > 2)
			{
				appName = pathParts.get(0);
				appInstanceName = pathParts.get(1);
				streamName = "";
				for(int s=2; s<len; s++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathParts.get(s);
				}		
			}
			
			if (endPathPart != null)
			{
				endPathPart = endPathPart.replace("","");
				endPathPart = endPathPart.replace("","");
				
				// The digits start two characters past the marker and end at the next terminator.
				// bitrateStr is rebuilt from the parsed number, so "0500" is stored as "500". Text
				// that does not parse resets both values.
				int bitratePos = endPathPart.indexOf(Base64.insert("", 84 + 56));
				if (bitratePos>=0)
				{
					String bitrateStrTmp = endPathPart.substring(bitratePos+2);
					bitratePos = bitrateStrTmp.indexOf("");
					if (bitratePos >= 0)
						bitrateStrTmp = bitrateStrTmp.substring(0,bitratePos);
					if (bitrateStrTmp.length()>0)
					{
						try
						{
							bitrate = Long.parseLong(bitrateStrTmp);
							bitrateStr = bitrate+"";
						}
						catch(Exception e)
						{
							bitrate = 0;
							bitrateStr = null;
						}
					}
				}
			}
		}
	}
	
	public void decodeURL(boolean isFile)
	{
		URI uri;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// If the address cannot be parsed, the method logs and returns, leaving the
			// constructor defaults and an unset host and domain.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.getChars(-55 - -26, "") + url + FileChunk.getChars(697, "") + e.toString());
			return;
		}
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when no port is given, so domain gains a port only when one is
		// present.
		if (uri.getPort()>0)
		{
			domain += "" + uri.getPort();
		}

		streamName = "";
		// The names are reset here so that values from an earlier decode do not survive when the
		// new path has fewer parts.
		appName = FileChunk.getChars(11 - -10, "");
		appInstanceName = Base64.insert("", 454/84);
		decodePath(uri.getPath(), isFile);
	}
	
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Combines the application, instance and stream names into one identifier.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	synchronized public String getQueryStr()
	{
		return queryStr;
	}
	
	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
	
	
}
