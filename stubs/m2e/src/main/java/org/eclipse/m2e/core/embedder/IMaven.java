/*
 * Stand-in for m2e (org.eclipse.m2e.core), which cannot be had in the workbench here: only the
 * members the plug-in calls, written from its callers. Maven runs are handed on to maven-invoker.
 */
package org.eclipse.m2e.core.embedder;

import org.eclipse.core.runtime.CoreException;

public interface IMaven {

	IMavenExecutionContext createExecutionContext() throws CoreException;
}
