/*
 * Holds the Maven repository details of one application, identified by tenant, task, profile and
 * application name, and builds, checks and reports them as Gson JSON. The public constructor reads
 * a JSON object held in a static field. It takes the repository URL from that object and turns
 * each entry of its artifacts array into a MavenArtifact, keeping the entry whose dependency type
 * is APPLICATION apart from the rest. getMavenInfo builds a placeholder document whose artifacts
 * come from the dependencies reported by an AppSpecficServerXmlHandler. verifyArtifacts and
 * saveMavenInfoToDB take a JSON string of the same shape and report whether each entry is valid.
 * The static JSON object and test flag are shared by every instance, so setMavenRepoJO has to be
 * called before construction for any artifacts to be loaded.
 */
package com.ibm.ta.mab.utils.maven;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.ta.mab.utils.MabConstants;
import com.ibm.ta.mab.utils.xml.AppSpecficServerXmlHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.tinylog.Logger;

/**
 * One instance per application; its artifact fields are filled either from the static JSON object
 * or, for placeholders, through the setters.
 */
public class MavenRepoFile {
    
    /**
     * Keys of the documents read and written here: mavenRepoURL at the top level, and artifacts
     * holding objects with coordinates, dependencyTypeID and fileType.
     */
    public static final String MAVEN_REPO_URL = "mavenRepoURL";
    public static final String MAVEN_FILES_ARTIFACTS = "artifacts";
    public static final String MAVEN_FILE_IDS = "coordinates";
    public static final String DEPENDENCY_TYPE_ID = "dependencyTypeID";
    public static final String MAVEN_FILE_TYPE = "fileType";
    /**
     * Keys used only in verification results: valid and error per entry, and allValid and
     * databaseDocId for the whole result.
     */
    public static final String MAVEN_CO_ORDINATES_VALID = "valid";
    public static final String MAVEN_INFO_VALID = "allValid";
    public static final String MAVEN_INFO_DB_DOC_ID = "databaseDocId";
    public static final String MAVEN_CO_ORDINATES_VALIDATION_ERROR = "error";
    
    /**
     * Identifying values, used in log messages and copied into the placeholder document that
     * getMavenInfo builds.
     */
    private String tenantId = null;
    private String taskName = null;
    private String profileName = null;
    private String appName = null;
    
    private String mavenRepoUrl = null;
    /**
     * These stay null until processArtifacts finds a JSON object or the setters are called;
     * mavenArtifacts holds every artifact, including the application binary.
     */
    private Set<MavenArtifact> mavenArtifacts = null;
    private MavenArtifact applicationBinary = null;
    private Set<MavenArtifact> nonApplicationBinaries = null;
    
    /**
     * An artifact with this dependencyTypeID becomes applicationBinary; every other artifact goes
     * into nonApplicationBinaries.
     */
    public static final String FILE_TYPE_APPLICATION_BINARY = "APPLICATION";
    
    /**
     * Static, so one object serves every instance; it is the only source processArtifacts reads.
     */
    private static JsonObject mavenRepoJOForUnitTesting = null;
    private static boolean executeJunitTest = false;
    
    
    /**
     * Delegates with processArtifact set to true, so artifacts are loaded at once and any
     * exception from processArtifacts reaches the caller.
     */
    public MavenRepoFile(String tenantId, String taskName, String profileName, String appName, String locale) throws Exception {
        this(tenantId, taskName, profileName, appName, true, locale);
    }
    
    
    /**
     * private constructor as when generateing place holder (through factor method: getPlaceHolderMavenRepoFile,
     * this constructor being called, the verification of Maven information will be skipped.
     */
    private MavenRepoFile(String tenantId, String taskName, String profileName, String appName, boolean processArtifact, String locale) throws Exception {
        this.setTenantId(tenantId);
        this.setTaskName(taskName);
        this.setProfileName(profileName);
        this.setAppName(appName);
        
        // When false, as on the placeholder path, the artifact fields stay null for the caller to
        // set.
        if (processArtifact) {
            this.processArtifacts(locale);
        }
    }
    
    
    /**
     * Every entry must hold coordinates, dependencyTypeID and fileType as strings; if a key is
     * missing, Gson's get returns null and the getAsString call throws. If the static object is
     * null, only a warning is logged and the fields keep their earlier values.
     */
    public void processArtifacts(String locale) throws Exception {
        JsonObject mavenRepoJO = null;
        
        // Either branch reads the object set through setMavenRepoJO, so the test flag does not
        // change which data is loaded.
        if (!MavenRepoFile.isExecuteJunitTest()) {
            mavenRepoJO = MavenRepoFile.mavenRepoJOForUnitTesting;
        } else {
            mavenRepoJO = MavenRepoFile.mavenRepoJOForUnitTesting;
        }
        
        if (mavenRepoJO != null) {
            this.mavenRepoUrl = mavenRepoJO.get(MavenRepoFile.MAVEN_REPO_URL).getAsString();
            // Fresh sets on each call, so calling again replaces the earlier sets instead of
            // adding to them.
            this.mavenArtifacts = new HashSet<MavenArtifact>();
            this.nonApplicationBinaries = new HashSet<MavenArtifact>();
            JsonArray mavenRepoFilesJA = mavenRepoJO.getAsJsonArray(MavenRepoFile.MAVEN_FILES_ARTIFACTS);
            JsonObject mavenRepoFileJO;
            String coordinates, dependencyType, fileType;
            MavenArtifact fileArtifact;
            for (int i=0; i<mavenRepoFilesJA.size(); i++) {
                mavenRepoFileJO = mavenRepoFilesJA.get(i).getAsJsonObject();
                Logger.debug("---mavenRepoFileJO: " + mavenRepoFileJO);
                coordinates = mavenRepoFileJO.get(MAVEN_FILE_IDS).getAsString();
                dependencyType = mavenRepoFileJO.get(DEPENDENCY_TYPE_ID).getAsString();
                fileType = mavenRepoFileJO.get(MAVEN_FILE_TYPE).getAsString();
                Logger.debug("---coordinates: " + coordinates + "|dependencyType: " + dependencyType + "|fileType:" + fileType);
                if (coordinates != null) {
                    fileArtifact = new MavenArtifact(this.getMavenRepoUrl(), dependencyType, fileType, coordinates);
                    Logger.debug("---fileArtifact" + fileArtifact);
                    if (fileArtifact != null) {
                        Logger.debug("---place file artifact according to type: " + dependencyType);
                        this.mavenArtifacts.add(fileArtifact);
                        
                        // If several entries have type APPLICATION, the last one in array order
                        // becomes applicationBinary, and all of them stay in mavenArtifacts.
                        if (MavenRepoFile.FILE_TYPE_APPLICATION_BINARY.equals(dependencyType)) {
                            this.applicationBinary = fileArtifact;
                        } else {
                            this.nonApplicationBinaries.add(fileArtifact);
                        }
                        
                        fileArtifact.getRepoUrl(locale);
                    } else {
                        Logger.debug("---fileArtifact not been processed");
                    }
                }
                
            }
        } else {
            // Reached when setMavenRepoJO was never called or was given null; the message names
            // the identifying values to help locate the missing document.
            Logger.warn("System can not find the document from database " + MabConstants.EXTERNAL_REPO_DB 
                + " for workspace: " + this.getTenantId() 
                + ", collection: " + this.getTaskName() 
                + ", profile: " + this.getProfileName()
                + ", application: " + this.getAppName());
        }
    }
    
    
    /**
     * Joins the parts in the order task, tenant, profile, application; for example ("t1", "ten",
     * "p", "app") gives "t1_ten_p_app". The parameter order differs from the constructor's, which
     * puts the tenant first.
     */
    public static String genMavenDocId(String taskName, String tenantId, String profileName, String applicationName) {
        return taskName + "_" + tenantId + "_" + profileName + "_" + applicationName;
    }
    
    
    /**
     * Uses the same order and separator as genMavenDocId, so a document built by getMavenInfo
     * yields the same id as its source values; each of the four keys must be present or
     * getAsString throws.
     */
    public static String genMavenDocIdFromDocument(JsonObject document) {
        return document.get(MabConstants.TASK_NAME).getAsString() + "_" 
            + document.get(MabConstants.TENANT_ID).getAsString() + "_"
            + document.get("profileName").getAsString() + "_"
            + document.get(MabConstants.APPLICATION_NAME).getAsString();
    }
    
    
    /**
     * resultJO starts as a new empty object, so the placeholder branch below always runs and the
     * returned document always has placeholder artifacts.
     */
    public JsonObject getMavenInfo(String locale) throws Exception {
        JsonObject resultJO = null;
        
        try {
            resultJO = new JsonObject();
            
            
            //Nothing found: build a document with placeholders from the server.xml dependencies
            if (resultJO == null || resultJO.size() == 0 || "null".equalsIgnoreCase(resultJO.toString())) {
                Logger.info("not able to find document from DB for workspace: " + this.getTenantId() 
                    + ", collection: " + this.getTaskName() 
                    + ", profile: " + this.getProfileName()
                    + ", application:" + this.getAppName() 
                    + "; will return JSON String with placeholders");
            
                // Builds the same shape that verifyArtifacts and saveMavenInfoToDB accept, with
                // the default repository URL for the given locale.
                resultJO = new JsonObject();
                resultJO.addProperty(MabConstants.TENANT_ID, this.getTenantId());
                resultJO.addProperty(MabConstants.TASK_NAME, this.getTaskName());
                resultJO.addProperty("profileName", this.getProfileName());
                resultJO.addProperty(MabConstants.APPLICATION_NAME, this.getAppName());
                resultJO.addProperty(MAVEN_REPO_URL, MavenArtifact.getDefaultRepoUrl(locale));
                
                JsonArray artifactsJA = new JsonArray();
                
                AppSpecficServerXmlHandler serverXmlHandler = new AppSpecficServerXmlHandler(this.getAppName(), this);
                serverXmlHandler.getAppAppSpecficServerXml("string-contents-of -server.xml", locale);
                
                JsonArray dependencies = serverXmlHandler.getDependencyArrayJson();
                Logger.debug("dependencies: " + dependencies);
                
                // Each dependency object must carry an id; it becomes the entry's
                // dependencyTypeID, and the file type and coordinates get placeholder text.
                for (int i=0; i<dependencies.size(); i++) {
                    JsonObject dependency = dependencies.get(i).getAsJsonObject();
                    JsonObject oneArtifactJO = new JsonObject();
                    oneArtifactJO.addProperty(DEPENDENCY_TYPE_ID, dependency.get("id").getAsString());
                    oneArtifactJO.addProperty(MAVEN_FILE_TYPE, "[type placeholder]");
                    oneArtifactJO.addProperty(MAVEN_FILE_IDS, "<groupId>[groupId placeholder]</groupId><artifactId>[artifactId placeholder]</artifactId><version>[version placeholder]</version>");
                
                    artifactsJA.add(oneArtifactJO);
                }
                resultJO.add(MAVEN_FILES_ARTIFACTS, artifactsJA);
                
                Logger.debug("resultJO: " + resultJO);
            }
        } catch (Exception e) {
            // Rethrows without wrapping, so callers see exceptions from the handler or the default
            // URL lookup unchanged.
            throw e;
        }
        
        return resultJO;
    }
    
    
    /**
     * Parses and checks the same string twice. The returned object is the verifyArtifacts result
     * plus databaseDocId, set to "SaveNotNeeded" when every entry passes verifyForDBSaving and to
     * an empty string otherwise. Malformed JSON throws from verifyArtifacts before any check runs.
     */
    public JsonObject saveMavenInfoToDB(String locale, String mavenFilesJsonStr) {
        JsonObject verifyResult = MavenRepoFile.verifyArtifacts(mavenFilesJsonStr, locale);
        boolean verifyForDBSaving = MavenRepoFile.verifyArtifactsForDBSaving(mavenFilesJsonStr, locale);
        String dbDocId = "";
            
        if (verifyForDBSaving) {
            try {
                dbDocId = "SaveNotNeeded";
            } catch (Exception e) {
                Logger.error(e, "Failed saving Maven artifacts information into DB");
            }
        } else {
            Logger.warn("Given Maven JSON is not valid to save into DB: " + mavenFilesJsonStr);
        }
        
        verifyResult.addProperty(MAVEN_INFO_DB_DOC_ID, dbDocId);
        
        
        return verifyResult;
    }
    
    
    /**
     * Builds one result per distinct dependencyTypeID. For example, entries "APPLICATION" and
     * "lib1", where only lib1 fails, give two results, lib1 with valid "false" plus its error, and
     * allValid false. An empty artifacts array gives an empty result array and allValid true.
     */
    public static JsonObject verifyArtifacts(String mavenFilesJsonStr, String locale) {
        JsonObject resultJO = new JsonObject();
        boolean overallVerifyResult = true;
        
        JsonParser parser = new JsonParser();
        JsonObject infoJO = parser.parse(mavenFilesJsonStr).getAsJsonObject();
        
        String repoURL = infoJO.get(MAVEN_REPO_URL).getAsString();
        JsonArray artifactsJA = infoJO.get(MAVEN_FILES_ARTIFACTS).getAsJsonArray();
        
        Map<String, String> fileCoordinatesMap = new HashMap<String, String>();
        Map<String, String> fileTypeMap = new HashMap<String, String>();
        
        JsonObject artifactsJO;
        for (int i=0; i<artifactsJA.size(); i++) {
            artifactsJO = artifactsJA.get(i).getAsJsonObject();
            
            // Entries are keyed by dependencyTypeID, so a later entry with the same ID overwrites
            // an earlier one and only the last is verified.
            fileCoordinatesMap.put(artifactsJO.get(DEPENDENCY_TYPE_ID).getAsString(), artifactsJO.get(MAVEN_FILE_IDS).getAsString());
            fileTypeMap.put(artifactsJO.get(DEPENDENCY_TYPE_ID).getAsString(), artifactsJO.get(MAVEN_FILE_TYPE).getAsString());
        }
        
        //verify format/validation per entry
        JsonArray verifyResultJA = new JsonArray();
        String mavenCoordinates, fileType, dependencyTypeId;
        JsonObject oneArtifactVerifyResultJO;
        MavenArtifact artifact;
        String errorMsg = "";
        
        // HashMap iteration order, so the results need not follow the input order; callers should
        // match them by dependencyTypeID.
        Iterator<String> fileDependencyTypeIte = fileCoordinatesMap.keySet().iterator();
        while (fileDependencyTypeIte.hasNext()) {
            dependencyTypeId = fileDependencyTypeIte.next();
        
            oneArtifactVerifyResultJO = new JsonObject();
            oneArtifactVerifyResultJO.addProperty(DEPENDENCY_TYPE_ID, dependencyTypeId);
            mavenCoordinates = fileCoordinatesMap.get(dependencyTypeId);
            oneArtifactVerifyResultJO.addProperty(MAVEN_FILE_IDS, mavenCoordinates);
            fileType = fileTypeMap.get(dependencyTypeId);
            
            try {
                artifact = new MavenArtifact(repoURL, dependencyTypeId, fileType, mavenCoordinates);
                artifact.verify(locale);
                // valid is stored as the string "true" or "false", while allValid below is a JSON
                // boolean.
                oneArtifactVerifyResultJO.addProperty(MAVEN_CO_ORDINATES_VALID, Boolean.TRUE.toString());
            } catch (Exception le) {
                Logger.info("Verify Maven repo file url error: " + le.getMessage());
                Logger.debug("Error", le);
                oneArtifactVerifyResultJO.addProperty(MAVEN_CO_ORDINATES_VALID, Boolean.FALSE.toString());
                // A null message is stored by Gson as a JSON null under the error key.
                errorMsg = le.getLocalizedMessage();
                oneArtifactVerifyResultJO.addProperty(MAVEN_CO_ORDINATES_VALIDATION_ERROR, errorMsg);
                // One failing entry makes the whole result invalid, but the loop goes on so every
                // entry gets its own result.
                overallVerifyResult = false;
            }
                
            verifyResultJA.add(oneArtifactVerifyResultJO);
        }
        
        resultJO.addProperty(MAVEN_REPO_URL, repoURL);
        resultJO.add(MAVEN_FILES_ARTIFACTS, verifyResultJA);
        resultJO.addProperty(MAVEN_INFO_VALID, Boolean.valueOf(overallVerifyResult));
        return resultJO;
    }
    
    
    /**
     * verify if information is ready for going into database:
     * mavenRepositoryUrl needs to be present;
     * any artifact from mavenArtifacs list needs to be present/populated with information;
     */
    private static boolean verifyArtifactsForDBSaving(String mavenFilesJsonStr, String locale) {
        // Returns true for an empty artifacts array. Unlike verifyArtifacts, it walks the array
        // directly, so entries with the same ID are each checked. Missing keys throw out of the
        // method, because they are read outside the try block.
        JsonObject resultJO = new JsonObject();
        boolean overallVerifyResult = true;
        
        JsonParser parser = new JsonParser();
        JsonObject infoJO = parser.parse(mavenFilesJsonStr).getAsJsonObject();
        
        String repoURL = infoJO.get(MAVEN_REPO_URL).getAsString();
        JsonArray artifactsJA = infoJO.get(MAVEN_FILES_ARTIFACTS).getAsJsonArray();
        
        
        
        JsonObject artifactsJO;
        
        String mavenCoordinates, fileType, dependencyTypeId;
        MavenArtifact artifact;
        
        boolean result = true;
        
        for (int i=0; i<artifactsJA.size(); i++) {
            artifactsJO = artifactsJA.get(i).getAsJsonObject();
            
            
            dependencyTypeId = artifactsJO.get(DEPENDENCY_TYPE_ID).getAsString();
            mavenCoordinates = artifactsJO.get(MAVEN_FILE_IDS).getAsString();
            fileType = artifactsJO.get(MAVEN_FILE_TYPE).getAsString();
            
            try {
                artifact = new MavenArtifact(repoURL, dependencyTypeId, fileType, mavenCoordinates);
                artifact.verifyForDBSaving(locale);
            } catch (Exception e) {
                Logger.warn("Can not save to DB because " + e.getMessage());
                // Keeps looping after a failure, so the reason for each failing entry is logged.
                result = false;
            }
        }
        
        return result;
    }
    
    
    /**
     * Skips the JSON lookup, then sets the default repository URL and a single APPLICATION
     * artifact with a placeholder file type and empty coordinates. That artifact is both
     * applicationBinary and the only member of mavenArtifacts, and nonApplicationBinaries is set
     * to an empty set.
     */
    public static MavenRepoFile getPlaceHolderMavenRepoFile(String tenantId, String taskName, String profileName, String appName, String locale) throws Exception {
        MavenRepoFile placeHolder = null;
        try {
            placeHolder = new MavenRepoFile(tenantId, taskName, profileName, appName, false, locale);
        } catch (Exception e) {
            Logger.info("System ingores the expected error about not be able to find maven file info from external_repo");
        }
        
        placeHolder.setMavenRepoUrl(MavenArtifact.getDefaultRepoUrl(locale));
        
        MavenArtifact binaryArtifact = new MavenArtifact(MavenArtifact.getDefaultRepoUrl(locale), "APPLICATION", "[type placeholder]", "");
        
        Set<MavenArtifact> artifacts = new HashSet<MavenArtifact>();
        artifacts.add(binaryArtifact);
        placeHolder.setApplicationBinary(binaryArtifact);
        
        placeHolder.setMavenArtifacts(artifacts);
        placeHolder.setNonApplicationBinaries(new HashSet<MavenArtifact>());
        
        return placeHolder;
    }
    
    
    /**
     * Returns the live set, not a copy, so changes made by callers show up in this instance.
     */
    public Set<MavenArtifact> getMavenArtifacts() {
        return this.mavenArtifacts;
    }
    
    
    public MavenArtifact getApplicationBinary() {
        return this.applicationBinary;
    }
    
    
    public Set<MavenArtifact> getNonApplicationBinaries() {
        return this.nonApplicationBinaries;
    }
    
    
    public String getTenantId() {
        return tenantId;
    }
    
    
    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
    
    
    public String getTaskName() {
        return taskName;
    }
    
    
    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }
    
    
    public String getProfileName() {
        return profileName;
    }
    
    
    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }
    
    
    public String getAppName() {
        return appName;
    }
    
    public void setAppName(String appName) {
        this.appName = appName;
    }
    
    
    /**
     * Replaces the static object for every instance built afterwards, not just one.
     */
    public static void setMavenRepoJO(JsonObject mavenRepoJO) {
        MavenRepoFile.mavenRepoJOForUnitTesting = mavenRepoJO;
    }
    
    public String getMavenRepoUrl() {
        return mavenRepoUrl;
    }
    
    public void setMavenRepoUrl(String mavenRepoUrl) {
        this.mavenRepoUrl = mavenRepoUrl;
    }
    
    public void setMavenArtifacts(Set<MavenArtifact> mavenArtifacts) {
        this.mavenArtifacts = mavenArtifacts;
    }
    
    public void setApplicationBinary(MavenArtifact applicationBinary) {
        this.applicationBinary = applicationBinary;
    }
    
    public void setNonApplicationBinaries(Set<MavenArtifact> nonApplicationBinaries) {
        this.nonApplicationBinaries = nonApplicationBinaries;
    }
    
    /**
     * Read only at the start of processArtifacts.
     */
    public static void setExecuteJunitTest(boolean executeJunitTest) {
        MavenRepoFile.executeJunitTest = executeJunitTest;
    }
    

    public static boolean isExecuteJunitTest() {
        return executeJunitTest;
    }
}
