package com.ibm.ama.dt.internal.tools;

import com.ibm.ama.dt.Messages;
import com.ibm.ama.dt.internal.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Runs a command with stdout and stderr merged and reports its output and exit code. Subclasses
 * can name a system property whose value is inserted as JVM options.
 */
public class ProcessCommandRunner {
	
	/**
	 * Output is null whenever the code is non-zero, including -1 when the process could not be
	 * started, read or waited on.
	 */
	public class ReturnData{
		private String output;
		private int returnCode;
		
		public ReturnData(String outputArg, int returnCodeArg) {
			output = outputArg;
			returnCode = returnCodeArg;
		}
		
		public String getOutput() {
			return output;
		}
		public int getReturnCode() {
			return returnCode;
		}
		public void setOutput(String output) {
			this.output = output;
		}		
	}
	
	/**
	 * Executes the passed cmd and prints the output to the console
	 *
	 * @param returnOutput Indicates if any output should be returned after the command has been run
	 * @param workingDir The working directory to change to (or null if no change is required)
	 * @param cmd - The command to run
	 *
	 * @return the returnData class 
	 *
	 */
	public ReturnData run(String javaHome, boolean returnOutput, String workingDir, String... cmd) {
		// No allowed return codes and no extra environment, and every output line is always
		// printed.
		return run(null, javaHome, returnOutput, null, workingDir, true, cmd);
	}
	
	/**
	 * Executes the passed cmd and optionally prints the output to the console
	 *
	 * @param returnOutput Indicates if any output should be returned after the command has been run
	 * @param allowedReturnCodes The non-zero return codes from the process that can be considered ok
	 * @param workingDir The working directory to change to (or null if no change is required)
	 * @param printOutputToConsole A boolean indicating if we need to print the output to the console.
	 * @param cmd - The command to run
	 *
	 * @return the returnData class
	 *
	 */
	public ReturnData run(String javaHome, boolean returnOutput, int[] allowedReturnCodes, String workingDir, boolean printOutputToConsole, String... cmd) {
		return run(null, javaHome, returnOutput, allowedReturnCodes, workingDir, printOutputToConsole, cmd);
	}
	
	
	
	public ReturnData run(Map<String, String> env, String javaHome, boolean returnOutput, int[] allowedReturnCodes, String workingDir, boolean printOutputToConsole, String... cmd) {
		StringBuilder output = new StringBuilder();
		String line;
		Process process = null;
		int exitValue;

		// Build a ProcessBuilder
		ProcessBuilder pb = new ProcessBuilder();

		// Set up the working directory to be used for this process
		if (workingDir != null && !workingDir.equals("")) {
			pb.directory(new File(workingDir));
		}
		
		if (env != null) {
			// Caller entries go in before JAVA_HOME, so a non-empty javaHome overrides a JAVA_HOME
			// given in env.
			env.forEach((k, v) -> pb.environment().put(k, v));
		}
		
		if (javaHome != null && !javaHome.equals("")) {
			pb.environment().put("JAVA_HOME", javaHome);
			Logger.logInfo("JAVA_HOME = " + javaHome);
		}
		
		cmd = getCommandWithJVMOptions(cmd);
			
		// the first stage is the program, then the arguments
		pb.command(cmd);
			
		// merge the stdout and stderr channels
		pb.redirectErrorStream(true);

		try  {
			// Start the process
			process = pb.start();

			// try (with resources) BufferedReader to get the outputs
			try (BufferedReader brOutputs = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				// All output is drained before waitFor. With stderr merged this one read keeps the
				// child from blocking on a full pipe.
				while ((line = brOutputs.readLine()) != null) {
					// Capture the process output
					if (printOutputToConsole)
						Logger.log(line);
					// append the normal output
					if (returnOutput)
						output.append(line).append(System.getProperty("line.separator"));
				}

			} catch (IOException e) {
				Logger.logError(Messages.getMessage("processExecFailed", getCommandString(cmd), e.getMessage()), null);
				// -1 marks a failure on our side, not a code from the process.
				return new ReturnData(null, -1);
			}

			try {
				// Check the RC from the process
				exitValue = process.waitFor();

				if (exitValue != 0) {
					if (allowedReturnCodes != null && Arrays.stream(allowedReturnCodes).anyMatch(i -> i == exitValue)) {
						Logger.logTrace("Allowed non-zero return code received from JAM command, no error message will be logged", null);
					} else {
						Logger.logError(Messages.getMessage("processExecFailed", getCommandString(cmd), "RC: " + exitValue), null);
					}
					// Allowed codes only stop the error log. The caller still gets null output and
					// the non-zero code.
					return new ReturnData(null, exitValue);
				}

			} catch (InterruptedException e) {
				Logger.logError(Messages.getMessage("processExecFailed", getCommandString(cmd), e.getMessage()), null);
				return new ReturnData(null, -1);
			}

		} catch (IOException e) {
			Logger.logError(Messages.getMessage("processExecFailed", getCommandString(cmd), e.getMessage()), null);
			return new ReturnData(null, -1);
		}

		// Trim drops the trailing line separator. The output is empty when returnOutput is false.
		return new ReturnData(output.toString().trim(), exitValue);
	}
	
	private String getCommandString(String[] command) {
		StringBuilder commandString = new StringBuilder();
		for (int i = 0; i < command.length; i++) {
			commandString.append(command[i]).append(" ");
		}
		return commandString.toString().trim();
	}	
	
	/**
	 * Uses the property name provided by a subclass to look up a system property holding JVM 
	 * debug options for a particular command. If found, the options from this property will be added onto 
	 * the command that is run in the resulting process. 
	 */
	private String[] getCommandWithJVMOptions(String[] cmd) {
		String debugPropertyName = getDebugPropertyName(cmd);
		if (debugPropertyName == null) {
			return cmd;
		}
		
		String debugPropertyValue = System.getProperty(debugPropertyName); 
		if (debugPropertyValue == null) {
			return cmd;
		}
		
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(cmd));
		// The options go at index 1, after the program and before its arguments, as one element.
		// For example {"java", "-jar", "a.jar"} becomes {"java", opts, "-jar", "a.jar"}. cmd must
		// not be empty here.
		list.add(1, debugPropertyValue);
		return list.toArray(new String[list.size()]);
	}

	
	/**
	 * Override to return a system property name. Null, or an unset property, leaves the command
	 * unchanged.
	 */
	protected String getDebugPropertyName(String[] cmd) {
		// By default, don't add the JVM debug options 
		return null;
	}
}
