/*
 * Copies the tWAS deployment template tree from the classpath into the migration/deploy folder
 * under the migration path, substituting the inherited appLabel into each file. It returns the
 * processed RCO application-cr.yaml text under the key "deploy_RCO". The template root is found by
 * resolving that YAML resource to a file and cutting its path back to migration_twas/deploy.
 * Files.walk yields the root and all descendants, and sorting them puts each directory before its
 * contents, so directories are created before files are written into them.
 */
package com.ibm.ta.mab.migration;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.tinylog.Logger;

public class TWasDeploymentsProducer extends AbstractProducer {
	
	private static final String MIGRATION_TWAS_DIR = "migration_twas/deploy";
	private static final String DEPLOY_RCO_YAML_TEMPLATE = "migration_twas/deploy/RCO/application-cr.yaml";
	public static final String DEPLOY_RCO_YAML = "deploy_RCO";
	
	public static final String MIGRATION_DEPLOY_DIR = "migration/deploy";
	
	/*
	 * TWasDeploymentsProducer constructor
	 */
	public TWasDeploymentsProducer(String fullMigrationPath, String appName) {
		this.setAppName(appName);
		this.fullMigrationPath = fullMigrationPath;
	}

	
	
	/*
	 * Read the template products, replace the "{APPLICATION}" place holder with the app name.
	 * Return the deployment files
	 *  
	 */
	public Map<String, String> genearteDeploymentFiles() {
		Map<String, String> deploymentFilesContent = new HashMap<String, String>();
		URL deployYamlUrl = TWasDeploymentsProducer.class.getClassLoader().getResource(DEPLOY_RCO_YAML_TEMPLATE);

		String targetDir = this.fullMigrationPath + File.separator + MIGRATION_DEPLOY_DIR;

		// The resource must resolve to a plain file on disk, since FileUtils.toFile converts only
		// file: URLs.
		String templateFile = FileUtils.toFile(deployYamlUrl).getPath();

		// With templateFile "/r/migration_twas/deploy/RCO/application-cr.yaml", 48 characters, the
		// result is 48 - 45 + 21 = 24, and substring(0, 24) gives "/r/migration_twas/deploy".
		int templateDirLength = templateFile.length()
				- DEPLOY_RCO_YAML_TEMPLATE.length() + MIGRATION_TWAS_DIR.length();

		String templateDir = templateFile.substring(0, templateDirLength);

		Path start = Paths.get(templateDir);
		try (Stream<Path> stream = Files.walk(start, Integer.MAX_VALUE)) {

			List<File> collect = stream
					.map(item -> item.toFile())
					.sorted()
					.collect(Collectors.toList());

			for (File item : collect) {
				String relativePath = "";
				// The walk root has exactly the root's length and maps to targetDir itself; every
				// other path drops the root and its separator, so ".../deploy/RCO" becomes "RCO".
				if (templateDirLength == item.getAbsolutePath().length()) {
					relativePath = "";
				} else {
					relativePath = item.getAbsolutePath().substring(templateDir.length() + 1);
				}

				String deploy_content = processDeploymentTemplate(item, targetDir, relativePath);
				// Other files are written to disk but only this one's content goes into the
				// returned map; directories yield null content.
				if (item.getAbsolutePath().endsWith(DEPLOY_RCO_YAML_TEMPLATE)) {
					deploymentFilesContent.put(DEPLOY_RCO_YAML, deploy_content);
				}

			}
		} catch (IOException ex) {
			// After logging, the map is returned with whatever was collected, possibly empty.
			Logger.error("Unable to generate deployment file for tWAS.", ex);

		}
		return deploymentFilesContent;
	}

	
	
	 //Read the template products, replace the "{APPLICATION}" place holder with the app name.

	private String processDeploymentTemplate(File f, String targetDir, String relativePath) throws IOException {
		String content = null;
		File targetFile = new File(targetDir + File.separator + relativePath);
		if (f.isDirectory()) {
			// Already existing directories are fine here, and the mkdirs result is not checked.
			targetFile.mkdirs();
		} else {
			// read, update and write the content
			content = FileUtils.readFileToString(f, "UTF-8");

			content = content.replace("{APPLICATION}", appLabel);
			// Commons IO creates missing parent directories and overwrites any existing target
			// file.
			FileUtils.writeStringToFile(targetFile, content, "UTF8");
		}
		return content;
	}

}
