/*
 * Holds the Maven coordinates of one file and checks them. The constructor stores the repository
 * URL, dependency type, file type and a tag-delimited coordinates string. It then pulls groupId,
 * artifactId and version out of that string and derives the file name. verifyForDBSaving checks
 * the fields offline. verify also sends HTTP HEAD requests to the repository root and to the
 * artifact path, unless the static test flag is set. Getters return placeholder text or defaults
 * for blank fields, and failures surface as Exceptions whose message is a key string.
 */
package com.ibm.ta.mab.utils.maven;

import com.ibm.ta.mab.utils.Util;
import com.ibm.ta.mab.utils.nls.NLSUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.tinylog.Logger;

public class MavenArtifact {
	private String repoUrl = null;
	private String dependencyTypeId = null;
	private String mavenFileCoordinatesStr = null;
	private String groupId = null;
	private String artifactId = null;
	private String version = null;
	private String type = null;
	private String fileName = null;
	public static final String MAVEN_FILE_NOT_ACCESSIBLE = "MAVEN_FILE_NOT_ACCESSIBLE";
	public static final String MAVEN_REPO_URL_NOT_VALID = "MAVEN_REPO_URL_NOT_VALID";
	public static final String FILE_TYPE_WAR = "war";
	public static final String FILE_TYPE_EAR = "ear";
	public static final String FILE_TYPE_JAR = "jar";
	public static final String FILE_TYPE_RAR = "rar";
	public static final String FILE_TYPE_ZIP = "zip";
	public static final String FILE_TYPE_TGZ = "tgz";
	public static final String[] SUPPORTED_FILE_TYPES = {FILE_TYPE_WAR, FILE_TYPE_JAR, FILE_TYPE_EAR, FILE_TYPE_RAR, FILE_TYPE_ZIP, FILE_TYPE_TGZ};
	
	public static final String TAG_START_GROUP_ID = "<groupId>";
	public static final String TAG_END_GROUP_ID = "</groupId>";
	public static final String TAG_START_ARTIFACT_ID = "<artifactId>";
	public static final String TAG_END_ARTIFACT_ID = "</artifactId>";
	public static final String TAG_START_VERSION = "<version>";
	public static final String TAG_END_VERSION = "</version>";
	public static final String PLACE_HOLDER_REPO_URL_KEY = "ta.liberty.mvn.repo.url";
	
	public static final String PLACE_HOLDER_GROUP_ID = "[groupId placeholder]";
	public static final String PLACE_HOLDER_ARTIFACT_ID = "[artifactId placeholder]";
	public static final String PLACE_HOLDER_VERSION = "[version placeholder]";
	public static final String PLACE_HOLDER_TYPE = "[type placeholder]";
	/**
	 * Template of the coordinates string that populateMavenIds parses: the three tags, in this
	 * order, each wrapping its placeholder text.
	 */
	public static final String PLACE_HOLDER_COORDINATE_IDS_STRING = TAG_START_GROUP_ID + PLACE_HOLDER_GROUP_ID + TAG_END_GROUP_ID
			 + TAG_START_ARTIFACT_ID + PLACE_HOLDER_ARTIFACT_ID + TAG_END_ARTIFACT_ID
			 + TAG_START_VERSION + PLACE_HOLDER_VERSION + TAG_END_VERSION;
	/**
	 * Static, so it is shared by every instance; when true, verify skips both network checks but
	 * still runs all field checks.
	 */
	private static boolean executeJunitTest = false;
	
	public MavenArtifact (String repoUrl, String dependencyTypeId, String type, String mavenFileCoordinatesStr) throws Exception {
		setRepoUrl(repoUrl);
		setDependencyTypeId(dependencyTypeId);
		setType(type);
		setMavenFileCoordinatesStr(mavenFileCoordinatesStr);
		// Must come after setType, since populateMavenIds reads the type field to build the file
		// name.
		populateMavenIds();
	}
	
	private void checkEmptyURL(String locale) throws Exception {
		if (!isDefined(getRepoUrl(locale))) {
			throw new Exception("MAVEN_REPO_URL_NOT_DEFINED");
		}
	}
	
	private void populateMavenIds() throws Exception {
		// With no coordinates the ids stay null, so the getters return placeholders and
		// verifyForDBSaving fails with the group id key.
		if (getMavenFileCoordinatesStr() == null) { // no maven file IDs given
			return;
		}
		String groupId = Util.subStringWithin(getMavenFileCoordinatesStr(), TAG_START_GROUP_ID, TAG_END_GROUP_ID);
		setGroupId(groupId);
		String artifactId = Util.subStringWithin(getMavenFileCoordinatesStr(), TAG_START_ARTIFACT_ID, TAG_END_ARTIFACT_ID);
		setArtifactId(artifactId);
		String version = Util.subStringWithin(getMavenFileCoordinatesStr(), TAG_START_VERSION, TAG_END_VERSION);
		setVersion(version);
		
		// Reads the raw type field, not getType, so a blank type leaves fileName unset. For
		// example, artifactId "app", version "1.0" and type "war" give "app-1.0.war".
		if (isDefined(type) && isDefined(artifactId) && isDefined(version)){
			setFileName(artifactId + "-" + version + "." + type);
		}
	}

	public void verifyForDBSaving(String locale) throws Exception {
		// getRepoUrl falls back to the locale default, so this throws only when both the stored
		// URL and that default are blank.
		checkEmptyURL(locale);
		// The checks run in a fixed order, so only the first missing field's key is reported.
		if (!isDefined(groupId)) {
			throw new Exception("MAVEN_FILE_GROUP_ID_NOT_DEFINED");
		} else if (!isDefined(artifactId)) {
			throw new Exception("MAVEN_FILE_ARTIFACT_ID_NOT_DEFINED");
		} else if (!isDefined(version)) {
			throw new Exception("MAVEN_FILE_VERSION_NOT_DEFINED");
		} else if (!isDefined(type)) {
			throw new Exception("MAVEN_FILE_TYPE_NOT_DEFINED");
		} 
		
		// An exact, case-sensitive match against the list, so "WAR" is rejected even though "war"
		// passes.
		if(!Arrays.asList(SUPPORTED_FILE_TYPES).contains(type)){
			throw new Exception("MAVEN_REPO_FILE_TYPE_NOT_SUPPORTED");
		}
	}
	public void verify(String locale) throws Exception {
		verifyForDBSaving(locale);
		// To verify Maven URL
		boolean repoUrlAccessible = true;
		// Any exception from isURLAccessible, including an invalid-URL key, is replaced by
		// MAVEN_URL_NOT_ACCESSIBLE here.
		if (!isExecuteJunitTest()) {
			try {
				repoUrlAccessible = isURLAccessible(getRepoUrl(locale));
			}catch (Exception e){
				Logger.error("Encounter exception when verify url accessibility:" + getRepoUrl(locale));
				Logger.debug("Error", e);
				throw new Exception("MAVEN_URL_NOT_ACCESSIBLE");
			}
			if (!repoUrlAccessible) {
				Logger.warn("url is not accessible:" + getRepoUrl(locale));
				throw new Exception("MAVEN_URL_NOT_ACCESSIBLE");
			}
		}
		verifyMavenArtifact(locale);
	}
		
	private void verifyMavenArtifact(String locale) throws Exception {
		String repoUrl = getRepoUrl(locale);
		// Adds a trailing slash only when one is missing, so a base with or without "/" yields the
		// same path.
		if (!repoUrl.endsWith("/")) {
			repoUrl = repoUrl + "/";
		}
		// Dots become path segments. For example, groupId "com.example", artifactId "app" and
		// version "1.0" give base + "com/example/app/1.0/app-1.0.war".
		String groupId = this.groupId.replace(".", "/");
		groupId = groupId + "/";
		String mavenVersionStr = version;
		String artifactUrl = repoUrl + groupId + artifactId + "/" + mavenVersionStr + "/" + getFileName();
		
		boolean artifactUrlAccessible = true;
		if (!isExecuteJunitTest()) {
			try {
				artifactUrlAccessible = isURLAccessible(artifactUrl);
			}catch (Exception e){
				Logger.error("Encounter exception when verify url accessibility:" + getRepoUrl(locale));
				Logger.debug("Error", e);
				throw new Exception(MAVEN_FILE_NOT_ACCESSIBLE);
			}
			if (!artifactUrlAccessible) {
				Logger.warn("url is not accessible:" + artifactUrl);
				throw new Exception(MAVEN_FILE_NOT_ACCESSIBLE);
			}
		}
	}
	
	public static boolean isURLAccessible( String urlString )
		    throws IOException,Exception
		{
		    URL            url;
		    HttpURLConnection  huc;
		    int            responseCode;
		    
		    try
		    {
		    	url = new URL( urlString );
		    } catch ( MalformedURLException e ) {
		    	throw new Exception(MAVEN_REPO_URL_NOT_VALID);
		    }
		    
		    // This setting is static and applies to every HttpURLConnection in the JVM, not just
		    // this one.
		    HttpURLConnection.setFollowRedirects( true );
		    huc = (HttpURLConnection)url.openConnection();

		    // HEAD fetches only the status line and headers, so the artifact body is not
		    // downloaded.
		    huc.setRequestMethod( "HEAD" );
		    
		    responseCode = huc.getResponseCode();
		    String responseMessage = huc.getResponseMessage();
		    
		    Logger.debug("verify connection to Maven repo: " + urlString + ". responseCode: " + responseCode
					+ " || responseMessage: " + responseMessage);
		    
		    // Only status 200 counts as accessible; redirects are followed first, so the final
		    // response decides.
		    return huc.getResponseCode() == HttpURLConnection.HTTP_OK;
		}
	
	private boolean isDefined(String mavenId) {
		// A string of only whitespace counts as undefined.
		return mavenId != null && mavenId.trim().length() > 0;
	}
	
	public String getGroupId() {
		if (isDefined(groupId)) {
			return groupId;
		}
		return PLACE_HOLDER_GROUP_ID;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getArtifactId() {
		if (isDefined(artifactId)) {
			return artifactId;
		}
		return PLACE_HOLDER_ARTIFACT_ID;
	}

	public void setArtifactId(String artifactId) {
		this.artifactId = artifactId;
	}

	public String getVersion() {
		if (isDefined(version)) {
			return version;
		}
		return PLACE_HOLDER_VERSION;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getType() {
		if (isDefined(type)) {
			return type;
		}
		// A blank type gives the placeholder for an APPLICATION dependency, matched
		// case-insensitively, and "jar" for any other dependency.
		if (isDefined(this.dependencyTypeId) && "APPLICATION".equalsIgnoreCase(getDependencyTypeId())) {
			return PLACE_HOLDER_TYPE;
		}
		return FILE_TYPE_JAR;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getFileName() {
		if (isDefined(fileName)) {
			return fileName;
		}
		// Built through the getters, so blank parts show up as placeholder text or the default
		// type.
		return getArtifactId() + "-" + getVersion() + "." + getType();
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
 
	public String getMavenFileCoordinatesStr() {
		return mavenFileCoordinatesStr;
	}

	public void setMavenFileCoordinatesStr(String mavenFileCoordinatesStr) {
		this.mavenFileCoordinatesStr = mavenFileCoordinatesStr;
	}

	public static String getDefaultRepoUrl(String locale) {
		return NLSUtils.formatUsingLocaleString(locale, PLACE_HOLDER_REPO_URL_KEY);
	}
	
	public String getRepoUrl(String locale) {
		// A blank stored URL falls back to the locale-specific default, which checkEmptyURL then
		// tests.
		if (isDefined(repoUrl)) {
			return repoUrl;
		}
		return getDefaultRepoUrl(locale);
	}

	public void setRepoUrl(String repoUrl) {
		this.repoUrl = repoUrl;
	}

	public String getDependencyTypeId() {
		return dependencyTypeId;
	}

	public void setDependencyTypeId(String dependencyTypeId) {
		this.dependencyTypeId = dependencyTypeId;
	}

	public static void setExecuteJunitTest(boolean executeJunitTest) {
		MavenArtifact.executeJunitTest = executeJunitTest;
	}
	
	public static boolean isExecuteJunitTest () {
		return MavenArtifact.executeJunitTest;
	}
}
