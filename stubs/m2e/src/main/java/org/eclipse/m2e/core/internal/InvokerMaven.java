/*
 * Stand-in for m2e (org.eclipse.m2e.core), which cannot be had in the workbench here: only the
 * members the plug-in calls, written from its callers. Maven runs are handed on to maven-invoker.
 */
package org.eclipse.m2e.core.internal;

import java.io.File;

import org.apache.maven.execution.DefaultMavenExecutionRequest;
import org.apache.maven.execution.DefaultMavenExecutionResult;
import org.apache.maven.execution.MavenExecutionRequest;
import org.apache.maven.execution.MavenExecutionResult;
import org.apache.maven.shared.invoker.DefaultInvocationRequest;
import org.apache.maven.shared.invoker.DefaultInvoker;
import org.apache.maven.shared.invoker.InvocationRequest;
import org.apache.maven.shared.invoker.InvocationResult;
import org.eclipse.m2e.core.embedder.IMaven;
import org.eclipse.m2e.core.embedder.IMavenExecutionContext;

/**
 * Runs the goals of an execution request with the Maven installation of maven.home or M2_HOME,
 * else with mvn on the PATH.
 */
public class InvokerMaven implements IMaven, IMavenExecutionContext {

	private final MavenExecutionRequest request = new DefaultMavenExecutionRequest();

	@Override
	public IMavenExecutionContext createExecutionContext() {
		return this;
	}

	@Override
	public MavenExecutionRequest getExecutionRequest() {
		return request;
	}

	@Override
	public MavenExecutionResult execute(MavenExecutionRequest executionRequest) {
		// This stub runs Maven as a separate process through maven-invoker and passes on only the
		// request's goals, base directory and pom, ignoring its other settings such as properties
		// and profiles; m2e itself runs Maven embedded in the workbench with the whole request.
		MavenExecutionResult result = new DefaultMavenExecutionResult();
		InvocationRequest invocation = new DefaultInvocationRequest();
		invocation.setBatchMode(true);
		invocation.setGoals(executionRequest.getGoals());
		invocation.setBaseDirectory(executionRequest.getBaseDirectory() == null ? null : new File(executionRequest.getBaseDirectory()));
		invocation.setPomFile(executionRequest.getPom());
		DefaultInvoker invoker = new DefaultInvoker();
		String mavenHome = System.getProperty("maven.home", System.getenv("M2_HOME"));
		if (mavenHome != null) {
			invoker.setMavenHome(new File(mavenHome));
		} else {
			invoker.setMavenExecutable(findOnPath(System.getProperty("os.name").toLowerCase().startsWith("windows") ? "mvn.cmd" : "mvn"));
		}
		try {
			InvocationResult invocationResult = invoker.execute(invocation);
			if (invocationResult.getExecutionException() != null) {
				result.addException(invocationResult.getExecutionException());
			} else if (invocationResult.getExitCode() != 0) {
				result.addException(new Exception("Maven exited with " + invocationResult.getExitCode()));
			}
		} catch (Exception e) {
			result.addException(e);
		}
		return result;
	}

	private static File findOnPath(String executable) {
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
			File file = new File(dir, executable);
			if (file.canExecute()) {
				return file;
			}
		}
		return new File(executable);
	}
}
