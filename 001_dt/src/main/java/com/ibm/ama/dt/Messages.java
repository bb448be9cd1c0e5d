package com.ibm.ama.dt;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The plug-in's messages, from com/ibm/ama/dt/messages.properties.
 */
public final class Messages {

	private static final String BUNDLE_NAME = "com.ibm.ama.dt.messages"; //$NON-NLS-1$

	/**
	 * The message of the key with the arguments in its {0}, {1} places. An unknown key gives the key
	 * and the arguments.
	 */
	public static String getMessage(String key, Object... args) {
		try {
			String message = ResourceBundle.getBundle(BUNDLE_NAME, java.util.Locale.getDefault(), Messages.class.getClassLoader())
					.getString(key);
			return MessageFormat.format(message, args);
		} catch (MissingResourceException e) {
			return args.length == 0 ? key : key + " " + Arrays.toString(args);
		}
	}

	private Messages() {
	}
}
