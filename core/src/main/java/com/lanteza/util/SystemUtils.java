/*
 * Holds the time zone and locale read at class load, expands ${name} variables in strings, and
 * registers a JCE provider by reflection.
 */
package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemUtils
{
	/**
	 * Read once when the class loads, so later changes to the JVM default are not seen; being
	 * public and non-final, these fields can be reassigned.
	 */
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static Locale defaultLocale = Locale.getDefault();

	/**
	 * Group 1 is the text between the braces, which may be empty.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)\\}");

	// replaces each ${name} with the value from the map, else from the environment; unknown names stay as they are
	public static String expandEnvironmentVariables(String str, Map<String, String> variables)
	{
		Matcher matcher = VARIABLE.matcher(str);
		StringBuffer result = new StringBuffer();
		while (matcher.find())
		{
			String name = matcher.group(1);
			String value = variables.get(name);
			if (value == null)
				value = System.getenv(name);
			// quoteReplacement keeps a '$' or '\' in a value from being read as a group reference;
			// for example, "${HOME}/x" with HOME only in the environment takes the environment
			// value.
			matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	// registers the Bouncy Castle JCE provider; throws when that library is not on the class path (it is not part of the build)
	public static void addBouncyCastleSecurityProvider() throws Exception
	{
		// Loading the class by name keeps the library optional at compile time.
		Provider provider = (Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").getDeclaredConstructor().newInstance();
		// Registration is skipped when a provider of that name already exists, so repeated calls
		// add it only once.
		if (Security.getProvider(provider.getName()) == null)
			Security.addProvider(provider);
	}
}
