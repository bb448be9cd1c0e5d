/*
 * Drives the tool's api command line as the IDE plug-in does and checks each operation's exit code
 * and printed output. Every call goes through plugin, which lays out the arguments in a fixed
 * order. buildApp runs once for the class and builds one Maven web application in a static
 * temporary folder, so all tests share the same application, workspace and build tool path.
 * Because that folder is static, anything a test writes into the workspace, such as scan results
 * or an imported plan, is still there for the tests that run after it.
 */
package com.ibm.ta.jam.cli;

import static com.ibm.ta.jam.TestApps.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.ta.jam.TestApps;
import com.ibm.ta.mab.MigrationArtifactBundler;

/**
 * The calls the Eclipse plug-in makes, with its arguments: --log-level after the operation and the
 * Maven executable last.
 */
class PluginApiTest {

	/**
	 * The folder is static so that the static buildApp can write into it, and all tests of the
	 * class share it.
	 */
	@TempDir
	static Path dir;
	/**
	 * Set once by buildApp and read by every call: app is the project folder given with -a, ws the
	 * workspace given with -w, and mvn the build tool path given with -bt.
	 */
	static String app;
	static String ws;
	static String mvn;

	@BeforeAll
	static void buildApp() throws IOException {
		app = TestApps.mavenWebApp(dir).toString();
		ws = dir.resolve("ws").toString();
		mvn = "/usr/bin/mvn";
		// The package goal must succeed here so that target/shop.war exists before scan reads it.
		assertEquals(0, plugin("runBuild", "-a", app, "-b", "package", "-Dmaven.test.skip").exitCode);
	}

	/** The tool as JAMConnector runs it. */
	private static TestApps.Run plugin(String operation, String... params) {
		// Seven fixed slots surround the operation's own parameters. For two params the array has
		// 9 entries: "api", the operation and the log level at 0 to 2, the params at 3 and 4, then
		// -w, ws, -bt and mvn at 5 to 8.
		String[] args = new String[params.length + 7];
		args[0] = "api";
		args[1] = operation;
		args[2] = "--log-level=INFO";
		System.arraycopy(params, 0, args, 3, params.length);
		args[params.length + 3] = "-w";
		args[params.length + 4] = ws;
		args[params.length + 5] = "-bt";
		args[params.length + 6] = mvn;
		return run(args);
	}

	/**
	 * Scans the built war with fixed source and target levels and returns only the exit code; the
	 * test below reads these same levels back through getCurrentScanParameters.
	 */
	private int scan(String flow) {
		return plugin("scanApplication", "-a", app, "-b", app + "/target/shop.war", "--source-app-server", "was90",
				"--source-java-version", "ibm8", "--target-app-server", "openLiberty", "--target-java-version", "java11",
				"--app-mod-flow", flow, "--refresh", "--prompt-lib-model", "latest").exitCode;
	}

	@Test
	void applicationTypeComesFromTheBuild() throws IOException {
		// The Maven web app is reported as WAR, while a newly created empty folder with no build
		// file is UNKNOWN.
		assertEquals("WAR", plugin("getApplicationType", "-a", app).output);
		assertEquals("UNKNOWN", plugin("getApplicationType", "-a", Files.createDirectories(dir.resolve("plain")).toString()).output);
	}

	@Test
	void reportExits30BeforeAScanThenScanGivesParametersAndPrompts() throws IOException {
		// Before any scan of this flow, the report request fails with exit code 30 instead of
		// printing a path.
		assertEquals(30, plugin("getAnalysisReport", "-a", app, "-f", "JSON", "--app-mod-flow", "JAVA").exitCode);
		assertEquals(0, scan("JAVA"));
		TestApps.Run report = plugin("getAnalysisReport", "-a", app, "-f", "JSON", "--app-mod-flow", "JAVA");
		assertEquals(0, report.exitCode);
		// The output of getAnalysisReport is the path of the JSON report, so the file is read from
		// disk before it is parsed.
		JsonObject rule = JsonParser.parseString(Files.readString(Paths.get(report.output))).getAsJsonObject()
				.getAsJsonArray("rules").get(0).getAsJsonObject();
		JsonObject step = rule.getAsJsonObject("assistance").getAsJsonArray("steps").get(0).getAsJsonObject();
		assertTrue(step.get("promptText").getAsString().contains("<PLACE_HOLDER_FOR_INPUT>"));
		assertTrue(step.has("body") && step.has("promptDescription") && step.has("ignoreCode"));

		// Unlike the report, getCurrentScanParameters prints its JSON directly, and each level is
		// an object carrying id and displayText.
		JsonObject parameters = JsonParser.parseString(plugin("getCurrentScanParameters", "-a", app, "--app-mod-flow", "JAVA").output)
				.getAsJsonObject();
		assertEquals("java11", parameters.getAsJsonObject("targetJava").get("id").getAsString());
		assertEquals("openLiberty", parameters.getAsJsonObject("targetAppServer").get("displayText").getAsString());

		// The LIBERTY flow of the same application has no report yet.
		assertEquals(30, plugin("getAnalysisReport", "-a", app, "-f", "JSON", "--app-mod-flow", "LIBERTY").exitCode);
	}

	@Test
	void serverAndJavaLists() {
		// Each server entry is an object with id and displayText, and the message argument prints
		// the whole list if the check fails.
		JsonArray sources = JsonParser.parseString(plugin("getSourceAppServers", "-a", app).output).getAsJsonArray();
		assertTrue(sources.toString().contains("{\"id\":\"was90\",\"displayText\":\"was90\"}"), sources.toString());
		assertTrue(plugin("getTargetAppServers", "-a", app).output.contains("\"id\":\"openLiberty\""));
		assertTrue(plugin("getSourceJavaVersions", "-a", app, "-s", "liberty").output.contains("\"id\":\"ibm8\""));
		// An unknown source server gives exit code 10 rather than an empty list.
		assertEquals(10, plugin("getSourceJavaVersions", "-a", app, "-s", "nowhere").exitCode);
		// The whole string is compared, so both the order and the formatting of java17 and java21
		// are fixed for source java11 in the LIBERTY flow.
		assertEquals("[{\"id\":\"java17\",\"displayText\":\"java17\"},{\"id\":\"java21\",\"displayText\":\"java21\"}]",
				plugin("getTargetJavaVersions", "-a", app, "-s", "java11", "--app-mod-flow", "LIBERTY").output);
	}

	@Test
	void importedPlanIsRefusedByItsLicenceCheckButUnpacked() throws Exception {
		// Adds a data source whose driver library is /opt/db2jcc4.jar, so the plan carries a
		// database driver dependency.
		String db2 = TestApps.SERVER_XML.replace("</server>", "<dataSource id='ds' jdbcDriverRef='db2'/>"
				+ "<jdbcDriver id='db2'><library><file name='/opt/db2jcc4.jar'/></library></jdbcDriver></server>");
		Path scan = TestApps.scanFolder(dir, db2);
		Path out = Files.createDirectories(dir.resolve("plan"));
		// The bundler writes shop.war_migrationBundle.zip into the plan folder, and that zip is
		// imported below.
		new MigrationArtifactBundler("shop.war", scan, out.toString()).generateBundle("shop.war");
		String plan = out.resolve("shop.war_migrationBundle.zip").toString();

		// Both licence values end with exit code 1 and no output, yet the checks after the loop
		// show that the bundle was still unpacked into the workspace.
		for (String license : new String[] { "NONE", "PERMANENT" }) {
			TestApps.Run imported = plugin("importMigrationPlan", "-a", app, "-m", plan, "-fl", "LIBERTY",
					"--prompt-lib-model", "latest", "--existing-license", license);
			assertEquals(1, imported.exitCode);
			assertEquals("", imported.output);
		}

		// The paths printed for the server config and the Containerfile lie under the LIBERTY
		// flow's workspace plus migration_bundle. The dependency list gives only the driver's file
		// name, without its folder.
		String bundle = plugin("getApplicationWorkspace", "-a", app, "--app-mod-flow", "LIBERTY").output + "/migration_bundle";
		assertEquals(bundle + "/src/main/liberty/config/server.xml", plugin("getServerConfig", "-a", app, "--app-mod-flow", "LIBERTY").output);
		assertEquals(bundle + "/Containerfile", plugin("getContainerFile", "-a", app, "--app-mod-flow", "LIBERTY").output);
		assertEquals("db2jcc4.jar", plugin("getAllLibDependencies", "-a", app, "--app-mod-flow", "LIBERTY").output);
	}

	@Test
	void invalidPlanExits20() throws IOException {
		// The file is named like a zip but holds text, and import gives 20 here, unlike the 1
		// given for a valid plan whose licence check fails.
		Path notAPlan = Files.writeString(dir.resolve("plan.zip"), "not a zip");
		assertEquals(20, plugin("importMigrationPlan", "-a", app, "-m", notAPlan.toString(), "-fl", "LIBERTY",
				"--prompt-lib-model", "latest", "--existing-license", "NONE").exitCode);
	}
}
