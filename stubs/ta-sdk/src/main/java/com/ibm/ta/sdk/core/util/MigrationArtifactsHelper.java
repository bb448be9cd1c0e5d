/*
 * Stand-in for the SDK's MigrationArtifactsHelper, which cannot be had: a small working replacement
 * with only the member the bundler calls, written from its caller.
 */
package com.ibm.ta.sdk.core.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class MigrationArtifactsHelper {

	/**
	 * Fill each template of templatesDir with the environment values (${name} gives the value of
	 * name in envJson), write the results to assessmentUnitDir/migrationBundle/targetEnv/ and zip
	 * them into assessmentUnitDir/migrationBundle/targetEnv.zip.
	 */
	public static void generateMigrationFilesForTarget(String targetEnv, File templatesDir, File assessmentUnitDir,
			JsonObject envJson) throws IOException, URISyntaxException {
		Path bundleDir = assessmentUnitDir.toPath().resolve("migrationBundle");
		Path targetDir = Files.createDirectories(bundleDir.resolve(targetEnv));
		File[] templates = templatesDir.listFiles(File::isFile);
		try (OutputStream out = Files.newOutputStream(bundleDir.resolve(targetEnv + ".zip"));
				ZipOutputStream zip = new ZipOutputStream(out)) {
			for (File template : templates == null ? new File[0] : templates) {
				String content = Files.readString(template.toPath(), StandardCharsets.UTF_8);
				for (Map.Entry<String, JsonElement> env : envJson.entrySet()) {
					if (env.getValue().isJsonPrimitive()) {
						content = content.replace("${" + env.getKey() + "}", env.getValue().getAsString());
					}
				}
				Files.writeString(targetDir.resolve(template.getName()), content, StandardCharsets.UTF_8);
				zip.putNextEntry(new ZipEntry(targetEnv + "/" + template.getName()));
				zip.write(content.getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
	}
}
