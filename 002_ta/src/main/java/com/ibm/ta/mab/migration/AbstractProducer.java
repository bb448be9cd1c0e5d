/*
 * Shared helpers for the classes that produce migration artifacts. They normalise the application
 * name, load text templates from the classpath, pack files or directory trees into zip or
 * gzip-compressed tar archives, and check which bundle types a target environment accepts. The
 * placeholder constants are tokens for subclasses to replace in templates. The archive helpers
 * expect the caller to open a stream with the matching get method, add files to it, and then close
 * it.
 */
package com.ibm.ta.mab.migration;

import com.ibm.ta.mab.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.IOUtils;
import org.tinylog.Logger;

public abstract class AbstractProducer {
	
	protected static final String HEADER_PLACEHOLDER = "{HEADER}";
	protected static final String APPLICATION_PLACEHOLDER = "{APPLICATION}";
	protected static final String DOCKER_IMAGE_TAG_PLACEHOLDER = "{IMAGE_TAG}";
	protected static final String APPLICATION_BINARY_PLACEHOLDER = "{APPLICATION_BINARY}";
	protected static final String APPLICATION_NAME_PLACEHOLDER = "{APPLICATION_NAME}";
	protected static final String APPLICATION_VERSION_PLACEHOLDER = "{APPLICATION_VERSION}";
	protected static final String APPLICATION_TYPE_PLACEHOLDER = "{APPLICATION_TYPE}";
	
	public String appName;
	public String appLabel;
	protected String fullMigrationPath;

	/**
	 * appLabel is the processed name with dots removed, so my.app becomes myapp.
	 */
	protected void setAppName(String name) {
		appName = Util.processAppName(name, true);
		appLabel = appName.replace(".", "");
	}
	
	/**
	 * Read in classpath resource
	 * 
	 * @param templateFileName
	 * @return the resource content, or an empty string if it is missing
	 */
	protected String readTemplateFile(String templateFileName) {
		
		String content = "";

		try(InputStream is = AbstractProducer.class.getClassLoader().getResourceAsStream(templateFileName)) {
			StringWriter writer = new StringWriter();
			// A missing resource gives a null stream, which this check turns into an empty result
			// instead of an error.
			if (is != null) {
				IOUtils.copy(is, writer, "UTF8");
			}
			content = writer.toString();
		} catch (IOException e) {
			Logger.error(e, "Unable to read template file from classpath.");
		}
		return content;
	}

	
	/* Zip up the bundle */
	protected ZipArchiveOutputStream getZipArchiveOutputStream(File name) throws IOException {

		// The caller owns the returned stream and must close it to complete the zip file.
		ZipArchiveOutputStream zaos = new ZipArchiveOutputStream(new FileOutputStream(name));

		return zaos;
	}

	protected void addToZipArchive(ZipArchiveOutputStream out, File file, String dir) throws IOException {

		String entry;

		// A null or empty dir places the file at the archive root; otherwise the platform
		// separator joins them, so dir conf and file server.xml give conf/server.xml on Unix.
		if (dir != null && !dir.isEmpty()) {
			entry = dir + File.separator + file.getName();
		}
		else {
			entry = file.getName();
		}

		if (file.isFile()) {
			out.putArchiveEntry(new ZipArchiveEntry(file, entry));
			try (FileInputStream in = new FileInputStream(file);) {
				IOUtils.copy(in, out);
			}
			out.closeArchiveEntry();
		} else if (file.isDirectory()) {
			File[] children = file.listFiles();

			if (children != null) {
				for (File child : children) {
					addToZipArchive(out, child, entry);
				}
			}
		} else if (!file.exists()) {
			Logger.warn(file.getName() + " does not exist");
		}
	}

	/* Tar up the bundle */
	protected TarArchiveOutputStream getTarArchiveOutputStream(File name) throws IOException {

		// Tar entries pass through gzip compression into the file; the caller must close the
		// returned stream to complete the archive.
		TarArchiveOutputStream taos = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(name)));
		// TAR originally didn't support long file names, so use POSIX
		// standard to support long path/file name
		taos.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
		// Use PAX headers for non-ASCII file names
		taos.setAddPaxHeadersForNonAsciiNames(true);

		return taos;
	}

	protected void addToArchiveCompression(TarArchiveOutputStream out, File file, String dir) throws IOException {

		String entry;

		// Unlike the zip variant, only null means the archive root; an empty dir produces an entry
		// that starts with the separator.
		if (dir == null) {
			entry = file.getName();
		} else {
			entry = dir + File.separator + file.getName();
		}

		if (file.isFile()) {
			out.putArchiveEntry(new TarArchiveEntry(file, entry));
			try (FileInputStream in = new FileInputStream(file);) {
				IOUtils.copy(in, out);
			}
			out.closeArchiveEntry();
		} else if (file.isDirectory()) {
			File[] children = file.listFiles();

			if (children != null) {
				for (File child : children) {
					addToArchiveCompression(out, child, entry);
				}
			}
		} else if (!file.exists()) {
			Logger.warn(file.getName() + " does not exist");
		}
	}

	/* Returns the value of the APPLICATION attachment, or null if there is none */
	protected String getAppBinaryName(Map<String, String> attachments) {

		// Compares keys exactly, case included, and returns the first match.
		for (Map.Entry<String, String> entry : attachments.entrySet()) {
			if ("APPLICATION".equals(entry.getKey())) {
				return entry.getValue();
			}
		}

		return null;
	}
	

	/**
	 * Get current time as string
	 * @return the current time as a string
	 */
	protected String getTimeStamp() {
		Date timeStamp = new Date(System.currentTimeMillis());
		return timeStamp.toString();
	}
	
	/**
	 * Liberty targets accept binary, binaryMaven and source; websphereTraditional accepts only the
	 * two binary kinds; any other target, including null, gives false. A null bundleType throws
	 * NullPointerException at either switch.
	 */
	protected boolean isValidBundleType(String bundleType, String targetEnv) {
		boolean validType = false;
		if (Objects.equals(targetEnv, "openLiberty") || Objects.equals(targetEnv, "websphereLiberty")) {
			switch (bundleType) {
			case "binary":
			case "binaryMaven":
			case "source":
				validType = true;
				break;
			default:
				break;
			}
		} else if (Objects.equals(targetEnv, "websphereTraditional")) {
			validType = isBinaryDeploy(bundleType);
		}
		return validType;
	}
	
	protected boolean isBinaryDeploy(String bundleType) {
		switch (bundleType) {
		case "binary":
		case "binaryMaven":
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Each comment helper ends with a newline, so the results can be concatenated directly into
	 * generated files.
	 */
	protected String xmlComment(String text) {
		return "<!-- " + text + " -->\n";
	}
	
	protected String jenkinsComment(String text) {
		return "// " + text + "\n";
	}
	
	protected String hashComment(String text) {
		return "# " + text + "\n";
	}
}
