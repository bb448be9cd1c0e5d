/*
 * Builds the text of a Maven pom.xml by loading a template from the classpath and filling or
 * cutting its placeholder sections with plain string replacement. The constructor stores the
 * repository file info, the group flag and the JSON dependency list, then calls generatePomFile at
 * once, so the stored pom is fixed at construction and later calls to setFileInMaven do not
 * rebuild it. When repository info is present, repository entries, dependency-plugin download
 * executions and verify-phase copy/find executions are spliced in; for a group, one module per
 * listed app is added. setApplication must run afterwards to fill the application-name
 * placeholder, and getPom returns the result. A second path builds shared-library dependencies and
 * copy executions from an attachment map and from coordinates parsed out of filenames.
 */
package com.ibm.ta.mab.migration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.ta.mab.utils.Util;
import com.ibm.ta.mab.utils.maven.MavenArtifact;
import com.ibm.ta.mab.utils.maven.MavenRepoFile;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.tinylog.Logger;

/**
 * Generates the needed pom.xml in order to download, verify and build the
 * application binary.
 *
 */
public class PomProducer {
    // Error shown to user if something goes wrong producing the Maven pom.xml
    // file.
    public static final String POM_FILE_IO_ERROR = "POM_FILE_IO_ERROR";

    // Pom file template
    public static final String TEMPLATE = "migration/pom.xml";

    // Pom file template for ICPA
    public static final String ICPA_SRC_TEMPLATE = "migration_icpa/src_templates/pom.xml";

    // Pom file template for ICPA
    public static final String ICPA_BIN_TEMPLATE = "migration_icpa/bin_templates/pom.xml";

    // Placeholder for where to insert the setting settings
    public static final String REPOSITORY_PLACE_HOLDER = "{REPOSITORY_PLACE_HOLDER}";

    // The beginning of the repository tag in the pom
    public static final String REPOSITORY_TAG_START = "<repositories>";

    // the end of repository tag.
    public static final String REPOSITORY_TAG_END = "</repositories>";

    // Placeholder in pom for application-related values (e.g artifact, name,
    // etc.)
    public static final String APPLICATION_PLACEHOLDER = "{APPLICATION}";

    // Start tag for the build section in pom
    public static final String BUILD_TAG_START = "<build>";

    // End tag for the build section in pom
    public static final String BUILD_TAG_END = "</build>";

    // Placeholder where to insert modules
    public static final String MODULES_PLACEHOLDER = "{MODULES_PLACE_HOLDER}";

    // Start tag for the modules section in pom
    public static final String MODULES_TAG_START = "<modules>";

    // End tag for the modules section in pom
    public static final String MODULES_TAG_END = "</modules>";

    // Marker for the start of the injected plugins
    public static final String INJECT_PLUGIN_START = "<!-- Begin TA-injected plugins -->";

    // Marker for the end of the injected plugins
    public static final String INJECT_PLUGIN_END = "<!-- End TA-injected plugins -->";

    // Placeholder where to insert the download command for each
    // attachment/artifact
    public static final String DOWNLOAD_CMD_PLACEHOLDER = "{DOWNLOAD_CMD_PLACEHOLDER}";

    // Placeholder where to insert the verify & cp command for each file
    public static final String COPY_VERIFY_CMD_PLACEHOLDER = "{COPY_VERIFY_CMD_PLACEHOLDER}";

    // Placeholder for the path of the application binary
    public static final String BINARY_FILE_PATH_PLACEHOLDER = "{BINARY_FILE_PATH}";

    // Placeholder for the path of the library files
    public static final String LIB_FILE_PATH_PLACEHOLDER = "{LIB_FILE_PATH}";

	// Target/dest directory for the application binary
    public static final String BINARY_FILE_PATH = "${project.build.directory}/../target";

    // Target/dest directory for the library files
    public static final String LIB_FILE_PATH = "${project.build.directory}/../src/main/liberty/lib";

    // Maven repository entry template for Nexus and such, private repos
    public static final String REPOSITORY_TEMPLATE = "    <repository>\n" +
            "      <id>{APPLICATION}</id>\n" +
            "      <name>{repositoryName}</name>\n" +
            "      <url>{repositoryUrl}</url>\n" +
            "    </repository>\n";

    // Template containing the execution for each artifact to download
    public static final String DOWNLOAD_TEMPLATE = "          <execution>\n" +
                                                   "             <id>Download {filename}</id>\n" +
                                                   "            <phase>process-resources</phase>\n" +
                                                   "            <goals>\n" +
                                                   "              <goal>copy</goal>\n" +
                                                   "            </goals>\n" +
                                                   "            <configuration>\n" +
                                                   "              <artifactItems>\n" +
                                                   "                <artifactItem>\n" +
                                                   "                  <groupId>[{filename} groupId placeholder]</groupId>\n" +
                                                   "                  <artifactId>[{filename} artifactId placeholder]</artifactId>\n" +
                                                   "                  <version>[{filename} version placeholder]</version>\n" +
                                                   "                  <type>{packaging}</type>\n" +
                                                   "                  <overWrite>true</overWrite>\n" +
                                                   "                  <outputDirectory>${project.build.directory}</outputDirectory>\n" +
                                                   "                  <destFileName>{filename}</destFileName>\n" +
                                                   "                </artifactItem>\n" +
                                                   "              </artifactItems>\n" +
                                                   "            </configuration>\n" +
                                                   "          </execution>\n";
   // Template containing the execution for each artifact to download by URL
    public static final String DOWNLOAD_TEMPLATE_GOOGLE = "          <execution>\n" +
                                                           "            <id>Download {FILE_TYPE}</id>\n" +
                                                           "            <phase>process-resources</phase>\n" +
                                                           "            <goals>\n" +
                                                           "              <goal>wget</goal>\n" +
                                                           "            </goals>\n" +
                                                           "            <configuration>\n" +
                                                           "              <url>{BINARY_FILE_DOWNLOAD_URL}</url>\n" +
                                                           "              <outputFileName>{FILE_TYPE}-{FILE_NAME}</outputFileName>\n" +
                                                           "              <outputDirectory>${project.build.directory}</outputDirectory>\n" +
                                                           "              <username>{BINARY_FILE_USER_ID}</username>\n" +
                                                           "              <password>{BINARY_FILE_USER_PASSWORD}</password>\n" +
                                                           "              <overwrite>true</overwrite>\n" +
                                                           "              <skipCache>true</skipCache>\n" +
                                                           "            </configuration>\n" +
                                                           "          </execution>\n";

    // Template containing the verify executions to ensure the binaries are
    // downloaded
    public static final String COPY_VERIFY_TEMPLATE = "   <execution>\n" +
                                                      "               <id>cp downloaded {FILE_NAME} file</id>\n" +
                                                      "               <phase>verify</phase>\n" +
                                                      "               <goals>\n" +
                                                      "                  <goal>exec</goal>\n" +
                                                      "               </goals>\n" +
                                                      "               <configuration>\n" +
                                                      "                  <executable>cp</executable>\n" +
                                                      "                  <arguments>\n" +
                                                      "                    <argument>${project.build.directory}/{FILE_NAME}</argument>\n" +
                                                      "                    <argument>{FILE_PATH}/{TGT_FILE_NAME}</argument>\n" +
                                                      "                  </arguments>\n" +
                                                      "                </configuration>\n" +
                                                      "              </execution>\n" +
                                                      "             <execution>\n" +
                                                      "               <id>make sure file {FILE_NAME} is downloaded to required dirs</id>\n" +
                                                      "               <phase>verify</phase>\n" +
                                                      "               <goals>\n" +
                                                      "                  <goal>exec</goal>\n" +
                                                      "               </goals>\n" +
                                                      "               <configuration>\n" +
                                                      "                  <executable>find</executable>\n" +
                                                      "                  <arguments>\n" +
                                                      "                    <argument>{FILE_PATH}</argument>\n" +
                                                      "                    <argument>-name</argument>\n" +
                                                      "                    <argument>{FILE_NAME}</argument>\n" +
                                                      "                  </arguments>\n" +
                                                      "                </configuration>\n" +
                                                      "              </execution>\n";
    
    /**
     * Placeholders in the bin template that receive the application's group, artifact name,
     * version and packaging type in generateIcpaBinPomFile.
     */
    private static String GROUP_ID_PLACEHOLDER = "{GROUP_ID}";
    /**
     * Group id given to coordinates derived from attachment filenames, both for the application
     * and for each shared library built from an attachment.
     */
    private static String GROUP_ID_TA = "com.ibm.ta";
    private static String APPLICATION_NAME_PLACEHOLDER = "{APPLICATION_NAME}";
    private static String APPLICATION_VERSION_PLACEHOLDER = "{APPLICATION_VERSION}";
    private static String APPLICATION_TYPE_PLACEHOLDER = "{APPLICATION_TYPE}";
    
    /**
     * Placeholders marking where the joined shared-library dependency blocks and copy executions
     * go; SL_NAME and SL_VERION are filled per library from the parsed filename.
     */
    private static String SL_DEPENDENCY_PLACEHOLDER = "{SL_DEPENDENCY_PLACEHOLDER}";
    private static String SL_EXECUTION_PLACEHOLDER = "{SL_EXECUTION_PLACEHOLDER}";
    private static String SL_NAME = "{SL_NAME}";
    private static String SL_VERION = "{SL_VERION}";
    private static String RESOURCE_NAME = "{RESOURCE_NAME}";
    
    /**
     * One dependency entry per shared library; the type stays jar whatever extension the filename
     * had, and the group, name and version come from generateIcpaBinDependency.
     */
    private static String SL_DEPENDENCY_TEMPLATE = "        <dependency>\n" +
    		"            <groupId>{GROUP_ID}</groupId>\n" + 
    		"            <artifactId>{SL_NAME}</artifactId>\n" + 
    		"            <version>{SL_VERION}</version>\n" + 
    		"            <type>jar</type>\n" + 
    		"        </dependency>\n";

    /**
     * One execution per shared library that copies, in the package phase, only the jar matching
     * this group and artifact id into the server's global lib directory; the library name also
     * goes into the execution id.
     */
    private static String SL_EXECUTION_TEMPLATE = "                <execution>\n" + 
    		"                    <id>copy-shared-library-artifact-{SL_NAME}</id>\n" + 
    		"                    <phase>package</phase>\n" + 
    		"                    <goals>\n" + 
    		"                        <goal>copy-dependencies</goal>\n" + 
    		"                    </goals>\n" + 
    		"                    <configuration>\n" + 
    		"                        <outputDirectory>${project.build.directory}/liberty/wlp/usr/servers/defaultServer/lib/global</outputDirectory>\n" + 
    		"                        <includeGroupIds>{GROUP_ID}</includeGroupIds>\n" + 
    		"                        <includeArtifactIds>{SL_NAME}</includeArtifactIds>\n" + 
    		"                        <includeTypes>jar</includeTypes>\n" + 
    		"                    </configuration>\n" + 
    		"                </execution>\n";


    // Holds contents of the pom.xml file
    private String pom = new String();

    // Contains application and lib file info in Maven (may be null)...Maven
    // artifacts for this file
    private MavenRepoFile fileInMaven = null;
    
    //true - this file is for a group of apps. 
    private boolean isForGroup = false;
    
    /**
     * JSON array of objects describing files; download and copy/verify generation read each
     * object's "filename", the copy/verify step also reads "id", and the group modules section
     * reads "appName". Null or empty means none of those sections get entries.
     */
    private JsonArray dependencies = null;

    // true - read the template from the working directory instead of the classpath
    private static boolean executeJunitTest = false;
    

    /**
     * The fields must be assigned before generatePomFile runs, because it reads fileInMaven,
     * isForGroup and dependencies; any failure there reaches the caller as an Exception whose
     * message is POM_FILE_IO_ERROR.
     */
    public PomProducer(MavenRepoFile fileInMaven, boolean isForGroup, JsonArray dependencies) throws Exception {
        setFileInMaven(fileInMaven);
        this.isForGroup = isForGroup;
        this.dependencies = dependencies;
        this.pom = generatePomFile();
    }

    /**
     * Update the application name/artifact placeholders in the pom.xml file
     * 
     * @param application
     *            the application name/artifactId
     */
    public void setApplication(String application) {
        // Hyphens, underscores and dots are stripped before substitution, e.g. "my-app_v1.0"
        // becomes "myappv10"; every occurrence of {APPLICATION} is replaced, including the id
        // inside generated repository entries. Because it edits the stored pom, call it after
        // construction; a second call finds no placeholder left and changes nothing.
        application = application.replace("-", "");
        application = application.replace("_", "");
        application = application.replace(".", "");
        pom = pom.replace(APPLICATION_PLACEHOLDER, application);
    }

    /**
     * Return the generated pom.xml string
     * 
     * @return pom.xml string
     */
    public String getPom() {
        // Returns the pom as built so far; before setApplication is called it may still hold
        // {APPLICATION}, for instance as the id of a generated repository entry.
        return pom;
    }
    
    /**
     * Builds the pom text from the plain migration template; the constructor stores the result,
     * and because the method is public a caller can run it again to get a fresh string from the
     * current fields without changing the stored pom.
     */
    public String generatePomFile() throws Exception {
        InputStream is = null;
        StringWriter writer = new StringWriter();
        try {
            // The static test flag switches the source to a file under ./WebContent/WEB-INF
            // relative to the working directory; it is shared by every instance and only this
            // method reads it.
            if (executeJunitTest == false) {
                is = PomProducer.class.getClassLoader().getResourceAsStream(TEMPLATE);                
            } else {
                is = new FileInputStream("./WebContent/WEB-INF/" + TEMPLATE);
            }
            // A null charset makes commons-io use the platform default encoding; if the classpath
            // lookup found nothing, is is null and the copy fails, which the catch below turns
            // into POM_FILE_IO_ERROR.
            IOUtils.copy(is, writer, (String) null);
            String pomFile = writer.toString();
            // Two XML comments, a generator note and the current timestamp from Util, are put in
            // front of the template text, so the header differs between runs.
            pomFile = Util.styleAsXMLComment("Generated by IBM TransformationAdvisor") + Util.styleAsXMLComment(Util.getTimeStamp()) + pomFile;
            
            // Repository info decides whether the repository, download and verify parts are filled
            // or cut.
            if (getFileInMaven() != null) {
                String generatedRepoSettings = generateRepositorySettings();
                // generateRepositorySettings returns null when the repository URL is null or
                // empty; in that case, or for a blank result, the repositories tag pair is handed
                // to Util.subStringWithout instead of filling the placeholder.
                if (generatedRepoSettings != null && generatedRepoSettings.trim().length() > 0) {
                    pomFile = pomFile.replace(REPOSITORY_PLACE_HOLDER, generatedRepoSettings);
                
                } else { // No repository settings are needed
                    pomFile = Util.subStringWithout(pomFile, REPOSITORY_TAG_START, REPOSITORY_TAG_END);
                }

                // Download executions are built for every dependency entry, the application
                // included; with a null or empty list the placeholder is replaced by an empty
                // string.
                String generatedDownloadCmds = generateDownloadCmds();
                pomFile = pomFile.replace(DOWNLOAD_CMD_PLACEHOLDER, generatedDownloadCmds);
                
                // Unlike the download step, entries whose id is APPLICATION are skipped here, so
                // only library files get copy and find executions.
                String generatedCpVerifyCmds = generateCpVerifyCmds();
                pomFile = pomFile.replace(COPY_VERIFY_CMD_PLACEHOLDER, generatedCpVerifyCmds);
                
            } else { // Not found in maven at all. That's ok, need to clean up
                // the pom by removing the repositories and build sections.
                pomFile = Util.subStringWithout(pomFile, REPOSITORY_TAG_START, REPOSITORY_TAG_END);
                // The build section is cut as well, since its download and verify placeholders
                // have nothing to hold without repository info.
                pomFile = Util.subStringWithout(pomFile, BUILD_TAG_START, BUILD_TAG_END);
            }
            
            if (isForGroup) {
            	if (dependencies != null && dependencies.size() > 0) {
            		StringBuilder modulesStr = new StringBuilder();
            		for (JsonElement appDependecies : dependencies) {
            			// Each element must be an object with a string "appName"; a missing key
            			// yields null and the getAsString call then throws, ending in
            			// POM_FILE_IO_ERROR. Example: appName "orders" appends a newline, eight
            			// spaces and <module>apps/orders</module>.
            			String appName = appDependecies.getAsJsonObject().get("appName").getAsString();
            			modulesStr.append("\n        <module>apps/"+ appName);
            			modulesStr.append("</module>");
            		}
            		
            		// String.replace accepts the StringBuilder as a CharSequence, and every
            		// occurrence of the placeholder receives the full module list.
            		pomFile = pomFile.replace(MODULES_PLACEHOLDER, modulesStr);
            	}
            	
            } else { // Not for group apps. Need to delete it.
            	pomFile = Util.subStringWithout(pomFile, MODULES_TAG_START, MODULES_TAG_END);
            }
            return pomFile; 
        }
        catch(Exception e) {
            // Any exception from the steps above, not only I/O, is logged with the template path
            // and replaced by a new Exception carrying just the POM_FILE_IO_ERROR key as its
            // message.
            Logger.error(e,"Unable to read/write the pom.xml template: "+TEMPLATE);
            throw new Exception(POM_FILE_IO_ERROR);
        }
        finally {
            // Closing runs on success and failure alike; closing a StringWriter has no effect, so
            // only the input stream matters, and a close failure is logged and printed to stderr
            // without changing the returned value or the thrown exception.
            try {
                if (is!=null) {
                    is.close();
                }
                writer.close();
            }
            catch(Exception e) {
                Logger.warn("Unable to close the pom input/output stream: "+e);
                e.printStackTrace(System.err);
            }
        }
    }
    
    /**
     * Loads the source-side template from the classpath only, ignoring the test flag, and returns
     * it with the same generator and timestamp comments prepended; no placeholders are filled
     * here.
     */
    private String generateIcpaSrcPomFile() throws Exception {
        InputStream is = null;
        StringWriter writer = new StringWriter();
        try {
            is = PomProducer.class.getClassLoader().getResourceAsStream(ICPA_SRC_TEMPLATE);
            IOUtils.copy(is, writer, (String) null);
            String pomFile = writer.toString();
            pomFile = Util.styleAsXMLComment("Generated by IBM TransformationAdvisor") + Util.styleAsXMLComment(Util.getTimeStamp()) + pomFile;
            return pomFile; 
        }
        catch(Exception e) {
            Logger.error(e,"Unable to read/write the pom.xml template: " + ICPA_SRC_TEMPLATE + "exception is " + e);
            throw new Exception(POM_FILE_IO_ERROR);
        }
        finally {
            try {
                if (is!=null) {
                    is.close();
                }
                writer.close();
            }
            catch(Exception e) {
                Logger.warn("Unable to close the pom input/output stream: "+e);
            }
        }
    }
    
    /**
     * Builds the binary-side pom from an attachment map, keyed by attachment name with filenames
     * as values, plus optional repository artifacts. Attachments are processed first, so when the
     * APPLICATION attachment has already filled the coordinate placeholders, the later replacement
     * with the repository binary's coordinates finds nothing left to replace and the attachment's
     * values win.
     */
    private String generateIcpaBinPomFile(Map<String, String> attachmentsMap, MavenRepoFile fileInMaven) throws Exception {
        InputStream is = null;
        StringWriter writer = new StringWriter();
        try {
            is = PomProducer.class.getClassLoader().getResourceAsStream(ICPA_BIN_TEMPLATE);
            IOUtils.copy(is, writer, (String) null);
            String pomFile = writer.toString();
            pomFile = Util.styleAsXMLComment("Generated by IBM TransformationAdvisor") + Util.styleAsXMLComment(Util.getTimeStamp()) + pomFile;
            
            // These local strings collect the dependency and execution blocks; the local named
            // dependencies hides the JsonArray field of the same name for the rest of this method.
            String dependencies = "";
            String executions = "";
            
            // A null map skips attachments; the map's iteration order decides the order of the
            // generated blocks.
            if (attachmentsMap != null) {
                Iterator<String> itAttachmentName = attachmentsMap.keySet().iterator();
                while (itAttachmentName.hasNext()) {
                    String attachmentName = itAttachmentName.next();
                    String attachmentFilename = attachmentsMap.get(attachmentName);
                    
                    // Only the attachment named exactly APPLICATION supplies the application
                    // coordinates, parsed from its filename, e.g. "orders-1.2.war" gives name
                    // orders, version 1.2 and type war under GROUP_ID_TA; every other attachment
                    // becomes a shared library.
                    if (isApplicationAttachment(attachmentName)) {
                        String[] appNameVersion = getArtifactNameVersionType(attachmentFilename);
                        pomFile = pomFile.replace(GROUP_ID_PLACEHOLDER, GROUP_ID_TA);
                        pomFile = pomFile.replace(APPLICATION_NAME_PLACEHOLDER, appNameVersion[0]);
                        pomFile = pomFile.replace(APPLICATION_VERSION_PLACEHOLDER, appNameVersion[1]);
                        pomFile = pomFile.replace(APPLICATION_TYPE_PLACEHOLDER, appNameVersion[2]);
                    }
                    else {
                        // Each library adds one dependency block followed by a newline, with its
                        // name and version parsed from the filename.
                        dependencies += generateIcpaBinDependency(GROUP_ID_TA, attachmentFilename) + "\n";
                        executions += generateIcpaBinSLExecution(GROUP_ID_TA, attachmentFilename + "\n");
                    }
                }
            }
            
            if (fileInMaven != null) {
                // Unlike generatePomFile, a blank repository setting does not cut the repositories
                // section here; the leftover placeholder is blanked just before returning.
                String generatedRepoSettings = generateRepositorySettings();
                if (generatedRepoSettings != null && generatedRepoSettings.trim().length() > 0) {
                    pomFile = pomFile.replace(REPOSITORY_PLACE_HOLDER, generatedRepoSettings);                
                }
                
                MavenArtifact appBin = fileInMaven.getApplicationBinary();
                // With a repository binary present, its group, artifact id, version and type
                // replace any coordinate placeholders not already filled by an APPLICATION
                // attachment.
                if (appBin != null) {
                    Logger.info("Found maven application binary filename:" + appBin.getFileName() + ", artifactId:" + appBin.getArtifactId() + ", version:" + appBin.getVersion() + ", type:" + appBin.getType());
                    getArtifactNameVersionType(appBin.getFileName());
                    pomFile = pomFile.replace(GROUP_ID_PLACEHOLDER, appBin.getGroupId());
                    pomFile = pomFile.replace(APPLICATION_NAME_PLACEHOLDER, appBin.getArtifactId());
                    pomFile = pomFile.replace(APPLICATION_VERSION_PLACEHOLDER, appBin.getVersion());
                    pomFile = pomFile.replace(APPLICATION_TYPE_PLACEHOLDER, appBin.getType());
                }
                
                // Every non-application repository artifact becomes a shared library under its own
                // group id, with name and version parsed from its filename rather than taken from
                // the artifact's version field.
                Set<MavenArtifact> binLibs = fileInMaven.getNonApplicationBinaries();
                if (binLibs != null) {
                    Iterator<MavenArtifact> itBinLibs = binLibs.iterator();
                    while (itBinLibs.hasNext()) {
                        MavenArtifact binLib = itBinLibs.next();
                        Logger.info("Found maven binary library filename:" + binLib.getFileName() + ", artifactId:" + binLib.getArtifactId() + ", version:" + binLib.getVersion() + ", type:" + binLib.getType());
                        dependencies += generateIcpaBinDependency(binLib.getGroupId(), binLib.getFileName()) + "\n";
                        executions += generateIcpaBinSLExecution(binLib.getGroupId(), binLib.getFileName() + "\n");
                    }
                }
            }     
            
            // The placeholders are filled last so blocks from attachments and from repository
            // artifacts land together; with none found, both placeholders become empty strings.
            pomFile = pomFile.replace(SL_DEPENDENCY_PLACEHOLDER, dependencies);
            pomFile = pomFile.replace(SL_EXECUTION_PLACEHOLDER, executions);
            // Clears the repository placeholder when it was not replaced above, so no placeholder
            // text reaches the output.
            pomFile = pomFile.replace(REPOSITORY_PLACE_HOLDER, "");
            
            return pomFile; 
        }
        catch(Exception e) {
            // As in generatePomFile, any failure becomes an Exception with only the
            // POM_FILE_IO_ERROR message, and the cause is visible only in the log.
            Logger.error(e,"Unable to read/write the pom.xml template: " + ICPA_BIN_TEMPLATE + "exception is " + e);
            throw new Exception(POM_FILE_IO_ERROR);
        }
        finally {
            try {
                if (is!=null) {
                    is.close();
                }
                writer.close();
            }
            catch(Exception e) {
                Logger.warn("Unable to close the pom input/output stream: "+e);
            }
        }
    }

    /**
     * Generates the repository settings string entry in the pom
     * 
     * @return String representing the generated settings
     * @throws Exception
     */
    private String generateRepositorySettings() throws Exception {
        // Reads the URL from the current fileInMaven field, so callers must have checked that it
        // is non-null; a null or empty URL gives null, which callers treat as no repository
        // needed.
        String repoURL = getFileInMaven().getMavenRepoUrl();
        String generatedSettings = ((repoURL == null) || ("".equals(repoURL))) ? null : generateOneRepositorySetting(repoURL);
        return generatedSettings;
    }

    /**
     * Generate one entry in pom.xml
     * 
     * @param repoUrl
     *            example: http://repo.example/path
     * @return full repository setting entry
     */
    private String generateOneRepositorySetting(String repoUrl) {
        String repoSetting = REPOSITORY_TEMPLATE.replace("{repositoryUrl}", repoUrl);
        repoSetting = repoSetting.replace("{repositoryId}", repoUrl);
        repoSetting = repoSetting.replace("{repositoryName}", repoUrl);
        return repoSetting;
    }

    /**
     * Generate the download commands
     * 
     * @return String download commands consumable by pom
     */
    private String generateDownloadCmds() {
        // Concatenates one execution per dependency object in array order; a null or empty array
        // yields an empty string, which still replaces the placeholder.
        String generatedCmds = "";
        if (dependencies != null && dependencies.size() >0) {
        	for (JsonElement dependency: dependencies) {
        		generatedCmds += generateDownloadCmdsForOneFile(dependency.getAsJsonObject());
        	}
        }

        return generatedCmds;
    }

    /**
     * Return the maven download cmd for one lib/attachment file.
     * 
     * @param artifact
     *            JSON entry holding the filename
     * @return download cmd
     */
    private String generateDownloadCmdsForOneFile(JsonObject artifact) {
        // Each object needs a string "filename"; the packaging type is its extension, e.g.
        // "util-2.1.jar" gives jar, and a name without a dot gives an empty type. The bracketed
        // groupId, artifactId and version lines stay in the output with the filename inserted,
        // such as [util-2.1.jar groupId placeholder].
        String filename = artifact.get("filename").getAsString();
        String downloadCmd = DOWNLOAD_TEMPLATE.replace("{packaging}", FilenameUtils.getExtension(filename));
        downloadCmd = downloadCmd.replace("{filename}", filename);
        return downloadCmd;
    }

    /**
     * Returns the string representing the verify and copy files commands to
     * ensure they downloaded successfully.
     * 
     * @return verify and copy commands for all non-application files
     */
    public String generateCpVerifyCmds() {
        // Each dependency object needs a string "id"; only entries whose id is exactly APPLICATION
        // are skipped, and every remaining entry is passed on as a library rather than as the
        // application binary.
        String generatedCmds = "";
        if (dependencies != null && dependencies.size() >0) {
        	for (JsonElement dependency: dependencies) {
        		JsonObject dependecyFile = dependency.getAsJsonObject();
        		if (!(dependecyFile.get("id").getAsString().equals("APPLICATION"))) {
        			generatedCmds += generateCpVerifyCmdsForOneFile(dependecyFile, false);
        		}
        	}
        }

        return generatedCmds;
    }

    /**
     * Given one file/artifact, create the corresponding verify/cp commands
     * needed. The needed command to copy a lib file is different than that for
     * the application binary
     * 
     * @param artifact
     *            The needed defs (filename)
     * @param isApplicationBinary
     *            true If we know the file is the application binary
     * @return needed maven xml string defs
     */
    private String generateCpVerifyCmdsForOneFile(JsonObject artifact, boolean isApplicationBinary) {
        // {FILE_NAME} is replaced first across both executions, then the target name and path; the
        // flag picks the target directory, BINARY_FILE_PATH for the application and LIB_FILE_PATH
        // otherwise. Example: library "util.jar" gives cp ${project.build.directory}/util.jar
        // ${project.build.directory}/../src/main/liberty/lib/util.jar, followed by a find for
        // util.jar in that lib directory.
        String fileName = artifact.get("filename").getAsString();
        String cmd = COPY_VERIFY_TEMPLATE.replace("{FILE_NAME}", fileName);
        if (isApplicationBinary) {
            cmd = cmd.replace("{TGT_FILE_NAME}", fileName);
            cmd = cmd.replace("{FILE_PATH}", BINARY_FILE_PATH);
        } else {
            cmd = cmd.replace("{TGT_FILE_NAME}", fileName);
            cmd = cmd.replace("{FILE_PATH}", LIB_FILE_PATH);
        }

        return cmd;
    }
    
    /**
     * Checks to see if the passed in attachment name is the main application binary.
     * 
     * @param name attachment name.
     * @return true if the attachment name represents the main application binary.
     */
    public static boolean isApplicationAttachment(String name) {
        // The match is exact and case-sensitive, and calling equals on the constant means a null
        // name returns false instead of throwing.
        return "APPLICATION".equals(name);
    }
    
    /**
     * Splits a filename into name, version and type. The pattern needs a hyphen, a version that
     * begins with optional digits and a dot, and a final three-character extension ending in "ar";
     * the greedy name group takes the last hyphen that still allows a match. E.g. for
     * "lib-1.0-SNAPSHOT.jar", trying "lib-1.0" as the name fails because "SNAPSHOT" starts with no
     * dot, so the name is lib, the version 1.0-SNAPSHOT and the type jar.
     */
    public static String[] getArtifactNameVersionType(String filename) {
        // Get attachment name and version
        String[] attachmentNameVersionType = new String[3];        
        Pattern pattern = Pattern.compile("(.*)-(\\d*\\..*)\\.(.ar)$");
        Matcher matcher = pattern.matcher(filename);
        if (matcher.find()) {
            attachmentNameVersionType[0] = matcher.group(1);
            attachmentNameVersionType[1] = matcher.group(2);
            attachmentNameVersionType[2] = matcher.group(3);
        } else {
            // Without a match, everything before the last dot is the name, everything after it the
            // type, and the version defaults to 0.1; e.g. "util.zip" gives util, 0.1, zip, and
            // "app-v1.0.jar" gives app-v1.0, 0.1, jar since "v" blocks the version group. A
            // filename with no dot makes lastIndexOf return -1 and substring throw
            // StringIndexOutOfBoundsException.
            int dotIndex = filename.lastIndexOf('.');
            attachmentNameVersionType[0] = filename.substring(0, dotIndex);
            attachmentNameVersionType[1] = "0.1";
            attachmentNameVersionType[2] = filename.substring(dotIndex + 1);
        }
        
        Logger.info("Attachment name:" + attachmentNameVersionType[0] + ", version:" + attachmentNameVersionType[1] + ", type:" + attachmentNameVersionType[2]);
        
        return attachmentNameVersionType;
    }
    
    /**
     * The group comes from the caller, while artifact id and version come from the parsed
     * filename, e.g. "util-2.1.jar" gives artifactId util and version 2.1; the type in the
     * template stays jar.
     */
    private String generateIcpaBinDependency(String groupId, String filename) {
        String[] slNameVersion = getArtifactNameVersionType(filename);
        String slDependency = SL_DEPENDENCY_TEMPLATE.replace(GROUP_ID_PLACEHOLDER, groupId);
        slDependency = slDependency.replace(SL_NAME, slNameVersion[0]);
        slDependency = slDependency.replace(SL_VERION, slNameVersion[1]);
        return slDependency;
    }
    
    /**
     * Only the parsed name is used, both in the execution id and in includeArtifactIds; the
     * version part of the filename plays no role here.
     */
    private String generateIcpaBinSLExecution(String groupId, String filename) {
        String[] slNameVersion = getArtifactNameVersionType(filename);
        String slExecution = SL_EXECUTION_TEMPLATE.replace(GROUP_ID_PLACEHOLDER, groupId);
        slExecution = slExecution.replace(SL_NAME, slNameVersion[0]);
        return slExecution;
    }

    public MavenRepoFile getFileInMaven() {
        return fileInMaven;
    }

    /**
     * Only assigns the field; the pom stored at construction is not rebuilt, though
     * generatePomFile called afterwards reads the new value.
     */
    public void setFileInMaven(MavenRepoFile fileInMaven) {
        this.fileInMaven = fileInMaven;
    }

    /**
     * Static, so it applies to every instance built afterwards, and it must be set before
     * construction because the constructor reads the template.
     */
    public static void setExecuteJunitTest(boolean executeJunitTest) {
        PomProducer.executeJunitTest = executeJunitTest;
    }

    public static boolean isExecuteJunitTest() {
        return executeJunitTest;
    }
}
