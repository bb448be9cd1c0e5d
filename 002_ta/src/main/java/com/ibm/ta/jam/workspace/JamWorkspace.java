/*
 * Resolves and creates the directories of a per-user workspace. By default this is a
 * ".ibm_java_app_mod" folder under the user's home directory. Each application id gets its own
 * subfolder, holding binary scanner output, rule help per server type, a migration bundle and a
 * rewrite.yml file. A single shared instance serves every caller, and the root is kept in a static
 * field, so setWorkspacePath changes the root for all later calls. The get methods create any
 * missing directories before returning them. The clean methods delete their target and return a
 * success flag, and a target that is already absent counts as success.
 */
package com.ibm.ta.jam.workspace;

import com.ibm.ta.jam.Jam;
import com.ibm.ta.prompt.utils.IOUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.tinylog.Logger;

/**
 * Provides utility access to the Jam workspace (location, path creation, cleanup...)
 */
public class JamWorkspace {
	
	// Contains default workspace directories, etc.
	public static final String WORKSPACE_NAME = ".ibm_java_app_mod";
	public static final String DEFAULT_WORKSPACE_LOCATION = System
			.getProperty("user.home");
	public static final Path DEFAULT_WORKSPACE_PATH = Paths
			.get(DEFAULT_WORKSPACE_LOCATION).resolve(WORKSPACE_NAME);
	
	// Create relative path definitions here
	public static final String RELATIVE_BINARY_SCANNER_OUTPUT_LOCATION = "binary_scanner_output";
	public static final String RELATIVE_RULE_HELP_LOCATION = "rule_help";
	public static final String RELATIVE_MIGRATION_BUNDLE_LOCATION = "migration_bundle";
	public static final String REWRITE_FILE = "rewrite.yml";
	
	/**
	 * Static, so a change made through setWorkspacePath on the shared instance is seen by every
	 * caller.
	 */
	private static Path workspacePath = DEFAULT_WORKSPACE_PATH;
	private static final JamWorkspace instance = new JamWorkspace();
	
	public static JamWorkspace getInstance() {
		return instance;
	}
	
	private JamWorkspace() {}
	
	/**
	 * Creates the application directory and any missing parents; with the default root and id app1
	 * this yields <user.home>/.ibm_java_app_mod/app1.
	 */
	public Path getAppWorkspace(String applicationId) throws IOException {
		Path appWorkspace = workspacePath.resolve(applicationId);
		return getOrCreateDir(appWorkspace);
	}
	
	public Path getWorkspace() throws IOException {
		return getOrCreateDir(workspacePath);
	}
	
	/**
	 * Appends WORKSPACE_NAME instead of using the location as given, so passing /tmp makes the
	 * root /tmp/.ibm_java_app_mod; nothing is created until a getter runs.
	 */
	public void setWorkspacePath(Path wkspLocation) {
		workspacePath = wkspLocation.resolve(WORKSPACE_NAME);
	}
	
	/**
	 * Retrieve the rewrite.yml path under the workspace so it is written to
	 * the correct location
	 * @return path to workspace rewrite.yml
	 * @throws IOException
	 */
	public Path getWorkspaceRewriteYaml(String applicationId) throws IOException  {
		Path appWorkspace = getAppWorkspace(applicationId);
		return appWorkspace.resolve(REWRITE_FILE);
	}
	
	public Path getBinaryScannerOutputPath(String applicationId) throws IOException {
		Path appWorkspace = getAppWorkspace(applicationId);
		Path binScannerOutputPath = appWorkspace.resolve(RELATIVE_BINARY_SCANNER_OUTPUT_LOCATION);
		Logger.debug("Creating binary scanner output location at: " + binScannerOutputPath);
		return getOrCreateDir(binScannerOutputPath);
	}
	
	public boolean cleanWorkspaceRewriteYaml(String applicationId) {
		Path p = null;
		try {
			// Resolving the file goes through getAppWorkspace, so the application directory is
			// created even when the call only deletes the file.
			p = getWorkspaceRewriteYaml(applicationId);
			if(Files.exists(p)) {
				Files.delete(p);
			}
		} catch (IOException e) {
			// An IOException from either creating the directory or deleting the file ends up here;
			// if creation failed, p is still null and the log shows null.
			Logger.error("Failed to delete: " + p);
			if (Logger.isDebugEnabled()) {
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}
	
	public Path getMigrationBundlePath(String applicationId) throws IOException {
		Path appWorkspace = getAppWorkspace(applicationId);
		Path migBundlePath = appWorkspace.resolve(RELATIVE_MIGRATION_BUNDLE_LOCATION);
		Logger.debug("Getting or Creating migration bundle location at: " + migBundlePath);
		return getOrCreateDir(migBundlePath);
	}
	
	public Path getRuleHelpPath(String applicationId, Jam.AppServer reportType) throws IOException {
		Path appWorkspace = getAppWorkspace(applicationId);
		// Rule help gets one subfolder per AppServer constant, named by the enum name, so output
		// for different report types stays apart.
		Path helpPath = appWorkspace.resolve(RELATIVE_RULE_HELP_LOCATION).resolve(reportType.name());
		Logger.debug("Getting or Creating rule help location at: " + helpPath);
		return getOrCreateDir(helpPath);
	}
	
	/**
	 * Creates directory and subdirectories specified (if necessary) and returns the provided path
	 * @param path the directory path
	 * @return the provided path
	 */
	private Path getOrCreateDir(Path path) throws IOException {
		// If the path already exists as a regular file, it is returned unchanged and no directory
		// is made.
		if(!Files.exists(path)) {
				Files.createDirectories(path);
		}
		return path;
	}
	
	public boolean cleanMigrationBundleDirectory(String applicationId) {
		// Builds the path directly rather than through getMigrationBundlePath, so cleaning never
		// creates the directories it is about to delete; the other clean methods follow the same
		// pattern.
		Path migBundlePath = workspacePath.resolve(applicationId).resolve(RELATIVE_MIGRATION_BUNDLE_LOCATION);
		if(Files.exists(migBundlePath)) {
			return IOUtils.deleteDirectory(migBundlePath);
		}
		return true;
	}
	
	public boolean cleanRuleHelpDirectory(String applicationId, Jam.AppServer reportType) {
		Path helpPath = workspacePath.resolve(applicationId).resolve(RELATIVE_RULE_HELP_LOCATION).resolve(reportType.name());
		if(Files.exists(helpPath)) {
			return IOUtils.deleteDirectory(helpPath);
		}
		return true;
	}
	
	public boolean cleanBinScanOutputDirectory(String applicationId) {
		Path bsOutPath = workspacePath.resolve(applicationId).resolve(RELATIVE_BINARY_SCANNER_OUTPUT_LOCATION);
		if(Files.exists(bsOutPath)) {
			return IOUtils.deleteDirectory(bsOutPath);
		}
		return true;
	}
	
	public boolean cleanAppWorkspaceDirectory(String applicationId) {
		Path appWorkspace = workspacePath.resolve(applicationId);
		if(Files.exists(appWorkspace)) {
			return IOUtils.deleteDirectory(appWorkspace);
		}
		return true;
	}
	
	/**
	 * Deletes the whole root, including every application's subtree.
	 */
	public boolean cleanWorkspaceDirectory() {
		if(Files.exists(workspacePath)) {
			return IOUtils.deleteDirectory(workspacePath);
		}
		return true;
	}

}
