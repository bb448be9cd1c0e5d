package com.ibm.ama.dt;

import com.ibm.ama.dt.internal.async.JobManager;
import com.ibm.ama.dt.internal.logging.Logger;
import com.ibm.ama.dt.internal.logging.PluginLogger;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class PluginActivator extends AbstractUIPlugin {

	// The plug-in ID
	private static final String AMADT_WORKSPACE_DATA_DIR = ".amadt";
	public static final String PLUGIN_ID = "com.ibm.ama.dt"; //$NON-NLS-1$

	// The shared instance
	private static PluginActivator plugin;
	private static Bundle bundle;

	/**
	 * The constructor
	 */
	public PluginActivator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The shared instance and bundle are set only after super.start, so getDefault and
		// getWorkareaDir work only between start and stop.
		plugin = this;
		bundle = context.getBundle();
		String msg = Messages.getMessage("pluginStart", bundle.getSymbolicName(), bundle.getVersion());
		PluginLogger.logInfo(msg);
		Logger.logInfo(msg);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// This reads bundle, so it must run before bundle is cleared below.
		String msg = Messages.getMessage("pluginStop", bundle.getSymbolicName(), bundle.getVersion());
		PluginLogger.logInfo(msg);
		Logger.logInfo(msg);

		// cleanly shutdown JobManager
		JobManager.getInstance().cancelInFlightJobs();

		// From here on getDefault returns null and getWorkareaDir has no bundle to resolve.
		plugin = null;
		bundle = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static PluginActivator getDefault() {
		return plugin;
	}

	/**
	 * Return the path string corresponding to the plugin's state storage subdirectory and the given subdir	 */
	public static String getWorkareaDir(String subDirPath) {

		// A null or empty subdirectory gives null, never the bare data directory.
		if (subDirPath == null || subDirPath.isEmpty()) return null;
		IPath pluginStateDirPath = Platform.getStateLocation(bundle);
		// For example, "reports" becomes <plugin state location>/.amadt/reports.
		Path path = Paths.get(pluginStateDirPath.toOSString(), AMADT_WORKSPACE_DATA_DIR, subDirPath);
		File outputDir = path.toFile();
		if (!outputDir.exists()) {
			try {
				outputDir.mkdirs();
			} catch (Exception e) {
				String msg = Messages.getMessage("errorCreatingFile", path, "");
				Logger.logError(msg, e);
				return null;
			}
		}
		return path.toString();
	}

}
