package com.ibm.ama.dt.internal.logging;

import com.ibm.ama.dt.PluginActivator;
import com.ibm.ama.dt.internal.logging.ConsoleLogger.LogLevel;
import com.ibm.ama.dt.internal.settings.MainPage;

import java.util.Arrays;

import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * Logs to the plug-in's console, at the level of the log-level preference (MainPage), Info by
 * default. Logging never fails the caller: when the console cannot be had, the line goes to the
 * standard error.
 */
public class Logger {

	/**
	 * The log-level preference.
	 */
	public static LogLevel getLogLevelPreferenceName() {
		String level = InstanceScope.INSTANCE.getNode(PluginActivator.PLUGIN_ID)
				.get(MainPage.PLUGIN_SETTINGS_FIELD_LEVEL_NAME, LogLevel.Info.toString());
		try {
			return LogLevel.valueOf(level);
		} catch (IllegalArgumentException e) {
			return LogLevel.Info;
		}
	}

	/**
	 * A line as it is, such as one of a tool's output, whatever the level.
	 */
	public static void log(String line) {
		write(null, line, null);
	}

	public static void logError(String msg, Throwable t) {
		write(LogLevel.Error, msg, t);
	}

	public static void logWarning(String msg, Throwable t) {
		write(LogLevel.Warning, msg, t);
	}

	public static void logInfo(String msg) {
		write(LogLevel.Info, msg, null);
	}

	public static void logDebug(String msg, Throwable t) {
		write(LogLevel.Debug, msg, t);
	}

	public static void logTrace(String msg, Throwable t) {
		write(LogLevel.Trace, msg, t);
	}

	public static void logEntry(String className, String methodName, Object... params) {
		write(LogLevel.Trace, "Entry " + className + "." + methodName + " " + Arrays.toString(params), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public static void logExit(String className, String methodName, Object... results) {
		write(LogLevel.Trace, "Exit " + className + "." + methodName + " " + Arrays.toString(results), null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Show the plug-in's console in the Console view.
	 */
	public static void openConsoleView() {
		try {
			ConsoleLogger.show();
		} catch (RuntimeException | LinkageError e) {
			System.err.println("Unable to show the console: " + e); //$NON-NLS-1$
		}
	}

	private static void write(LogLevel level, String msg, Throwable t) {
		if (level != null && level.ordinal() > getLogLevelPreferenceName().ordinal()) {
			return;
		}
		try {
			ConsoleLogger.write(level, msg, t);
		} catch (RuntimeException | LinkageError e) {
			System.err.println((level == null ? "" : level + ": ") + msg); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private Logger() {
	}
}
