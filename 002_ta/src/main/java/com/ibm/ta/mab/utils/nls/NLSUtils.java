package com.ibm.ta.mab.utils.nls;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.tinylog.Logger;

public class NLSUtils {

	public static final String BUNDLE_NAME = "com.ibm.ta.mab.utils.nls.messages";

	/**
	 * The message of the key for the locale, formatted with the arguments. A missing bundle or key
	 * gives the key.
	 */
	public static String format(Locale locale, String key, Object... args) {
		try {
			String message = ResourceBundle.getBundle(BUNDLE_NAME, locale).getString(key);
			return MessageFormat.format(message, args);
		} catch (MissingResourceException e) {
			Logger.warn("No message for the key: " + key);
			return key;
		}
	}

	/**
	 * As format, with the locale given as text such as "en", "en_US" or "en-US".
	 */
	public static String formatUsingLocaleString(String locale, String key, Object... args) {
		Locale loc = locale == null ? Locale.ENGLISH : Locale.forLanguageTag(locale.replace('_', '-'));
		return format(loc, key, args);
	}
}
