/*
 * JUnit driver for the workbench tests. Before the cases it builds a test fragment from the
 * compiled classes, puts it at the head of the bundle list in a copy of the install's config.ini,
 * starts Xvfb and then an Eclipse launcher process on that display, and waits for the process to
 * end. The launched workbench writes one result line per case into a file, which is parsed into
 * the results map. Each parameterized case only asserts its own entry, so a case missing from the
 * file fails with a pointer to the console log. Xvfb is stopped after all cases.
 */
package com.ibm.ama.dt.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Starts the assembled workbench under Xvfb with the test fragment, which runs the workbench cases
 * (com.ibm.ama.dt.tests.bundle) and reports each of them here.
 */
class WorkbenchTest {

	static final Path TARGET = Paths.get("target");
	/**
	 * Maps a case name to "PASS", or to the whole result line for a failure; filled once by
	 * runWorkbench and read by workbenchCase.
	 */
	static final Map<String, String> results = new HashMap<String, String>();
	static Process xvfb;

	/** The test fragment: the compiled cases with the fragment's manifest and fragment.xml. */
	static Path testFragment() throws IOException {
		Path fragment = TARGET.resolve("test-fragment").toAbsolutePath();
		Path classes = TARGET.resolve("test-classes");
		try (Stream<Path> files = Files.walk(classes)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				String relative = classes.relativize(file).toString().replace(File.separatorChar, '/');
				// A file under bundle/ goes to the fragment's root with that prefix dropped
				// (bundle/x lands at x), classes of the bundle test package keep their package
				// path, and every other compiled file is left out.
				Path target = relative.startsWith("bundle/") ? fragment.resolve(relative.substring("bundle/".length()))
						: relative.startsWith("com/ibm/ama/dt/tests/bundle/") ? fragment.resolve(relative) : null;
				if (target != null && Files.isRegularFile(file)) {
					Files.createDirectories(target.getParent());
					Files.copy(file, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return fragment;
	}

	@BeforeAll
	static void runWorkbench() throws Exception {
		Path install = Paths.get(System.getProperty("eclipse.install")).toAbsolutePath();
		Path configuration = Files.createDirectories(TARGET.resolve("test-configuration").toAbsolutePath());
		String config = Files.readString(install.resolve("configuration/config.ini"));
		// The fragment becomes the first osgi.bundles entry as a reference:file: URL with forward
		// slashes. The replacement ends with a backslash and a newline, so the existing list
		// continues as a properties-file line continuation.
		Files.writeString(configuration.resolve("config.ini"), config.replaceFirst("osgi.bundles=",
				"osgi.bundles=reference:file:" + testFragment().toString().replace('\\', '/') + ",\\\\\n  "));
		Path workspace = TARGET.resolve("test-workspace").toAbsolutePath();
		// A fresh workspace and no leftover results file, so the results come only from this
		// launch.
		deleteTree(workspace);
		Path resultsFile = TARGET.resolve("workbench-results.txt").toAbsolutePath();
		Files.deleteIfExists(resultsFile);

		// The display number is :90 through :98, from this JVM's pid modulo 9; for example, pid
		// 1234 gives 1234 % 9 = 1, so the display is :91.
		String display = ":" + (90 + (int) (ProcessHandle.current().pid() % 9));
		xvfb = new ProcessBuilder("Xvfb", display, "-screen", "0", "1280x900x24", "-nolisten", "tcp").inheritIO().start();
		// A fixed pause gives Xvfb time to open the display before the workbench connects to it.
		Thread.sleep(1000);
		Path launcher;
		try (Stream<Path> plugins = Files.list(install.resolve("plugins"))) {
			launcher = plugins.filter(p -> p.getFileName().toString().startsWith("org.eclipse.equinox.launcher_")).findFirst().get();
		}
		// Uses the same Java executable as this JVM, falling back to java on the path; the results
		// file path goes in as the system property that WorkbenchCases writes to.
		ProcessBuilder eclipse = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
				"-Damadt.test.results=" + resultsFile, "-jar", launcher.toString(), "-data", workspace.toString(),
				"-configuration", configuration.toString(), "-consoleLog", "-nosplash");
		eclipse.environment().put("DISPLAY", display);
		eclipse.environment().put("NO_AT_BRIDGE", "1");
		// All workbench output lands in workbench-console.log, the file named in the message of a
		// case that was not run.
		eclipse.redirectErrorStream(true).redirectOutput(TARGET.resolve("workbench-console.log").toFile());
		Process process = eclipse.start();
		// Waits at most 1800 seconds; a workbench still running then is killed, and whatever
		// results file exists is read anyway.
		if (!process.waitFor(1800, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		if (Files.exists(resultsFile)) {
			for (String line : Files.readAllLines(resultsFile)) {
				// Each line is "PASS name" or "FAIL name: why". The first space splits off the
				// status, and the text before the first colon of the rest is the name, so "FAIL
				// errorPaths: no issues" gives errorPaths.
				String[] parts = line.split(" ", 2);
				String name = parts[1].split(":", 2)[0];
				results.put(name, parts[0].equals("PASS") ? "PASS" : line);
			}
		}
	}

	@AfterAll
	static void stopXvfb() {
		if (xvfb != null) {
			xvfb.destroy();
		}
	}

	static void deleteTree(Path dir) throws IOException {
		if (Files.exists(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				// Reverse order puts every path after its descendants, so files and subfolders are
				// deleted before the folders that hold them.
				files.sorted(java.util.Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "pluginStarts", "viewsOpenWithoutProject", "viewsOpenWithProject", "siblingWithAPrefixNameIsNoMultiModuleRoot",
			"logLevelPageStoresItsValueForTheTool", "licencePageShowsNoLicence", "accessIsUnauthorizedWithTheStandInProvider",
			"modernizeOpensOnImportPageLocked", "modernizeServerAndJavaLists", "modernizeBuildAndAnalyzeThenAddFiles",
			"modernizeReportLinks", "modernizeFixAllChangesTheApplication", "modernizeRebuildAndRefresh",
			"modernizeStartChatOpensTheChatView", "modernizeUnlicensedImportIsRefused",
			"upgradeJavaListsThenAnalyze", "errorPaths" })
	void workbenchCase(String name) {
		// A case the workbench never reported fails with a message pointing at the console log.
		assertEquals("PASS", results.getOrDefault(name, "not run (see target/workbench-console.log)"));
	}
}
