package com.ibm.ta.mab.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.ta.mab.utils.maven.MavenArtifact;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tinylog.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Util {

	/** Dependency ids that stand for a database driver attachment. */
	private static final Set<String> DB_ATTACHMENT_IDS = Set.of("DB2", "ORACLE", "SQLSERVER", "DERBY", "MYSQL");

	/** Where the server.xml finds the libraries that the Containerfile copies into the image. */
	public static final String SHARED_LIB_LOCATION = "${shared.config.dir}/lib/global/";

	/**
	 * The name as given, or in its short form (the archive extension removed: "app.war" gives
	 * "app") used for folder and link names. Processing a processed name again gives the same name.
	 */
	public static String processAppName(String appName, boolean shortName) {
		String name = appName.trim();
		int dot = name.lastIndexOf('.');
		if (shortName && dot > 0
				&& Arrays.asList(MavenArtifact.SUPPORTED_FILE_TYPES).contains(name.substring(dot + 1).toLowerCase())) {
			name = name.substring(0, dot);
		}
		return name;
	}

	public static String styleAsXMLComment(String text) {
		return "<!-- " + text + " -->\n";
	}

	/**
	 * The text between the first startTag and the endTag after it, or null when either is missing.
	 */
	public static String subStringWithin(String text, String startTag, String endTag) {
		int start = text.indexOf(startTag);
		int end = start < 0 ? -1 : text.indexOf(endTag, start + startTag.length());
		if (end < 0) {
			return null;
		}
		return text.substring(start + startTag.length(), end).trim();
	}

	/**
	 * The text without the span from the first startTag through the endTag after it, tags
	 * included; the text unchanged when either is missing.
	 */
	public static String subStringWithout(String text, String startTag, String endTag) {
		int start = text.indexOf(startTag);
		int end = start < 0 ? -1 : text.indexOf(endTag, start + startTag.length());
		if (end < 0) {
			return text;
		}
		return text.substring(0, start) + text.substring(end + endTag.length());
	}

	public static String getTimeStamp() {
		return new Date(System.currentTimeMillis()).toString();
	}

	/**
	 * The product version from version.txt, or "" when it cannot be read.
	 */
	public static String getTaVersion() {
		try (InputStream is = Util.class.getClassLoader().getResourceAsStream(MabConstants.TA_VERSION_FILE)) {
			if (is != null) {
				return new String(is.readAllBytes(), StandardCharsets.UTF_8).trim();
			}
		} catch (IOException e) {
			Logger.warn("Unable to read " + MabConstants.TA_VERSION_FILE + ": " + e.getMessage());
		}
		return "";
	}

	/**
	 * Create the directory if needed, then write the content to the file in it, overwriting it.
	 */
	public static void createFile(File dir, String fileName, String content) throws IOException {
		Files.createDirectories(dir.toPath());
		Files.writeString(new File(dir, fileName).toPath(), content, StandardCharsets.UTF_8);
	}

	public static boolean isDBAttachment(String id) {
		return id != null && DB_ATTACHMENT_IDS.contains(id);
	}

	public static boolean isValidTargetEnv(String targetEnv) {
		return targetEnv != null && MabConstants.getPossibleTargets().contains(targetEnv);
	}

	public static String getAsStringFromFile(File file) throws IOException {
		return Files.readString(file.toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * Java EE 6 applications are monitored with monitor-1.0, the others with mpMetrics.
	 */
	public static boolean shouldEnableMpMetricMonitoring(List<String> features) {
		return features.stream().noneMatch(MabConstants.EE6_FEATURES::contains);
	}

	/**
	 * Point the server.xml references to each dependency file (other than the application) at the
	 * shared library folder of the image. The same document is returned.
	 */
	public static Document updateDependencyFileName(Document serverXml, JsonArray dependencies) {
		Map<String, String> fileNames = new HashMap<String, String>();
		for (JsonElement dependencyJE : dependencies) {
			JsonObject dependency = dependencyJE.getAsJsonObject();
			JsonElement fileName = dependency.get("filename");
			if (!"APPLICATION".equals(dependency.get("id").getAsString()) && fileName != null && !fileName.isJsonNull()
					&& !fileName.getAsString().isEmpty()) {
				fileNames.put(fileName.getAsString(), SHARED_LIB_LOCATION + fileName.getAsString());
			}
		}
		return updateFileReferences(serverXml, fileNames);
	}

	/**
	 * Point every server.xml reference to a library file at the shared library folder of the
	 * image. The same document is returned.
	 */
	public static Document updatePathsAndFileNames(Document serverXml) {
		return updateFileReferences(serverXml, null);
	}

	/**
	 * Rewrite the file references (file/@name, resourceAdapter/@location and the MQ resource
	 * adapter location variable) whose file name is a key of fileNames, or every one when
	 * fileNames is null.
	 */
	private static Document updateFileReferences(Document serverXml, Map<String, String> fileNames) {
		if (serverXml == null) {
			return null;
		}
		String[][] references = { { "file", "name" }, { "resourceAdapter", "location" }, { "variable", "value" } };
		for (String[] reference : references) {
			NodeList nodes = serverXml.getElementsByTagName(reference[0]);
			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);
				String value = element.getAttribute(reference[1]);
				if (value.isEmpty() || (reference[0].equals("variable")
						&& !"wmqJmsClient.rar.location".equals(element.getAttribute("name")))) {
					continue;
				}
				String fileName = value.substring(Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\')) + 1);
				if (fileNames == null) {
					element.setAttribute(reference[1], SHARED_LIB_LOCATION + fileName);
				} else if (fileNames.containsKey(fileName)) {
					element.setAttribute(reference[1], fileNames.get(fileName));
				}
			}
		}
		return serverXml;
	}
}
