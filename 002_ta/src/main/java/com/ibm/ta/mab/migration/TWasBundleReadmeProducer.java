/*
 * Fills a README template with an application name and either writes the result under the
 * migration directory or returns it as text. The template is read once in the constructor and
 * reused by both methods.
 */
package com.ibm.ta.mab.migration;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.tinylog.Logger;

public class TWasBundleReadmeProducer extends AbstractProducer {

	private static final String TEMPLATE = "migration_twas/README.md";
	public static final String README_PATH = "migration/README.md";

	private String content;

	private String fullMigrationPath;


	public TWasBundleReadmeProducer(String fullMigrationPath) {
		this.fullMigrationPath = fullMigrationPath;
		// Loaded once here, so every later call substitutes into the same unchanged template.
		content = readTemplateFile(TEMPLATE);
	}

	
	public File getReadmeFile(String appName) {
		// Resolves to fullMigrationPath, then the separator, then migration/README.md.
		File readmeFile = new File(fullMigrationPath + File.separator+ README_PATH);
		String readmeContent = content;
		readmeContent = readmeContent.replace("{APPLICATION_BINARY}", appName);
		
		try {
			// A write failure is only logged at info level, and the File is still returned even
			// though it may not exist.
			FileUtils.writeStringToFile(readmeFile, readmeContent, "UTF8");
		} catch (IOException e) {
			Logger.info("Unable to create "+ README_PATH +": "+ e);
		}
		
		return readmeFile;
	}
	
	public String getReadmeContent(String appName) {
		
		String readmeContent = content;
		readmeContent = readmeContent.replace("{APPLICATION_BINARY}", appName);
		return readmeContent;
		
	}
	
	

}
