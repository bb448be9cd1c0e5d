/*
 * Builds Dockerfile text from a template by replacing brace-delimited placeholders in one working
 * string. The constructor reads the template and fills the header, the build JDK image, the
 * feature install step and the runtime image, using the target Java key and the target
 * environment. setApplication then fills the application name, and getDockerfile or
 * getGroupDockerfile fills the app-copy, cluster and dependency placeholders. Each step rewrites
 * dockerFile in place, and String.replace swaps every occurrence, so a filled placeholder is gone
 * for later calls. A static flag, set before construction, decides whether the template comes from
 * the classpath or the source tree.
 */
package com.ibm.ta.mab.migration;

import com.ibm.ta.mab.utils.maven.MavenRepoFile;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.tinylog.Logger;

/**
 * The LibertyDockerfileProducer class generates the Dockerfile .
 * The base of the Dockerfile comes from the Liberty_Dockerfile.template
 * resource, and each of the functions below can be used to modify it
 * based on what is required for a user's infrastructure or application.
 */
public class LibertyDockerfileProducer {
	/**
	 * Classpath resource path; in JUnit mode the same file is read from a fixed relative path
	 * under ./WebContent/WEB-INF instead.
	 */
	public static final String TEMPLATE = "migration/Liberty_Dockerfile.template";

	/**
	 * Stays empty if reading the template fails, because the constructor logs that error instead
	 * of throwing.
	 */
	String dockerFile = new String();
	
	public final static String CLUSTER_COMMANDS_PLACEHOLDER ="{CLUSTER_COMMANDS}";
	public final static String COPY_APP_COMMAND_PLACEHOLDER ="{COPY_APP_CMD}";
	public final static String DEPENDENCIES_PLACEHOLDER ="{DEPENDENCIES}";
	public final static String APPLICATION_PLACEHOLDER ="{APPLICATION}";
	
	public final static String JDK_IMAGE_PLACEHOLDER ="{JDK_IMAGE}";
	/**
	 * Keyed by the constructor's targetJava value ("ibm8", "java11" or "java17"). Any other key
	 * yields null, and String.replace throws on a null replacement; the constructor catches that,
	 * so the placeholders after it stay unfilled.
	 */
	private static Map<String, String> JDK_IMAGE_MAP =new HashMap<String, String>();

	public final static String RUNTIME_IMAGE_PLACEHOLDER = "{RUNTIME_IMAGE}";
	
	//openLiberty images
	private static final Map<String, String> OPEN_LIBERTY_IMAGE_MAP = new HashMap<String, String>();

	//webSphereLiberty images
	private static final Map<String, String> WEBSPHERE_LIBERTY_IMAGE_MAP = new HashMap<String, String>();
	
	/**
	 * Compared exactly with "websphereLiberty" and "openLiberty"; any other value leaves the
	 * runtime image placeholder unreplaced and keeps dependency paths under the Open Liberty root.
	 */
	private String targetEnv;
	
	public final static String INSTALL_FEATURES_PLACEHOLDER ="{INSTALL_FEATURES}";
	
	public final static String INSTALL_FEATURES_CMD ="# This script will add the requested XML snippets to enable Liberty features and grow image to be fit-for-purpose using featureUtility.\n"
			+ "# Only available in 'kernel-slim'. The 'full' tag already includes all features for convenience.\n"
			+ "RUN features.sh";

	
	public final static String MVN_CMD_GET_DEPS = "RUN mvn -X initialize process-resources verify";

	public final static String MVN_CMD_BUILD = "RUN mvn clean package";	
	
	public final static String MVN_CMD_VERSION = "RUN mvn --version";
		
	public final static String DEPENDENCY_COPY_CMD = "COPY --chown=1001:0 --from=build-stage /config/ /config/";

	public final static String SHARED_LIB_SETUP_CMD = "RUN mkdir -p /opt/ol/wlp/usr/shared/config/lib/global";
	public final static String SHARED_LIB_COPY_CMD = "COPY --chown=1001:0 --from=build-stage /sharedlibs/ /opt/ol/wlp/usr/shared/config/lib/global";
	/**
	 * applyDependencies swaps this prefix for WEBSPHERE_LIBERTY_INSTALL_ROOT, so the
	 * shared-library paths must keep starting with it.
	 */
	public final static String OPEN_LIBERTY_INSTALL_ROOT = "/opt/ol/wlp";

	public final static String WEBSPHERE_LIBERTY_INSTALL_ROOT = "/opt/ibm/wlp";


	public final static String HEADER_PLACEHOLDER = "{HEADER}";

	boolean hasDependencies = false;

	public final static String[] PRE_INSTALLED_FEATURES = { "jsp", "ejbLite", "servlet", "jndi" };

	public final static String COPY_APP_CMD  = "cp ./target/*.*ar /config/apps/ && \\\n";

	/**
	 * Copies only when ls finds an archive, so a module without a built archive does not fail the
	 * step.
	 */
	public final static String CLUSTER_COPY_APP_CMD  = "if [ ! -z \"$(ls ./target/*.*ar 2>/dev/null)\" ]; then \\\n        cp ./target/*.*ar /config/apps; \\\n    fi && \\";

	/**
	 * Copies the feature list, every app's server config, every app's archives if any, and every
	 * app's library archives into /sharedlibs; --backup=numbered keeps same-named jars from
	 * different apps instead of overwriting them.
	 */
	public final static String CLUSTER_CMD = "RUN cp ./src/main/liberty/config/server_featurelist.xml /config && \\\n" +
			"    cp ./apps/*/src/main/liberty/config/*server_config.xml /config && \\\n"+
			"    if [ ! -z \"$(ls ./apps/*/target/*.*ar 2>/dev/null)\" ]; then \\\n" +
			"        cp ./apps/*/target/*.*ar /config/apps; \\\n" +
			"    fi && \\\n" +
			"    if [ ! -z \"$(ls ./apps/*/src/main/liberty/lib/*.*ar 2>/dev/null)\" ]; then \\\n " +
			"       cp -r --backup=numbered ./apps/*/src/main/liberty/lib/*.*ar /sharedlibs; \\\n" +
			"    fi";

	public LibertyDockerfileProducer(String targetEnv, String targetJava) {
		 JDK_IMAGE_MAP.put("ibm8", "icr.io/appcafe/ibm-semeru-runtimes:open-8-jdk-focal");
		 JDK_IMAGE_MAP.put("java11", "icr.io/appcafe/ibm-semeru-runtimes:certified-11-jdk-focal");
		 JDK_IMAGE_MAP.put("java17", "icr.io/appcafe/ibm-semeru-runtimes:certified-17-jdk-focal");

		 // Open Liberty uses the kernel-slim images
		 OPEN_LIBERTY_IMAGE_MAP.put("ibm8", "icr.io/appcafe/open-liberty:kernel-slim-java8-openj9-ubi");
		 OPEN_LIBERTY_IMAGE_MAP.put("java11", "icr.io/appcafe/open-liberty:kernel-slim-java11-openj9-ubi");
		 OPEN_LIBERTY_IMAGE_MAP.put("java17", "icr.io/appcafe/open-liberty:kernel-slim-java17-openj9-ubi");
		
		 // WebSphere Liberty uses the kernel images
		 WEBSPHERE_LIBERTY_IMAGE_MAP.put("ibm8", "icr.io/appcafe/websphere-liberty:kernel-java8-openj9-ubi");
		 WEBSPHERE_LIBERTY_IMAGE_MAP.put("java11", "icr.io/appcafe/websphere-liberty:kernel-java11-openj9-ubi");
		 WEBSPHERE_LIBERTY_IMAGE_MAP.put("java17", "icr.io/appcafe/websphere-liberty:kernel-java17-openj9-ubi");
		 
		this.targetEnv=targetEnv;
		
		InputStream is=null;
		StringWriter writer = new StringWriter();
		try {
			// The static flag must already be set here, since it is read only once, during
			// construction.
			if(!isExecuteJunitTest()) {
				is = LibertyDockerfileProducer.class.getClassLoader().getResourceAsStream(TEMPLATE);
				Logger.info("Running in production env. is="+ is);
			}else {
				is = new FileInputStream("./WebContent/WEB-INF/migration/Liberty_Dockerfile.template");
				Logger.info("Running in JUnit env. is="+ is);
			}
			// A missing resource leaves is null, so this copy throws; the catch below logs it and
			// dockerFile stays empty.
			IOUtils.copy(is, writer);
			dockerFile = writer.toString();
			// Header becomes two "# " lines: a fixed label, then the Date.toString time of
			// construction.
			dockerFile = dockerFile.replace(HEADER_PLACEHOLDER, hashComment("Generated by IBM TransformationAdvisor")
					+ hashComment(getTimeStamp()));
			dockerFile = dockerFile.replace(JDK_IMAGE_PLACEHOLDER, JDK_IMAGE_MAP.get(targetJava));
			dockerFile = dockerFile.replace(INSTALL_FEATURES_PLACEHOLDER, INSTALL_FEATURES_CMD);
			
			// Exact, case-sensitive match on the environment name.
			if("websphereLiberty".equals(this.targetEnv)) {
				dockerFile = dockerFile.replace(RUNTIME_IMAGE_PLACEHOLDER, WEBSPHERE_LIBERTY_IMAGE_MAP.get(targetJava));
			}else if("openLiberty".equals(this.targetEnv)) {
				dockerFile = dockerFile.replace(RUNTIME_IMAGE_PLACEHOLDER, OPEN_LIBERTY_IMAGE_MAP.get(targetJava));
			}

		} catch (Exception e) {
			Logger.error(e, "Unable to read the Liberty Dockerfile template"); 
		} finally {
			// Runs whether or not the read succeeded; a failed close is only logged, so
			// construction still completes.
			try {
				if (is != null) {
					is.close();
					is=null;
				}
				if (writer != null) {
					writer.close();
					writer=null;
				}
			} catch (Exception e) {
				Logger.warn("Unable to close the Dockerfile input/output stream: " + e); 
				e.printStackTrace(System.err);
			}
		}
	}

	public void setDependencies(boolean hasDependencies) {
		this.hasDependencies = hasDependencies;
	}

	/**
	 * Strips hyphens, underscores and dots before substituting, e.g. "my-app_1.0" becomes
	 * "myapp10"; a second call finds no placeholder left.
	 */
	public void setApplication(String application) {
		application = application.replace("-", "");
		application = application.replace("_", "");
		application = application.replace(".", "");
		this.dockerFile = dockerFile.replace(APPLICATION_PLACEHOLDER, application);
	}

	private String getTimeStamp() {
		return new Date(System.currentTimeMillis()).toString();
	}


	private String hashComment(String text) {
		return "# " + text + "\n";
	}



	/**
	 * Builds three lines: create the shared-library directory, copy /config from the build stage,
	 * copy /sharedlibs into it. For websphereLiberty every /opt/ol/wlp prefix becomes
	 * /opt/ibm/wlp, e.g. "mkdir -p /opt/ibm/wlp/usr/shared/config/lib/global".
	 */
	private String applyDependencies(String text) {
		String dependencyText = "";

		dependencyText =  "RUN mkdir -p /opt/ol/wlp/usr/shared/config/lib/global";
		dependencyText +=  "\n" + DEPENDENCY_COPY_CMD;
		dependencyText +=  "\n" + SHARED_LIB_COPY_CMD;
		if("websphereLiberty".equals(this.targetEnv)) {
			dependencyText = dependencyText.replace(OPEN_LIBERTY_INSTALL_ROOT, WEBSPHERE_LIBERTY_INSTALL_ROOT);
		}

		text = text.replace(DEPENDENCIES_PLACEHOLDER, dependencyText);
		return text;
	}

	/**
	 * Fills the placeholders for a single application and clears the cluster one. It returns the
	 * working string, so a later getGroupDockerfile call returns the same text, its placeholders
	 * being gone.
	 */
	public String getDockerfile(MavenRepoFile fileInMaven, Boolean binaryDeploy) {
			dockerFile = dockerFile.replace(COPY_APP_COMMAND_PLACEHOLDER, LibertyDockerfileProducer.COPY_APP_CMD);
			dockerFile = dockerFile.replace(CLUSTER_COMMANDS_PLACEHOLDER, "");
			dockerFile = applyDependencies(dockerFile);

		return dockerFile;
	}

	/**
	 * Same placeholders as getDockerfile but filled with the cluster variants; the order of the
	 * three replacements does not matter because they touch distinct placeholders.
	 */
	public String getGroupDockerfile () {
			dockerFile = applyDependencies(dockerFile);
			dockerFile = dockerFile.replace(COPY_APP_COMMAND_PLACEHOLDER, LibertyDockerfileProducer.CLUSTER_COPY_APP_CMD);
			dockerFile = dockerFile.replace(CLUSTER_COMMANDS_PLACEHOLDER, LibertyDockerfileProducer.CLUSTER_CMD);
			return dockerFile;
	}

	// When set, the template is read from the source tree instead of the classpath
	private static boolean executeJunitTest = false;

	/**
	 * Static, so it affects every producer constructed afterwards, not ones already built.
	 */
	public static void setExecuteJunitTest(boolean executeJunitTest) {
		LibertyDockerfileProducer.executeJunitTest = executeJunitTest;
	}

	private List<String> featureList = new ArrayList<String>();
	public void setFeatures(List<String> featureList) {
		this.featureList = featureList;
	}

	public List<String> getFeatures() {
		return featureList;
	}

	private static boolean isExecuteJunitTest() {
		return executeJunitTest;
	}
}
