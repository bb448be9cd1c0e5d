package com.ibm.ta.jam.scan;

import com.ibm.ta.prompt.utils.IOUtils;
import com.ibm.ws.report.binary.ReportInputData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.tinylog.Logger;

/**
 *
 *         Provides simple access to BinaryScanner
 *
 *         TODO: handle invoking the scan with multiple options as necessary
 */
public class BinaryScanner {

	private static final String LOGS_DIR = "logs";
	/**
	 * Added to the scanner arguments only when tinylog debug logging is on.
	 */
	private static final String DEBUG_PARAM = "--debug=\"*=all\"";
	// TODO: this needs to be split into more
	/** Generic return code for a failed scan **/
	public static final int RC_SCAN_FAILED = 10;
	/**
	 * These codes are this class's own and sit above the scanner exit codes 1 to 3 that scan
	 * interprets, so callers can tell them apart.
	 */
	public static final int RC_MIGRATION_BUNDLE_ERROR = 11;
	public static final int RC_WORKSPACE_ACCESS_ERROR = 12;

	public static final String IBM_JAVA_VERSION_PREFIX = "ibm";
	public static final String JAVA_VERSION_PREFIX = "java";

	public static final String JBOSS_APP_SERVER = "jboss";
	public static final String LIBERTY_APP_SERVER = "liberty";
	public static final String LIBERTY_CORE_APP_SERVER = "libertyCore";
	public static final String OPEN_LIBERTY_APP_SERVER = "openLiberty";
	public static final String OTHER_APP_SERVER = "other";
	public static final String TOMCAT_APP_SERVER = "tomcat";
	public static final String WAS61_APP_SERVER = "was61";
	public static final String WAS70_APP_SERVER = "was70";
	public static final String WAS80_APP_SERVER = "was80";
	public static final String WAS855_APP_SERVER = "was855";
	public static final String WAS90_APP_SERVER = "was90";
	public static final String TWAS_ANYVERSION_SERVER = "was";
	public static final String WEBLOGIC_APP_SERVER = "weblogic";

	public static final String HTML_AND_JSON_FORMAT_PARAM = "--format=html,json";

	public static final List<String> VALID_SOURCE_APP_SERVERS = new ArrayList<String>() {
		{
			add(JBOSS_APP_SERVER);
			add(LIBERTY_APP_SERVER);
			add(LIBERTY_CORE_APP_SERVER);
			add(OPEN_LIBERTY_APP_SERVER);
			add(OTHER_APP_SERVER);
			add(TOMCAT_APP_SERVER);
			add(WAS61_APP_SERVER);
			add(WAS70_APP_SERVER);
			add(WAS80_APP_SERVER);
			add(WAS855_APP_SERVER);
			add(WAS90_APP_SERVER);
			add(WEBLOGIC_APP_SERVER);
		}
	};
	public static final List<String> VALID_TARGET_APP_SERVERS = new ArrayList<String>() {
		{
			add(LIBERTY_APP_SERVER);
			add(LIBERTY_CORE_APP_SERVER);
			add(OPEN_LIBERTY_APP_SERVER);
			add(WAS855_APP_SERVER);
			add(WAS90_APP_SERVER);
			add(WEBLOGIC_APP_SERVER);
		}
	};

	public static final List<String> VALID_SOURCE_JAVA = new ArrayList<String>() {
		{
			add(IBM_JAVA_VERSION_PREFIX + "5");
			add(IBM_JAVA_VERSION_PREFIX + "6");
			add(IBM_JAVA_VERSION_PREFIX + "7");
			add(IBM_JAVA_VERSION_PREFIX + "8");
			add(JAVA_VERSION_PREFIX + "11");
			add(JAVA_VERSION_PREFIX + "17");
			add("oracle5");
			add("oracle6");
			add("oracle7");
			add("oracle8");
		}
	};
	public static final List<String> VALID_TARGET_JAVA = new ArrayList<String>() {
		{
			add(IBM_JAVA_VERSION_PREFIX + "8");
			add(JAVA_VERSION_PREFIX + "11");
			add(JAVA_VERSION_PREFIX + "17");
			add("oracle8");
		}
	};

	public static final List<String> VALID_SOURCE_JAVA_EE = new ArrayList<String>() {
		{
			add("ee6");
			add("ee7");
			add("ee8");
		}
	};

	public static final List<String> VALID_TARGET_JAVA_EE = new ArrayList<String>() {
		{
			add("ee6");
			add("ee7");
			add("ee8");
		}
	};

	public static final List<String> VALID_SOURCE_JAKARTA_EE = new ArrayList<String>() {
		{
			add("ee8");
			add("ee9");
			add("ee10");
		}
	};

	public static final List<String> VALID_TARGET_JAKARTA_EE = new ArrayList<String>() {
		{
			add("ee8");
			add("ee9");
			add("ee10");
		}
	};

	public static final List<String> VALID_SOURCE_JAVA_VERSIONS = new ArrayList<String>() {
		{
			add("ee8");
			add("ee9");
			add("ee10");
		}
	};

	/**
	 * Java 6 and 7 are accepted outright. Any other version counts only if Liberty lists it as a
	 * supported target Java version.
	 */
	public static boolean isValidSourceJava(int sourceVersion) {
		if (sourceVersion == 6 || sourceVersion == 7) {
			return true;
		} else {
			ReportInputData.AppServer libAppServer = ReportInputData.AppServer.LIBERTY;
			EnumSet<ReportInputData.JavaVersion> targetJavaVersions = libAppServer.getSupportedTargetJavaVersions();
			for (ReportInputData.JavaVersion version : targetJavaVersions) {
				if (sourceVersion == version.getVersionNumber()) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * Returns only Liberty target versions strictly greater than the source, so a target equal to
	 * the source is left out. An invalid source gives an empty set, not null.
	 */
	public static Set<Integer> getValidTargetJavaVersions(int sourceVersion) {
		Set<Integer> validJavaTargetVersions = new HashSet<>();

		if (!isValidSourceJava(sourceVersion)) {
			Logger.error("The source Java version is not valid: "+sourceVersion);
			return validJavaTargetVersions;
		}

		ReportInputData.AppServer libAppServer = ReportInputData.AppServer.LIBERTY;
		EnumSet<ReportInputData.JavaVersion> targetJavaVersions = libAppServer.getSupportedTargetJavaVersions();

		for (ReportInputData.JavaVersion version : targetJavaVersions) {
			int targetVersion = version.getVersionNumber();
			if (targetVersion> sourceVersion) {
				validJavaTargetVersions.add(version.getVersionNumber());
			}
		}

		return validJavaTargetVersions;
	}

	/**
	 * Call into the BinaryScanner API and scan the application with the supplied arguments
	 *
	 * @param applicationId    ID to associate with the application
	 * @param applicationBinary Path to the application
	 * @param outputLocationPath Directory to place outputs
	 * @param customArgs	   Any custom arguments to supply to the binary scanner
	 * @return                 An integer which matches one of the exit codes in the Binary Scanner public API
	 */
	public static int scan(String applicationId, Path applicationBinary, Path outputLocationPath, String sourceAppServer,
			String targetAppServer, String sourceJava, String targetJava, String sourceEE, String targetEE,
			String... customArgs) {

		String sourceAppServerParam = "--sourceAppServer=" + sourceAppServer;
		String targetAppServerParam = "--targetAppServer=" + targetAppServer;

		String sourceJavaParamValue = getBinaryScannerJavaParamValue(sourceJava);
		String targetJavaParamValue = getBinaryScannerJavaParamValue(targetJava);

		String sourceJavaParam = "--sourceJava=" + sourceJavaParamValue;
		String targetJavaParam = "--targetJava=" + targetJavaParamValue;

		String sourceEEParam = "--sourceJavaEE=" + sourceEE;
		String targetEEParam = "--targetJavaEE=" + targetEE;

		// The application path goes first, then the fixed options, then any custom arguments. The
		// output option is always appended last.
		List<String> binScanArgs = new ArrayList<String>();
		binScanArgs.add(applicationBinary.toString());
		binScanArgs.add("--all-separate-reports");
		binScanArgs.add("--includeHelpLocation");
		binScanArgs.add(HTML_AND_JSON_FORMAT_PARAM);
		binScanArgs.add(sourceAppServerParam);
		binScanArgs.add(targetAppServerParam);
		binScanArgs.add(sourceJavaParam);
		binScanArgs.add(targetJavaParam);
		binScanArgs.add(sourceEEParam);
		binScanArgs.add(targetEEParam);
		if (Logger.isDebugEnabled()) {
			binScanArgs.add(DEBUG_PARAM);
		}

		// add on any custom args last
		for (String arg : customArgs) {
			binScanArgs.add(arg);
		}

		// Avoid manipulating the workspace directly
		Path tmpLocation = null;
		try {
			// The scanner writes into a fresh temp directory that is later copied into
			// outputLocationPath. If the directory cannot be created, the scan never runs and 12
			// is returned.
			tmpLocation = Files.createTempDirectory("jam-binscan");
			binScanArgs.add("--output=" + tmpLocation);
		} catch (IOException e) {
			Logger.error("Exception occurred when creating tmp area for binary scanner output. Check logs in workspace");
			if (Logger.isDebugEnabled()) {
				e.printStackTrace();
			}
			return RC_WORKSPACE_ACCESS_ERROR;
		}

		String[] args = binScanArgs.toArray(new String[binScanArgs.size()]);
		Logger.debug("Invoking binary scanner with args: " + Arrays.toString(args));
		// Stays RC_SCAN_FAILED only when invoke throws. Otherwise the scanner's own exit code is
		// returned as is.
		int exitCode = RC_SCAN_FAILED;
		try {
			exitCode = com.ibm.websphere.binary.cmdline.BinaryScanner.invoke(args);
		} catch (Exception e) {
			Logger.error("Exception occurred when running the binary scanner. Check logs in workspace");
			if (Logger.isDebugEnabled()) {
				e.printStackTrace();
			}
			exitCode = RC_SCAN_FAILED;
		}

		// Output is moved whatever the exit code, so partial reports from a failed scan still
		// reach the output location.
		moveBinaryScannerData(tmpLocation, outputLocationPath);

		// After BinScan completes, make sure to move the log output, since it usually gets created in the current directory
		Path logs = Paths.get(LOGS_DIR);
		// The scanner's logs directory is looked up relative to the current working directory. The
		// old copy is deleted only after the copy succeeds, so a failed copy leaves the logs where
		// they were.
		if (Files.exists(logs) && Files.isDirectory(logs)) {
			Logger.debug("Moving binary scanner logs to: " + outputLocationPath);
			if (IOUtils.copyDirectory(logs, outputLocationPath.resolve(LOGS_DIR), true)) {
				// we successfully moved the logs, so delete them from the old location
				if (!IOUtils.deleteDirectory(logs)) {
					// failed to delete old directory after moving, so warn at least
					Logger.warn("Failed to clean up logs directory from current location.");
				}
			}
		} else {
			Logger.warn("Could not find binary scanner logs in current directory");
		}

		// Only 1, 2 and 3 get specific messages. Zero is success, and every other code, including
		// 10 and 12, gets the generic message.
		if (exitCode != 0) {
			// Let someone know
			Logger.error("Args supplied to binary scanner: " + Arrays.toString(args));
			if (exitCode == 1) {
				Logger.error(
						"The application scan did not succeed because the paramaters supplied were not valid. Check binary scanner logs");
			} else if (exitCode == 2) {
				Logger.error(
						"The application scan did not succeed. Unable to produce reports. Check binary scanner logs");
			} else if (exitCode == 3) {
				Logger.error(
						"The application scan did not succeed because the application binary could not be found. Please check logs of binary scanner for more details.");
				// JAM knows the application exists at this point, so this response is unexpected
			} else {
				// all other return codes
				Logger.error(
						"The application scan did not succeed. Please check logs of binary scanner for more details.");
			}
		}

		return exitCode;

	}

	/**
	 * Get the value of the sourceJava and targetJava parameters for BinaryScanner.
	 * Version 8 and lower are IBM java versions, greater versions use the generic java prefix
	 * @param javaVersion
	 * @return
	 */
	private static String getBinaryScannerJavaParamValue(String javaVersion) {
		int javaVersionNumber;
		try {
			// Numeric versions get a prefix: "8" becomes "ibm8", "11" becomes "java11", and "0"
			// becomes "ibm0". Values such as "oracle8" are passed through unchanged. Null also
			// makes parseInt throw NumberFormatException, so it is returned as is.
			javaVersionNumber = Integer.parseInt(javaVersion);
		} catch (NumberFormatException e) {
			// if the version is not a number then don't worry about it
			Logger.debug("The Java version is not a number. Will attempt to use anyway: " + javaVersion);
			return javaVersion;
		}
		// The split is at 8, so every numeric version up to and including 8 uses the IBM prefix.
		if (javaVersionNumber <= 8) {
			return IBM_JAVA_VERSION_PREFIX + javaVersionNumber;
		} else {
			return JAVA_VERSION_PREFIX + javaVersionNumber;
		}
	}

	/**
	 * Move the binary scanner output from the tmp location to the perm location
	 *
	 * @param src
	 * @param dest
	 */
	private static void moveBinaryScannerData(Path src, Path dest) {
		// The temp directory is removed only after its contents have been copied to dest; a failed
		// copy leaves it in place.
		if (IOUtils.copyDirectory(src, dest, true)) {
			IOUtils.deleteDirectory(src);
		} else {
			Logger.error("Unable to move the binary scanner output to " + dest + ". It is left in " + src);
		}
	}

	// don't create this object
	private BinaryScanner() {
	}
}
