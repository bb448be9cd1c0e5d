/*
 * Stand-in for m2e (org.eclipse.m2e.core), which cannot be had in the workbench here: only the
 * members the plug-in calls, written from its callers. Maven runs are handed on to maven-invoker.
 */
package org.eclipse.m2e.core.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.m2e.core.project.IProjectConfigurationManager;

/**
 * Takes in what a change of the pom and the sources brought by refreshing the project.
 */
public class RefreshingProjectConfigurationManager implements IProjectConfigurationManager {

	@Override
	public void updateProjectConfiguration(IProject project, IProgressMonitor monitor) throws CoreException {
		project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
	}
}
