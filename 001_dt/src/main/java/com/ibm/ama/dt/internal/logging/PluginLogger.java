/*
 * Sends information and error messages to the Eclipse error log as status entries tagged with the
 * plug-in's ID; both public methods pass through one private method and differ only in the
 * severity they give it.
 */
package com.ibm.ama.dt.internal.logging;

import com.ibm.ama.dt.PluginActivator;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.FrameworkUtil;

/**
 * Writes to the Eclipse error log of the plug-in.
 */
public class PluginLogger {

	public static void logInfo(String msg) {
		log(IStatus.INFO, msg, null);
	}

	public static void logError(String msg, Throwable t) {
		log(IStatus.ERROR, msg, t);
	}

	/**
	 * The log is looked up again on each call from the bundle that loaded this class, so nothing
	 * is kept between calls.
	 */
	private static void log(int severity, String msg, Throwable t) {
		ILog log = Platform.getLog(FrameworkUtil.getBundle(PluginLogger.class));
		log.log(new Status(severity, PluginActivator.PLUGIN_ID, msg, t));
	}

	private PluginLogger() {
	}
}
