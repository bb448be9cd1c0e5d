/*
 * Holds the shared string, number and list values that the rest of the program uses as database
 * names, JSON field keys, report column titles, file names, message keys, and middleware and
 * target identifiers, so that every reader and writer spells them the same way. Nearly every
 * member is a static field read directly. The only methods are four static lookups over two
 * private maps, which a static initializer fills for three migration targets. All static fields
 * and blocks run once, in textual order, when the class is first used, so each map's declaration
 * must stay above the block that fills it. Many constants in different groups hold identical
 * literals, and matching on them is case-sensitive, so editing one constant never changes its
 * twins.
 */
package com.ibm.ta.mab.utils;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static and there is no instance state, so callers use the class name directly
 * and never construct it.
 */
public class MabConstants {
    /**
     * Like many String fields here, this one is not final and can be reassigned at run time, while
     * the final ones cannot. ALL_DATA_OK and DATA_WARNING are the two status strings declared
     * beside this key.
     */
    public static String DATA_CHECK_PROP = "dataCheckResult";
    public static String ALL_DATA_OK = "ALL_DATA_OK";
    public static String DATA_WARNING = "DATA_WARNING";
    /**
     * This value and the next three are dotted message keys, not display text, so renaming one
     * must be mirrored wherever these keys are resolved into readable messages.
     */
    public static String PARTIAL_SUCCESS_TEXT = "ta.liberty.upload.done.with.issue";
    public static String UNEXPECTED_FORMAT_WARNING = "ta.liberty.upload.file.ignored";
    public static String MIGRATION_ARTIFACTS_PARSING_EXCEPTION = "ta.liberty.mig.artifact.parse.error";
    public static String SOURCES_OUTPUT = "ta.liberty.upload.ok";

    // TODO: questionnaire file name?  versioned questionnaire?
    public static String QUESTIONNAIRE_TEMPLATE = "user_preferences_template.json";

    public static String USE_DB = "couchdb";
    public static String UPLOAD_ENDPOINT_JSON_FILE = "uploadEndpoint.json";
    /**
     * A JSON template with three literal angle-bracket tokens inside its string values. Replacing
     * the tokens keeps the JSON well-formed only if the substituted text has no unescaped quote or
     * backslash. For example, putting w1 in place of <WORKSPACE> yields a "workspace" field of
     * "w1".
     */
    public static String UPLOAD_ENDPOINT_JSON_CONTENT = "{ \"workspace\": \"<WORKSPACE>\", \"uploadKey\": \"<UPLOAD_KEY>\", \"uploadEndpoint\": \"<UPLOAD_ENDPOINT>\"}";

    public static String PREF_APP_MV_OFF_PREM = "Off_premise";


    // External DataBase
    public static String QUESTIONNAIRE_DB = "questionnaire";

    public static String EXTERNAL_REPO_DB = "external_repo";

    // CouchDB database names
    public static String ANALYSIS_REPORTS_DB = "analysis_reports";
    public static String INVENTORY_REPORTS_DB = "inventory_reports"; 
    
    /**
     * The field name and the stored value differ: the database actually used is the one named by
     * the literal, so lookups by name in the store must use the value.
     */
    public static String TECHNOLOGY_REPORTS_DB = "evaluation_reports";
    public static String RECOMMENDATIONS_DB = "recommendations_cache";
    /**
     * The v2 suffix is part of the database name itself, so each of these three v2 caches is a
     * database separate from RECOMMENDATIONS_DB and from the others.
     */
    public static String RECOMMENDATIONS_DB_V2 = "recommendations_cache_v2";
    public static String RECOMMENDATIONS_ROLLUP_DB_V2 = "recommendations_rollup_cache_v2";
    public static String RECOMMENDATIONS_ASSESSMENT_UNIT_DB_V2 = "recommendations_assessment_unit_cache_v2";

    public static String STATIC_RECOMMENDATIONS = "static_recommendations";
    public static String MQ_REPORTS = "mq_reports";
    public static String SOURCE_CONFIG_DETAILS_DB = "source_configs";
    public static String XML_CONFIG_DETAILS_DB = "xml_configs";
    public static String PROFILES_DB = "profiles";

    public static String MIGRATION_DEPLOYMENTS_DB = "migration_deployments";

    public static String APP_SPECIFIC_CONFIG_DB = "app_specific_configs";

    public static String ASSESSMENT_UNIT_DB = "assessment_units";
    public static String SETTING_DB = "settings";
    /**
     * WORKSPACE_DB and WORKSPACES share this literal, as do GROUP_DB and GROUPS, COLLECTION_DB and
     * COLLECTIONS, and PROFILES_DB and PROFILES. In each pair one field names a database and the
     * other a JSON key, and editing one does not change the other.
     */
    public static String WORKSPACE_DB = "workspaces";
    public static String GROUP_DB = "groups";
    public static String COLLECTION_DB = "collections";


    public static String PLUGIN_TEMPLATE_DB = "plugin_templates";
    public static String PLUGIN_ASSESS_UNIT_DATA_DB = "plugin_assessment_unit_data";

    // TA business applications
    public static final String BUSINESS_APP_DB = "business_app";
    public static final String BUSINESS_APP_RECOMMENDATIONS_DB = "business_app_recommendations";

    /**
     * CouchDB reserves names that begin with an underscore for its own system databases, which is
     * why these two differ in style from the application database names above.
     */
    public static final String _USERS_DB = "_users"; 
    public static final String _REPLICATOR_DB = "_replicator"; 

	// test databases which should not exist
	public static final String TEST_DB_WRITE_PERMISSION_DB_NOT_EXIST = "TEST_DB_WRITE_PERMISSION_DB_NOT_EXIST";

    // CCD recommendation databases
    public static final String CCD_RECOMMENDATIONS_CACHE_DB = "ccd_recommendations_cache";
    public static final String CCD_RECOMMENDATIONS_ASSESSMENT_UNIT_CACHE_DB = "ccd_recommendations_assessment_unit_cache";	
    public static final String BULK_IMPORT_STATUS_DB = "bulk_import_status";
	
    // other database keys
    public static final String BULK_STATUS = "bulkStatus";

    // JSON fields
    public static final String ID = "id";
    /**
     * These three are CouchDB's reserved document fields. An update must carry the document's
     * current _rev value or the store rejects it as a conflict. A document sent with _deleted set
     * to true is treated as a deletion. ID, without the underscore, is an ordinary field.
     */
    public static final String _ID = "_id";
    public static final String _REVISION = "_rev";
    public static final String _DELETED = "_deleted";
    public static final String TYPE = "type";
    /**
     * NAME and GENERAL_NAME both hold "name", and SOURCE_CONFIG_PRODUCT_INFO_ID holds the same
     * text as ID, so either constant in each pair reads the same JSON field.
     */
    public static final String NAME = "name"; 
    public static final String HOST_NAME = "hostName";
    public static final String DEFAULT_VALUE = "defaultValue";
    public static final String VARIABLE = "variable";
    public static final String SERVER = "server";
    public static final String SERVER_XML = "serverXml";

    /**
     * A prefix, not a complete name: a database name is formed by appending to it. For example,
     * appending x gives "attachment_x".
     */
    public static String ATTACHMENT_DATABASE_NAME_PREFIX = "attachment_";
    
    public static String DESCRIPTIONS = "descriptions";
    public static final String  CREATED = "created";

    
    
    /**
     * APP_NAME, CCD_APP_NAME and APP_NAME_HEADER all hold "appName", so they refer to the same key
     * wherever they meet.
     */
    public static String APP_NAME = "appName";
    /**
     * TASK_NAME and TASK_NAME_CAP_N differ only in the case of one letter. JSON keys and
     * String.equals are case-sensitive, so data written under one spelling is not found under the
     * other.
     */
    public static String TASK_NAME = "taskname";
    public static String TASK_NAME_CAP_N = "taskName";
    public static String COLLECTION = "collection";
    public static String COLLECTION_ID = "collectionId";
    public static String WORKSPACE = "workspace";
    public static String WORKSPACES = "workspaces";
    public static String WORKSPACE_ID = "workspaceId";
    public static String UPLOAD_KEY = "uploadKey";
    public static String TENANT_ID = "tenantId";
    public static String APPLICATION_NAME = "applicationName";
    
    /**
     * These are human-readable column titles with spaces, unlike the camelCase JSON keys around
     * them, and must match the heading text exactly where they are compared.
     */
    public static String APPLICATION_NAME_HEADER = "Application Name";
    public static String JAR_NAME_HEADER = "Jar Name";
    public static String SHARED_LIB_HEADER = "Shared Library";
    public static String NUMBER_APPS_USED_BY_HEADER = "Number Apps Used By";
    public static String APPS_USED_BY_HEADER = "Apps Used By";
    
    
    public static String TARGETS = "targets";
    public static String LOCALE = "locale";
    public static String RECOMMENDATIONS = "recommendations";
    public static String COLLECTION_NAME = "collectionName";
    
    // Analyze
    public static String DEPENDENCIES_PROP = "dependencies";
    public static String EXTERNAL_DEPENDENCIES_TITLE = "External Dependencies";
    public static String DEPENDS_ON_ME_PROP = "dependsOnMe";
    /**
     * The static block below joins these report names into the map values and file suffixes.
     * Changing ANALYZE_LIBERTY_REPORT therefore changes what both TARGET_TO_REPORT_MAP and
     * getExtension return for two targets.
     */
    public static String ANALYZE_LIBERTY_REPORT = "ICp_Liberty";
    public static String ANALYZE_WAS_LIBERTY_REPORT = "WebSphereLiberty";
    public static String ANALYZE_WAS_REPORT = "WASaaS";
    public static String JSON_FILE = "json";
    /**
     * Holds the same literal as TYPE, so both constants address one JSON field.
     */
    public static String JSON_HTML_TYPE = "type";
    public static String RESPONSE_MSG = "ta.liberty.response";
    public static String RESPONSE_MSG_PROP = "responseMsg";
    /**
     * A path with no scheme or host, starting with a slash, so it only becomes a full address once
     * it is appended to a base URL.
     */
    public static String DC_ENDPOINT_URI = "/landsw/upload";

    /**
     * ENVIROMENT_JSON_FILE equals ENVIROMENT_FILE_NAME plus ".json", but each is written as a
     * separate literal, so renaming one needs the other renamed too.
     */
    public static final String RECOMMENDATIONS_JSON_FILE = "recommendations.json";
    public static final String ENVIROMENT_JSON_FILE = "environment.json";
    public static final String ENVIROMENT_FILE_NAME = "environment";
    /**
     * Begins with a dot, so it is a suffix joined after a base name, not a file name by itself.
     */
    public static final String ASSESSMENT_UNIT_JSON_FILE = ".assessmentUnit.json";

    // iAnalytics
    public static String JUST_TRY_AGAIN = "Just-Try-Again";

    public static final String COMPLEX = "complex";
    public static final String MODERATE = "moderate";
    public static final String SIMPLE = "simple";
    /**
     * Arrays.asList gives a fixed-size list in the order complex, moderate, simple. set works on
     * it, but add and remove throw UnsupportedOperationException.
     */
    public static final List<String> COMPLEXITIES = Arrays.asList(COMPLEX, MODERATE, SIMPLE);
    /**
     * Holds the same literal as SCORE, declared later in the cost-capping group.
     */
    public static final String COMPLEXITY_SCORE = "score";    
    public static final String COMPLEXITY_RULE = "complexityRule";
    /**
     * These severity strings are lower case, while INFORMATION, WARNING and SEVERE further down
     * take enum constant names such as "Information". Because String.equals is case-sensitive, the
     * two groups never compare equal.
     */
    public static final String SEVERITY_SEVERE = "severe";
    public static final String SEVERITY_WARNING = "warning";
    public static final String SEVERITY_INFORMATION = "information";
    public static final String SUGGESTED = "suggested";
    public static final String POTENTIAL = "potential";
    public static final String CRITICAL = "critical";
    // we combine the recommendations
    public static String RULE_COMPLEXITY = "ruleComplexity"; 
    public static String RULE_NAME = "ruleName";
    public static String RULE_IGNORE = "ruleIgnore";
    public static String RULE_DESCRIPTION = "ruleDescription";
    public static String RULE_SOLUTIONS = "ruleSolutions";
    

    // static recommendations
    public static final String RULE_ID = "ruleId";
    /**
     * RULE_CATEGORY and RULE_SEVERITY hold the same literals as CATEGORY and SEVERITY further
     * down, so either constant reads the same field.
     */
    public static final String RULE_CATEGORY = "category";
    public static final String RULE_SEVERITY = "severity";
    // need to map severity to a unique id
    public static final String RULE_SEVERITY_ID = "severityId";
    public static final String RULE_RESULTS = "results";
    public static final String RULE_RESULTS_DETAILS = "details";
    public static final String MATCH = "match";
    public static final String REFERENCE = "reference";
    public static final String LINE_NUMBER = "lineNumber";
    public static final String RULE_INSTANCE_COST = "instanceCost";
    public static final String RULE_DEV_COST = "devCost";
    
    // user defined rule complexity
    public static final String RULE_USER_DEFINED = "userDefined_";
    
    // header for http authentication
    public static final String TA_ACCESS_COOKIE = "ta-access-token-cookie";
    /**
     * TA_ACCESS_COOKIE names a cookie, while this and API_KEY_HEADER name HTTP headers. Header
     * names compare case-insensitively under HTTP, but cookie names are matched exactly.
     */
    public static final String AUTHORIZATION = "Authorization";
    public static final String API_KEY_HEADER = "apikey";
    
    
    public static final String DATA_COLLECTOR_FILE_NAME = "transformationadvisor";

    /**
     * Both Helm constants are suffixes that begin with a hyphen and are appended to a base name.
     * For example, app followed by HELM_PACKAGE_TAR gives "app-v1.0.0.tar".
     */
    public static final  String HELM_PACKAGE_ZIP = "-v1.0.0.tgz";
    public static final String HELM_PACKAGE_TAR = "-v1.0.0.tar";
    public static final String MIGRATION_BUNDLE_ZIP = "_migrationBundle.zip";
    public static final String REPORT_BUNDLE_ZIP = "report.zip";
    
    public static final int UPLOAD_KEY_SIZE = 32;
    
    public static final String NONADMIN_USER_ROLE = "tauser";

    public static final String MQ_TYPE = "MQ_TYPE";
    
    public static final String JAVA_TYPE = "JAVA_TYPE";

    public static final String SDK_05_TYPE = "SDK_05_TYPE";

    public static final String SDK_TYPE = "SDK_TYPE";

    // Profile Names
    public static final String PROFILE_NAMES = "profileNames";

    // Profile Name
    public static final String PROFILE_NAME = "profileName";

    // Profiles
    public static final String PROFILES = "profiles";

    // Profile Type
    public static final String PROFILE_TYPE = "profileType";
    
    public static final String PROFILE_DETAILS = "profileDetails";

    public static final String PROFILE_INFO = "profileInfo";
    /**
     * Includes the trailing colon, so a search for it matches the labelled text, not just the bare
     * word.
     */
    public static final String PROFILE_INFO_VERSION_STR = "Version:";

    public static final String PROFILE_SOURCE_NAME = "sourceName";
    public static final String PROFILE_VERSION_MISSING = "version missing";

    public static final String SHARED_LIBRARY = "sharedLibrary";

    /**
     * A prefix that ends with a hyphen; a full name is this text followed by a further part.
     */
    public static final String SHARED_LIBRARY_PREFIX = "SharedLibrary-";

    // Shared Library Name
    public static final String SHARED_LIBRARY_NAME = "sharedLibraryName";

    // Domain of the assessment unit
    public static final String WORKLOAD_TYPE = "workloadType";

    // Domain of the collection unit
    public static final String DOMAIN = "domain";

    // Host of the collection unit
    public static final String HOST = "host";

    // The other collection unit definition fields are the same as the profile
    public static final String MIDDLEWARE = "middleware";
    public static final String MIDDLEWARE_ID = "middlewareId";
    public static final String MIDDLEWARE_DESCRIPTOR = "middlewareDescriptor";
    public static final String DC_VERSION = "dcVersion";

    public static final String ARCHIVE = "archive";
    public static final String ARCHIVE_NAME = "archiveName";
    public static final String ARCHIVE_TYPE = "archiveType";
    public static final String STATIC_RECOMMENDATION_ARCHIVE_INFO = "archiveInfo";

    public static final String ASSESSMENT_UNITS = "assessmentUnits";
    public static final String ASSESSMENT_UNIT_NAMES = "assessUnitNames";
    public static final String APPLICATIONS = "applications";

    public static final String SERVER_TYPE = "serverType";

    public static final String PLUGIN_DESCRIPTION = "pluginDescription";
    public static final String COLLECTION_UNIT_NAME = "collectionUnitName";
    public static final String COLLECTION_UNIT_TYPE = "collectionUnitType";
    public static final String COLLECTION_UNIT_TYPE_LABEL = "collectionUnitTypeLabel";
    public static final String ASSESSMENT_NAME = "assessmentName";
    public static final String MIDDLEWARE_LABEL = "middlewareLabel";
    public static final String ASSESSMENT_TYPE = "assessmentType";
    
    public static final String ASSESSMENT_UNIT_SINGLE_LABEL = "assessmentUnitSingleLabel";
    public static final String ASSESSMENT_UNIT_MULTIPLE_LABEL = "assessmentUnitMultipleLabel";

    
    public static final String TEMPLATE_DIR_NAME = "templates";
    public static final String TEMPLATE_FILE_NAME = "templateFileName";
    public static final String TEMPLATE_FILE_SOURCE = "source";
    public static final String TARGET_NAME = "target";
    public static final String TARGETS_FILE_NAME = "targets.json";
    public static final String MIGRATION_BUNDLE_DIR_NAME = "migrationBundle";
    public static final String CONTAINS_TEMPLATE_FILES = "containsTemplateFiles";
    public static final String JAVA_APP_SERVER_MIDDLEWARE = "javaAppServerMiddleware";
    
    /**
     * Anonymous HashMap subclass filled by an instance initializer. Its keys are the lower-case
     * middleware keys also declared below as MIDDLEWARE_*_KEY. The four Java server keys all map
     * to one shared message key, so they get the same label. Any key that is not listed, including
     * the ALT1 spellings, returns null from get.
     */
    public static Map<String, String> ASSESSMENT_UNIT_SINGLE_LABEL_MAP = new HashMap<String, String>() {{
        put("was", "ta.liberty.data.assessmentunitlabel.java.single"); 
        put("jboss", "ta.liberty.data.assessmentunitlabel.java.single"); 
        put("weblogic", "ta.liberty.data.assessmentunitlabel.java.single"); 
        put("tomcat", "ta.liberty.data.assessmentunitlabel.java.single"); 
 
        put("ace", "ta.liberty.data.assessmentunitlabel.ace.single"); 
        put("iis", "ta.liberty.data.assessmentunitlabel.iis.single");         
        put("cics", "ta.liberty.data.assessmentunitlabel.cics.single");         
        put("mq", "ta.liberty.data.assessmentunitlabel.mq.single"); 
        put("unknown", "ta.liberty.data.assessmentunitlabel.unknown.single"); 
    }};

    /**
     * Same nine keys as ASSESSMENT_UNIT_SINGLE_LABEL_MAP, each mapped to the ".multiple" form of
     * the same message key. A middleware key added to one map must be added to the other, or a
     * lookup in one of them returns null.
     */
    public static Map<String, String> ASSESSMENT_UNIT_MULTIPLE_LABEL_MAP = new HashMap<String, String>() {{
        put("was", "ta.liberty.data.assessmentunitlabel.java.multiple"); 
        put("jboss", "ta.liberty.data.assessmentunitlabel.java.multiple"); 
        put("weblogic", "ta.liberty.data.assessmentunitlabel.java.multiple"); 
        put("tomcat", "ta.liberty.data.assessmentunitlabel.java.multiple"); 
        
        put("ace", "ta.liberty.data.assessmentunitlabel.ace.multiple"); 
        put("iis", "ta.liberty.data.assessmentunitlabel.iis.multiple");         
        put("cics", "ta.liberty.data.assessmentunitlabel.cics.multiple");         
        put("mq", "ta.liberty.data.assessmentunitlabel.mq.multiple"); 
        put("unknown", "ta.liberty.data.assessmentunitlabel.unknown.multiple"); 
    }};    
    
    /**
     * Unlike the two label maps above, each of the nine keys here has its own message key,
     * including the four Java servers. The keys must keep the exact lower-case spelling of the
     * MIDDLEWARE_*_KEY constants for get to find them.
     */
    public static Map<String, String> COLLECTION_UNIT_TYPE_LABEL_MAP = new HashMap<String, String>() {{
        put("was", "ta.liberty.data.collectionunittypelabel.was"); 
        put("jboss", "ta.liberty.data.collectionunittypelabel.jboss"); 
        put("weblogic", "ta.liberty.data.collectionunittypelabel.weblogic"); 
        put("tomcat", "ta.liberty.data.collectionunittypelabel.tomcat"); 
 
        put("mq", "ta.liberty.data.collectionunittypelabel.mq"); 
        put("ace", "ta.liberty.data.collectionunittypelabel.ace"); 
        put("cics", "ta.liberty.data.collectionunittypelabel.cics"); 
        put("iis", "ta.liberty.data.collectionunittypelabel.iis"); 
        put("unknown", "ta.liberty.data.collectionunittypelabel.unknown");         
    }};

    // NOTE: These are keys from the "Source" field in reports.  
    public static final String MIDDLEWARE_WAS_KEY = "was";
    public static final String MIDDLEWARE_WAS_ALT1_KEY = "websphere";
    public static final String MIDDLEWARE_JBOSS_KEY = "jboss";
    public static final String MIDDLEWARE_WEBLOGIC_KEY = "weblogic";
    public static final String MIDDLEWARE_TOMCAT_KEY = "tomcat";
    public static final String MIDDLEWARE_MQ_KEY = "mq";
    public static final String MIDDLEWARE_MQ_ALT1_KEY = "messaging";
    public static final String MIDDLEWARE_ACE_KEY = "ace";
    public static final String MIDDLEWARE_ACE_ALT1_KEY = "app connect enterprise";
    public static final String MIDDLEWARE_IIS_KEY = "iis";
    public static final String MIDDLEWARE_CICS_KEY = "cics";
    public static final String MIDDLEWARE_UNKNOWN_KEY = "unknown";

    public static final String MIDDLEWARE_NAME = "middlewareName";
    public static final String MIDDLEWARE_VERSION = "middlewareVersion";
    public static final String PLUGIN_VERSION = "pluginVersion";

    // Imported Report Source Names
    public static final String TWAS_SOURCE_NAME = "IBM WebSphere Server";
    /**
     * MQ_DOMAIN_KEY_1 is upper case, while SERVER_MQ and MIDDLEWARE_MQ_KEY are lower case, so
     * equals tells them apart. MQ_DOMAIN_KEY_2 holds the same literal as MIDDLEWARE_MQ_ALT1_KEY.
     */
    public static final String MQ_DOMAIN_KEY_1 = "MQ";
    public static final String MQ_DOMAIN_KEY_2 = "messaging";
    public static final String MQ_SOURCE_NAME = "IBM MQ";
    public static final String JBOSS_SOURCE_NAME = "RedHat JBoss";
    public static final String WEBLOGIC_SOURCE_NAME = "Oracle WebLogic";
    public static final String TOMCAT_SOURCE_NAME = "Apache Tomcat";
    public static final String WAS_SOURCE_NAME = "IBM WebSphere Application Server";    
    public static final String IIB_SOURCE_NAME = "App Connect Enterprise";

    public static final String IIS_SOURCE_NAME = "IIS";
    public static final String MS_IIS_SOURCE_NAME = "Microsoft IIS";
    
    // Collection Unit Type
    public static final String PROFILE_JAVA_TYPE = "Java App Server";

    // Localized report json string keys
    public static final String SERVER_MQ = "mq";

    // Version 1 Recommendation definition
    public static final String RECOMMENDATION_V1_SOURCE = "source";
    public static final String RECOMMENDATION_TOTAL_COUNT = "totalCount";

    // Collection Definition
    public static final String DOMAIN_JAVA_APP_SERVER = "javaAppServer";
    public static final String DOMAIN_JAVA = "java";

    public static final String COLLECTION_TYPE_INSTALLATION = "installation"; // Corresponds to "mq"
    public static final String COLLECTION_TYPE_PROFILE = "profile";  // Corresponds to javaAppServer, domain = websphere or websphereDmgr
    /**
     * The only collection type written with a leading capital, so matching it requires that exact
     * case.
     */
    public static final String COLLECTION_TYPE_NODE = "Node";
    public static final String COLLECTION_TYPE_INSTANCE = "instance";
    public static final String COLLECTION_TYPE_SERVER_PROIFLE = "server_profile";
    public static final String COLLECTION_TYPE_DOMAIN = "domain";
    /**
     * MIDDLEWARE_WAS holds the same literal as MIDDLEWARE_WAS_KEY, and MIDDLEWARE_WAS2 the same as
     * WAS_SOURCE_NAME.
     */
    public static final String MIDDLEWARE_WAS = "was";
    public static final String MIDDLEWARE_WAS2 = "IBM WebSphere Application Server";
    public static final String MIDDLEWARE_WAS_ND = "IBM WebSphere Application Server Network Deployment";
    
    public static final String RUNTIME_ASP_NET = "ASP.NET Core Runtime";
    
    // Target Definitions
    public static final String TARGET_ID_OPENLIBERTY = "openLiberty";
    public static final String TARGET_ID_WASLIBERTY = "websphereLiberty";
    public static final String TARGET_ID_TWAS = "websphereTraditional";
    public static final String TARGET_ID_ASP_NET = "dotNETCore";

    // Add target ids for other traditional products
    public static final String TARGET_ID_ACE = "ACE";  
    public static final String TARGET_ID_CICS = "CICS";
    public static final String TARGET_ID_MQ = "containerizedMQ";
    public static final String TARGET_LABEL = "targetLabel";

    // Language level targeting support
    public static final String TARGET_JAVA_OP = "--targetJava";
    public static final String TARGET_JAVA_IBM8 = "ibm8";
    public static final String TARGET_JAVA_ORACLE8 = "oracle8";
    public static final String TARGET_JAVA_11 = "java11";
    public static final String TARGET_JAVA_17 = "java17";

    // Recommendation V1 id/label definition
    // Map between the target id and product label to the report structure
    public static final Map<String,String> TARGET_TO_REPORT_MAP = new HashMap<String,String>();

    // Recommendation V2 object definition
    public static final String TARGET_ID = "target";
    public static final String TARGET_RUNTIME = "runtime";
    public static final String TARGET_DIMENSIONS = "dimensions";
    
    // Recommendation summary object definition
    public static final String TARGET_SUMMARY = "summary";

    // Source Config section
    public static final String SOURCE_CONFIG_ARCHIVE = "archive";
    public static final String SOURCE_CONFIG_VERSION = "version";
    public static final String SOURCE_CONFIG_PRODUCT_INFO = "productInf";
    public static final String SOURCE_CONFIG_PRODUCT_INFO_ID = "id";
    
    // General Name
    public static final String GENERAL_NAME = "name";

    // Reports Structure JSON Definition
    public static final String REPORT_STRUCTURE_FILE_DATA_PROCESS_TYPE = "dataProcessType";  // assessment unit json
                                                                                          // document
    public static final String REPORT_STRUCTURE_FILE_POSITION_IN_ZIP = "filePosition";

    // Data Process Types
    public static final String REPORT_STRUCTURE_ASSESSMENT_UNIT = "assessment unit";
    public static final String REPORT_STRUCTURE_ASSESSMENT_UNIT_OPTIONAL = "assessment unit optional";

    public static final String ASSESSMENT_UNIT_NAME = "assessmentUnitName";
    public static final String ASSESSMENT_UNIT_SHORT_NAME = "assessmentUnitShortName";
    public static final String ASSESSMENT_UNIT_ID = "assessmentUnitId";
    /**
     * Upper case, unlike MIDDLEWARE_UNKNOWN_KEY, so the two never compare equal.
     */
    public static final String ASSESSMENT_UNIT_UNKNOWN = "UNKNOWN";

    public static final String REPORT_STRUCTURE_TEMPLATE_FILE = "templateFile"; // template document
    public static final String REPORT_STRUCTURE_FILE_NAME = "fileName";

    public static final String REPORT_STRUCTURE_OPTIONAL_FILE = "optionalFile";
    public static final String REPORT_STRUCTURE_TOP_LEVEL_OPTIONAL = "top level optional";

    // Report Specific JSON attributes
    public static final String MQ_QUEUE_MANAGER = "queueManager";
    public static final String MQ_JMS_ACTIVATION_SPEC = "jmsActivationSpec";

    /**
     * Fixed-size list of six keys. It contains both entries of ASSESSMENT_UNIT_REQUIRED_KEYS, with
     * HOST, DOMAIN, MIDDLEWARE and DC_VERSION placed ahead of them.
     */
    public static final List<String> ASSESSMENT_UNIT_REQUIRED_KEYS_1_10_0 = Arrays.asList(
        HOST,
        DOMAIN,
        MIDDLEWARE,
        DC_VERSION,
        ARCHIVE_TYPE,
        ARCHIVE_NAME
    );

    /**
     * The shorter required-key list holds only the two archive keys, so checking against it
     * accepts documents that the six-key list would reject.
     */
    public static final List<String> ASSESSMENT_UNIT_REQUIRED_KEYS = Arrays.asList(
        ARCHIVE_TYPE,
        ARCHIVE_NAME
    );
    
    public static final String ASSESSMENT_UNITS_DATABASE_DOCUMENT = "assessment unit database document";
    public static final String PROCESSED_ASSESSMENT_UNIT_LIST = "PROCESSED_ASSESSMENT_UNIT_LIST";
    public static final String UNABLE_PROCESSED_ASSESSMENT_UNIT_LIST = "UNABLE_PROCESSED_ASSESSMENT_UNIT_LIST";
    
    public static final String COLLECTIONS = "collections"; 
    
    // DependencyManager views
    public static final String RELATIONSHIPS_DESIGN_DOCUMENT_NAME = "relationships";
    public static final String SHOW_DEPENDENCIES_VIEW_NAME = "showDependencies";
    public static final String SHOW_DEPENDS_ON_ME_VIEW_NAME = "showDependsOnMe";
    public static final String SHOW_DEPENDS_ON_ME_BY_WORKSPACE_VIEW_NAME = "showDependsOnMeByWorkspace";
    public static final String SHOW_DEPENDS_ON_BY_WORKSPACE_VIEW_NAME = "showDependsOnByWorkspace";
    public static final String SHOW_DEPENDENCIES_BY_TYPE_VIEW_NAME = "showDependenciesByType";
    public static final String SHOW_DEPENDENCIES_BY_HOST_VIEW_NAME = "showDependenciesByHost";
    
    // other useful views
    public static final String BY_WORKSPACE_VIEW_NAME = "byWorkspace";
    
    // utils design doc
    public static final String UTILS_DESIGN_DOCUMENT_NAME = "utils";
    public static final String GET_BULK_TO_BE_DELETED = "getBulkToBeDeleted";

    // Dependency properties
    public static final String DEPENDS_ON_PROPERTY = "dependsOn";
    public static final String DEPENDS_ON_STATIC = "static";
    public static final String DEPENDS_ON_CREATOR = "creator";
    public static final String DEPENDS_ON_AUTOMATIC = "automatic";

    // Global settings
    public static final String TA_VERSION = "taVersion";
    public static final String DB_VERSION = "dbVersion";
    /**
     * A document _id, not a field key, so it identifies one settings document by its id.
     */
    public static final String GLOBAL_SETTING_DOCUMENT_ID = "global";

    // Attachment archive types
    public static final String WAR_ARCHIVE_TYPE = "application/x-tika-java-web-archive";
    public static final String JAVA_ARCHIVE_TYPE = "application/java-archive";
    public static final String WAR_ENTERPRISE_ARCHIVE_TYPE = "application/x-tika-java-enterprise-archive";
    public static final String ZIP_ARCHIVE_TYPE = "application/zip";
    /**
     * Extensions are lower case and have no leading dot. List.contains uses equals, so a file
     * extension must be stripped of its dot and lower-cased before the check matches.
     */
    public static final List<String> ATTACHMENT_EXTENSION_ACCEPTED_LIST = Arrays.asList("war", "ear", "jar");

    public static final String COMPONENTS_KEY = "components";
    public static final String DEPLOYMENT_TARGET_KEY = "deploymentTarget";

    /**
     * Nested enums are implicitly static. Its four constants are declared in this order, which is
     * the order values() and ordinal() follow.
     */
    public static enum DependencyInfoTypes {
    	NONE, DEPENDS_ON, DEPENDS_ON_ME, ALL
    }

    /**
     * Returns the key set of targetToReport itself, not a copy, so it lists the three ids
     * registered in the static block. Its iteration order follows HashMap hashing, not insertion
     * order.
     */
    public final static Set<String> getPossibleTargets() {
        return targetToReport.keySet();
    }

    /**
     * Returns the file suffix registered for the target id, or null for an id that is not
     * registered, including a null argument. For example, TARGET_ID_TWAS gives "." +
     * ANALYZE_WAS_REPORT + ".analyze.json".
     */
    public final static String getExtension(String target) {
        return targetToReport.get(target);
    }

    /**
     * Returns a boxed Long, which is null for an unregistered target. A caller that unboxes the
     * result into a long would throw NullPointerException on such an id.
     */
    public final static Long getTargetId(String target) {
        return targetToId.get(target);
    }
    /**
     * Uses the BiMap's inverse view, so a numeric id maps back to its target in one lookup. For
     * example, 1L gives TARGET_ID_WASLIBERTY, and 5L gives null.
     */
    public final static String getTarget(Long targetId) {
        return targetToId.inverse().get(targetId);
    }

    /**
     * Keyed by target id. Values are the file suffixes returned by getExtension; each starts with
     * a dot and ends with ".analyze.json".
     */
    private static final Map<String, String> targetToReport = new HashMap<>();
    /**
     * Guava's BiMap keeps keys and values unique in both directions. Putting a second target with
     * an id already in use throws IllegalArgumentException, which would make this class fail to
     * initialize.
     */
    private static final BiMap<String, Long> targetToId = HashBiMap.create();

    static {
        // Fills all three target maps for the same three ids, so a new target has to be added to
        // each map here for the lookup methods to agree. This block must stay below the
        // declarations of targetToReport and targetToId, because Java rejects a use of a static
        // field by its simple name before that field is declared.
        TARGET_TO_REPORT_MAP.put(TARGET_ID_OPENLIBERTY, ANALYZE_LIBERTY_REPORT);
        TARGET_TO_REPORT_MAP.put(TARGET_ID_WASLIBERTY, ANALYZE_LIBERTY_REPORT + "." + ANALYZE_WAS_LIBERTY_REPORT);
        TARGET_TO_REPORT_MAP.put(TARGET_ID_TWAS, ANALYZE_WAS_REPORT);

        targetToReport.put(TARGET_ID_OPENLIBERTY, "." + ANALYZE_LIBERTY_REPORT + ".analyze.json");
        targetToReport.put(TARGET_ID_WASLIBERTY, "." + ANALYZE_LIBERTY_REPORT + "." + ANALYZE_WAS_LIBERTY_REPORT
                + ".analyze.json");
        targetToReport.put(TARGET_ID_TWAS, "." + ANALYZE_WAS_REPORT + ".analyze.json");

        // The numeric ids 0, 1 and 2 must stay unique because getTarget inverts this map.
        targetToId.put(TARGET_ID_OPENLIBERTY, 0L);
        targetToId.put(TARGET_ID_WASLIBERTY, 1L);
        targetToId.put(TARGET_ID_TWAS, 2L);
    }

    // Dependancy Naming, Also in Collection
    public static final String REPORT_APPLICATIONS = "applications";

    // Report Names
    public static final String REPORT_COMMON_CODE = "commonCode";
    public static final String REPORT_ISSUES = "issues";
    public static final String REPORT_ISSUES_CONSOLIDATED = "consolidated";
    public static final String REPORT_ISSUES_CALC = "calculations";
    public static final String REPORT_CALCULATIONS_README = "calculationsREADME.md";
    public static final String REPORT_All_RULE_HELP = "AllRuleHelp.html";
    public static final String REPORT_GUIDANCE = "guidance";

    // report headers
    public static final String HEADER_RULE_ID = "Rule Id";
    public static final String HEADER_RULE_NAME = "Rule Name";
    public static final String HEADER_COMPLEXITY = "Complexity";
    public static final String HEADER_RULE_HELP = "Rule Help";
    public static final String HEADER_NUM_APPS = "Number of Applications";
    public static final String HEADER_LIST_APPS = "List of Application Ids";
    public static final String HEADER_MULTIPLIER = "Multiplier";
    public static final String HEADER_BASE_COST = "Base Cost";
    public static final String HEADER_USE_BASE_COST = "Use Base Cost";
    public static final String HEADER_OCCURRENCES_COST = "Occurrences Cost";
    public static final String HEADER_TOTAL_OCCURRENCES = "Total Occurrences";
    public static final String HEADER_TOTAL_ENTITY_BEANS = "Total Enterprise Entity Beans";
    public static final String HEADER_WORKSPACE_COST = "Workspace Cost";
    public static final String HEADER_CAPPING_TYPE = "Capping Type";
    public static final String HEADER_CAPPED_COST = "Capped Cost";    
    public static final String TRANS_CALC_UNKNOWN_RULE_ID = "Stale Rule Id";

    // Common Code
    // WebLogic (should be applicable to other technologies)
    public static final String COMMON_CODE = "commonCode";
    public static final String CCD_APP_NAME = "appName";
    public static final String JAR_NAME = "jarName";
    public static final String DISPLAY_NAME = "displayName";
    public static final String USED_BY = "usedBy";
    public static final String SL_NAME = "slName";
    public static final String USES = "uses";
    public static final String COLLECTION_IDS = "collectionIds";
    public static final String WORKLOAD_TYPES = "workloadTypes";
    public static final String DOMAINS = "domains";
    public static final String CCD_TARGET_ID = "targetId";
    public static final String SHARED_LIBRARIES = "sharedLibraries";
    public static final String PACKAGED_LIBRARY = "packagedLibrary";
    public static final String APPS = "apps";
    public static final String SL_NAMES = "slNames";
    public static final String SL_HOSTS = "slHosts";
    public static final String SL_ARCHIVE_NAMES = "slArchiveNames";
    /**
     * These three are label strings stored under CAP_TYPE. The numeric limits are the separate
     * doubles CAP and EEJB_CAP declared further down.
     */
    public static final String CAP_STR = "CAP";
    public static final String NO_CAP_STR = "NO_CAP";
    public static final String EEJB_CAP_STR = "EEJB_CAP";
    public static final String CAP_TYPE = "capType"; // defines the capping mechanism applied to this issue
    public static final String OCCURRENCES = "occurrences";
    public static final String COST_STR = "costStr";
    public static final String WCOST = "wcost";
    public static final String TOTAL_OCCURRENCES = "totalOccurrences";
    public static final String TOTAL_ENTERPRISE_ENTITY_BEANS = "totalEnterpriseEntityBeans";
    public static final String TOTAL_CMP_ENTITY_BEANS = "totalCmpEntityBeans";
    public static final String TOTAL_BMP_ENTITY_BEANS = "totalBmpEntityBeans";
    public static final String OCCURRENCES_LIST = "occurrencesList";
    public static final String JAR_LIST = "jarList";
    public static final String JAR_DISPLAY_NAME_LIST = "jarDisplayNameList";
    public static final String ACTION_TAKEN = "actionTaken";
    public static final String ACTION_TAKEN_WEBLOGIC = "actionTakenWebLogic";
    public static final String ADDITIONAL_INFO = "additionalInformation";
    public static final String ADDITIONAL_INFO_WEBLOGIC = "additionalInformationWebLogic";
    public static final int MAX_OCCURRENCES = 30;
    public static final String NUM_OCCURRENCES = "numOccurrences";
    public static final String CLASS_PATH_ENTRIES = "classPathEntries";
    public static final String CELL_NAME = "cellName";

    public static final String REC_GEN_STAGE_CALC_RECS = "calcRecs";
    public static final String REC_GEN_STAGE_CACHE_RECS = "cacheRecs";
    
    public static final String IS_VIRTUAL = "isVirtual";
    
    // transformation result
    public static final String COMPLEXITY_RULES = "complexityRules";
    public static final String ISSUE_CATEGORIES = "issueCategories";
    public static final String OCCURRENCE_FIELDS = "occurrenceFields";
    public static final String DATABASE = "database";
    
    public static final String CCD_TARGET_COMMON_CODE_COST = "commonCodeCost";
    public static final String CCD_TARGET_UNIQUE_CODE_COST = "uniqueCodeCost";
    public static final String CCD_TARGET_TOTAL_COST = "totalCost";

    
    // binaries, TODO: perhaps for do more Scanning B-Lite, maybe B-Scanner
    public static final String ARCHIVE_INVENTORY = "archiveInventory";
    public static final String CONTAINED_ARCHIVE_INVENTORY = "containedArchiveInventory";

    public static final String SHARED_LIBRARY_DETAILS = "sharedLibraryDetails";
    
    /**
     * These are the metadata folder and file that macOS adds when it builds archives, so code can
     * recognize and tell apart such entries by name.
     */
    public static final String MACOSX = "__MACOSX";
    public static final String DS_STORE = ".DS_Store";

    /**
     * Anonymous ArrayList subclass holding one element, so the list is resizable and a single
     * instance is shared by every reader. Its literal equals TARGET_ID_WASLIBERTY but is written
     * separately.
     */
    public static final ArrayList<String> JAVA_DEFAULT_MIGRATION_TARGETS = new ArrayList<String>() {{
        add("websphereLiberty");
    }};
    
    public static final String APPLICATION = "Application";
    public static final String COMPLEXITY_HEADER = "Complexity";
    public static final String ISSUES_HEADER = "Issues";
    public static final String EST_DEV_COST = "Est.devCost";

    public static final String TECHNOLOGY_TYPE = "Technology Type";
    
    public static final String WORKSPACE_HEADER = "Workspace";
    public static final String COLLECTION_HEADER = "Collection";
    
    public static final String PROFILE = "Profile";

    public static final String WORKSPACE_ID_HEADER = "WorkspaceId";
    public static final String COLLECTION_ID_HEADER = "CollectionId";
    public static final String ASSESSMENT_UNIT_ID_HEADER = "AssessmentUnitId";

    public static final String COMMON_JAR = "Common Jars";
    public static final String COMMON_JAR_COMPLEXITY = "Common Jar Complexity";
    public static final String USES_EEJB = "EEJB";
    public static final String USES_SCA = "SCA";
    public static final String APP_ID = "appId";
    /**
     * UNKNOWN_HOST is a marker string, while LOCAL_HOST and LOCAL_HOST_IP are the loopback name
     * and its IPv4 address.
     */
    public static final String UNKNOWN_HOST = "UNKNOWN_HOST";
    public static final String LOCAL_HOST = "localhost";
    public static final String LOCAL_HOST_IP = "127.0.0.1";
    
    public static final int OVERHEAD_PREF_DEFAULT = 5;
    /**
     * The int literal 1 widens to 1.0f here.
     */
    public static final float DEV_EFFORT_PREF_DEFAULT = 1;


    // Network Deployment Cluster
    public static final String CLUSTER_ARCHIVE_INVENTORY = "archiveInventory";
    public static final String CLUSTER_OPERATIONAL_CONSIDERATION = "operationalConsiderations";
    public static final String CLUSTER_DEPLOYMENT_TARGETS = "deploymentTargets";
    public static final String CLUSTER_CLUSTERS = "clusters";

    // Assessment Groups 
    public static final String GROUP_ID = "groupId";
    public static final String GROUPS = "groups";
    public static final String GROUP_RECS_CACHE_DB = "group_recommendations_cache";
    public static final String WORKLOADS = "workloads";

    // Assessment Group Types
    public static final String GROUP_TYPE_USER = "USER";
    public static final String USER_GROUP_DESC = "Description for user created group";
    public static final String GROUP_TYPE_CLUSTER = "CLUSTER";
    /**
     * Ends with ": " so that a cluster id can be appended. For example, appending c1 gives
     * "...with ID: c1".
     */
    public static final String CLUSTER_GROUP_DESC = "Description for WebSphere cluster with ID: ";

    // Cluster info and deployed apps
    public static final String CLUSTER_INFO = "clusterInfo";
    public static final String CLUSTER_NAME = "clusterName";
    public static final String CLUSTER_ID = "clusterId";
    public static final String DEPLOYED_APPS = "deployedApps";
    public static final String CLUSTER_META_INFO = "clusterMetaInfo";

    
    // Liberty Cluster name 
    public static final String CLUSTER_MIN_SIZE = "minSize";
    public static final String CLUSTER_MAX_SIZE = "maxSize";
    public static final String CLUSTER_REPLICATION_TYPE = "replicationType";
    public static final String CLUSTER_TRANSACTION_LOG_TYPE = "transactionLogType";

    // SIB MEssaging Engine name, definition, location
    public static final String CLUSTER_TYPE = "clusterType";
    public static final String CLUSTER_META_TYPE_ID = "typeId";
    
    public static final String FEATURE_LIST = "featureList";
    public static final String FEATURE_LIST_MESSAGES = "featureListMessages";
    
    public static final String JVM_CONTENT = "jvm";
    public static final String CONTAINER_FILE = "containerfile";
    
    public static final String GROUP_LEVEL_FILE_CONTENTS = "groupLevelMAFileContents";
    
    public static final String CUSTOM_KEY_STORE_PRESENT = "customKeystorePresent";
    public static final String VARIABLES_FROM_SERVER_XML = "variablesFromServerXml";

    public static final String DEPLOYMENT_FILE_CONFIGMAP = "configmap";
    public static final String DEPLOYMENT_FILE_SECRET = "secret";
    public static final String DATA_STRUCTURE = "data";
    public static final String METADATA_STRUCTURE = "metadata";
    
    public static final String TA_VERSION_FILE = "version.txt";    
    public static final String GROUPS_FILE = "groups.json";
    
    public static final String BS_VERSION = "binaryScannerVersion";
    
    // Automated Fix related
    public static final String MIGRATIONS = "migrations";
    public static final String COSTS_FROM_REPORTS = "costsFromReports";
    public static final String TECHNOLOGY_TYPE_ATT = "technologyType";
    public static final String BASE_TECHNOLOGY = "Base";
    public static final String CORE_TECHNOLOGY = "Core";
    public static final String OVERALL_SUMMARY = "overallSummary";
    public static final String LIBERTY_CORE = "libertyCore";
    public static final String AUTOMATED_FIX = "automatedFix";
    public static final String REQUIRED_CODE_CHANGES_HEADER = "Required Code Changes";
    public static final String REQUIRED_CODE_CHANGES = "requiredCodeChanges";
    public static final String RECIPES = "recipes";
    public static final String MAVEN_CONFIG = "mavenConfig";
    public static final String GRADLE_CONFIG = "gradleConfig";
    public static final String RECIPE_CONFIG = "recipeConfig";
    public static final String REWRITE_YML = "rewriteYml";
    /**
     * The recipe file names sit next to the keys above them: MAVEN_CONFIG, GRADLE_CONFIG and
     * REWRITE_YML pair with these three, and METADATA_FILE is a separate fixed name.
     */
    public static final String MAVEN_RECIPE_FILE = "recipes.pom";
    public static final String GRADLE_RECIPE_FILE = "recipes.gradle";
    public static final String REWRITE_RECIPE_FILE = "rewrite.yml";
    public static final String METADATA_FILE = "metadata.json";
    
    // COSTCAPPING BEGIN
    public static final String SUMMARY = "summary";
    public static final String ISSUES = "issues";
    public static final String AUTOMATED_FIX_CONFIG = "automatedFixConfig";
    public static final String COMPLEXITY = "complexity";
    public static final String EFFORT = "effort";
    public static final String SCORE = "score";
    public static final String TOTAL = "total";
    /**
     * A float holding 10, the same number as the double CAP. Because 10 is exactly representable
     * in both types, comparing them gives equality.
     */
    public static final float COST_CAPPING_THRESHOLD = 10;
    public static final String IS_COST_CAPPED = "isCostCapped";
    // COST CAPPING END

    public static final String BUNDLE_TYPE = "bundleType";
    /**
     * BUNDLE_SRC holds the same "source" literal as TEMPLATE_FILE_SOURCE and
     * RECOMMENDATION_V1_SOURCE.
     */
    public static final String BUNDLE_SRC = "source";
    public static final String BUNDLE_BIN = "binary";
    public static final String BUNDLE_BIN_MAVEN = "binaryMaven";
    public static final String BUNDLE_SRC_KABANERO = "sourceKabanero";
    public static final String BUNDLE_MAVEN_KABANERO = "mavenKabanero";
    public static final String KAB_APPSODY_CONFIG = ".appsody-config.yaml";
    public static final String KAB_APP_DEPLOY = "app-deploy.yaml";
     
    /**
     * These three hold the same literals as TARGET_ID_OPENLIBERTY, TARGET_ID_WASLIBERTY and
     * TARGET_ID_TWAS, so they are valid arguments to getExtension and getTargetId.
     */
    public static final String BUNDLE_TARGET_OPEN_LIBERTY = "openLiberty";
    public static final String BUNDLE_TARGET_WEBSPHERE_LIBERTY = "websphereLiberty";
    public static final String BUNDLE_TARGET_TWAS = "websphereTraditional";
    
    /**
     * Fixed-size list of fifteen feature ids, each written as a name, a hyphen and a version.
     * contains checks the whole string, so a feature given at another version does not match.
     */
    public static final List<String> EE6_FEATURES =  Arrays.asList("beanValidation-1.0",
           "cdi-1.0",
           "ejb-3.1",
           "ejbLite-3.1",
           "jaxrs-1.1",
           "jca-1.6",
           "jdbc-4.0",
           "jpa-2.0",
           "jsf-2.0",
           "jsp-2.2",
           "jms-1.1",
           "jmsMDB-3.1",
           "mdb-3.1",
           "servlet-3.0",
           "wasJmsClient-1.1"
      );

    /**
     * Holds the same literal as DETECT_EJB_ENTITY_BEANS_XML, declared further down.
     */
    public static final String RULE_EEJB_UNAVAIL_ID = "DetectEJBEntityBeansXML";
    public static final String RULE_EEJB_UNAVAIL = "ta.liberty.issue.complexity.rule.solution.incompatible.tech";
    public static final String RULE_EEJB_UNAVAIL_INFO = "ta.liberty.issue.complexity.rule.solution.incompatible.tech.info";
    
    public static final String RULE_DETECT_JAXRPC_ID = "DetectJAXRPC";
    /**
     * The resolved id is the plain id with "(Resolved)" appended, and the resolved description
     * adds "(resolved by " plus the AXIS text. Both are written out as literals, so changing
     * RULE_DETECT_JAXRPC_AXIS does not update them.
     */
    public static final String RULE_DETECT_JAXRPC_ID_RESOLVED = "DetectJAXRPC(Resolved)";
    public static final String RULE_DETECT_JAXRPC_DESC = "Java API for XML-based RPC (JAX-RPC) is unavailable";
    public static final String RULE_DETECT_JAXRPC_DESC_RESOLVED = "Java API for XML-based RPC (JAX-RPC) is unavailable (resolved by org.apache.axis)";
    public static final String RULE_DETECT_JAXRPC_AXIS = "org.apache.axis";

    public static final String RULE_SCA_RULE = "SCARule";
    
    public static final String SET_DECODE_HEADER = "setDecode";
    public static final String PROFILE_NAME_HEADER = "profileName";
    public static final String APP_NAME_HEADER = "appName";
    
    public static final String FILE_NAME_HEADER = "fileName";    
    
   // iAnalytics based
    public static final String TARGET_OPENLIBERTY = "openLiberty";
	public static final String TARGET_WASLIBERTY = "websphereLiberty";
	public static final String TARGET_TWAS = "websphereTraditional";
	
	public static final String RAW_DEPENDENCIES = "rawDependencies";
	public static final String IDENTIFIER = "identifier";
	public static final String CATEGORY = "category";
	public static final String SEVERITY = "severity";
 	
	public static final String BMP_ENTITY_BEANS = "bmpEntityBeans";
	public static final String CMP_ENTITY_BEANS = "cmpEntityBeans";
	public static final String DETECT_EJB_ENTITY_BEANS_XML = "DetectEJBEntityBeansXML";

	/**
	 * Doubles that sit alongside the string labels CAP_STR and EEJB_CAP_STR, which are declared
	 * separately.
	 */
	public static final double CAP = 10.0;
	public static final double EEJB_CAP = 50.0;
	
	/**
	 * Taken from MigrationRuleWAMT's nested enum, so initializing this class also loads that
	 * class. name() returns the constant exactly as declared, for example "Information", which
	 * differs in case from SEVERITY_INFORMATION.
	 */
	public static final String INFORMATION = MigrationRuleWAMT.SeverityTypes.Information.name();
	public static final String WARNING = MigrationRuleWAMT.SeverityTypes.Warning.name();
	public static final String SEVERE = MigrationRuleWAMT.SeverityTypes.Severe.name();

	/**
	 * These use toString rather than name, so they hold whatever the RuleTypes enum returns from
	 * toString.
	 */
	public static final String ADDITIONAL_INFORMATION = MigrationRuleWAMT.RuleTypes.ADDITIONAL_INFORMATION.toString();
	public static final String TECHNOLOGY = MigrationRuleWAMT.RuleTypes.TECHNOLOGY.toString();
	public static final String CLOUD_CONSIDERATION = MigrationRuleWAMT.RuleTypes.CLOUD_CONSIDERATION.toString();
	public static final String IS_VALID = "isValid";
	public static final String CHECKSUM = "checksum";
	
	// KABANERO BEGIN
	public static final String LIBERTY_PRIVATE = "LIBERTY_PRIVATE";
	public static final String WAS_PRIVATE = "WAS_PRIVATE";
	public static final String WEBSPHERE_LIBERTY = "WEBSPHERE_LIBERTY";
	public static final String OPEN_LIBERTY = "OPEN_LIBERTY";
	
	public static final String COMPATIBLE_LIBERTY_RUNTIMES = "COMPATIBLE_LIBERTY_RUNTIMES";
	public static final String COMPATIBLE_RUNTIMES = "COMPATIBLE_RUNTIMES";

	/**
	 * Fixed-size list of the same three names that key DEPLOYMENT_TARGETS_MAP. LIBERTY_PRIVATE is
	 * in neither the list nor the map.
	 */
	public static final List<String> DEPLOYMENT_TARGETS = Arrays.asList(WAS_PRIVATE, WEBSPHERE_LIBERTY, OPEN_LIBERTY);
	
	/**
	 * Starts empty and is filled by the static block below, which must stay after this
	 * declaration.
	 */
	public static final Map<String, String> DEPLOYMENT_TARGETS_MAP = new HashMap<String, String> ();

	static {	
		 // Maps each deployment name to a target id. For example, WAS_PRIVATE gives TARGET_TWAS,
		 // which equals TARGET_ID_TWAS, and getTargetId then returns 2L for it.
		 DEPLOYMENT_TARGETS_MAP.put(WAS_PRIVATE, TARGET_TWAS);
		 DEPLOYMENT_TARGETS_MAP.put(OPEN_LIBERTY, TARGET_OPENLIBERTY);
		 DEPLOYMENT_TARGETS_MAP.put(WEBSPHERE_LIBERTY, TARGET_WASLIBERTY);
	};
	
   // KABANERO ENDS
}
