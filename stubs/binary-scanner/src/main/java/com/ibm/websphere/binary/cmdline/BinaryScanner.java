/*
 * Stand-in for the binary scanner's command-line entry point, which cannot be had: a small working
 * replacement, written from the tool's caller. It reads the application archive, applies a small
 * rule table to the classes its class files refer to and writes the seven report files the tool
 * expects. It runs inside the tool's process, so it returns its exit code and never exits.
 */
package com.ibm.websphere.binary.cmdline;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class BinaryScanner {

	public static final int RC_OK = 0;
	public static final int RC_BAD_ARGUMENTS = 1;
	public static final int RC_NO_REPORTS = 2;
	public static final int RC_BINARY_NOT_FOUND = 3;

	private static final Set<String> FLAGS = Set.of("--all-separate-reports", "--includeHelpLocation");
	private static final Set<String> VALUED = Set.of("--format", "--sourceAppServer", "--targetAppServer",
			"--sourceJava", "--targetJava", "--sourceJavaEE", "--targetJavaEE", "--debug", "--output");
	private static final Set<String> SOURCE_SERVERS = Set.of("jboss", "liberty", "libertyCore", "openLiberty",
			"other", "tomcat", "was61", "was70", "was80", "was855", "was90", "weblogic");
	private static final Set<String> TARGET_SERVERS = Set.of("liberty", "libertyCore", "openLiberty", "was855",
			"was90", "weblogic");
	private static final Set<String> LIBERTY_SERVERS = Set.of("liberty", "libertyCore", "openLiberty");
	/** The values used for a level that was not given. */
	private static final Map<String, String> DEFAULTS = Map.of("--sourceAppServer", "was90", "--targetAppServer",
			"liberty", "--sourceJava", "ibm8", "--targetJava", "java17", "--sourceJavaEE", "ee8", "--targetJavaEE", "ee8");

	/** A rule: what a class must refer to, and for which target it fires. */
	private static class Rule {
		final String id, title, severity, recipe;
		final String[] prefixes;

		Rule(String id, String title, String severity, String recipe, String... prefixes) {
			this.id = id;
			this.title = title;
			this.severity = severity;
			this.recipe = recipe;
			this.prefixes = prefixes;
		}

		boolean appliesTo(Map<String, String> levels) {
			switch (id) {
			case "DetectJaxbApi":
			case "DetectJaxwsApi":
				return javaLevel(levels.get("--targetJava")) >= 11;
			case "DetectWebSphereApi":
				return LIBERTY_SERVERS.contains(levels.get("--targetAppServer"));
			default:
				return Set.of("ee9", "ee10").contains(levels.get("--targetJavaEE"));
			}
		}

		boolean matches(String classRef) {
			return Arrays.stream(prefixes).anyMatch(classRef::startsWith);
		}
	}

	/**
	 * Four rules, each matched by package prefix against the class references, make up the whole
	 * rule set in this stub, while the real scanner checks a much larger set, so this stub's
	 * reports can miss issues the real scanner finds.
	 */
	private static final List<Rule> RULES = List.of(
			new Rule("DetectJaxbApi", "The JAXB API is not in Java 11 or later", "severe",
					"org.openrewrite.java.migrate.javax.AddJaxbDependencies", "javax/xml/bind/"),
			new Rule("DetectJaxwsApi", "The JAX-WS API is not in Java 11 or later", "severe",
					"org.openrewrite.java.migrate.javax.AddJaxwsDependencies", "javax/xml/ws/", "javax/jws/"),
			new Rule("DetectWebSphereApi", "WebSphere proprietary APIs are not available on Liberty", "warning", null,
					"com/ibm/websphere/", "com/ibm/ws/"),
			new Rule("DetectJavaxEE", "Java EE packages moved to the jakarta namespace", "severe",
					"org.openrewrite.java.migrate.jakarta.JavaxMigrationToJakarta", "javax/servlet/", "javax/ws/rs/",
					"javax/persistence/", "javax/ejb/", "javax/faces/", "javax/inject/", "javax/enterprise/"));

	/** Technologies by package: name, package, then the Liberty feature for EE 8, 9 and 10. */
	private static final String[][] TECHNOLOGIES = {
			{ "Servlet", "javax/servlet/", "servlet-4.0", "servlet-5.0", "servlet-6.0" },
			{ "JAX-RS", "javax/ws/rs/", "jaxrs-2.1", "restfulWS-3.0", "restfulWS-3.1" },
			{ "JPA", "javax/persistence/", "jpa-2.2", "persistence-3.0", "persistence-3.1" },
			{ "EJB Lite", "javax/ejb/", "ejbLite-3.2", "enterpriseBeansLite-4.0", "enterpriseBeansLite-4.0" },
			{ "JSF", "javax/faces/", "jsf-2.3", "faces-3.0", "faces-4.0" },
			{ "CDI", "javax/enterprise/", "cdi-2.0", "cdi-3.0", "cdi-4.0" },
			{ "JAXB", "javax/xml/bind/", "jaxb-2.2", "xmlBinding-3.0", "xmlBinding-4.0" },
			{ "JAX-WS", "javax/xml/ws/", "jaxws-2.2", "xmlWS-3.0", "xmlWS-4.0" } };

	/**
	 * Scan the binary given first with the options that follow; see the tool's caller for the
	 * arguments. Returns 0 when the reports are written, 1 for bad arguments, 2 when the archive
	 * cannot be read or the reports cannot be written, 3 when the binary does not exist.
	 */
	public static int invoke(String[] args) {
		String binary = null;
		List<String> options = new ArrayList<String>();
		Map<String, String> levels = new LinkedHashMap<String, String>(DEFAULTS);
		String output = null;
		for (String arg : args) {
			String name = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
			String value = arg.substring(name.length()).replaceFirst("^=", "");
			if (!arg.startsWith("--")) {
				if (binary != null) {
					return RC_BAD_ARGUMENTS;
				}
				binary = arg;
			} else if (!FLAGS.contains(arg) && !VALUED.contains(name)) {
				return RC_BAD_ARGUMENTS;
			} else if (name.equals("--output")) {
				output = value;
			} else if (!DEFAULTS.containsKey(name)) {
				options.add(arg);
			} else if (!value.equals("null")) {
				levels.put(name, value);
			}
		}
		// The report records the levels the scan used, the defaults where none was given.
		levels.forEach((name, value) -> options.add(name + "=" + value));
		if (binary == null || output == null || output.isEmpty() || !validLevels(levels)) {
			return RC_BAD_ARGUMENTS;
		}
		Path binaryPath = Paths.get(binary);
		if (!Files.exists(binaryPath)) {
			return RC_BINARY_NOT_FOUND;
		}
		String prefix = binaryPath.getFileName().toString();
		try (InputStream in = Files.newInputStream(binaryPath)) {
			ArchiveReader archive = new ArchiveReader();
			archive.read(prefix, in);
			Path out = Files.createDirectories(Paths.get(output));
			writeReports(out, prefix, archive, options, levels, options.contains("--includeHelpLocation"));
			return RC_OK;
		} catch (IOException | RuntimeException e) {
			System.err.println("Binary scanner stand-in: " + e);
			return RC_NO_REPORTS;
		}
	}

	private static boolean validLevels(Map<String, String> levels) {
		return SOURCE_SERVERS.contains(levels.get("--sourceAppServer"))
				&& TARGET_SERVERS.contains(levels.get("--targetAppServer"))
				&& levels.get("--sourceJava").matches("(ibm|oracle|java)\\d+")
				&& levels.get("--targetJava").matches("(ibm|oracle|java)\\d+")
				&& levels.get("--sourceJavaEE").matches("ee([5-9]|10)")
				&& levels.get("--targetJavaEE").matches("ee([5-9]|10)");
	}

	/** The number of a Java level: "java11" gives 11. */
	private static int javaLevel(String level) {
		return Integer.parseInt(level.replaceAll("\\D", ""));
	}

	private static void writeReports(Path out, String prefix, ArchiveReader archive, List<String> options,
			Map<String, String> levels, boolean includeHelpLocation) throws IOException {
		JsonObject analysis = new JsonObject();
		analysis.addProperty("applicationName", prefix);
		JsonArray optionsJA = new JsonArray();
		options.forEach(optionsJA::add);
		analysis.add("options", optionsJA);
		JsonArray rules = new JsonArray();
		for (Rule rule : RULES) {
			if (!rule.appliesTo(levels)) {
				continue;
			}
			JsonArray results = new JsonArray();
			int occurrences = 0;
			for (ArchiveReader.ClassFile classFile : archive.classFiles) {
				// The classes of the API itself, in a library the application ships, are not its uses.
				if (rule.matches(classFile.className.replace('.', '/'))) {
					continue;
				}
				JsonArray details = new JsonArray();
				for (String classRef : classFile.classRefs) {
					if (!rule.matches(classRef)) {
						continue;
					}
					String reference = classRef.replace('/', '.');
					// The methods called on the class itself: "a.b.C.m(int)" but not "a.b.C.D.m(int)".
					List<String> methods = classFile.methodRefs.stream().filter(m -> m.startsWith(reference + ".")
							&& !m.substring(reference.length() + 1, m.indexOf('(')).contains(".")).toList();
					for (String match : methods.isEmpty() ? List.of(reference) : methods) {
						JsonObject detail = new JsonObject();
						detail.addProperty("match", match);
						detail.addProperty("reference", reference);
						details.add(detail);
					}
				}
				if (details.size() > 0) {
					JsonObject result = new JsonObject();
					result.addProperty("fileName", classFile.entry);
					result.addProperty("className", classFile.className);
					result.add("details", details);
					results.add(result);
					occurrences += details.size();
				}
			}
			if (occurrences == 0) {
				continue;
			}
			JsonObject ruleJO = new JsonObject();
			ruleJO.addProperty("ruleId", rule.id);
			ruleJO.addProperty("title", rule.title);
			ruleJO.addProperty("severity", rule.severity);
			ruleJO.addProperty("occurrences", occurrences);
			if (rule.recipe != null) {
				ruleJO.addProperty("recipe", rule.recipe);
			}
			if (includeHelpLocation) {
				ruleJO.addProperty("ruleHelpLocation", "rulehelp/" + rule.id + ".html");
			}
			ruleJO.add("results", results);
			rules.add(ruleJO);
		}
		analysis.add("rules", rules);

		JsonObject inventory = new JsonObject();
		inventory.addProperty("applicationName", prefix);
		JsonArray modules = new JsonArray();
		for (ArchiveReader.Module module : archive.modules) {
			JsonObject moduleJO = new JsonObject();
			moduleJO.addProperty("path", module.path);
			moduleJO.addProperty("classes", module.classes.size());
			moduleJO.add("packages", toArray(module.packages));
			moduleJO.add("libraries", toArray(module.libraries));
			modules.add(moduleJO);
		}
		inventory.add("modules", modules);

		int ee = Map.of("ee9", 3, "ee10", 4).getOrDefault(levels.get("--targetJavaEE"), 2);
		Set<String> features = new TreeSet<String>();
		JsonArray technologies = new JsonArray();
		for (String[] technology : TECHNOLOGIES) {
			if (archive.classFiles.stream().anyMatch(c -> c.classRefs.stream().anyMatch(r -> r.startsWith(technology[1])))) {
				JsonObject technologyJO = new JsonObject();
				technologyJO.addProperty("name", technology[0]);
				technologyJO.addProperty("feature", technology[ee]);
				technologies.add(technologyJO);
				features.add(technology[ee]);
			}
		}
		if (features.isEmpty() && prefix.toLowerCase().endsWith(".war")) {
			features.add(TECHNOLOGIES[0][ee]);
		}
		JsonObject technology = new JsonObject();
		technology.addProperty("applicationName", prefix);
		technology.add("technologies", technologies);

		write(out, prefix, "AnalysisReport", analysis);
		write(out, prefix, "InventoryReport", inventory);
		write(out, prefix, "TechnologyReport", technology);
		Files.writeString(out.resolve(prefix + "_server.xml"), serverXml(prefix, features), StandardCharsets.UTF_8);
	}

	private static JsonArray toArray(Iterable<String> values) {
		JsonArray array = new JsonArray();
		values.forEach(array::add);
		return array;
	}

	private static String serverXml(String binary, Set<String> features) {
		StringBuilder xml = new StringBuilder("<server description=\"Liberty server for " + escape(binary) + "\">\n");
		xml.append("    <featureManager>\n");
		for (String feature : features) {
			xml.append("        <feature>").append(feature).append("</feature>\n");
		}
		xml.append("    </featureManager>\n");
		xml.append("    <httpEndpoint id=\"defaultHttpEndpoint\" host=\"*\" httpPort=\"9080\" httpsPort=\"9443\"/>\n");
		String lower = binary.toLowerCase();
		String element = lower.endsWith(".ear") ? "enterpriseApplication" : lower.endsWith(".war") ? "webApplication" : "application";
		String name = binary.replaceFirst("\\.[^.]*$", "");
		xml.append("    <").append(element).append(" id=\"").append(escape(name)).append("\" location=\"")
				.append(escape(binary)).append("\"").append(element.equals("webApplication") ? " contextRoot=\"/" + escape(name) + "\"" : "")
				.append("/>\n");
		return xml.append("</server>\n").toString();
	}

	private static void write(Path out, String prefix, String report, JsonObject json) throws IOException {
		Files.writeString(out.resolve(prefix + "_" + report + ".json"),
				new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(json), StandardCharsets.UTF_8);
		// In this stub the HTML report is only the JSON data laid out as headings, nested lists
		// and tables, not the real scanner's formatted report pages.
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html>\n<head><meta charset=\"UTF-8\"><title>")
				.append(report).append(": ").append(escape(prefix)).append("</title></head>\n<body>\n<h1>")
				.append(report).append(": ").append(escape(prefix)).append("</h1>\n");
		for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
			html.append("<h2>").append(escape(entry.getKey())).append("</h2>\n").append(toHtml(entry.getValue())).append("\n");
		}
		Files.writeString(out.resolve(prefix + "_" + report + ".html"), html.append("</body>\n</html>\n").toString(),
				StandardCharsets.UTF_8);
	}

	/** Arrays become lists and objects tables, so the HTML report shows the same data as the JSON. */
	private static String toHtml(JsonElement json) {
		StringBuilder html = new StringBuilder();
		if (json.isJsonArray()) {
			html.append("<ul>");
			json.getAsJsonArray().forEach(e -> html.append("<li>").append(toHtml(e)).append("</li>"));
			html.append("</ul>");
		} else if (json.isJsonObject()) {
			html.append("<table border=\"1\">");
			json.getAsJsonObject().entrySet().forEach(e -> html.append("<tr><th>").append(escape(e.getKey()))
					.append("</th><td>").append(toHtml(e.getValue())).append("</td></tr>"));
			html.append("</table>");
		} else {
			html.append(escape(json.getAsString()));
		}
		return html.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
