package com.ibm.ama.dt.internal.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * The plug-in's message console in the Console view.
 */
public class ConsoleLogger {

	/** The levels, from the least to the most detailed. */
	public enum LogLevel {
		Error, Warning, Info, Debug, Trace
	}

	public static final String CONSOLE_NAME = "Application Modernization"; //$NON-NLS-1$

	private static MessageConsole console;
	private static MessageConsoleStream stream;

	/**
	 * The plug-in's console, registered with the console manager on first use.
	 */
	static synchronized MessageConsole getConsole() {
		if (console == null) {
			IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
			for (IConsole existing : manager.getConsoles()) {
				if (CONSOLE_NAME.equals(existing.getName()) && existing instanceof MessageConsole) {
					console = (MessageConsole) existing;
				}
			}
			if (console == null) {
				console = new MessageConsole(CONSOLE_NAME, null);
				manager.addConsoles(new IConsole[] { console });
			}
			stream = console.newMessageStream();
		}
		return console;
	}

	/**
	 * Write a line to the console; a level is written with a time stamp.
	 */
	static void write(LogLevel level, String msg, Throwable t) {
		getConsole();
		StringBuilder line = new StringBuilder();
		if (level != null) {
			line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append(' ') //$NON-NLS-1$
					.append(level.toString().toUpperCase()).append(": "); //$NON-NLS-1$
		}
		line.append(msg);
		if (t != null) {
			StringWriter trace = new StringWriter();
			t.printStackTrace(new PrintWriter(trace));
			line.append(System.lineSeparator()).append(trace);
		}
		stream.println(line.toString());
	}

	static void show() {
		ConsolePlugin.getDefault().getConsoleManager().showConsoleView(getConsole());
	}

	private ConsoleLogger() {
	}
}
