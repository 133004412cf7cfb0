/*
 * Looks up user-visible texts by key in a bundle loaded once, when the class is first used; get
 * never throws for an absent key.
 */
package com.solvalio.android.common;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The user-visible texts of the viewer, read from the strings bundle next to this class.
 */
public class Strings
{
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.solvalio.android.common.strings"); //$NON-NLS-1$

	public static String get(String key)
	{
		try
		{
			return BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key yields the key itself, so the screen shows the key instead of failing.
			return key;
		}
	}
}
