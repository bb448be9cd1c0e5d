/*
 * Stand-in for m2e (org.eclipse.m2e.core), which cannot be had in the workbench here: only the
 * members the plug-in calls, written from its callers. Maven runs are handed on to maven-invoker.
 */
package org.eclipse.m2e.core;

import org.eclipse.m2e.core.embedder.IMaven;
import org.eclipse.m2e.core.internal.InvokerMaven;
import org.eclipse.m2e.core.internal.RefreshingProjectConfigurationManager;
import org.eclipse.m2e.core.project.IProjectConfigurationManager;

public final class MavenPlugin {

	public static IMaven getMaven() {
		return new InvokerMaven();
	}

	public static IProjectConfigurationManager getProjectConfigurationManager() {
		return new RefreshingProjectConfigurationManager();
	}

	private MavenPlugin() {
	}
}
