/*
 * Base for HTTP request handlers. Subclasses implement onHTTPRequest. The base keeps a property
 * set that setProperties merges into, and offers Basic authentication checked against the username
 * and password properties.
 */
package com.lanteza.wms.http;

import java.nio.charset.StandardCharsets;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.IVHost;

public abstract class HTTProvider2Base
{
	protected WMSProperties properties = new WMSProperties();

	public void setProperties(WMSProperties properties)
	{
		// Merges rather than replaces, so keys from an earlier call stay unless overwritten.
		this.properties.putAll(properties);
	}

	public abstract void onHTTPRequest(IVHost vhost, IHTTPRequest request, IHTTPResponse response);

	/**
	 * Basic authentication: when the provider's properties name a username and password, the request must
	 * carry them, else it gets a 401; without them every request passes.
	 */
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		String username = properties.getPropertyStr("username", null);
		String password = properties.getPropertyStr("password", null);
		if (username == null || password == null)
			return true;
		String authorization = request.getHeader("Authorization");
		if (authorization != null && authorization.startsWith("Basic "))
		{
			// Builds the expected credential as Base64 of "username:password", so user u and
			// password p must arrive as the encoding of "u:p".
			String expected = java.util.Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
			// Drops the six characters of "Basic " and trims before comparing; the comparison is
			// case-sensitive.
			if (authorization.substring(6).trim().equals(expected))
				return true;
		}
		// A missing, non-Basic or wrong header all end here, with the virtual host's name as the
		// realm.
		response.setHeader("WWW-Authenticate", "Basic realm=\"" + vhost.getName() + "\"");
		response.setResponseCode(401);
		return false;
	}
}
