/*
 * Runs BinaryScanner.scan on wars built by TestApps and checks the report files, the JAXB rule it
 * reports and the exit codes it passes back. The scan helper writes each run into a folder named
 * after the target Java level, so two scans in one test do not overwrite each other. The api scan
 * of the tool is also checked for the default levels it records. getValidTargetJavaVersions is
 * checked directly.
 */
package com.ibm.ta.jam.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.ta.jam.TestApps;

class BinaryScannerTest {

	@TempDir
	Path dir;

	/**
	 * Scans from was90 on Java 8 to openLiberty and requires exactly seven files, each named after
	 * the war; one file more or one fewer fails. For example, targetJava "11" writes into out-11,
	 * which the JAXB test reads again.
	 */
	private JsonObject scan(Path war, String targetJava) throws IOException {
		Path out = dir.resolve("out-" + targetJava);
		assertEquals(0, BinaryScanner.scan("shop", war, out, "was90", "openLiberty", "8", targetJava, null, null));
		assertEquals(List.of("shop.war_AnalysisReport.html", "shop.war_AnalysisReport.json", "shop.war_InventoryReport.html",
				"shop.war_InventoryReport.json", "shop.war_TechnologyReport.html", "shop.war_TechnologyReport.json",
				"shop.war_server.xml"), TestApps.fileNames(out));
		return JsonParser.parseString(Files.readString(out.resolve("shop.war_AnalysisReport.json"))).getAsJsonObject();
	}

	@Test
	void scanReportsTheJaxbRuleForJava11() throws IOException {
		Path war = TestApps.jaxbWar(dir);
		JsonObject report = scan(war, "11");
		// The "11" passed in is recorded in the report's options as --targetJava=java11.
		assertTrue(report.get("options").getAsJsonArray().toString().contains("--targetJava=java11"));
		JsonObject rule = report.get("rules").getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("DetectJaxbApi", rule.get("ruleId").getAsString());
		assertEquals("org.openrewrite.java.migrate.javax.AddJaxbDependencies", rule.get("recipe").getAsString());
		assertEquals("rulehelp/DetectJaxbApi.html", rule.get("ruleHelpLocation").getAsString());
		JsonObject result = rule.get("results").getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("shop.Orders", result.get("className").getAsString());
		assertEquals("javax.xml.bind.JAXBContext.newInstance(java.lang.Class[])",
				result.get("details").getAsJsonArray().get(0).getAsJsonObject().get("match").getAsString());
		// The generated server.xml adds the jaxb-2.2 feature and an application located at
		// shop.war.
		String serverXml = Files.readString(dir.resolve("out-11/shop.war_server.xml"));
		assertTrue(serverXml.contains("<feature>jaxb-2.2</feature>") && serverXml.contains("location=\"shop.war\""), serverXml);

		// Scanning the same war for Java 8 yields no rules at all, so the JAXB rule depends on the
		// target level.
		assertEquals(0, scan(war, "8").get("rules").getAsJsonArray().size());
	}

	@Test
	void scanWithoutLevelsRecordsTheDefaultsTheToolReads() throws IOException {
		String app = dir.toString(), ws = dir.resolve("ws").toString();
		Path war = TestApps.jaxbWar(dir);
		// No servers or Java levels are passed. The recorded options then hold was90, liberty and
		// java17, and never the text null.
		assertEquals(0, TestApps.run("api", "scanApplication", "-a", app, "-w", ws, "-b", war.toString()).exitCode);
		TestApps.Run analysis = TestApps.run("api", "getAnalysisReport", "-a", app, "-w", ws, "-f", "JSON");
		assertEquals(0, analysis.exitCode);
		String options = JsonParser.parseString(Files.readString(Path.of(analysis.output))).getAsJsonObject()
				.get("options").toString();
		assertTrue(options.contains("--sourceAppServer=was90") && options.contains("--targetAppServer=liberty")
				&& options.contains("--targetJava=java17") && !options.contains("null"), options);
	}

	@Test
	void scannerExitCodesReachTheCaller() throws IOException {
		Path out = dir.resolve("out");
		// A missing war gives 3 and a file that is not an archive gives 2. The same non-archive
		// with target tomcat gives 1, so the target server is rejected before the archive is read.
		assertEquals(3, BinaryScanner.scan("shop", dir.resolve("none.war"), out, "was90", "liberty", "8", "11", null, null));
		Path text = Files.writeString(dir.resolve("text.war"), "not an archive");
		assertEquals(2, BinaryScanner.scan("shop", text, out, "was90", "liberty", "8", "11", null, null));
		assertEquals(1, BinaryScanner.scan("shop", text, out, "was90", "tomcat", "8", "11", null, null));
	}

	@Test
	void validTargetJavaVersionsAreTheLibertyOnesAboveTheSource() {
		// Valid targets are the members of 11, 17 and 21 above the source: 8 gives all three and
		// 17 gives only 21. Source 5 gives none, although all three are above it.
		assertEquals(Set.of(11, 17, 21), BinaryScanner.getValidTargetJavaVersions(8));
		assertEquals(Set.of(21), BinaryScanner.getValidTargetJavaVersions(17));
		assertEquals(Set.of(), BinaryScanner.getValidTargetJavaVersions(5));
	}
}
