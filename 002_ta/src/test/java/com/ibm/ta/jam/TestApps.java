package com.ibm.ta.jam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import com.ibm.ta.jam.cli.JamJarCli;

import picocli.CommandLine;

/** Small applications made by the tests. */
public class TestApps {

	/** A class that uses the JAXB API, which Java 11 removed from the JDK. */
	public static final String JAXB_USER = "package shop;\n"
			+ "public class Orders {\n"
			+ "  public Object context() throws Exception {\n"
			+ "    return javax.xml.bind.JAXBContext.newInstance(Orders.class);\n"
			+ "  }\n"
			+ "}\n";

	/** Compile the class above (against a one-class JAXB API) and package it into a war. */
	public static Path jaxbWar(Path dir) throws IOException {
		Path src = Files.createDirectories(dir.resolve("src"));
		Path api = Files.createDirectories(src.resolve("javax/xml/bind")).resolve("JAXBContext.java");
		Files.writeString(api, "package javax.xml.bind;\npublic class JAXBContext {\n"
				+ "  public static JAXBContext newInstance(Class<?>... classes) { return null; }\n}\n");
		Path orders = Files.createDirectories(src.resolve("shop")).resolve("Orders.java");
		Files.writeString(orders, JAXB_USER);
		Path classes = Files.createDirectories(dir.resolve("classes"));
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		if (javac.run(null, null, null, "-d", classes.toString(), api.toString(), orders.toString()) != 0) {
			throw new IOException("Compilation failed");
		}
		Path war = dir.resolve("shop.war");
		try (OutputStream out = Files.newOutputStream(war); ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("WEB-INF/classes/shop/Orders.class"));
			zip.write(Files.readAllBytes(classes.resolve("shop/Orders.class")));
			zip.closeEntry();
		}
		return war;
	}

	/** A Maven web application whose class uses the JAXB API, built for Java 8. */
	public static Path mavenWebApp(Path dir) throws IOException {
		Path app = Files.createDirectories(dir.resolve("shop"));
		Files.writeString(app.resolve("pom.xml"), "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">\n"
				+ "  <modelVersion>4.0.0</modelVersion>\n"
				+ "  <groupId>demo</groupId>\n  <artifactId>shop</artifactId>\n  <version>1.0</version>\n"
				+ "  <packaging>war</packaging>\n"
				+ "  <properties>\n    <maven.compiler.source>1.8</maven.compiler.source>\n"
				+ "    <maven.compiler.target>1.8</maven.compiler.target>\n"
				+ "    <project.build.sourceEncoding>UTF-8</project.build.sourceEncoding>\n  </properties>\n"
				+ "  <dependencies>\n    <dependency>\n      <groupId>javax.xml.bind</groupId>\n"
				+ "      <artifactId>jaxb-api</artifactId>\n      <version>2.3.1</version>\n    </dependency>\n"
				+ "  </dependencies>\n"
				+ "  <build>\n    <finalName>shop</finalName>\n    <plugins>\n      <plugin>\n"
				+ "        <groupId>org.apache.maven.plugins</groupId>\n        <artifactId>maven-war-plugin</artifactId>\n"
				+ "        <version>3.4.0</version>\n"
				+ "        <configuration><failOnMissingWebXml>false</failOnMissingWebXml></configuration>\n"
				+ "      </plugin>\n    </plugins>\n  </build>\n</project>\n");
		Files.writeString(Files.createDirectories(app.resolve("src/main/java/shop")).resolve("Orders.java"), JAXB_USER);
		return app;
	}

	/** The exit code and the standard output of a command run as picocli runs it. */
	public static class Run {
		public final int exitCode;
		public final String output;

		Run(int exitCode, String output) {
			this.exitCode = exitCode;
			this.output = output.trim();
		}
	}

	/** Run the tool's command line, as java -jar ta-jam.jar does, capturing its output. */
	public static Run run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			int exitCode = new CommandLine(new JamJarCli()).execute(args);
			return new Run(exitCode, captured.toString());
		} finally {
			System.setOut(out);
		}
	}

	/** A server.xml as the scanner writes it, with a keystore and a variable. */
	public static final String SERVER_XML = "<server><featureManager><feature>servlet-4.0</feature></featureManager>"
			+ "<httpEndpoint id='web' httpPort='9081'/><keyStore id='defaultKeyStore' password='pw'/>"
			+ "<variable name='DB_HOST' value='db1'/><webApplication location='shop.war'/></server>";

	/** A scan output folder as the scanner writes it for the binary shop.war. */
	public static Path scanFolder(Path dir, String serverXml) throws IOException {
		Path scan = Files.createDirectories(dir.resolve("scan"));
		Files.writeString(scan.resolve("shop.war_server.xml"), serverXml);
		Files.writeString(scan.resolve("shop.war_AnalysisReport.json"), "{\"options\":[\"--targetAppServer=liberty\"],"
				+ "\"rules\":[{\"ruleId\":\"DetectJaxbApi\",\"recipe\":\"org.openrewrite.java.migrate.javax.AddJaxbDependencies\"}]}");
		for (String report : new String[] { "AnalysisReport.html", "InventoryReport.html", "InventoryReport.json",
				"TechnologyReport.html", "TechnologyReport.json" }) {
			Files.writeString(scan.resolve("shop.war_" + report), report);
		}
		return scan;
	}

	/** The names of the files in a folder. */
	public static List<String> fileNames(Path dir) throws IOException {
		try (Stream<Path> files = Files.list(dir)) {
			return files.map(p -> p.getFileName().toString()).sorted().toList();
		}
	}
}
