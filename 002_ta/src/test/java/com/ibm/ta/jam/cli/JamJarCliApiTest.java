/*
 * End-to-end tests that run the ta-jam command line in the same process through TestApps.run. One
 * Maven web application is generated, built and scanned once in buildAndScan. Each test then runs
 * api operations against that shared application and workspace, so changes that one test makes to
 * files such as pom.xml or server.xml are visible to the others. Exit code 0 means success, and
 * the tests expect 10 or 1 for the failures they provoke.
 */
package com.ibm.ta.jam.cli;

import static com.ibm.ta.jam.TestApps.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ibm.ta.jam.TestApps;
import com.ibm.ta.prompt.utils.IOUtils;

/**
 * The tool's commands, run as picocli runs them, on a Maven web application built and scanned once.
 */
class JamJarCliApiTest {

	@TempDir
	static Path dir;
	/**
	 * Paths of the generated application and of the tool workspace, both set in buildAndScan
	 * before any test runs.
	 */
	static String app;
	static String ws;

	@BeforeAll
	static void buildAndScan() throws IOException {
		app = TestApps.mavenWebApp(dir).toString();
		ws = dir.resolve("ws").toString();
		// The build must produce target/shop.war, which is the path the scan below is given with
		// -b, so the build has to run first.
		assertEquals(0, run("api", "runBuild", "-a", app, "-w", ws, "-b", "package", "-Dmaven.test.skip").exitCode);
		// The reports, recipes and bundle that the tests below read all come from this scan.
		assertEquals(0, run("api", "scanApplication", "-a", app, "-w", ws, "-b", app + "/target/shop.war",
				"--source-app-server", "was90", "--target-app-server", "openLiberty", "--source-java-version", "8",
				"--target-java-version", "11").exitCode);
	}

	private static TestApps.Run api(String operation, String... args) {
		// Six fixed slots hold api, the operation, -a with app and -w with ws, and the caller's
		// arguments follow them. For example, api("getAnalysisReport", "-f", "JSON") builds an
		// eight-element array.
		String[] all = new String[args.length + 6];
		all[0] = "api";
		all[1] = operation;
		all[2] = "-a";
		all[3] = app;
		all[4] = "-w";
		all[5] = ws;
		System.arraycopy(args, 0, all, 6, args.length);
		return run(all);
	}

	@Test
	void buildMakesTheBinaryTheToolLocates() {
		TestApps.Run location = api("getApplicationBinaryLocation");
		assertEquals(0, location.exitCode);
		// Run trims the captured output, so it compares equal to the bare path.
		assertEquals(Paths.get(app, "target", "shop.war").toString(), location.output);
		assertTrue(Files.exists(Paths.get(location.output)));
	}

	@Test
	void scanGivesTheThreeReportsAndTheGenerationDate() throws IOException {
		TestApps.Run analysis = api("getAnalysisReport", "-f", "JSON");
		assertEquals(0, analysis.exitCode);
		String report = Files.readString(Paths.get(analysis.output));
		// The JSON report must carry the scanner's rule id and a ruleHelpEncoded field.
		assertTrue(report.contains("\"ruleId\":\"DetectJaxbApi\"") && report.contains("ruleHelpEncoded"), report);
		assertTrue(api("getInventoryReport", "-f", "HTML").output.endsWith("shop.war_InventoryReport.html"));
		assertTrue(api("getTechnologyReport", "-f", "JSON").output.endsWith("shop.war_TechnologyReport.json"));
		// The value is read as epoch milliseconds, and it must be positive and no later than the
		// current time.
		long generated = Long.parseLong(api("getMigrationBundleGenerationDateAndTime").output);
		assertTrue(generated > 0 && generated <= System.currentTimeMillis());
	}

	@Test
	void recipesOfTheReportChangeTheApplication() throws IOException {
		// The scan reported one rule with one recipe, so the output is exactly that recipe name.
		assertEquals("org.openrewrite.java.migrate.javax.AddJaxbDependencies", api("getAllAvailableRecipes").output);
		assertEquals(0, api("runAllRecipes").exitCode);
		String pom = Files.readString(Paths.get(app, "pom.xml"));
		// The change that runAllRecipes makes to the shared pom.xml is checked through the
		// jakarta.xml.bind-api artifact it adds.
		assertTrue(pom.contains("<artifactId>jakarta.xml.bind-api</artifactId>"), pom);
	}

	@Test
	void localAndRemoteDependenciesGoToTheLibertyLibFolder() throws IOException {
		// A placeholder jar holding three characters of text; only its copy into the lib folder is
		// checked.
		Path jar = Files.writeString(dir.resolve("driver.jar"), "jar");
		assertEquals(0, api("addLocalDependenciesToApplication", "-l", jar.toString()).exitCode);
		assertTrue(Files.exists(Paths.get(app, "src/main/liberty/lib/driver.jar")));
		// Remote coordinates are given as group;artifact;version, and the jar is saved as
		// artifact-version.jar.
		assertEquals(0, api("addRemoteDependenciesToApplication", "-r", "javax.xml.bind;jaxb-api;2.3.1").exitCode);
		assertTrue(Files.exists(Paths.get(app, "src/main/liberty/lib/jaxb-api-2.3.1.jar")));
		// Coordinates given without a version are refused with exit code 10.
		assertEquals(10, api("addRemoteDependenciesToApplication", "-r", "javax.xml.bind;jaxb-api").exitCode);
	}

	@Test
	void serverXmlAndContainerfileAreAddedFromTheBundle() throws IOException {
		Path serverXml = Paths.get(app, "src/main/liberty/config/server.xml");
		assertEquals(0, api("addServerConfig").exitCode);
		// The jaxb-2.2 feature is expected in the server.xml that comes from the scan.
		assertTrue(Files.readString(serverXml).contains("<feature>jaxb-2.2</feature>"));
		Files.writeString(serverXml, "changed");
		// Without -f an existing server.xml is kept and the command exits 10. With -f it is
		// overwritten, which the XML declaration at its start shows.
		assertEquals(10, api("addServerConfig").exitCode);
		assertEquals("changed", Files.readString(serverXml));
		assertEquals(0, api("addServerConfig", "-f").exitCode);
		assertTrue(Files.readString(serverXml).startsWith("<?xml"));
		assertEquals(0, api("addContainerFile", "-f").exitCode);
		assertTrue(Files.readString(Paths.get(app, "Containerfile")).contains("FROM "));
	}

	@Test
	void createMigrationBundleWritesTheZipAndFailsWithoutACompleteScan() throws IOException {
		Path out = Files.createDirectories(dir.resolve("bundle-out"));
		// -m names the output folder, and the zip is named after the scanned binary plus
		// _migrationBundle.zip.
		assertEquals(0, api("createMigrationBundle", "-m", out.toString()).exitCode);
		assertTrue(Files.exists(out.resolve("shop.war_migrationBundle.zip")));
		Path other = Files.createDirectories(dir.resolve("other"));
		Files.copy(Paths.get(app, "pom.xml"), other.resolve("pom.xml"));
		// A folder with a pom.xml that was never scanned has no scan results, so the command exits
		// 1.
		assertEquals(1, run("api", "createMigrationBundle", "-a", other.toString(), "-w", ws, "-m", out.toString()).exitCode);
		Path scan = TestApps.scanFolder(Files.createDirectories(dir.resolve("partial")), TestApps.SERVER_XML);
		Files.delete(scan.resolve("shop.war_InventoryReport.html"));
		// A scan folder that lacks one of its reports also makes the command exit 1.
		assertEquals(1, api("createMigrationBundle", "-b", scan.toString(), "-m", out.toString()).exitCode);
		assertFalse(Files.exists(out.resolve("shop.war_migrationBundle.zip")));
	}

	@Test
	void javaVersionsComeFromTheBuildAndTheScanner() {
		// The expected 8 matches the 1.8 compiler settings of the generated pom.
		assertEquals("8", api("getSourceJavaVersion").output);
		assertEquals("[{\"id\":\"java11\",\"displayText\":\"java11\"},{\"id\":\"java17\",\"displayText\":\"java17\"},"
				+ "{\"id\":\"java21\",\"displayText\":\"java21\"}]", api("getTargetJavaVersions").output);
		// With -s java17, only the version above it, java21, is listed.
		assertEquals("[{\"id\":\"java21\",\"displayText\":\"java21\"}]", api("getTargetJavaVersions", "-s", "java17").output);
	}

	@Test
	void workspaceIsLocatedAndCleaned() throws IOException {
		Path other = Files.createDirectories(dir.resolve("clean-me"));
		TestApps.Run workspace = run("api", "getApplicationWorkspace", "-a", other.toString(), "-w", ws);
		// The workspace is a folder under ws/.ibm_java_app_mod, named after the application folder
		// followed by an underscore and a suffix.
		assertTrue(workspace.output.startsWith(Paths.get(ws, ".ibm_java_app_mod", "clean-me_").toString()), workspace.output);
		assertTrue(Files.isDirectory(Paths.get(workspace.output)));
		// Cleaning removes the folder that getApplicationWorkspace had created.
		assertEquals(0, run("api", "cleanApplicationWorkspace", "-a", other.toString(), "-w", ws).exitCode);
		assertFalse(Files.exists(Paths.get(workspace.output)));
	}

	@Test
	void errorPaths() throws IOException {
		// An application folder that does not exist gives exit code 10.
		assertEquals(10, run("api", "getApplicationWorkspace", "-a", dir.resolve("missing").toString(), "-w", ws).exitCode);
		Path noBundle = Files.createDirectories(dir.resolve("no-bundle"));
		// A folder that was never scanned has no bundle, so operations that need one exit with 10.
		assertEquals(10, run("api", "getAllLibDependencies", "-a", noBundle.toString(), "-w", ws).exitCode);
		assertEquals(10, run("api", "addServerConfig", "-a", noBundle.toString(), "-w", ws).exitCode);
		// XML is not one of the report formats, and only a nonzero exit code is checked.
		assertNotEquals(0, api("getAnalysisReport", "-f", "XML").exitCode);
		IOUtils.deleteDirectory(noBundle);
	}
}
