/*
 * Stand-in for m2e (org.eclipse.m2e.core), which cannot be had in the workbench here: only the
 * members the plug-in calls, written from its callers. Maven runs are handed on to maven-invoker.
 */
package org.eclipse.m2e.core.project;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IProjectConfigurationManager {

	void updateProjectConfiguration(IProject project, IProgressMonitor monitor) throws CoreException;
}
