/*
 * Finds how workspace projects fit into Maven multi-module builds and picks a Maven launcher for a
 * project. Project lookups use the location-keyed map of open projects from
 * ResourceUtils.getAllWorkspaceProjects. A project whose directory lies above another counts as
 * its ancestor, and one with the same parent directory counts as a peer. Every pom.xml is read
 * through one DOM builder setup, and any element named module counts as a module entry. The
 * launcher search tries an existing wrapper first, then the PATH, and last runs the wrapper goal
 * through m2e to create one.
 */
package com.ibm.ama.dt.commons.utils;

import com.ibm.ama.dt.Messages;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.maven.execution.MavenExecutionResult;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.m2e.core.MavenPlugin;
import org.eclipse.m2e.core.embedder.IMavenExecutionContext;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MavenUtils {
	/**
	 * Returns the open project with the shortest location that contains this one. The result does
	 * not depend on map order, because any folder that contains the original also contains each
	 * later pick.
	 */
	public static IProject getTopLevelMultiModuleProject(IProject project) {
		// A new map is built on each call, so projects opened or closed since the last call are
		// reflected, and closed projects are never candidates.
		Map<String, IProject> projectsByLocation = ResourceUtils.getAllWorkspaceProjects();

		// By default return input project
		IProject topLevelProject = project;
		String topLevelProjectLocation = topLevelProject.getLocation().toOSString();

		// iterate over any parent directories that are projects and find the farthest one up
		for (String projectLocation : projectsByLocation.keySet()) {
			// Path.startsWith compares whole name elements, so /ws/app is an ancestor of
			// /ws/app/core but not of /ws/application. The length test stops the current pick from
			// matching itself.
			if ((projectLocation.length() < topLevelProjectLocation.length()) && Paths.get(topLevelProjectLocation).startsWith(projectLocation)) {
				topLevelProject = projectsByLocation.get(projectLocation);
				// Moving the reference location up means a later key must be an ancestor of this
				// pick to replace it. For example, with /ws, /ws/app and /ws/app/core, a search
				// that starts from /ws/app/core ends at /ws whichever key comes first.
				topLevelProjectLocation = topLevelProject.getLocation().toOSString();
			}
		}
		return topLevelProject;
	}

	/**
	 * Returns the first project whose pom.xml claims the given project, or null if there is none.
	 * It checks the top-level ancestor first, then each project anywhere below it, then the
	 * projects that share the given project's parent directory. If the top-level project is the
	 * given project itself, it matches as soon as its pom has any module entry.
	 */
	public static IProject getMultiModulePomProject(IProject project)
			throws ParserConfigurationException, SAXException, IOException, CoreException {

		// First check for the top-level root
		IProject topLevelProject = getTopLevelMultiModuleProject(project);
		if (containsMultiModulePom(topLevelProject, project.getLocation().toOSString())) {
			return topLevelProject;
		}

		// Now check the child projects of the top-level root
		for (IProject childProject : getMultiModuleChildProjects(topLevelProject)) {
			if (containsMultiModulePom(childProject, project.getLocation().toOSString())) {
				return childProject;
			}
		}

		// If not found yet, check siblings
		for (IProject peerProject : getMultiModulePeerProjects(project)) {
			// The peer list includes the given project itself, because its own parent directory
			// matches. So a project whose pom has module entries can be returned here as its own
			// multi-module pom.
			if (containsMultiModulePom(peerProject, project.getLocation().toOSString())) {
				return peerProject;
			}
		}

		return null;
	}

	/**
	 * Returns true only when the project's pom.xml exists and has at least one module element, and
	 * either the project is the target or a module entry resolves to the target. Entries are
	 * resolved against the project directory and normalized, so for /ws/parent the entry ../lib
	 * maps to /ws/lib.
	 */
	public static boolean containsMultiModulePom(IProject project, String targetModulePath)
			throws ParserConfigurationException, SAXException, IOException {
		Path pomFile = Paths.get(project.getLocation().toOSString(), "pom.xml");
		if (pomFile.toFile().exists()) {
			DocumentBuilder db = getXMLDocumentBuilder();
			Document document = db.parse(pomFile.toFile());
			document.getDocumentElement().normalize();
			// getElementsByTagName searches the whole document, so module elements inside profiles
			// count as well.
			NodeList modules = document.getElementsByTagName("module");
			if (modules.getLength() > 0) {
				// if this pom is targetFile ... success
				if (targetModulePath.equals(project.getLocation().toOSString()))
					return true;

				for (int i = 0; i < modules.getLength(); i++) {
					String moduleName = modules.item(i).getTextContent();
					Path pathToModule = Paths.get(project.getLocation().toOSString(), moduleName).normalize();
					if (pathToModule.equals(Paths.get(targetModulePath).normalize())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * A new factory and builder are made on each call. With these features set, a pom that has a
	 * DOCTYPE declaration fails to parse with SAXException, and external entities are not loaded.
	 */
	private static DocumentBuilder getXMLDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true); // Prevents XXE attacks
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		return dbf.newDocumentBuilder();
	}

	/**
	 * Collects every open project located anywhere below this directory, not only direct children.
	 * The length test leaves the project itself out, and the order follows the map's keys.
	 */
	public static List<IProject> getMultiModuleChildProjects(IProject project) throws CoreException {
		List<IProject> childProjects = new ArrayList<>();
		Map<String, IProject> projectsByLocation = ResourceUtils.getAllWorkspaceProjects();
		String projectLocation = project.getLocation().toOSString();

		// collect the projects located below this project's directory
		for (String location : projectsByLocation.keySet()) {
			if ((location.length() > projectLocation.length()) && Paths.get(location).startsWith(projectLocation)) {
				IProject childProject = projectsByLocation.get(location);
				childProjects.add(childProject);
			}
		}
		return childProjects;
	}

	public static List<IProject> getMultiModulePeerProjects(IProject project) throws CoreException {
		List<IProject> peerProjects = new ArrayList<>();
		Map<String, IProject> projectsByLocation = ResourceUtils.getAllWorkspaceProjects();

		// Peers are the projects whose directory has the same parent, so for /ws/a both /ws/a and
		// /ws/b are returned.
		String currentProjectParentLocation = project.getLocation().removeLastSegments(1).toOSString();
		for (String location : projectsByLocation.keySet()) {
			String parentLocation = Paths.get(location).getParent().toString();

			if (currentProjectParentLocation.equals(parentLocation)) {
				IProject peerProject = projectsByLocation.get(location);
				peerProjects.add(peerProject);
			}
		}
		return peerProjects;
	}

	/**
	 * Maps each module entry in the root pom.xml to the open project at exactly that location, and
	 * skips entries with no such project. A missing pom gives an empty list. Read or parse
	 * failures become an unchecked IllegalArgumentException, so callers such as
	 * JavaUtils.getJREForProject need no checked handling.
	 */
	public static List<IProject> getModuleProjectsFromMultiModuleRoot(IProject multiModuleRootProject) {
		List<IProject> moduleProjects = new ArrayList<>();
		Map<String, IProject> projectsByLocation = ResourceUtils.getAllWorkspaceProjects();

		Path pomFile = Paths.get(multiModuleRootProject.getLocation().toOSString(), "pom.xml");

		try {
			if (pomFile.toFile().exists()) {
				DocumentBuilder db = getXMLDocumentBuilder();
				Document document = db.parse(pomFile.toFile());
				document.getDocumentElement().normalize();
				NodeList modules = document.getElementsByTagName("module");
				for (int i = 0; i < modules.getLength(); i++) {
					String moduleName = modules.item(i).getTextContent();
					Path pathToModule = Paths.get(multiModuleRootProject.getLocation().toOSString(), moduleName).normalize();
					// This is an exact string match against the map's location keys, so the
					// normalized path must be written the same way as the project location.
					IProject moduleProject = projectsByLocation.get(pathToModule.toAbsolutePath().toString());
					if (moduleProject != null) {
						moduleProjects.add(moduleProject);
					}
				}
			}
			return moduleProjects;
		}
		catch (IOException | ParserConfigurationException | SAXException e) {
			throw new IllegalArgumentException("Error: " + e.getMessage() + " parsing pom.xml file : " + pomFile);
		}
	}

	public static String getPOMForProject(IProject project) throws Exception {
		// Check if there is a pom.xml in the project
		// Return location of the pom.xml or null if not found
		String pomFile = null;
		if(project.getFile("pom.xml").exists()){
			pomFile = project.getFile("pom.xml").getLocation().toOSString();
		}
		return pomFile;
	}

	/**
	 * Returns the first launcher found, in this order: the project's wrapper, mvn on the PATH,
	 * then a wrapper generated in the project directory. The last step writes files into the
	 * project and can still return null if the wrapper files do not appear.
	 */
	public static String getMavenForProject(IProject project) throws Exception {
		/* Maven wrapper is 1st in order */
		String mavenExecutable = getMavenWrapper(project);
		if (mavenExecutable == null) {
			// If maven is installed,  use that
			mavenExecutable = getMavenFromPath();
		}
		if (mavenExecutable == null) {
			/* generate the mvnw in the project for further analysis */
			mavenExecutable = generateMvnWrapper(project);
		}
		return mavenExecutable;
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").contains("Windows");
	}

	// Look for a Maven executable on the PATH.
	private static String getMavenFromPath() {
		String mavenExecutable = null;
		String executableBaseName = "mvn";

		if (isWindows()) {
			executableBaseName = "mvn.cmd";
		}

		String pathEnv = System.getenv("PATH");
		// PATH entries are tried in order, and the first directory that holds a file with that
		// name wins. Only the file's existence is checked, and blank entries from doubled
		// separators are skipped.
		String[] pathMembers = pathEnv.split(File.pathSeparator);
		for (String member : pathMembers) {
			if (!member.isBlank()) {
				File execFile = new File(member + File.separator + executableBaseName);
				if (execFile.exists()) {
					mavenExecutable = execFile.getPath();
					break;
				}
			}
		}
		return mavenExecutable;
	}

	private static String generateMvnWrapper (IProject project) throws Exception {
		String projectPath = project.getLocation().toOSString();
		// Runs Maven's wrapper:wrapper goal in an embedded m2e execution, with the project
		// directory as the base and its pom.xml as the build file.
		IMavenExecutionContext ec  = MavenPlugin.getMaven().createExecutionContext();
		MavenExecutionResult result = null;

		// Add the "goal" to our execution request
		ec.getExecutionRequest().getGoals().add("wrapper:wrapper");
		ec.getExecutionRequest().setBaseDirectory(new File(projectPath));
		ec.getExecutionRequest().setPom(new File(projectPath + File.separator + "pom.xml"));
		// Run the wrapper:wrapper goal, then get the result of the run
		result = ec.execute(ec.getExecutionRequest());

		// All errors reported by the run are joined into one message, such as "Exception: a.
		// Exception: b. ", and thrown. A run with no errors is checked again on disk through
		// getMavenWrapper.
		if (result.hasExceptions()) {
			StringBuffer sb = new StringBuffer();
			for (Throwable t : result.getExceptions()) {
				sb.append("Exception: ").append(t.getMessage()).append(". ");
			}
			throw new Exception(Messages.getMessage("wrapperNotGenerated", project, sb.toString()));
		}
		return getMavenWrapper(project);
	}

	private static String getMavenWrapper(IProject project) {
		String mavenExecutable = null;
		String projectPath = project.getLocation().toOSString();
		// A wrapper counts only when both the platform's script (mvnw.cmd on Windows, mvnw
		// elsewhere) and .mvn/wrapper/maven-wrapper.properties exist.
		Path p2mw = isWindows() ? Paths.get(projectPath, "mvnw.cmd") : Paths.get(projectPath, "mvnw");

		Path p2mwProps = Paths.get(projectPath, ".mvn", "wrapper", "maven-wrapper.properties");
		if (p2mw.toFile().exists() && p2mwProps.toFile().exists()) {
			mavenExecutable = p2mw.toString();
		}
		return mavenExecutable;
	}
}
