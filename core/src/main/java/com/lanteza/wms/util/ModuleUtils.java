/*
 * Splits a stream name into its base name and its extension, taken either from an "ext:" prefix or
 * from a trailing ".ext", with the default extension when neither is present.
 */
package com.lanteza.wms.util;

public class ModuleUtils
{
	// "ext:name" or "name.ext" -> {name, ext}; a name without either keeps the default extension; a URL
	// ("scheme://host/...") is a name, not a prefixed one
	public static String[] decodeStreamExtension(String name, String defaultExt)
	{
		int colon = name.indexOf(':');
		if (colon > 0 && !name.startsWith("//", colon + 1))
			return new String[] {name.substring(colon + 1), name.substring(0, colon)};
		int dot = name.lastIndexOf('.');
		// A dot before the last '/' belongs to a folder, so "a.b/c" keeps the default; a leading
		// dot (".flv") is not an extension either.
		if (dot > 0 && dot > name.lastIndexOf('/'))
			return new String[] {name.substring(0, dot), name.substring(dot + 1)};
		return new String[] {name, defaultExt};
	}
}
