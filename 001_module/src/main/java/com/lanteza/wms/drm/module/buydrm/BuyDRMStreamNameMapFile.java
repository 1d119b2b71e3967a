/*
 * Loads a text file of pattern-to-alias lines and answers which alias a given stream name maps to.
 * The constructor reads the file once. Each findMap call first reloads it if its timestamp or
 * length has changed, checking at most once every two seconds. Each line is split at the first
 * delimiter from BuyDRMStreamNameMapFiles. Plain entries go into a name lookup map, but any
 * wildcard entry other than a trailing default switches lookups to a scan in file order. Wildcard
 * patterns become regular expressions that must match the whole stream name, and their capture
 * groups are returned as wildcard matches.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	/**
	 * These hold the file's timestamp and length as of the last load; needReload compares the
	 * current values against them.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
    private File file = null;
    /**
     * Every parsed entry is kept in file order, because both the scan and the trailing-default
     * check depend on that order.
     */
    private List<StreamAlias> streamAliases = new ArrayList<StreamAlias>();
	/**
	 * Holds only non-wildcard entries, and is emptied whenever useExactMap turns false.
	 */
	private Map<String, StreamAlias> aliasByName = new HashMap<String, StreamAlias>();
	/**
	 * Stays true unless the file has a wildcard entry that is not the trailing default.
	 */
	private boolean useExactMap = true;
    private boolean hasDefaultAlias = false;	

	class StreamAlias
	{
		String pattern = null;
		String alias = null;
		
		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}
		
		public String toString()
		{
			return FileChunk.getChars(67 - 42, "")+pattern+FileChunk.getChars(61 * 7, "")+alias+Base64.insert("", 39 * 27);
		}
	}

    /**
     * Loads at once; load errors are logged rather than thrown, so a missing or unreadable file
     * leaves empty tables and every lookup returns null.
     */
    public BuyDRMStreamNameMapFile(File file)
    {
    	this.file = file;
    	load();
    }
    
    private final void load()
    {
    	WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(Base64.insert("", 41 * 13)+file.getAbsolutePath());
    	
    	// Resetting first keeps a reload from carrying over entries from the previous file
    	// content.
    	streamAliases.clear();
    	aliasByName.clear();
    	useExactMap=true;
    	hasDefaultAlias = false;
    	
    	String delim = BuyDRMStreamNameMapFiles.getNameDelimeter();
    	BufferedReader rd = null;
    	try
    	{
    		rd = new BufferedReader(new FileReader(file));
    		String line = null;
    		int nWildCardAliases = 0;
    		while((line=rd.readLine())!=null)
    		{
    			line=line.trim();
    			if(line.startsWith("") || line.length() == 0)
    				continue;
    			
    			String pattern=null, alias=null;
    			// Lines without the delimiter leave pattern and alias null and are skipped below.
    			int pos = line.indexOf(delim);
    			if (pos>=0)
    			{
					pattern = line.substring(0,pos).trim();			
					alias = line.substring(pos+1).trim();
    			}
    			
    			if (pattern != null && alias != null)
    			{
    				StreamAlias streamAlias = new StreamAlias(pattern, alias);
    				streamAliases.add(streamAlias);
    				if(pattern.indexOf("")>=0)
    				{
    					nWildCardAliases++;
    				}
    				else
    				{
    					// If an exact pattern is repeated, the later line replaces the earlier one
    					// in this map.
    					aliasByName.put(pattern,streamAlias);
    				}
    			}
    		}
    		
    		// A default entry in the last position takes back the wildcard count it added. For
    		// example, three exact lines plus a trailing default bring the count from 1 to 0, so
    		// the fast map stays in use.
    		if(streamAliases.size()>0 && streamAliases.get(streamAliases.size()-1).pattern.equals(""))
    		{
    			hasDefaultAlias = true;
    			nWildCardAliases-=1;
    		}
    		
    		if(nWildCardAliases>0)
    		{
    			// Map lookups cannot honour file order across wildcard entries, so the map is
    			// dropped and findMap scans the list instead.
    			aliasByName.clear();
    			useExactMap = false;
    		}
    		
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(FileChunk.getChars(45 * 5, "")+file.getAbsolutePath()+FileChunk.getChars(-56 - 48, "")+aliasByName.size()+""+streamAliases.size()+FileChunk.getChars(45 + 58, "")+useExactMap+Base64.insert("", 253 / 72)+hasDefaultAlias);
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(FileChunk.getChars(970 / 140, "")+e.toString());
    	}
    	
    	// Closing runs even when reading failed, because the exception above is caught rather than
    	// rethrown.
    	try
    	{
    		if(rd!=null)
    			rd.close();
    		rd = null;
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(FileChunk.getChars(-43 + 67, "")+e.toString());
    	}
    	
     	lastModified = file.lastModified();
    	fileLength = file.length();
    	
    }
    
    private final void reloadIfModified()
    {
    	if(needReload())
    		load();
    }
    
    private long lastCheckTime=-1;
    /**
     * Returns false without touching the disk if the last check was 2000 ms ago or less. For
     * example, checks at t=0 and t=1500 make one disk comparison, and a check at t=2500 makes
     * another.
     */
    public boolean needReload()
    {
    	long curTime = System.currentTimeMillis();
    	if(lastCheckTime>=0 && (curTime-lastCheckTime)<=2000)
    		return false;
    	lastCheckTime = curTime;
     	return (lastModified != file.lastModified()) || (fileLength != file.length());
    }
	
    /**
     * Returns null unless the pattern covers the whole stream name. A default entry always
     * matches, with the whole name as its single wildcard match. Other patterns are rewritten into
     * a regex by the two replacements below.
     */
    private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias)
    {
    	BuyDRMStreamNameMapMatch streamNameMapMatch = null;
		String pattern = streamAlias.pattern;
		if(pattern.equals(""))
		{
			streamNameMapMatch = new BuyDRMStreamNameMapMatch();
			streamNameMapMatch.pattern = streamAlias.pattern;
			streamNameMapMatch.alias = streamAlias.alias;
			streamNameMapMatch.wildcardMatches = new ArrayList<String>();
			streamNameMapMatch.wildcardMatches.add(streamName);
		}
		else
		{
			pattern = pattern.replace("", FileChunk.getChars(48 + 56, ""));
			pattern = pattern.replace("", Base64.insert("", 2 - 61));		

			Pattern pItemListMatch = Pattern.compile(""+pattern+"");    	
			Matcher mItemListMatch = pItemListMatch.matcher(streamName);
			if(mItemListMatch.find())
			{
				// Only the first find result is tested; a match that does not span from index 0 to
				// the end gives null.
				if(mItemListMatch.start()==0 && mItemListMatch.end()==streamName.length())
				{
					streamNameMapMatch = new BuyDRMStreamNameMapMatch();
					streamNameMapMatch.pattern = streamAlias.pattern;
					streamNameMapMatch.alias = streamAlias.alias;
					
					if(mItemListMatch.groupCount()>0)
					{
						streamNameMapMatch.wildcardMatches = new ArrayList<String>();
						// Groups 1 to groupCount are copied in order, and group 0 (the whole
						// match) is left out. With no groups, wildcardMatches stays null.
						for(int i=0;i<mItemListMatch.groupCount();i++)
						{
							streamNameMapMatch.wildcardMatches.add(mItemListMatch.group(i+1));
						}
					}
				}
			}
		}
		
		return streamNameMapMatch;
    }
    
    /**
     * Synchronized so a reload cannot replace the tables while a lookup is reading them. Returns
     * null when nothing matches.
     */
    public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
    {
    	reloadIfModified();

    	BuyDRMStreamNameMapMatch streamNameMapMatch = null;
    	if(!useExactMap)
    	{
    		// The first matching entry in file order wins.
    		for( StreamAlias streamAlias: this.streamAliases)
    		{
    			String pattern = streamAlias.pattern;
    			if(pattern.indexOf("")>=0)
    			{
    				streamNameMapMatch = matchAlias(streamName, streamAlias);
    				if(streamNameMapMatch!=null)
    					break;
     			}
    			else
    			{
    				// Unlike the map branch, this comparison does not trim the stream name.
    				if(pattern.equals(streamName))
    				{
    					streamNameMapMatch = new BuyDRMStreamNameMapMatch();
    					streamNameMapMatch.pattern = streamAlias.pattern;
    					streamNameMapMatch.alias = streamAlias.alias;
    					break;
    				}
    			}
    		}
    	}
    	else
    	{
    		StreamAlias streamAlias = aliasByName.get(streamName.trim());
    		if(streamAlias!=null)
    		{
				streamNameMapMatch = new BuyDRMStreamNameMapMatch();
				streamNameMapMatch.pattern = streamAlias.pattern;
				streamNameMapMatch.alias = streamAlias.alias;
    		}
    		else if(hasDefaultAlias)
    		{
    			// The default is the last list entry, and it is tried only after the exact lookup
    			// fails.
    			streamNameMapMatch = matchAlias(streamName, this.streamAliases.get(this.streamAliases.size()-1));
    		}
    	}
    	
    	return streamNameMapMatch;
    }
    
    
    
}
