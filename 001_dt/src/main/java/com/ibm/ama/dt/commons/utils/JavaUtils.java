package com.ibm.ama.dt.commons.utils;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.AbstractVMInstall;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.environments.IExecutionEnvironment;

public class JavaUtils {

	/**
	 * Returns the first raw classpath container whose path has exactly three segments and starts
	 * with the JRE container id, as a portable string with a trailing separator. Shorter container
	 * paths are skipped, and null means no such entry.
	 */
	private static String resolveJavaFromBuildPath(IProject project) throws Exception {
		/**
		 *
		 * This is an example of how the VM to be compiled with may be specified in a pom.xml for Maven:
		 *
		 *     <build>
		 *         <plugins>
		 *           <plugin>
		 *             <groupId>org.apache.maven.plugins</groupId>
		 *             <artifactId>maven-compiler-plugin</artifactId>
		 *             <version>3.7.0</version>
		 *             <configuration>
		 *                 <source>11</source>
		 *                 <target>11</target>
		 *                 <fork>true</fork>
		 *                 <executable>/path/to/jdk-11/bin/javac</executable>
		 *             </configuration>
		 *           </plugin>
		 *         </plugins>
		 *     </build>
		*/

		IJavaProject javaProject = JavaCore.create(project);
		IClasspathEntry [] rawCPEs  = javaProject.getRawClasspath();
		for (IClasspathEntry rawCPE : rawCPEs) {
			if (rawCPE.getEntryKind() == IClasspathEntry.CPE_CONTAINER) {
				IPath path = rawCPE.getPath();
				if (path.segmentCount() == 3 && path.segment(0).equals(IJavaLaunchConfigurationConstants.ATTR_JRE_CONTAINER_PATH)) {
					return path.addTrailingSeparator().toPortableString();
				}
			}
		}
		return null;
	}

	/**
	 * Resolve the JAVA_HOME for the highest JDK installs within the supplied version numbers
	 * @param minVersionInclusive
	 * @param maxVersionInclusive
	 * @return the JAVA_HOME (.../jdk12 as example) for the highest version installed, null if no JDK version installed is in range
	 */
	public static String getHighestJDKWithinRange(final int minVersionInclusive, final int maxVersionInclusive) {

		String minVersionString = Integer.toString(minVersionInclusive);
		String maxVersionString = Integer.toString(maxVersionInclusive);
		IVMInstall highestJDK = null;
		IVMInstallType[] installTypes = JavaRuntime.getVMInstallTypes();
		for (int i = 0; i < installTypes.length; i++) {
			IVMInstallType installType = installTypes[i];
			IVMInstall[] installs = installType.getVMInstalls();
			for (int j = 0; j < installs.length; j++) {
				IVMInstall install = installs[j];
				// Only installs with a jmods directory are considered.
				File jmods = Paths.get(install.getInstallLocation().getAbsolutePath(),"jmods").toFile();
				if (jmods.isDirectory()) {
					// Versions are compared against plain major numbers. For a range of 11 to 17
					// with JDKs 8, 11 and 17 that all have jmods, the result is the 17 install.
					if (JavaRuntime.compareJavaVersions(install, maxVersionString) <= 0) {
						if (JavaRuntime.compareJavaVersions(install, minVersionString) >= 0) {
							// java version is in potential range
							if (highestJDK != null) {
								// The best install so far is cast to AbstractVMInstall to read its
								// version string.
								String highestJDKVersion = ((AbstractVMInstall)highestJDK).getJavaVersion();
								int highestYet = JavaRuntime.compareJavaVersions(install, highestJDKVersion);
								// On equal versions the install found first is kept, so the order
								// of install types and installs decides.
								if (highestYet > 0)
									highestJDK = install;
							} else {
								highestJDK = install;
							}
						}
					}
				}
			}
		}

		return (highestJDK != null? highestJDK.getInstallLocation().getAbsolutePath() : null);
	}

	/**
	 * Get the JRE matching that required by the Execution Environment.
	 *
	 * @param eeName
	 *            Name of the EE
	 * @return Matching VM install or <code>null</code> if unknown
	 */
	public static IVMInstall getExecutionEnvJRE(String eeName) {
		// Only an exact id match counts, and the first one is used. A null or unknown name gives
		// null.
		IExecutionEnvironment execEnv = Arrays
				.stream(JavaRuntime.getExecutionEnvironmentsManager().getExecutionEnvironments())
				.filter(ee -> ee.getId().equals(eeName))
				.findFirst()
				.orElse(null);
		if (execEnv == null) {
			return null;
		}
		IPath path = JavaRuntime.newJREContainerPath(execEnv);

		return JavaRuntime.getVMInstall(path);
	}

	public static IVMInstall getJREForProject(IProject project) throws Exception {
		IVMInstall install = null;
		String resolvedJava = null;
		if (!project.hasNature(JavaCore.NATURE_ID)) {
			// For a non-Java root, only the first module with the Java nature is consulted, even
			// if its build path has no matching JRE container.
			List<IProject> modules = MavenUtils.getModuleProjectsFromMultiModuleRoot(project);
			for (IProject module : modules) {
				if (module.hasNature(JavaCore.NATURE_ID)) {
					resolvedJava = resolveJavaFromBuildPath(module);
					break;
				}
			}
		}
		else {
			resolvedJava = resolveJavaFromBuildPath(project);
		}

		// A container path that names no known VM can still give null here.
		if (resolvedJava != null) {
			IPath javaPath = Path.fromOSString(resolvedJava);
			install = JavaRuntime.getVMInstall(javaPath);
		}
		else {
			//no JRE configured, use default eclipse JRE
			install = JavaRuntime.getDefaultVMInstall();
		}
		return install;
	}
	
	public static String getJREPathForProject(IProject project) throws Exception {
		
		// A null install from getJREForProject surfaces here as a NullPointerException.
		return getJREForProject(project).getInstallLocation().getAbsolutePath();
	}

}
