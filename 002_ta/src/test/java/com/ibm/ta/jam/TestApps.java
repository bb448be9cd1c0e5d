package com.ibm.ta.jam;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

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

	/** The names of the files in a folder. */
	public static List<String> fileNames(Path dir) throws IOException {
		try (Stream<Path> files = Files.list(dir)) {
			return files.map(p -> p.getFileName().toString()).sorted().toList();
		}
	}
}
