/*
 * Builds the migration artifacts for one application: a container file, a pom, a README, server
 * configuration, dependency lists, recipe configs, analysis metadata and a downloadable bundle.
 * Constructors record the workspace, collection, profile and application, and init works out a
 * filesystem folder (fullMigrationPath) and a matching link prefix (migrationLinkPath) that share
 * the same trailing segments. generateMigrationArtifacts then routes to one of three paths: plugin
 * templates, Liberty, or traditional WebSphere. Each path adds entries to the shared
 * migrationFileContents object and writes files under fullMigrationPath. Each path returns a map
 * of link paths, and getMigrationFileContents and getMigrationPlan expose what that call built up.
 */
package com.ibm.ta.mab.migration;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.ta.mab.utils.AppSpecficServerConfigPyHandler;
import com.ibm.ta.mab.utils.MabConstants;
import com.ibm.ta.mab.utils.Util;
import com.ibm.ta.mab.utils.maven.MavenRepoFile;
import com.ibm.ta.mab.utils.xml.AppSpecficServerXmlHandler;
import com.ibm.ta.mab.utils.xml.XmlUtils;
import com.ibm.ta.sdk.core.util.MigrationArtifactsHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.tinylog.Logger;
import org.w3c.dom.Document;

public class MigrationArtifactsProducer extends AbstractProducer {

	/**
	 * Gathers every generated artifact as a property keyed by role, such as "pom",
	 * "containerfile", "readme" or "dependencies". It lives for the whole instance, so later
	 * generate calls add to or replace the entries from earlier ones.
	 */
	private JsonObject migrationFileContents = new JsonObject();
	private String workspaceId;
	private String collectionId;
	private String profileName;
	private String appName;
	private String processedAppName;
	private String processedShortAppName;
	private String appRootPath;

	/**
	 * Absolute folder that generated files go under; generateMigrationArtifacts appends the target
	 * environment to it before the Liberty or traditional branch runs.
	 */
	private String fullMigrationPath;
	/**
	 * Link prefix of the form "/migrations/<workspace>/<collection>/<profile>/<app>/", always
	 * ending in "/" so file names can be appended directly.
	 */
	private String migrationLinkPath;

	/**
	 * True when the environment JSON carries a "pluginVersion" entry; it sends generation down the
	 * template-driven path instead of the Liberty or traditional one.
	 */
	private boolean isAssessmentUnitFromSDK;
	private JsonObject envJson;
	private String assessmentUnitId;
	private JsonObject analysisJson;
	private List<Path> reportPaths;
	private String binaryName;

	/**
	 * Reads the application name, first collection and profile from the assessment unit JSON and
	 * the plugin flag from the environment JSON, then takes the no-scan init path.
	 */
	public MigrationArtifactsProducer(String appRootPath, String workspaceId, String assessmentUnitId) throws Exception {
		this.workspaceId = workspaceId;
		this.assessmentUnitId = assessmentUnitId;
		JsonObject assessUnitJO = new JsonObject();
		this.appName = assessUnitJO.get("assessmentUnitName").getAsString();
		this.collectionId = assessUnitJO.get("collections").getAsJsonArray().get(0).getAsString();
		this.profileName = assessUnitJO.get("collectionUnitName").getAsString();
		this.envJson = new JsonObject();
		this.isAssessmentUnitFromSDK = (this.envJson.get("pluginVersion") != null) ? true : false;
		this.appRootPath = appRootPath;
		init(this.appName);
	}

	/**
	 * Used when the caller already has a migration folder and analysis results. The given path is
	 * taken as is, and no folder is created for it.
	 */
	public MigrationArtifactsProducer(String appName, String migrationPath, JsonObject analysisJson,
			List<Path> reportPaths, String binaryName) {
		this.appName = appName;
		this.binaryName = binaryName;
		init(appName, migrationPath, analysisJson, reportPaths);
	}

	public MigrationArtifactsProducer(String appRootPath, String workspaceId, String collectionId, String profileName,
			String appName) throws Exception {
		this.workspaceId = workspaceId;
		this.collectionId = collectionId;
		this.profileName = profileName;
		this.appName = appName;
		this.appRootPath = appRootPath;
		init(appName);
	}

	private void init(String appName) {
		// Without a scan, the application name also names the binary, and there are no report paths.
		this.binaryName = appName;
		init(appName, null, null, new ArrayList<Path>());
	}

	/**
	 * Both application-name forms are computed here because the long form labels dependencies and
	 * the Dockerfile while the short form names folders and links. A null migrationPath means the
	 * folder is built, and created on disk, from the root path and ids. The link path is built
	 * from the ids in both cases.
	 */
	private void init(String appName, String migrationPath, JsonObject analysisJson, List<Path> reportPaths) {
		this.analysisJson = analysisJson;
		this.reportPaths = reportPaths;
		this.processedAppName = Util.processAppName(appName, false);
		this.processedShortAppName = Util.processAppName(appName, true);
		if (migrationPath == null) {
			this.fullMigrationPath = prepMigrationPath(this.appRootPath, this.workspaceId, this.collectionId,
					this.profileName, this.processedShortAppName);
		}

		else {
			this.fullMigrationPath = migrationPath;
		}
		this.migrationLinkPath = getLinkPath(this.workspaceId, this.collectionId, this.profileName,
				this.processedShortAppName);

	}

	/**
	 * Sets "fileName" on every dependency whose "id" matches objectDesc ignoring case, so an
	 * attachment keyed "db2" fills the entry with id "DB2". Every element must be a JSON object
	 * with an "id", or the cast or getAsString throws.
	 */
	private void addFileNameToDependencies(JsonArray dependencies, String objectDesc, String attachmentFilename) {
		for (int i = 0; i < dependencies.size(); i++) {
			JsonObject dependency = (JsonObject) dependencies.get(i);
			String id = dependency.get("id").getAsString();
			if (id.equalsIgnoreCase(objectDesc)) {
				dependency.addProperty("fileName", attachmentFilename);
				dependencies.set(i, dependency);
			}
		}
	}

	/**
	 * Only the exact string "binaryMaven" selects the Maven-repository flow; a null bundleType
	 * throws NullPointerException from the string switch.
	 */
	private boolean isMavenDeploy(String bundleType) {
		switch (bundleType) {
		case "binaryMaven":
			return true;
		default:
			return false;
		}
	}

	public Map<String, String> getRecipeConfig(String assessmentUnitId, String targetEnv) throws Exception {
		Map<String, JsonArray> recipeConfigs = new HashMap<>();
		// TODO - Needs to implement.
		return new HashMap<>();
	}

	/**
	 * Defaults the target environment to "openLiberty".
	 */
	public Map<String, String> generateMigrationArtifacts(String bundleType, String locale) throws Exception {
		return generateMigrationArtifacts(bundleType, "openLiberty", locale);
	}

	/**
	 * Defaults forGroup to false, so a bundle is generated.
	 */
	public Map<String, String> generateMigrationArtifacts(String bundleType, String targetEnv, String locale)
			throws Exception {
		return generateMigrationArtifacts(bundleType, targetEnv, locale, false);
	}

	/**
	 * Plugin collections return before any of the checks below, so their application name, target
	 * and bundle type are validated only by generateSDKArtifacts. The ".jar" test runs before
	 * target and bundle-type validation, so a jar is rejected even when the other arguments are
	 * valid.
	 */
	public Map<String, String> generateMigrationArtifacts(String bundleType, String targetEnv, String locale,
			boolean forGroup) throws Exception {

		Map<String, String> migrationArtifactsMap;
		if (isAssessmentUnitFromSDK) {
			Logger.info(
					"Collection is generated by SDK plugin, need to use template files to generate migration artifacts,");
			migrationArtifactsMap = generateSDKArtifacts(targetEnv);
			return migrationArtifactsMap;
		}

		if (appName.endsWith(".jar")) {
			throw new Exception("No Migration Plan for jar file.");
		}
		if (!Util.isValidTargetEnv(targetEnv)) {
			throw new Exception("Invalid value for targetEnv:" + targetEnv);
		}
		if (!isValidBundleType(bundleType, targetEnv)) {
			throw new Exception("Invalid value for bundleType:" + bundleType);
		}
		// Done after validation and before branching, so every file the Liberty or traditional
		// producers write lands in a per-target subfolder, for example ".../myapp/openLiberty".
		fullMigrationPath = fullMigrationPath + File.separator + targetEnv;

		// Both Liberty flavours share one generator, and targetEnv goes on to choose the operator
		// type and target Java. The literal passed as serverXML is only a label handed to the
		// server.xml handler.
		if (Objects.equals(targetEnv, "openLiberty") || Objects.equals(targetEnv, "websphereLiberty")) {
			migrationArtifactsMap = generateLibertyMigrationArtifacts(bundleType, targetEnv, "server.xml contents",
					locale, forGroup);
		}

		else {
			if (Objects.equals(targetEnv, "websphereTraditional")) {
				migrationArtifactsMap = generateTWasMigrationArtifacts(bundleType, targetEnv, locale);
			} else {
				// Any other target that passed validation produces no artifacts and an empty map.
				migrationArtifactsMap = new HashMap<>();
			}
		}

		return migrationArtifactsMap;

	}

	/**
	 * Builds the traditional WebSphere bundle. Dependencies come from the server.xml handler plus
	 * the shared-library dependencies of the assessment unit. Any DERBY entry is dropped before
	 * attachments are matched, so it never appears in the dependency list or in the bundle zip.
	 * The returned map holds only the "migrationBundle" link.
	 */
	public Map<String, String> generateTWasMigrationArtifacts(String bundleType, String targetEnv, String locale)
			throws Exception {
		Map<String, String> linksMap = new HashMap<>();

		String hasConfig = checkIfConfigCollected();
		migrationFileContents.addProperty("serverConfiguration", hasConfig);

		AppSpecficServerXmlHandler serverXmlHandler = new AppSpecficServerXmlHandler(this.appName, null);
		serverXmlHandler.getAppAppSpecficServerXml("bundleType, targetEnv", locale);

		JsonArray dependencies = serverXmlHandler.getDependencyArrayJson();
		JsonObject ccdAu = ReadmeProducer.resolveToAssessmentUnit(workspaceId, this.collectionId, profileName,
				this.appName, locale);
		// Unlike the Liberty path, this branch does not check ccdAu or its "slDependencies" array
		// for null before adding them.
		dependencies.addAll(ccdAu.getAsJsonArray("slDependencies"));

		JsonElement derbyElement = getDerbyElement(dependencies);
		if (derbyElement != null) {
			dependencies.remove(derbyElement);
		}

		TWasMigrationBundleProducer mbp = new TWasMigrationBundleProducer(this.fullMigrationPath, this.appName);
		Map<String, String> loadedAttachmenets = mbp.loadDependencyAttachments(this.collectionId, this.workspaceId,
				this.profileName, this.appName);
		// Attachments come back as dependency id to file name, and each one is written into the
		// matching dependency entry so the bundle knows which uploaded file belongs to which
		// dependency.
		loadedAttachmenets.forEach((id, filename) -> addFileNameToDependencies(dependencies, id, filename));

		JsonArray dependenciesJA = new JsonArray();
		JsonObject dependenciesJO = new JsonObject();
		dependenciesJO.addProperty("appName", this.processedAppName);
		dependenciesJO.add(MabConstants.DEPENDENCIES_PROP, dependencies);
		dependenciesJA.add(dependenciesJO);
		migrationFileContents.add(MabConstants.DEPENDENCIES_PROP, dependenciesJA);

		AppSpecficServerConfigPyHandler serverPyHandler = new AppSpecficServerConfigPyHandler(this.workspaceId,
				this.profileName, this.collectionId, this.appName);
		// The script is built from the attachments, and then its JDBC provider class path is
		// rewritten with those same attachment names, so the order of the two calls matters.
		String serverConfigPyContent = serverPyHandler.getAppSpecificServerConfigPy(loadedAttachmenets);
		serverConfigPyContent = serverPyHandler.updateJdbcProviderClassPath(serverConfigPyContent, loadedAttachmenets);
		writeArtifactFile("migration/src/config/server_config.py", serverConfigPyContent);
		migrationFileContents.addProperty("serverConfigPy", serverConfigPyContent);

		TWasInstallAppPyProducer twiapp = new TWasInstallAppPyProducer(this.fullMigrationPath, this.appName);
		String installAppContent = twiapp.updateAppBinaryName(this.appName);
		migrationFileContents.addProperty("installAppPy", installAppContent);

		// Decides which WebSphere base image the Dockerfile producer uses. It defaults to 9.0
		// unless the analysis options ask for 8.5.5.
		boolean isTargetWAS90 = checkTWAStargetIsWAS90();
		TWasDockerfileProducer twdp = new TWasDockerfileProducer(this.fullMigrationPath, this.appName);
		String dockerfileContent = twdp.getDockerFileContent(loadedAttachmenets, isTargetWAS90);
		migrationFileContents.addProperty("containerfile", dockerfileContent);

		TWasPomProducer twpp = new TWasPomProducer(this.fullMigrationPath, this.appName);
		String pomFileContent = twpp.getPomFileContent();
		migrationFileContents.addProperty("pom", pomFileContent);

		TWasBundleReadmeProducer readmeProducer = new TWasBundleReadmeProducer(this.fullMigrationPath);
		migrationFileContents.addProperty("readme", readmeProducer.getReadmeContent(this.appName));

		TWasDeploymentsProducer deployProducer = new TWasDeploymentsProducer(this.fullMigrationPath, this.appName);
		Map<String, String> deployContetnts = deployProducer.genearteDeploymentFiles();
		for (String key : deployContetnts.keySet()) {
			migrationFileContents.addProperty(key, deployContetnts.get(key));
		}

		RecipeConfigAndMetaDataProducer recipeProd = new RecipeConfigAndMetaDataProducer(this.analysisJson);
		// Each recipe file is written only when its generator returns non-null content, because
		// addPropertIfNotNull reports whether the property was added.
		boolean mavenAvailable = addPropertIfNotNull("mavenConfig", recipeProd.generateMavenRecipeConfig(),
				migrationFileContents);
		if (mavenAvailable) {
			String mavenRecipeFileStr = this.fullMigrationPath + File.separator + "recipeConfig" + File.separator
					+ "recipes.pom";
			writeContentsToFile(mavenRecipeFileStr, migrationFileContents.get("mavenConfig").getAsString());
		}
		boolean gradleAvailable = addPropertIfNotNull("gradleConfig", recipeProd.generateGradleRecipeConfig(),
				migrationFileContents);
		if (gradleAvailable) {
			String gradleRecipeFileStr = this.fullMigrationPath + File.separator + "recipeConfig" + File.separator
					+ "recipes.gradle";
			writeContentsToFile(gradleRecipeFileStr, migrationFileContents.get("gradleConfig").getAsString());
		}
		boolean rewriteAvailable = addPropertIfNotNull("rewriteYml", recipeProd.generateRewriteYML(),
				migrationFileContents);
		if (rewriteAvailable) {
			String generateRewriteYMLStr = this.fullMigrationPath + File.separator + "recipeConfig" + File.separator
					+ "rewrite.yml";
			writeContentsToFile(generateRewriteYMLStr, migrationFileContents.get("rewriteYml").getAsString());
		}

		Gson gson = new Gson();
		String result = gson.toJson(recipeProd.getMetadata());
		migrationFileContents.addProperty("metadata", result);

		String metadataFileStr = this.fullMigrationPath + File.separator + "reports" + File.separator + "analysis.json";
		writeContentsToFile(metadataFileStr, result);

		// Zipped last, after every file above has been written and after DERBY was removed from
		// the dependencies. The link becomes, for example,
		// "/migrations/w1/c1/p1/myapp/websphereTraditional/<zip name>".
		File generatedBundle = mbp.createMigrationBundleZipFile(dependencies);
		linksMap.put("migrationBundle",
				this.migrationLinkPath + "websphereTraditional" + "/" + generatedBundle.getName());
		migrationFileContents.addProperty("migrationBundle",
				this.migrationLinkPath + "websphereTraditional" + "/" + generatedBundle.getName());

		return linksMap;
	}

	/**
	 * Null content writes nothing. Commons IO creates missing parent folders and writes the text
	 * as UTF-8. An IOException is logged and swallowed, so callers cannot tell that a write
	 * failed.
	 */
	private void writeContentsToFile(String filePath, String content) {
		if (content == null) {
			return;
		}
		File metadataFile = new File(filePath);
		try {
			FileUtils.writeStringToFile(metadataFile, content, "UTF8");
		} catch (IOException e) {
			Logger.info("Unable to create file: " + filePath);
			Logger.info(e);
		}
	}

	/**
	 * Turns an assessment unit into a dependency entry with the same "id" key that
	 * addFileNameToDependencies matches on. "fileName" is stored as JSON null so the key exists
	 * before an attachment is assigned.
	 */
	public JsonObject convertToMigrationDependencyFormatFromCCD(JsonObject ccdAu) {
		JsonObject sharedLiDependency = new JsonObject();
		sharedLiDependency.addProperty("id", ccdAu.get("assessmentUnitId").getAsString());
		sharedLiDependency.addProperty("descriptionTitle", "");
		sharedLiDependency.addProperty("libname", ccdAu.get("assessmentUnitName").getAsString());
		sharedLiDependency.addProperty("descriptionText",
				"Shared Library dependency has been detected. You may need to upload this driver.");
		sharedLiDependency.addProperty("sharedLibrary", true);
		sharedLiDependency.add("fileName", null);
		return sharedLiDependency;
	}

	/**
	 * Builds Liberty artifacts. The server.xml handler supplies features, variables and
	 * dependencies, which feed the Dockerfile, the Liberty templates and the pom. When forGroup is
	 * true, no bundle is generated and the returned map stays empty; the caller then reads the
	 * accumulated contents instead.
	 */
	public Map<String, String> generateLibertyMigrationArtifacts(String bundleType, String targetEnv, String serverXML,
			String locale, boolean forGroup) throws Exception {
		Map<String, String> linksMap = new HashMap<>();

		boolean binaryDeploy = isBinaryDeploy(bundleType);
		boolean useMavenRepo = isMavenDeploy(bundleType);
		boolean hasDependencies = false;

		MavenRepoFile mavenRepoFile = null;
		// Only binaryMaven bundles look up Maven data; for other bundle types mavenRepoFile stays
		// null through the handler, the pom and the Dockerfile.
		if (useMavenRepo) {
			mavenRepoFile = new MavenRepoFile(workspaceId, collectionId, profileName, this.appName, locale);
			if (mavenRepoFile != null && mavenRepoFile.getMavenRepoUrl() != null) {
				Logger.info("found maven information from DB; mavenRepoFile:" + mavenRepoFile);
				Logger.info("found maven information from DB; mavenRepoFile.getMavenRepoUrl():"
						+ mavenRepoFile.getMavenRepoUrl());
			} else {
				// When no repository URL was stored, a placeholder record is used so the pom and
				// Dockerfile can still be produced.
				Logger.info("not able to find maven information from DB, set a placeholder mavenRepoFile");
				mavenRepoFile = MavenRepoFile.getPlaceHolderMavenRepoFile(workspaceId, collectionId, profileName,
						this.appName, locale);
				Logger.info("mavenRepoFile.getMavenRepoUrl():" + mavenRepoFile.getMavenRepoUrl());
			}
			// The Dockerfile copies dependencies only when the Maven record lists at least one
			// non-application binary.
			hasDependencies = mavenRepoFile.getNonApplicationBinaries().size() > 0 ? true : false;
		}

		AppSpecficServerXmlHandler serverXmlHandler = new AppSpecficServerXmlHandler(this.appName, mavenRepoFile);
		Document serverXml = serverXmlHandler.getAppAppSpecficServerXml(serverXML, locale);
		migrationFileContents.addProperty("customKeystorePresent", serverXmlHandler.getHasKeyStoreDefined());

		String targetJava = MigrationUtils.getTargetJava(workspaceId, collectionId, appName, profileName, targetEnv);
		LibertyDockerfileProducer ldp = new LibertyDockerfileProducer(targetEnv, targetJava);
		ldp.setDependencies(hasDependencies);
		ldp.setApplication(this.processedAppName);
		ldp.setFeatures(serverXmlHandler.getAppFeatureList());

		LibertyArtifactsProducer lhcp = new LibertyArtifactsProducer();
		lhcp.setFeatures(serverXmlHandler.getAppFeatureList());

		JsonObject variables = MigrationUtils.getVariablesFromServerXml(serverXml);
		migrationFileContents.add("variablesFromServerXml", variables);

		lhcp.updateContent(this.processedShortAppName, variables);
		lhcp.setLibertyOperatorType(targetEnv);

		// Pairs template names with generated contents by position, so TEMPLATES and
		// getLibertyFiles must be in the same order and the list must be at least as long as the
		// array.
		for (int i = 0; i < LibertyArtifactsProducer.TEMPLATES.length; i++) {
			migrationFileContents.addProperty(LibertyArtifactsProducer.TEMPLATES[i],
					lhcp.getLibertyFiles().get(i));
		}

		MigrationBundleProducer mbp = new MigrationBundleProducer();
		mbp.setContext(this.appRootPath, this.fullMigrationPath, binaryName);
		JsonObject ccdAu = ReadmeProducer.resolveToAssessmentUnit(workspaceId, this.collectionId, profileName,
				this.appName, locale);
		JsonArray dependencies = serverXmlHandler.getDependencyArrayJson();

		// Shared-library dependencies are added only when the assessment unit and its
		// "slDependencies" array both exist.
		if (ccdAu != null && ccdAu.getAsJsonArray("slDependencies") != null)
			dependencies.addAll(ccdAu.getAsJsonArray("slDependencies"));
		PomProducer pp = new PomProducer(mavenRepoFile, false, dependencies);
		pp.setApplication(this.processedShortAppName);
		String pomFileContent = pp.getPom();
		// Dependency file names are written into server.xml before it is serialised further down,
		// so the stored "serverXML" reflects them.
		serverXml = Util.updateDependencyFileName(serverXml, dependencies);

		JsonObject jvmJson = null;
		if (jvmJson != null) {
			String jvmContent = jvmJson.get("options").getAsString();
			migrationFileContents.addProperty("jvm", jvmContent);
		}

		String dockerfileContent = ldp.getDockerfile(mavenRepoFile, binaryDeploy);
		String readmeContent = new ReadmeProducer().getReadme();

		if (serverXml != null) {
			String serverXmlContent = XmlUtils.docToString(serverXml);
			migrationFileContents.addProperty("serverXML", serverXmlContent);
		}

		migrationFileContents.addProperty("serverConfiguration",
				serverXmlHandler.getIsProfileLevelConfigAvailable().toString());
		migrationFileContents.addProperty("containerfile", dockerfileContent);
		migrationFileContents.addProperty("pom", pomFileContent);

		JsonArray dependenciesJA = new JsonArray();
		JsonObject dependenciesJO = new JsonObject();
		dependenciesJO.addProperty("appName", this.processedAppName);
		dependenciesJO.add(MabConstants.DEPENDENCIES_PROP, dependencies);
		dependenciesJA.add(dependenciesJO);
		migrationFileContents.add(MabConstants.DEPENDENCIES_PROP, dependenciesJA);
		migrationFileContents.addProperty("readme", readmeContent);

		RecipeConfigAndMetaDataProducer recipeProd = new RecipeConfigAndMetaDataProducer(this.analysisJson);
		// These two values are never null, so the Maven and Gradle entries are always present on
		// this path; only the rewrite YAML depends on the analysis JSON.
		addPropertIfNotNull("mavenConfig", "To be provided from analysis.json....", migrationFileContents);
		addPropertIfNotNull("gradleConfig", "To be provided from analysis.json....", migrationFileContents);

		addPropertIfNotNull("rewriteYml", recipeProd.generateRewriteYMLFromAnalysisJson(), migrationFileContents);

		Gson gson = new Gson();
		String result = gson.toJson(recipeProd.getMetadata());
		migrationFileContents.addProperty("metadata", result);

		JsonArray reportPathStrs = new JsonArray();
		// Report paths are stored as plain strings, because a JSON array cannot hold Path objects.
		for (Iterator<Path> reportIterator = reportPaths.iterator(); reportIterator.hasNext();) {
			Path aReportPath = reportIterator.next();
			reportPathStrs.add(aReportPath.toString());
		}
		migrationFileContents.add("reportPaths", reportPathStrs);
		if (!forGroup) {
			// The bundle producer is given the accumulated contents before generateBundle runs;
			// properties added after this point, such as "migrationBundle", are not part of that
			// hand-off.
			mbp.setMigrationJson(migrationFileContents);
			File generatedBundle = mbp.generateBundle();
			linksMap.put("migrationBundle", this.migrationLinkPath + targetEnv + "/" + generatedBundle.getName());
			migrationFileContents.addProperty("migrationBundle",
					this.migrationLinkPath + targetEnv + "/" + generatedBundle.getName());
		}
		return linksMap;
	}

	/**
	 * Returns true only when the value was stored, and callers use that result to decide whether
	 * to write a matching file.
	 */
	private boolean addPropertIfNotNull(String propertyName, String propertyValue, JsonObject migrationFileContents) {
		if (propertyValue != null) {
			migrationFileContents.addProperty(propertyName, propertyValue);
			return true;
		}
		return false;
	}

	public JsonObject getMigrationFileContents() {
		return migrationFileContents;
	}

	/**
	 * Derived from the current contents, so it reflects only the artifacts built by earlier
	 * generate calls.
	 */
	public JsonObject getMigrationPlan() {
		JsonObject migrationPlan = MigrationUtils.getMigrationPlanJsonObject(migrationFileContents);
		return migrationPlan;
	}

	/**
	 * Reads "hasConfig" from the first profile of the environment document. Any failure along the
	 * way is logged and the result stays "unknown" instead of throwing.
	 */
	private String checkIfConfigCollected() throws Exception {
		String hasConfig = "unknown";
		JsonObject environmentDocument = null;
		try {
			JsonArray profiles = environmentDocument.get("profiles").getAsJsonArray();
			JsonObject profile = profiles.get(0).getAsJsonObject();
			hasConfig = profile.get("hasConfig").getAsString();
		} catch (Exception e) {
			Logger.error("Unable to find envirnoment.json file for workspaceId: " + this.workspaceId + " || collectionId: "
					+ this.collectionId + " || profileName: " + this.profileName);
		}
		return hasConfig;
	}

	private String getAppContextRoot() throws Exception {
		String appRootContext = "/";
		return appRootContext;
	}

	/**
	 * Overwrites the file at fullMigrationPath plus the relative name, creating parent folders
	 * first. The writer is closed in finally even if writing fails, and I/O errors are only
	 * logged. The return value is migrationLinkPath plus the same relative name, for example
	 * ".../myapp/migration/src/config/server_config.py".
	 */
	private String writeArtifactFile(String artifactFileName, String artifactContent) {
		String fqArtifactFile = this.fullMigrationPath + File.separator + artifactFileName;
		Logger.info("Write artifact file:" + fqArtifactFile);
		BufferedWriter writer = null;
		try {
			File parentDir = new File(fqArtifactFile).getParentFile();
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}
			writer = new BufferedWriter(new FileWriter(fqArtifactFile));
			writer.write(artifactContent);
		} catch (IOException e) {
			Logger.info("Exception writing artifact file (" + fqArtifactFile + ")" + e);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				Logger.info(e);
			}
		}
		return this.migrationLinkPath + artifactFileName;
	}

	/**
	 * Deletes depth-first, so each directory is emptied before its own delete is attempted. Failed
	 * deletes are not reported. When listFiles returns null, for example for a plain file, the
	 * folder argument itself is still deleted.
	 */
	public static void cleanupFolder(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					cleanupFolder(f);
				} else {
					f.delete();
				}
			}
		}
		folder.delete();
	}

	/**
	 * Removes "-" and "_" from the name and creates the folder if needed. For example, root
	 * "/data", ids "w1", "c1", "p1" and name "my-app_v2" give "/data/migrations/w1/c1/p1/myappv2"
	 * on a system using "/" as separator.
	 */
	private String prepMigrationPath(String rootPath, String workspaceId, String collectionId, String profileName,
			String appName) {
		appName = appName.replace("-", "");
		appName = appName.replace("_", "");
		String fullMigrationPath = rootPath + File.separator + "migrations" + File.separator + workspaceId
				+ File.separator + collectionId + File.separator + profileName + File.separator + appName;
		File dummyHolder = new File(fullMigrationPath);
		if (!dummyHolder.exists()) {
			dummyHolder.mkdirs();
		}
		return fullMigrationPath;
	}

	/**
	 * Applies the same character stripping as prepMigrationPath so links and folders match; the
	 * same inputs give "/migrations/w1/c1/p1/myappv2/".
	 */
	private String getLinkPath(String workspaceId, String collectionId, String profileName, String appName) {
		appName = appName.replace("-", "");
		appName = appName.replace("_", "");
		return "/migrations/" + workspaceId + "/" + collectionId + "/" + profileName + "/" + appName + "/";
	}

	/**
	 * Goes through every entry and keeps the text before the first "=" of each entry's "key=value"
	 * form, so it returns the key of the last entry. An empty object returns null.
	 */
	private String getJsonObjectKey(JsonObject jsonObj) {
		String key = null;
		Set<Map.Entry<String, JsonElement>> entrySet = jsonObj.entrySet();
		Iterator it = entrySet.iterator();
		while (it.hasNext()) {
			String entry = it.next().toString();
			StringTokenizer st = new StringTokenizer(entry, "=");
			key = st.nextToken();
		}
		return key;
	}

	/**
	 * Returns only the first element whose id is exactly "DERBY", matched with case. Every element
	 * must be an object with an "id", or the call throws.
	 */
	private JsonElement getDerbyElement(JsonArray dependencies) {
		for (JsonElement dep : dependencies) {
			JsonObject depObj = dep.getAsJsonObject();
			String id = depObj.get("id").getAsString();
			if ("DERBY".equals(id)) {
				return dep;
			}
		}
		return null;
	}

	/**
	 * Handles collections produced by a plugin. It writes the environment and template files, lets
	 * MigrationArtifactsHelper render them into the application folder, and then links whatever
	 * ends up in the migrationBundle subfolder. This path returns before the targetEnv suffix is
	 * added, so fullMigrationPath is still the plain application folder here.
	 */
	private Map<String, String> generateSDKArtifacts(String targetEnv) throws Exception {
		// Equivalent to requiring "containsTemplateFiles" to be present and true; this check runs
		// before target validation.
		if (this.envJson.get("containsTemplateFiles") == null
				|| (this.envJson.get("containsTemplateFiles") != null
						&& !this.envJson.get("containsTemplateFiles").getAsBoolean())) {
			throw new Exception("Cannot generate migration artifacts.  No template files included in this collection.");
		} else if (!isValidSDKPluginTargetEnv(targetEnv)) {
			throw new Exception("Invalid value for targetEnv: " + targetEnv);
		}

		Map<String, String> linksMap = new HashMap<>();

		// collection dir is the parent directory of fullMigrationPath
		File collectionDir = new File(this.fullMigrationPath).getParentFile();

		try {
			// create empty directory structure for templates and write template file
			// contents if any
			Util.createFile(collectionDir, "environment.json", this.envJson.toString());

			// Templates go under <collection>/<middlewareName>/templates/<targetEnv>, which is the
			// folder passed to the helper as its template source. A missing "middlewareName"
			// throws before any folder is created.
			File templatesDir = new File(collectionDir.getCanonicalPath() + File.separator
					+ this.envJson.get("middlewareName").getAsString() + File.separator + "templates" + File.separator
					+ targetEnv);
			Logger.debug("templatesDir=" + templatesDir.getAbsolutePath());
			templatesDir.mkdirs();

			JsonArray templatesJA = new JsonArray();
			for (JsonElement templateJE : templatesJA) {
				JsonObject templateJO = templateJE.getAsJsonObject();
				String templateFileName = templateJO.get("templateFileName").getAsString();
				String templateFileContents = templateJO.get("source").getAsString();

				Util.createFile(templatesDir, templateFileName, templateFileContents);
			}

			File assessmentUnitDir = new File(this.fullMigrationPath);
			JsonArray assessmentDataFileJA = new JsonArray();
			for (JsonElement auDataJE : assessmentDataFileJA) {
				JsonObject auDataJO = auDataJE.getAsJsonObject();
				String dataFileName = auDataJO.get("templateFileName").getAsString();
				String dataFileContents = auDataJO.get("source").getAsString();
				Logger.debug("dataFileName=" + dataFileName);
				Util.createFile(assessmentUnitDir, dataFileName, dataFileContents);
			}

			// create bundle
			MigrationArtifactsHelper.generateMigrationFilesForTarget(targetEnv, templatesDir, assessmentUnitDir,
					this.envJson);

			File migrationArtifactsDir = new File(this.fullMigrationPath + File.separator + "migrationBundle");
			Logger.debug("migrationArtifactsDir=" + migrationArtifactsDir.getAbsolutePath());
			// Scans recursively. A ".zip" file becomes the "migrationBundle" link directly under
			// the link prefix, and if there are several, the last one listed wins. Every other
			// file is linked under migrationBundle/<targetEnv>/ and its text is stored in the
			// contents under its own file name.
			for (File migrationFile : FileUtils.listFiles(migrationArtifactsDir, TrueFileFilter.INSTANCE,
					TrueFileFilter.INSTANCE)) {
				String fileName = migrationFile.getName();
				if (fileName.endsWith(".zip")) {
					linksMap.put("migrationBundle", this.migrationLinkPath + fileName);
				} else {
					linksMap.put(fileName,
							this.migrationLinkPath + "migrationBundle" + "/" + targetEnv + "/" + fileName);
					this.migrationFileContents.addProperty(fileName, Util.getAsStringFromFile(migrationFile));
				}
			}
		} catch (IOException ioe) {
			Logger.error(ioe,
					" IOException is caught when generate migration artifacts for SDK plugin collection.");
			// Both checked failures are logged with their cause and rethrown as a plain Exception
			// naming the collection folder.
			throw new Exception(
					"Failed to generate migration artifacts to dirctory " + collectionDir.getAbsolutePath());
		} catch (URISyntaxException ue) {
			Logger.error(ue,
					" URISyntaxException is caught when generate migration artifacts for SDK plugin collection.");
			throw new Exception(
					"Failed to generate migration artifacts to dirctory " + collectionDir.getAbsolutePath());
		}
		return linksMap;
	}

	/**
	 * A null target is rejected at once. Otherwise the target must exactly match, with case, one
	 * "target" value in the targets list. The computed id is used only for logging.
	 */
	private boolean isValidSDKPluginTargetEnv(String target) throws Exception {
		if (target == null) {
			return false;
		}
		String targetJsonID = this.workspaceId + "_" + this.collectionId + "_" + this.profileName + "_"
				+ "targets.json";
		Logger.debug("targetJsonID=" + targetJsonID);
		JsonObject targetsJson = new JsonObject();
		List<String> targets = new ArrayList<>();
		for (JsonElement targetJson : targetsJson.get("targets").getAsJsonArray()) {
			targets.add(targetJson.getAsJsonObject().get("target").getAsString());
		}

		if (!targets.contains(target)) {
			return false;
		} else {
			Logger.debug("targetEnv: " + target + " is a valid target: ");
		}

		return true;
	}

	/**
	 * Only the first report whose "_id" contains the WAS analysis marker is examined, because the
	 * loop breaks after it. Any of its options containing "targetAppServer=was855" switches the
	 * result to false; with no such report the default of true stands.
	 */
	private boolean checkTWAStargetIsWAS90() throws Exception {
		// default to WAS90
		boolean isTargetWAS90 = true;
		JsonArray analysisReportsJA = new JsonArray();
		for (JsonElement analysisReportsJe : analysisReportsJA) {
			if (analysisReportsJe.getAsJsonObject().get("_id").getAsString().contains(MabConstants.ANALYZE_WAS_REPORT)) {
				JsonArray options = analysisReportsJe.getAsJsonObject().get("options").getAsJsonArray();
				for (JsonElement option : options) {
					String aOption = option.getAsString();
					if (aOption.contains("targetAppServer=was855")) {
						isTargetWAS90 = false;
					}
				}
				break;
			}
		}

		return isTargetWAS90;
	}

}
