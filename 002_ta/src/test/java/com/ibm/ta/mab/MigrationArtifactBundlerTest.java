/*
 * Tests how a migration bundle is made from a scan folder and how the producers behind it work.
 * The bundle test runs MabJarCli, loads every zip entry as text through entries, and checks the
 * entries one by one. Other tests check that AppSpecficServerXmlHandler rewrites server.xml and
 * collects the application and driver dependencies, which Util then uses to rewrite driver paths.
 * The remaining tests check that MigrationArtifactsProducer writes an Open Liberty operator
 * resource and zip, and that the pom and Containerfile producers fill their templates.
 */
package com.ibm.ta.mab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.ibm.ta.jam.TestApps;
import com.ibm.ta.mab.cli.MabJarCli;
import com.ibm.ta.mab.migration.LibertyDockerfileProducer;
import com.ibm.ta.mab.migration.MigrationArtifactsProducer;
import com.ibm.ta.mab.migration.PomProducer;
import com.ibm.ta.mab.utils.xml.AppSpecficServerXmlHandler;
import com.ibm.ta.mab.utils.xml.XmlUtils;

class MigrationArtifactBundlerTest {

	@TempDir
	Path dir;

	/**
	 * Reads every entry fully into memory as UTF-8 text, keyed by its path inside the zip, which
	 * suits the small bundles built here.
	 */
	private static Map<String, String> entries(Path zip) throws IOException {
		Map<String, String> entries = new HashMap<String, String>();
		try (ZipFile zf = new ZipFile(zip.toFile())) {
			for (ZipEntry e : java.util.Collections.list(zf.entries())) {
				entries.put(e.getName(), new String(zf.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	@Test
	void mabJarCliMakesABundleFromAScanFolder() throws IOException {
		Path scan = TestApps.scanFolder(dir, TestApps.SERVER_XML);
		Path out = dir.resolve("out");
		// The arguments are the application name, the scan folder and the output folder, and the
		// zip is named after the application plus _migrationBundle.zip.
		MabJarCli.main(new String[] { "shop.war", scan.toString(), out.toString() });

		Map<String, String> zip = entries(out.resolve("shop.war_migrationBundle.zip"));
		assertTrue(zip.get("src/main/liberty/config/server.xml").contains("<feature>servlet-4.0</feature>"));
		assertTrue(zip.get("Containerfile").contains("FROM icr.io/appcafe/websphere-liberty:kernel-java8-openj9-ubi"));
		assertTrue(zip.get("pom.xml").contains("<artifactId>shop</artifactId>"));
		assertTrue(zip.get("deploy/kustomize/base/shop-configmap.yaml").contains("DB_HOST: \"db1\""));
		assertTrue(zip.get("deploy/kustomize/base/application-cr.yaml").contains("kind: WebSphereLibertyApplication"));
		assertTrue(zip.get("deploy/k8s/deployment.yaml").contains("name: shop"));
		assertTrue(zip.get("recipeConfig/rewrite.yml").contains("- org.openrewrite.java.migrate.javax.AddJaxbDependencies"));
		assertTrue(zip.get("README.md").startsWith("# Migration bundle"));
		// The entry equals the text of the scan folder's inventory report, so reports are copied
		// unchanged into reports.
		assertEquals("InventoryReport.json", zip.get("reports/shop.war_InventoryReport.json"));
		assertTrue(zip.get("reports/shop.war_AnalysisReport.json").contains("DetectJaxbApi"));
		// The test only requires a placeholder entry for the war under target.
		assertTrue(zip.containsKey("target/shop.war.placeholder"));
		// generationDate must parse as a long greater than zero.
		assertTrue(JsonParser.parseString(zip.get("metadata/metadata.json")).getAsJsonObject().get("generationDate").getAsLong() > 0);
	}

	@Test
	void missingServerXmlFailsTheBundler() throws IOException {
		Path scan = TestApps.scanFolder(dir, TestApps.SERVER_XML);
		Files.delete(scan.resolve("shop.war_server.xml"));
		// The constructor already reads the scan's server.xml, so without that file it throws
		// NoSuchFileException and no bundle is made.
		assertThrows(NoSuchFileException.class, () -> new MigrationArtifactBundler("shop.war", scan, dir.toString()));
	}

	@Test
	void serverXmlHandlerNormalisesTheEndpointCommentsKeyStoresAndAddsMonitoring() {
		AppSpecficServerXmlHandler handler = new AppSpecficServerXmlHandler("shop.war", null);
		// For this input the rewritten server.xml sets ports 9080 and 9443 on defaultHttpEndpoint
		// and drops 9081. It keeps the keyStore only inside a comment and adds mpMetrics-1.1 to
		// the servlet-4.0 features.
		String xml = XmlUtils.docToString(handler.getAppAppSpecficServerXml(TestApps.SERVER_XML, "en"));
		assertTrue(xml.contains("httpPort=\"9080\" httpsPort=\"9443\" id=\"defaultHttpEndpoint\""), xml);
		assertFalse(xml.contains("9081"), xml);
		assertTrue(xml.contains("<!--<keyStore id=\"defaultKeyStore\" password=\"pw\"/>-->"), xml);
		assertTrue(xml.contains("<feature>mpMetrics-1.1</feature>"), xml);
		// The handler collects dependencies while it parses, and the first one is the application
		// itself.
		JsonArray deps = handler.getDependencyArrayJson();
		assertEquals("shop.war", deps.get(0).getAsJsonObject().get("filename").getAsString());

		// With servlet-3.0 in place of servlet-4.0, the monitoring feature added is monitor-1.0.
		String ee6 = TestApps.SERVER_XML.replace("servlet-4.0", "servlet-3.0");
		String ee6Xml = XmlUtils.docToString(new AppSpecficServerXmlHandler("shop.war", null).getAppAppSpecficServerXml(ee6, "en"));
		assertTrue(ee6Xml.contains("<feature>monitor-1.0</feature>"), ee6Xml);
	}

	@Test
	void openLibertyArtifactsOfAnApplicationWithoutAScanUseTheOpenLibertyOperator() throws Exception {
		// The zip path checked below shows how the arguments nest: root, then migrations/ws/c/p,
		// then a folder named after the application without .war.
		MigrationArtifactsProducer map = new MigrationArtifactsProducer(dir.toString(), "ws", "c", "p", "shop.war");
		// For the openLiberty target, the custom resource is of kind OpenLibertyApplication, has
		// manageTLS set to false and holds no licence field.
		map.generateLibertyMigrationArtifacts("mavenBin", "openLiberty", TestApps.SERVER_XML, "en", false);
		String cr = map.getMigrationFileContents().get("kustomize/base/application-cr.yaml").getAsString();
		assertTrue(cr.contains("kind: OpenLibertyApplication") && cr.contains("manageTLS: false") && !cr.contains("license"), cr);
		assertTrue(Files.exists(dir.resolve("migrations/ws/c/p/shop/shop.war_migrationBundle.zip")));
	}

	@Test
	void serverXmlHandlerFindsTheDatabaseDriverDependency() {
		// The driver is linked to the data source by jdbcDriverRef, and index 1 of the
		// dependencies is the driver because index 0 is the application.
		String xml = TestApps.SERVER_XML.replace("</server>", "<dataSource id='ds' jdbcDriverRef='db2'/>"
				+ "<jdbcDriver id='db2'><library><file name='/opt/drivers/db2jcc4.jar'/></library></jdbcDriver></server>");
		AppSpecficServerXmlHandler handler = new AppSpecficServerXmlHandler("shop.war", null);
		Document doc = handler.getAppAppSpecficServerXml(xml, "en");
		JsonArray deps = handler.getDependencyArrayJson();
		assertEquals("DB2", deps.get(1).getAsJsonObject().get("id").getAsString());
		assertEquals("db2jcc4.jar", deps.get(1).getAsJsonObject().get("filename").getAsString());
		// updateDependencyFileName moves the driver's file to ${shared.config.dir}/lib/global
		// while keeping its file name.
		assertTrue(XmlUtils.docToString(com.ibm.ta.mab.utils.Util.updateDependencyFileName(doc, deps))
				.contains("name=\"${shared.config.dir}/lib/global/db2jcc4.jar\""));

		// Here the driver is nested inside the data source next to an Oracle properties element;
		// it is still found by file name, and the output gains autoExpand="true".
		String nested = TestApps.SERVER_XML.replace("</server>", "<dataSource id='ds'><properties.oracle URL='u'/>"
				+ "<jdbcDriver><library><file name='/opt/drivers/ojdbc8.jar'/></library></jdbcDriver></dataSource></server>");
		handler = new AppSpecficServerXmlHandler("shop.war", null);
		String nestedXml = XmlUtils.docToString(handler.getAppAppSpecficServerXml(nested, "en"));
		assertEquals("ojdbc8.jar", handler.getDependencyArrayJson().get(1).getAsJsonObject().get("filename").getAsString());
		assertTrue(nestedXml.contains("autoExpand=\"true\""), nestedXml);
	}

	@Test
	void pomAndContainerfileProducersFillTheirTemplates() throws Exception {
		// With no build data and an empty dependency array, the pom has no build, repositories or
		// modules section.
		PomProducer pp = new PomProducer(null, false, new JsonArray());
		pp.setApplication("my-shop_v1.2");
		String pom = pp.getPom();
		// The hyphen, underscore and dot are removed from the application name, so "my-shop_v1.2"
		// becomes artifactId myshopv12.
		assertTrue(pom.contains("<artifactId>myshopv12</artifactId>"), pom);
		assertFalse(pom.contains("<build>") || pom.contains("<repositories>") || pom.contains("<modules>"), pom);
		assertTrue(pom.startsWith("<!-- Generated by"), pom);

		// For Java 17 the build stage uses the Semeru 17 JDK image. The container file copies the
		// built archive and the Liberty config into /config and runs features.sh. No "{" may
		// remain, which the test takes as a sign that the template was fully filled.
		LibertyDockerfileProducer ldp = new LibertyDockerfileProducer("websphereLiberty", "java17");
		ldp.setApplication("shop");
		String containerfile = ldp.getDockerfile(null, false);
		assertTrue(containerfile.contains("FROM icr.io/appcafe/ibm-semeru-runtimes:certified-17-jdk-focal AS build-stage"), containerfile);
		assertTrue(containerfile.contains("cp ./target/*.*ar /config/apps/ && \\\n    cp -r ./src/main/liberty/config/. /config/"), containerfile);
		assertTrue(containerfile.contains("RUN features.sh"), containerfile);
		assertFalse(containerfile.contains("{"), containerfile);
	}
}
