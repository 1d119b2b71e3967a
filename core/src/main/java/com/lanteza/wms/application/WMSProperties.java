/*
 * A string-keyed settings map whose typed getters read any stored object as text and fall back to
 * a default. The accessors declared here lock the map itself.
 */
package com.lanteza.wms.application;

import java.util.HashMap;

public class WMSProperties extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1L;

	public synchronized Object getProperty(String name)
	{
		return get(name);
	}

	public synchronized void setProperty(String name, Object value)
	{
		put(name, value);
	}

	public synchronized String getPropertyStr(String name, String defaultValue)
	{
		Object value = get(name);
		// Any stored object is turned into text with toString, so numbers or booleans stored
		// directly still read back.
		return value == null ? defaultValue : value.toString();
	}

	public String getPropertyStr(String name)
	{
		return getPropertyStr(name, null);
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		String value = getPropertyStr(name, null);
		try
		{
			// Example: " 42 " gives 42, while "4x" or an out-of-range number gives defaultValue.
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		String value = getPropertyStr(name, null);
		try
		{
			return value == null ? defaultValue : Long.parseLong(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public double getPropertyDouble(String name, double defaultValue)
	{
		String value = getPropertyStr(name, null);
		try
		{
			return value == null ? defaultValue : Double.parseDouble(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		String value = getPropertyStr(name, null);
		// Unlike the number getters, a set but unrecognised value such as "yes" gives false, not
		// defaultValue; only a missing key gives defaultValue.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
