/*
 * Shares one multicast authorizer thread per group address among many users by reference counting.
 * acquireAuthorizer returns a new numeric id and creates and starts the authorizer only for the
 * first id on an address. releaseAuthorizer drops an id and shuts the authorizer down when its
 * address has no ids left. Both maps are changed under one lock, while init and shutdown run after
 * that lock is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	public static Object staticLock = new Object();
	/**
	 * Created lazily by getInstance under staticLock, so all callers share one registry.
	 */
	public static SmoothStreamingMulticastAuthorizers instance = null;

	/**
	 * Ids start at 1 and only increase, so a released id is never handed out again.
	 */
	private long nextId = 1;
	private Map<Long, AuthorizerEntry> authorizersById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> authorizersByAddress = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();

	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			return instance;
		}
	}

	class AuthorizerEntry
	{
		Set<Long> ids = new HashSet<Long>();
		String address = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}

	public SmoothStreamingMulticastAuthorizer getAuthorizer(long id)
	{
		Long longId = new Long(id);
		SmoothStreamingMulticastAuthorizer authorizer = null;
		synchronized(lock)
		{
			AuthorizerEntry authorizerEntry = authorizersById.get(longId);
			if (authorizerEntry != null)
				authorizer = authorizerEntry.authorizer;
		}			
		
		return authorizer;
	}
	
	public boolean releaseAuthorizer(long id)
	{
		Long longId = new Long(id);
		boolean released = false;
		AuthorizerEntry authorizerEntry = null;
		boolean shutdownAuthorizer = false;
		
		synchronized(lock)
		{
			authorizerEntry = this.authorizersById.remove(longId);
			if (authorizerEntry != null)
			{
				released = true;
				authorizerEntry.ids.remove(longId);
				// Example: two acquires on one address give ids 1 and 2. Releasing 1 leaves the
				// authorizer running. Releasing 2 empties the set, unmaps the address and shuts
				// the authorizer down.
				if (authorizerEntry.ids.size() <= 0)
				{
					this.authorizersByAddress.remove(authorizerEntry.address);
					shutdownAuthorizer = true;
				}
			}
		}
		
		if (shutdownAuthorizer)
		{
			try
			{
				authorizerEntry.authorizer.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.insert("", 345 / 54)+e.toString());
			}
			
		}
		
		return released;
	}
	
	public long acquireAuthorizer(String address)
	{
		return this.acquireAuthorizer(address, 0);
	}
	
	public long acquireAuthorizer(String address, int streamId)
	{
		long id = -1;
		AuthorizerEntry authorizerEntry = null;
		boolean init = false;
		
		synchronized(lock)
		{
			authorizerEntry = this.authorizersByAddress.get(address);
			if (authorizerEntry == null)
			{
				authorizerEntry = new AuthorizerEntry();
				authorizerEntry.address = address;
				authorizerEntry.authorizer = new SmoothStreamingMulticastAuthorizer(address);
				init = true;
				this.authorizersByAddress.put(address,authorizerEntry);
			}
			id = nextId;
			Long longId = new Long(nextId);
			authorizerEntry.ids.add(longId);
			this.authorizersById.put(longId,authorizerEntry);
			nextId++;
		}
		if (init)
		{
			try
			{
				// init catches its own setup errors, so the id is still registered and returned
				// even when the socket could not be opened.
				authorizerEntry.authorizer.init();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.insert("", 17 - 4)+e.toString());
			}
		}
		
		return id;
	}

}
