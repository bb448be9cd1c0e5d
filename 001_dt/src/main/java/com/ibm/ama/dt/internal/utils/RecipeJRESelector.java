package com.ibm.ama.dt.internal.utils;

import com.ibm.ama.dt.Messages;
import com.ibm.ama.dt.commons.utils.JavaUtils;
import com.ibm.ama.dt.internal.logging.Logger;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * Picks the JVM used to run recipes from the project and the source and target version names, such
 * as "java17".
 */
public class RecipeJRESelector {

	public enum JREMatch {EXACT_MATCH, INEXACT_MATCH, NO_MATCH};

	// Fields
	public IProject project;
	public String sourceJavaVersionName;
	public String targetJavaVersionName;

	public RecipeJRESelector(IProject project, String sourceJavaVersion, String targetJavaVersion) {
		this.project = project;
		this.sourceJavaVersionName = sourceJavaVersion;
		this.targetJavaVersionName = targetJavaVersion;
	}

	/**
	 * Checks if a valid JDK exist. The target version is required for this check.
	 * 
	 * @return returns if an exact match, inexact match, or no match
	 *			exact match - a JDK with the same version as the target was found
	 *			inexact match - a JDK that meets the minimum requirements but is not the same version as the target was found
	 *			no match - no JDK was found 
	 */
	public JREMatch doesValidJDKExist() {
		IVMInstall javaVM = getJREForRecipes();
	
		// Check if a JRE was found
		if (javaVM == null) {
			return JREMatch.NO_MATCH;
		}
		
		// Return matching status for java version
		int match = JavaRuntime.compareJavaVersions(javaVM, stripTextFromJavaVersion(targetJavaVersionName));
		// Compares the JVM with the target number, e.g. "17". 0 means the same version and a
		// positive result means a newer JVM.
		if (match == 0) {
			return JREMatch.EXACT_MATCH;
		// If > 0, then the versions are compatible since Java is backwards compatible
		} else if (match > 0){
			return JREMatch.INEXACT_MATCH;
		} else {
			return JREMatch.NO_MATCH;
		}	
	}

	/**
	 * Returns the java runtime name being used to run the recipes
	 * @return name of java runtime or null if not found
	 */
	public String getSelectedJREName() {
		IVMInstall javaVM = getJREForRecipes();
		// Each getter repeats the lookup and its logging. The name and path can differ if installs
		// change between calls.
		return javaVM != null ? javaVM.getName() : null;
	}

	/**
	 * Returns the java runtime path being used to run the recipes
	 * @return path of java runtime or null if not found
	 */
	public String getSelectedJREPath() {
		IVMInstall javaVM = getJREForRecipes();
		return javaVM != null ? javaVM.getInstallLocation().getAbsolutePath() : null;
	}

	/**
	 * Get the Java runtime installation to use for recipe execution.
	 * @return JRE 
	 */
	private IVMInstall getJREForRecipes() {		
		Logger.logEntry(this.getClass().getName(), "getJREForRecipes", "Project: " + this.project,
				"Source: " + this.sourceJavaVersionName, "Target: " + this.targetJavaVersionName);
		IVMInstall selectedJRE = null;

		// if JDK version on current project is the same as target then use that JDK
		if (sourceJavaVersionName.equals(targetJavaVersionName)) {
			try {
				// use the Java associated with this project
				selectedJRE = JavaUtils.getJREForProject(project);
			} catch (Exception e) {
				Logger.logError(Messages.getMessage("errorGettingJavaForProject", project.getName()), e);
			}
		} else {
			// else, attempt to get a JDK with the target version.
			try {
				String eeId = getExecutionEnvFromVersionName(targetJavaVersionName);
				selectedJRE = JavaUtils.getExecutionEnvJRE(eeId);
			} catch (Exception e) {
				// This also catches a NumberFormatException from a non-numeric target name. The
				// project's JRE is then used instead.
				Logger.logError(Messages.getMessage("jdkInstallationSearchError", stripTextFromJavaVersion(targetJavaVersionName)), e);
				try {
					selectedJRE = JavaUtils.getJREForProject(project);
				} catch (Exception ee) {
					Logger.logError(Messages.getMessage("errorGettingJavaForProject", this.project.getName()), ee);
				}
			}
		}

		if (selectedJRE == null) {
			// Backslashes are removed from the message before logging.
			String msg = Messages.getMessage("noJDKFoundError")
					.replace("\\", "");
			Logger.logError(msg, null);
			return null;
		} else {
			Logger.logExit(this.getClass().getName(), "getJREForRecipes",
					"JVM installation: " + selectedJRE.getInstallLocation().getAbsolutePath());
			return selectedJRE;
		}
	}

	private String stripTextFromJavaVersion(String javaVersionName) {
		// Removes every case-sensitive occurrence anywhere in the name, e.g. "ibmjava11" gives
		// "11". "Java11" stays unchanged.
		return javaVersionName.replace("java", "").replace("oracle", "").replace("ibm", "");
	}

	/**
	 * Build the Execution Environment ID for a given java version.
	 *
	 * @param javaVersionName
	 *            - version of java for the EE to be returned
	 * @return The EE ID
	 * @throws NumberFormatException
	 */
	private String getExecutionEnvFromVersionName(String javaVersionName) throws NumberFormatException {
		// Remove extra text from java version name
		String strippedVersionName = stripTextFromJavaVersion(javaVersionName);

		// Parse the version number used to build the execution environment ID
		int javaVersionInt = Integer.parseInt(strippedVersionName);

		// Java 8 has a special ID in eclipse of 1.8
		if (javaVersionInt == 8) {
			// Java 8 becomes "JavaSE-1.8" while others use the bare number, e.g. "java21" gives
			// "JavaSE-21".
			return "JavaSE-1.8";
		} else {
			return "JavaSE-" + javaVersionInt;
		}
	}
}
