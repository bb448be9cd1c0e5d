package com.ibm.ta.jam.log;

import org.tinylog.Level;
import org.tinylog.core.TinylogLoggingProvider;
import org.tinylog.format.MessageFormatter;

/**
 * Logging provider for JAM, based on tinylog's default provider
 * 
 * The level can be changed at run time: tinylog asks the provider for its minimum level once, so
 * this provider reports TRACE and filters each entry against the level set here.
 */
public class JamLoggingProvider extends TinylogLoggingProvider {

	private static volatile Level level = Level.INFO;

	public static void setLevel(Level newLevel) {
		level = newLevel;
	}

	public static Level getLevel() {
		return level;
	}

	@Override
	public Level getMinimumLevel() {
		return Level.TRACE;
	}

	@Override
	public Level getMinimumLevel(String tag) {
		return Level.TRACE;
	}

	@Override
	public boolean isEnabled(int depth, String tag, Level entryLevel) {
		return entryLevel.ordinal() >= level.ordinal() && super.isEnabled(depth + 1, tag, entryLevel);
	}

	@Override
	public boolean isEnabled(String loggerClassName, String tag, Level entryLevel) {
		return entryLevel.ordinal() >= level.ordinal() && super.isEnabled(loggerClassName, tag, entryLevel);
	}

	@Override
	public void log(int depth, String tag, Level entryLevel, Throwable exception, MessageFormatter formatter,
			Object obj, Object... arguments) {
		if (entryLevel.ordinal() >= level.ordinal()) {
			super.log(depth + 1, tag, entryLevel, exception, formatter, obj, arguments);
		}
	}

	@Override
	public void log(String loggerClassName, String tag, Level entryLevel, Throwable exception,
			MessageFormatter formatter, Object obj, Object... arguments) {
		if (entryLevel.ordinal() >= level.ordinal()) {
			super.log(loggerClassName, tag, entryLevel, exception, formatter, obj, arguments);
		}
	}
}
