/*
 * Gathers an application's scan results (server.xml text, the parsed analysis JSON and the paths
 * of the other report files) and passes them to a MigrationArtifactsProducer that writes Liberty
 * migration artifacts. A caller can supply these inputs directly. They can also be read from a
 * scan directory, where each file is named <appName>_<expected filename>. Both constructors finish
 * with init, which sets the bundle producer's context, and generateBundle later reads the app name
 * back from that producer.
 */
package com.ibm.ta.mab;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.ta.mab.migration.MigrationArtifactsProducer;
import com.ibm.ta.mab.migration.MigrationBundleProducer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.tinylog.Logger;

public class MigrationArtifactBundler {

	/**
	 * server.xml and AnalysisReport.json are read into fields; the other five names are collected
	 * only as paths.
	 */
	public static final List<String> expectedFilenameList = Collections
			.unmodifiableList(Arrays.asList("server.xml", "AnalysisReport.html", "AnalysisReport.json",
					"InventoryReport.html", "InventoryReport.json", "TechnologyReport.html", "TechnologyReport.json"));
	private MigrationBundleProducer mbp = new MigrationBundleProducer();

	private String target;
	private String serverXML;
	private JsonObject analysisJson;
	private String migrationBundleOutputLoc;
	private JsonObject migrationJson = new JsonObject();
	private String appName;
	private List<Path> reportPaths = new ArrayList<Path>();

	public MigrationArtifactBundler(String appName, String target, String migrationBundleOutputLoc, String serverXML,
			JsonObject analysisJson, List<Path> reportPaths) {

		this.target = target;
		this.migrationBundleOutputLoc = migrationBundleOutputLoc;

		this.serverXML = serverXML;
		this.analysisJson = analysisJson;
		this.appName = appName;
		this.reportPaths = reportPaths;

		init();
	}

	/**
	 * Reads the scan files during construction, so a missing or unreadable server.xml or
	 * AnalysisReport.json throws here; the target is fixed to liberty.
	 */
	public MigrationArtifactBundler(String appName, Path locationOfScan, String migrationBundleOutputLoc)
			throws Exception {
		this.appName = appName;
		this.migrationBundleOutputLoc = migrationBundleOutputLoc;

		processScanLocation(appName, locationOfScan);

		this.target = "liberty";

		init();
	}

	private void processScanLocation(String binaryName, Path locationOfScan) throws Exception {

		Iterator<String> fileNameIterator = expectedFilenameList.iterator();

		while (fileNameIterator.hasNext()) {
			String currentFilename = fileNameIterator.next();

			// For example, binaryName app1 and server.xml resolve to app1_server.xml inside
			// locationOfScan.
			Path reportPath = locationOfScan.resolve(binaryName + "_" + currentFilename);

			if (currentFilename.equals("server.xml")) {
				serverXML = new String(Files.readAllBytes(reportPath));

			} else if (currentFilename.equals("AnalysisReport.json")) {
				String wlAnalysisStr = new String(Files.readAllBytes(reportPath));

				analysisJson = JsonParser.parseString(wlAnalysisStr).getAsJsonObject();

			} else {
				// Only the path is stored; whether the file exists is not checked here.
				reportPaths.add(reportPath);
			}

		}
		Logger.info("report path size: " + reportPaths.size());
	}

	private void init() {
		mbp.setContext("/", migrationBundleOutputLoc, appName);
	}

	/**
	 * Any failure is logged and swallowed, and leaves no new bundle zip behind.
	 */
	public void generateBundle(String binaryName) {
		Logger.info(".... In MAB generateBundle ......");
		try {
			Logger.info("App name:::: " + mbp.getAppName());
			MigrationArtifactsProducer map = new MigrationArtifactsProducer(mbp.getAppName(), migrationBundleOutputLoc,
					analysisJson, reportPaths, binaryName);
			map.generateLibertyMigrationArtifacts("mavenBin", "websphereLiberty", serverXML, "en", false);
		} catch (Exception e) {
			Logger.error("Unable to generate bundle " + e);
			Logger.error(e);
		}
	}

}
