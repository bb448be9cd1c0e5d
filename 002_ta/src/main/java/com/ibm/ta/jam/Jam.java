/*
 * Migrates one Maven application with a migration bundle: it finds the bundle, reads its reports,
 * metadata and library placeholders, copies bundle files into the application and runs recipes and
 * dependency fetches through Maven. Every workspace location comes from getApplicationId, which
 * combines the application path with the current flow, so setAppModFlow must be called before
 * anything that reaches the workspace. A bundle is either a folder given through
 * setMigrationBundle, kept in the migrationBundle field, or one unpacked into the workspace by a
 * scan or a plan import, which clears that field. Build facts such as the binary name and Java
 * level are read straight from pom.xml with DOM lookups over direct children.
 */
package com.ibm.ta.jam;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.ta.jam.build.BuildConfigurationException;
import com.ibm.ta.jam.build.MavenRunRecipeOutputHandler;
import com.ibm.ta.jam.bundle.NoValidMigrationBundleException;
import com.ibm.ta.jam.log.JamLoggingProvider;
import com.ibm.ta.jam.recipe.RewriteRecipeUtils;
import com.ibm.ta.jam.reports.AnalysisReport;
import com.ibm.ta.jam.reports.AnalysisReportFactory;
import com.ibm.ta.jam.reports.BinaryScannerReport;
import com.ibm.ta.jam.reports.InventoryReport;
import com.ibm.ta.jam.reports.ReportProcessingException;
import com.ibm.ta.jam.reports.TechnologyReport;
import com.ibm.ta.jam.scan.BinaryScanner;
import com.ibm.ta.jam.utils.GenerationDateNotFoundException;
import com.ibm.ta.jam.utils.MavenCoords;
import com.ibm.ta.jam.workspace.JamWorkspace;
import com.ibm.ta.mab.MigrationArtifactBundler;
import com.ibm.ta.prompt.PromptLibraryHelper;
import com.ibm.ta.prompt.model.AssistanceObject;
import com.ibm.ta.prompt.model.PromptLibrary;
import com.ibm.ta.prompt.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.maven.shared.invoker.DefaultInvocationRequest;
import org.apache.maven.shared.invoker.DefaultInvoker;
import org.apache.maven.shared.invoker.InvocationOutputHandler;
import org.apache.maven.shared.invoker.InvocationRequest;
import org.apache.maven.shared.invoker.MavenInvocationException;
import org.tinylog.Level;
import org.tinylog.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Java Application Modernization: migrates one application with the migration bundle produced for
 * it. Everything written for the application lives in its own workspace.
 */
public class Jam {

    /** The target server of an analysis report. */
    public enum AppServer {
        OPEN_LIBERTY, WEBSPHERE_LIBERTY, TWAS
    }

    /** The modernization flow; each flow of an application has its own workspace. */
    public enum AppModFlow {
        /**
         * The lower-cased flow name is the last part of the application id, so each flow of one
         * folder gets a different workspace.
         */
        LIBERTY, JAVA
    }

    /** The licence a user already holds. */
    public enum LicenseType {
        PERMANENT, TRIAL, NONE
    }

    /**
     * These bundle paths are relative and are resolved against both the bundle root and the
     * application root, so a file keeps the same relative path when it is copied across.
     */
    public static final String SERVER_XML_FILE = "src/main/liberty/config/server.xml";
    public static final String CONTAINER_FILE = "Containerfile";
    public static final String LIB_DIR = "src/main/liberty/lib";
    /**
     * A library the bundle asks for appears in its lib folder as an empty marker named after the
     * library plus this extension.
     */
    public static final String PLACEHOLDER_EXTENSION = ".placeholder";
    public static final String REPORTS_DIR = "reports";
    /**
     * Its presence at exactly this path inside a zip is what makes the zip count as a migration
     * bundle.
     */
    public static final String METADATA_FILE = "metadata/metadata.json";
    public static final String GENERATION_DATE_PROP = "generationDate";
    public static final String ANALYSIS_REPORT_SUFFIX = "_AnalysisReport";
    public static final String INVENTORY_REPORT_SUFFIX = "_InventoryReport";
    public static final String TECHNOLOGY_REPORT_SUFFIX = "_TechnologyReport";
    public static final String PROMPT_LIB_DIR = "prompt-lib";
    public static final String ASSISTANCE_PROP = "assistance";
    /**
     * Names the subfolder of the workspace prompt-lib folder from which the prompt library is
     * loaded.
     */
    public static final String DEFAULT_PROMPT_LIB_MODEL = "latest";
    /**
     * Used with its copy goal to fetch one remote artifact per Maven run into the Liberty lib
     * folder.
     */
    public static final String DEPENDENCY_PLUGIN = "org.apache.maven.plugins:maven-dependency-plugin:3.8.1";
    /** A Java version the build configuration does not state is Maven's default. */
    public static final int DEFAULT_SOURCE_JAVA_VERSION = 8;

    /**
     * Absolute and normalized, so the same folder reached through a relative path or with dot
     * segments hashes to the same application id.
     */
    private final Path applicationDir;
    /**
     * The constructor sets this object's workspace path, so every path it hands out lies under the
     * location given there.
     */
    private final JamWorkspace workspace = JamWorkspace.getInstance();
    private AppModFlow appModFlow = AppModFlow.LIBERTY;
    /**
     * Null means the executable is searched on the PATH each time Maven runs.
     */
    private String buildTool;
    /**
     * Changing this switches which prompt-lib subfolder supplies assistance on the next scan or
     * import.
     */
    private String promptLibModel = DEFAULT_PROMPT_LIB_MODEL;
    /** A migration bundle folder given with -m; otherwise the one in the workspace is used. */
    private Path migrationBundle;

    /**
     * @param applicationDir    The application to migrate
     * @param workspaceLocation The folder that holds the workspace
     */
    public Jam(String applicationDir, String workspaceLocation)
            throws InvalidDirectoryException, InitializationException {
        // Rejecting the folder before anything else means no workspace is created for a bad
        // application path.
        if (!IOUtils.isValidDirectory(applicationDir)) {
            throw new InvalidDirectoryException("Not a valid application directory: " + applicationDir);
        }
        this.applicationDir = Paths.get(applicationDir).toAbsolutePath().normalize();
        // The workspace must know its root before getWorkspace is called just below, which creates
        // or opens it and reports failure as an IOException.
        workspace.setWorkspacePath(Paths.get(workspaceLocation));
        try {
            workspace.getWorkspace();
        } catch (IOException e) {
            // The cause goes only to the debug log; callers see just the location that failed.
            Logger.debug(e);
            throw new InitializationException("Unable to create the workspace in: " + workspaceLocation);
        }
    }

    // ----- Logging -----

    public static void setLoggingOff() {
        // The level is held by JamLoggingProvider, so these static setters affect logging for
        // every Jam instance.
        JamLoggingProvider.setLevel(Level.OFF);
    }

    public static void setDebugOn() {
        JamLoggingProvider.setLevel(Level.DEBUG);
    }

    public static void setLogLevel(Level level) {
        JamLoggingProvider.setLevel(level);
    }

    // ----- Settings -----

    public void setAppModFlow(AppModFlow appModFlow) {
        // Call this before any bundle, scan or workspace method, since the id and all workspace
        // folders change with the flow.
        this.appModFlow = appModFlow;
    }

    /**
     * @param buildTool The Maven executable; null for mvn on the PATH
     */
    public void setBuildTool(String buildTool) {
        this.buildTool = buildTool;
    }

    public void setPromptLibModel(String promptLibModel) {
        this.promptLibModel = promptLibModel;
    }

    /**
     * The application id: the application folder's name, the hash of its path and the flow, e.g.
     * shop_1a2b3c4d_liberty. Both separator spellings of one path give the same id.
     */
    public String getApplicationId() {
        // Backslashes are turned into slashes before hashing, so C:\work\shop and C:/work/shop
        // give the same hash and the same workspace.
        String path = applicationDir.toString().replace('\\', '/');
        // The folder name keeps the id readable; the hash of the whole path keeps two folders with
        // the same name apart.
        return applicationDir.getFileName() + "_" + Integer.toHexString(path.hashCode()) + "_"
                + appModFlow.name().toLowerCase();
    }

    // ----- Migration bundle -----

    /**
     * Use a migration bundle: a folder as it is, or a zip that is unpacked into the workspace.
     */
    public void setMigrationBundle(String migrationBundle) throws NoValidMigrationBundleException {
        // A folder is used where it lies and is never copied; anything else is treated as a zip
        // and must pass the zip checks.
        Path bundle = Paths.get(migrationBundle);
        if (Files.isDirectory(bundle)) {
            // Stored absolute so later reads do not depend on the working directory.
            this.migrationBundle = bundle.toAbsolutePath();
        } else {
            unpackMigrationBundle(bundle);
        }
    }

    /**
     * Unpack a migration bundle zip into the workspace, in place of the one there.
     */
    private void unpackMigrationBundle(Path zip) throws NoValidMigrationBundleException {
        // Validation runs before the workspace bundle is cleaned, so a bad zip leaves the previous
        // bundle in place.
        if (!isValidMigrationBundleZip(zip)) {
            throw new NoValidMigrationBundleException("Not a valid migration bundle: " + zip);
        }
        try {
            // Cleaning first means no files from an earlier bundle survive next to the new ones.
            workspace.cleanMigrationBundleDirectory(getApplicationId());
            Path target = workspace.getMigrationBundlePath(getApplicationId());
            try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip))) {
                for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
                    // Backslash names are turned into slashes so zips written on Windows unpack
                    // into real subfolders; normalize folds any .. segments before the containment
                    // check.
                    Path file = target.resolve(entry.getName().replace('\\', '/')).normalize();
                    // An entry that resolves outside the target, such as ../x, aborts the whole
                    // unpack with an IOException, which is reported as an invalid bundle.
                    if (!file.startsWith(target)) {
                        throw new IOException("Entry outside of the bundle: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(file);
                    } else {
                        // Parent folders are made here because a zip need not list directory
                        // entries before the files inside them.
                        Files.createDirectories(file.getParent());
                        // ZipInputStream returns end of stream at the end of the current entry, so
                        // this copies just that entry's bytes.
                        Files.copy(zis, file, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            // Clearing a folder given earlier makes getMigrationBundle fall back to the bundle
            // just unpacked.
            this.migrationBundle = null;
        } catch (IOException e) {
            Logger.debug(e);
            throw new NoValidMigrationBundleException("Unable to unpack the migration bundle: " + zip);
        }
    }

    /**
     * A migration bundle zip is a zip without a manifest that holds the bundle's metadata.
     */
    private static boolean isValidMigrationBundleZip(Path zip) {
        // Folders and missing paths fail here, before any stream is opened.
        if (!Files.isRegularFile(zip)) {
            return false;
        }
        try (InputStream in = Files.newInputStream(zip)) {
            // The header check runs on its own stream, which is closed before the entries are read
            // again below.
            if (!IOUtils.isUploadFileZipFile(in)) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry()) {
                // The metadata must sit at the zip root: an entry named
                // bundle/metadata/metadata.json does not match, so a zip that wraps the bundle in
                // a top folder is rejected.
                if (entry.getName().replace('\\', '/').equals(METADATA_FILE)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A zip that cannot be read to the end counts as invalid rather than failing the
            // caller.
            Logger.debug(e);
        }
        return false;
    }

    /**
     * The migration bundle of the application: the one given, or the one in the workspace when it
     * holds one.
     */
    private Path getMigrationBundle() throws NoValidMigrationBundleException {
        // A folder given with setMigrationBundle is returned without checking its contents.
        if (migrationBundle != null) {
            return migrationBundle;
        }
        Path bundle;
        try {
            bundle = getApplicationWorkspace().resolve(JamWorkspace.RELATIVE_MIGRATION_BUNDLE_LOCATION);
        } catch (IOException e) {
            throw new NoValidMigrationBundleException("Unable to access the workspace of the application");
        }
        // The workspace bundle is accepted when either its reports folder or its metadata file
        // exists; only a bundle with neither is refused.
        if (!Files.isDirectory(bundle.resolve(REPORTS_DIR)) && !Files.exists(bundle.resolve(METADATA_FILE))) {
            throw new NoValidMigrationBundleException("No migration bundle for the application. Scan it or import a migration plan.");
        }
        return bundle.toAbsolutePath();
    }

    public Path getMigrationBundleLocation() throws IOException {
        return workspace.getMigrationBundlePath(getApplicationId());
    }

    public boolean cleanMigrationBundleLocation() {
        return workspace.cleanMigrationBundleDirectory(getApplicationId());
    }

    public long getMigrationBundleGenerationDateAndTime()
            throws NoValidMigrationBundleException, ReportProcessingException, GenerationDateNotFoundException {
        // Goes through getMigrationBundle, so it fails with NoValidMigrationBundleException when
        // there is no bundle at all.
        Path metadata = getMigrationBundle().resolve(METADATA_FILE);
        if (!Files.exists(metadata)) {
            throw new GenerationDateNotFoundException("No metadata in the migration bundle: " + metadata);
        }
        JsonElement date;
        try {
            // Unreadable files, malformed JSON and a root that is not an object all raise
            // exceptions caught below as a processing error.
            date = JsonParser.parseString(Files.readString(metadata)).getAsJsonObject().get(GENERATION_DATE_PROP);
        } catch (IOException | RuntimeException e) {
            throw new ReportProcessingException("Unable to read the metadata: " + metadata);
        }
        // A missing key and an explicit JSON null both count as no generation date.
        if (date == null || date.isJsonNull()) {
            throw new GenerationDateNotFoundException("No generation date in: " + metadata);
        }
        return date.getAsLong();
    }

    /**
     * The names of the libraries the migration bundle asks for.
     */
    public List<String> getAllLibDependencies() throws NoValidMigrationBundleException, ReportProcessingException {
        // A bundle without a lib folder asks for no libraries and yields an empty list rather than
        // an error.
        Path lib = getMigrationBundle().resolve(LIB_DIR);
        if (!Files.isDirectory(lib)) {
            return new ArrayList<String>();
        }
        try (Stream<Path> files = Files.list(lib)) {
            // Only placeholder files count, with the extension removed: db2jcc.jar.placeholder
            // gives db2jcc.jar while readme.txt is ignored, and the result is sorted by name.
            return files.map(f -> f.getFileName().toString()).filter(f -> f.endsWith(PLACEHOLDER_EXTENSION))
                    .map(f -> f.substring(0, f.length() - PLACEHOLDER_EXTENSION.length())).sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new ReportProcessingException("Unable to list the libraries in: " + lib);
        }
    }

    public Path getServerConfigLocation() throws NoValidMigrationBundleException {
        return getMigrationBundleFile(SERVER_XML_FILE);
    }

    public Path getContainerFileLocation() throws NoValidMigrationBundleException {
        return getMigrationBundleFile(CONTAINER_FILE);
    }

    /**
     * Shared lookup for single bundle files; a missing file or a folder at that path is reported
     * as a bundle without that file.
     */
    private Path getMigrationBundleFile(String file) throws NoValidMigrationBundleException {
        Path path = getMigrationBundle().resolve(file);
        if (!Files.isRegularFile(path)) {
            throw new NoValidMigrationBundleException("The migration bundle has no " + file);
        }
        return path;
    }

    public boolean addLibertyServerConfigToApplication(boolean force)
            throws NoValidMigrationBundleException, ReportProcessingException {
        // Returns false without throwing when the application already has the file and force is
        // off, or when the copy fails.
        return addToApplication(SERVER_XML_FILE, force);
    }

    public boolean addContainerFileToApplication(boolean force)
            throws NoValidMigrationBundleException, ReportProcessingException {
        return addToApplication(CONTAINER_FILE, force);
    }

    /**
     * Copy a file of the migration bundle to the same path in the application.
     */
    private boolean addToApplication(String file, boolean force) throws NoValidMigrationBundleException {
        Path source = getMigrationBundleFile(file);
        Path target = applicationDir.resolve(file);
        // Without force an existing file in the application is never replaced; the caller only
        // sees false and the logged error.
        if (Files.exists(target) && !force) {
            Logger.error("The application already has " + file + ". Use force to overwrite it.");
            return false;
        }
        try {
            // The parent folders are created because the application may not yet have
            // src/main/liberty/config.
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            Logger.info("Added " + file + " to the application");
            return true;
        } catch (IOException e) {
            Logger.error("Unable to add " + file + " to the application: " + e.getMessage());
            return false;
        }
    }

    // ----- Reports -----

    /**
     * The report files of the migration bundle: reports/&lt;binary&gt;&lt;suffix&gt;.html and .json.
     */
    private Path[] getReportFiles(String suffix) throws NoValidMigrationBundleException {
        // A missing reports folder makes Files.list throw, which ends in the same bundle error as
        // a missing report.
        Path reports = getMigrationBundle().resolve(REPORTS_DIR);
        try (Stream<Path> files = Files.list(reports)) {
            // Files.list gives no set order, so if several JSON files carry the suffix, any one of
            // them may be chosen.
            Path json = files.filter(f -> f.getFileName().toString().endsWith(suffix + ".json")).findFirst()
                    .orElseThrow(() -> new IOException("No report " + suffix));
            String name = json.getFileName().toString();
            // The HTML path is derived from the JSON name and not checked here:
            // app.war_AnalysisReport.json gives app.war_AnalysisReport.html at index 0, the JSON
            // at index 1.
            return new Path[] { reports.resolve(name.substring(0, name.length() - ".json".length()) + ".html"), json };
        } catch (IOException e) {
            throw new NoValidMigrationBundleException("The migration bundle has no report " + suffix + " in " + reports);
        }
    }

    private AnalysisReport getAnalysisReportObject() throws NoValidMigrationBundleException, ReportProcessingException {
        Path[] files = getReportFiles(ANALYSIS_REPORT_SUFFIX);
        try {
            // Index 0 is the HTML report and index 1 the JSON report, the order getReportFiles
            // returns.
            return AnalysisReportFactory.getReport(getApplicationId(), files[0], files[1]);
        } catch (IOException | UnsupportedOperationException e) {
            throw new ReportProcessingException("Unable to read the analysis report: " + e.getMessage());
        }
    }

    public Path getAnalysisReport(BinaryScannerReport.ReportFormat format)
            throws NoValidMigrationBundleException, ReportProcessingException {
        AnalysisReport report = getAnalysisReportObject();
        // Rule help is added to the report object before the path is chosen, so the returned file
        // reflects that update.
        report.updateWithRuleHelp();
        return getReport(report, format);
    }

    public Path getInventoryReport(BinaryScannerReport.ReportFormat format)
            throws NoValidMigrationBundleException, ReportProcessingException {
        Path[] files = getReportFiles(INVENTORY_REPORT_SUFFIX);
        return getReport(new InventoryReport(getApplicationId(), files[0], files[1]), format);
    }

    public Path getTechnologyReport(BinaryScannerReport.ReportFormat format)
            throws NoValidMigrationBundleException, ReportProcessingException {
        Path[] files = getReportFiles(TECHNOLOGY_REPORT_SUFFIX);
        return getReport(new TechnologyReport(getApplicationId(), files[0], files[1]), format);
    }

    private static Path getReport(BinaryScannerReport report, BinaryScannerReport.ReportFormat format)
            throws ReportProcessingException {
        // Any format other than JSON selects the HTML report.
        Path path = format == BinaryScannerReport.ReportFormat.JSON ? report.getJsonReport() : report.getHtmlReport();
        // The derived HTML path may not exist even when the JSON report does, so existence is
        // checked for the chosen format.
        if (!Files.exists(path)) {
            throw new ReportProcessingException("Report not found: " + path);
        }
        return path;
    }

    /**
     * The levels the application was last scanned with, read back from the analysis report's
     * options: sourceAppServer, targetAppServer, sourceJava and targetJava.
     */
    public Map<String, String> getCurrentScanParameters() throws NoValidMigrationBundleException, ReportProcessingException {
        Path json = getReportFiles(ANALYSIS_REPORT_SUFFIX)[1];
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        try {
            JsonObject report = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
            // A report without the options property fails on null and is reported as unreadable,
            // as is an option that is not a string.
            for (JsonElement option : report.get(AnalysisReport.OPTIONS_PROP).getAsJsonArray()) {
                for (String name : new String[] { "sourceAppServer", "targetAppServer", "sourceJava", "targetJava" }) {
                    // Each option is checked against all four names; a later option with the same
                    // name overwrites the earlier value.
                    if (option.getAsString().startsWith("--" + name + "=")) {
                        // The offset skips the two dashes and the equals sign: --targetJava=17 has
                        // a 10-letter name, so the value starts at index 13 and is 17.
                        parameters.put(name, option.getAsString().substring(name.length() + 3));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new ReportProcessingException("Unable to read the options of: " + json);
        }
        return parameters;
    }

    /**
     * Write into each rule of the analysis report the assistance the prompt library holds for it.
     */
    private void addAssistanceToAnalysisReport() throws NoValidMigrationBundleException, ReportProcessingException {
        Path json = getReportFiles(ANALYSIS_REPORT_SUFFIX)[1];
        // Stays null when the workspace cannot be reached; the helper is then called with null.
        Path externalLib = null;
        try {
            externalLib = workspace.getWorkspace().resolve(PROMPT_LIB_DIR).resolve(promptLibModel);
        } catch (IOException e) {
            Logger.debug(e);
        }
        PromptLibrary library = PromptLibraryHelper.get(externalLib);
        // A missing library is not an error: the report is left as it is and the scan or import
        // still succeeds.
        if (library == null) {
            Logger.warn("No prompt library, the analysis report holds no assistance");
            return;
        }
        try {
            Gson gson = new Gson();
            JsonObject report = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
            // A report without a rules array, or a rule without an id, fails the whole step, and
            // the JSON file is then left as it was read.
            for (JsonElement ruleElement : report.get(AnalysisReport.RULES_PROP).getAsJsonArray()) {
                JsonObject rule = ruleElement.getAsJsonObject();
                String ruleId = rule.get(AnalysisReport.RULE_ID_PROP).getAsString();
                String match = firstMatch(rule);
                // The more specific key joins the rule id and its first match, so rule R with
                // match a.b.C.m(int) is looked up as R-a.b.C.m(int); a rule without a match is
                // looked up by its id alone.
                AssistanceObject assistance = library.findAssistanceObject(match == null ? ruleId : ruleId + "-" + match,
                        ruleId, match, true);
                if (assistance != null) {
                    // JsonObject.add replaces an earlier value, so running this again on the same
                    // report overwrites the assistance instead of adding a second entry.
                    rule.add(ASSISTANCE_PROP, gson.toJsonTree(assistance));
                }
            }
            // The report JSON is rewritten in place, so later report reads see the assistance.
            Files.writeString(json, report.toString());
        } catch (IOException | RuntimeException e) {
            throw new ReportProcessingException("Unable to add assistance to: " + json);
        }
    }

    /** The first match the scanner reported for a rule, e.g. a.b.C.m(int). */
    private static String firstMatch(JsonObject rule) {
        try {
            // Any missing or empty level of results, details or match throws and yields null, so a
            // rule without results falls back to lookup by its id.
            return rule.getAsJsonArray("results").get(0).getAsJsonObject().getAsJsonArray("details").get(0)
                    .getAsJsonObject().get("match").getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ----- Scan -----

    /**
     * Scan the application binary, then turn the scan output into the application's migration
     * bundle.
     *
     * @return 0 on success, otherwise the code of BinaryScanner
     */
    public int scanApplication(Path appBinary, String sourceAppServer, String targetAppServer, String sourceJava,
            String targetJava, String sourceEE, String targetEE) {
        Path output;
        try {
            // The scanner writes into the application's own output folder in the workspace.
            output = getBinaryScannerOutputLocation();
        } catch (IOException e) {
            Logger.error("Unable to access the binary scanner output location");
            return BinaryScanner.RC_WORKSPACE_ACCESS_ERROR;
        }
        int rc = BinaryScanner.scan(getApplicationId(), appBinary, output, sourceAppServer, targetAppServer,
                sourceJava, targetJava, sourceEE, targetEE);
        // A scanner failure is passed straight through with its own code and no bundle is built.
        if (rc != 0) {
            return rc;
        }
        String binaryName = appBinary.getFileName().toString();
        try {
            // The bundle zip is built in a fresh temporary folder outside the workspace, then
            // unpacked into the workspace bundle location.
            Path bundleOutput = Files.createTempDirectory("jam-bundle");
            new MigrationArtifactBundler(binaryName, output, bundleOutput.toString()).generateBundle(binaryName);
            // The bundler's zip is expected under the binary file name, e.g. shop.war gives
            // shop.war_migrationBundle.zip.
            Path zip = bundleOutput.resolve(binaryName + "_migrationBundle.zip");
            // Unpacking replaces the workspace bundle and clears any folder given earlier with
            // setMigrationBundle, so later calls read the new scan.
            unpackMigrationBundle(zip);
            IOUtils.deleteDirectory(bundleOutput);
            // Assistance is added last, after the unpack has put the analysis report in place in
            // the workspace.
            addAssistanceToAnalysisReport();
        } catch (Exception e) {
            Logger.error("Unable to create the migration bundle: " + e.getMessage());
            return BinaryScanner.RC_MIGRATION_BUNDLE_ERROR;
        }
        Logger.info("Scan complete, the migration bundle is ready");
        return 0;
    }

    /**
     * Import a migration plan: unpack its bundle into the workspace and add the prompt library's
     * assistance to its analysis report.
     */
    public void importMigrationPlan(Path plan) throws NoValidMigrationBundleException, ReportProcessingException {
        // The plan replaces any bundle already in the workspace and any folder given earlier; a
        // zip that fails validation leaves the old bundle untouched.
        unpackMigrationBundle(plan);
        addAssistanceToAnalysisReport();
    }

    /**
     * The licence check of an imported migration plan. No licence that a plan carries can be
     * verified here, so it refuses every plan, whatever licence is already held.
     */
    public boolean isMigrationPlanLicenseAuthorized(LicenseType existingLicense) {
        Logger.debug("Licence already held: " + existingLicense);
        Logger.error("The licence of the migration plan cannot be verified");
        return false;
    }

    public Path getBinaryScannerOutputLocation() throws IOException {
        // Depends on the application id, so the folder differs per flow.
        return workspace.getBinaryScannerOutputPath(getApplicationId());
    }

    public boolean cleanBinaryScannerOutputLocation() {
        return workspace.cleanBinScanOutputDirectory(getApplicationId());
    }

    // ----- Workspace -----

    public Path getApplicationWorkspace() throws IOException {
        // The root of everything kept for this application and flow; the default bundle location
        // is resolved inside it.
        return workspace.getAppWorkspace(getApplicationId());
    }

    public boolean cleanApplicationWorkspace() {
        return workspace.cleanAppWorkspaceDirectory(getApplicationId());
    }

    // ----- Build configuration -----

    /**
     * The binary the application's Maven build makes: its build directory, final name and
     * packaging; for a multi-module build, those of its ear module, else of its war module.
     */
    public Path getApplicationBinaryLocation() throws BuildConfigurationException {
        return getBinaryLocation(applicationDir);
    }

    /**
     * Works on the application folder or, when recursing, on a module folder; each level needs its
     * own readable pom.xml or the whole lookup fails.
     */
    private Path getBinaryLocation(Path projectDir) throws BuildConfigurationException {
        Element project = readPom(projectDir);
        // Maven's default packaging jar applies when the element is absent, so a bare pom gives a
        // .jar path.
        String packaging = childText(project, "packaging", "jar");
        if (packaging.equals("pom")) {
            Path binary = null;
            Element modules = child(project, "modules");
            for (Node module = modules == null ? null : modules.getFirstChild(); module != null; module = module.getNextSibling()) {
                if (module.getNodeName().equals("module")) {
                    // Module paths are taken relative to the aggregator folder, and nested
                    // aggregators recurse the same way.
                    Path moduleBinary = getBinaryLocation(projectDir.resolve(module.getTextContent().trim()));
                    String name = moduleBinary.getFileName().toString();
                    // Any ear replaces what was chosen before, while a war is taken only if
                    // nothing was chosen yet: modules war a, ear b, war c give b, and modules war
                    // a, war c give a; jar modules are ignored.
                    if (name.endsWith(".ear") || (name.endsWith(".war") && binary == null)) {
                        binary = moduleBinary;
                    }
                }
            }
            if (binary == null) {
                throw new BuildConfigurationException("No war or ear module in: " + projectDir);
            }
            return binary;
        }
        Element parent = child(project, "parent");
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put("project.artifactId", childText(project, "artifactId", ""));
        // A version missing from the project falls back to the parent element's version, then to
        // empty.
        properties.put("project.version", childText(project, "version", parent == null ? "" : childText(parent, "version", "")));
        properties.put("artifactId", properties.get("project.artifactId"));
        properties.put("version", properties.get("project.version"));
        properties.put("project.basedir", projectDir.toString());
        // Properties declared in the pom are added after the built-in ones, so a property with the
        // same name overrides them.
        properties.putAll(getProperties(project));
        Element build = child(project, "build");
        String finalName = childText(build, "finalName", "${project.artifactId}-${project.version}");
        String directory = childText(build, "directory", "target");
        // Substitution is a single pass in map order, so a placeholder that a property value
        // brings in is replaced only if that property comes later in the map.
        for (Map.Entry<String, String> property : properties.entrySet()) {
            finalName = finalName.replace("${" + property.getKey() + "}", property.getValue());
            directory = directory.replace("${" + property.getKey() + "}", property.getValue());
        }
        // With no finalName or directory, artifactId shop, version 1.0 and packaging war give
        // target/shop-1.0.war under the project folder.
        return projectDir.resolve(directory).resolve(finalName + "." + packaging);
    }

    public String getApplicationBinaryName() throws BuildConfigurationException {
        return getApplicationBinaryLocation().getFileName().toString();
    }

    /**
     * EAR, WAR or JAR, the kind of binary the build makes; UNKNOWN otherwise.
     */
    public String getApplicationType() {
        try {
            String name = getApplicationBinaryName();
            // Takes the text after the last dot in upper case: shop-1.0.war gives WAR.
            String type = name.substring(name.lastIndexOf('.') + 1).toUpperCase();
            // Any other extension, and any failure to read the build, gives the unknown value
            // instead of an exception.
            return Set.of("EAR", "WAR", "JAR").contains(type) ? type : AnalysisReport.UNKNOWN_VAL;
        } catch (BuildConfigurationException e) {
            Logger.debug(e.getMessage());
            return AnalysisReport.UNKNOWN_VAL;
        }
    }

    /**
     * The Java version the application is compiled for: the compiler's release or source.
     */
    public int getSourceJavaVersion() {
        try {
            Element project = readPom(applicationDir);
            Map<String, String> properties = getProperties(project);
            // The release property wins over the source property; either may be absent, leaving
            // version null.
            String version = properties.getOrDefault("maven.compiler.release", properties.get("maven.compiler.source"));
            Element build = child(project, "build");
            Element plugins = child(build, "plugins");
            // Only plugins directly under build are read, not those under pluginManagement; if
            // several compiler plugins are listed, the last one decides.
            for (Node plugin = plugins == null ? null : plugins.getFirstChild(); plugin != null; plugin = plugin.getNextSibling()) {
                if (plugin instanceof Element && childText((Element) plugin, "artifactId", "").equals("maven-compiler-plugin")) {
                    Element configuration = child((Element) plugin, "configuration");
                    // Inside the plugin, release beats source, and the property value stays only
                    // when the configuration or both elements are missing.
                    version = childText(configuration, "release", childText(configuration, "source", version));
                }
            }
            // A placeholder is resolved one level from the pom properties: ${java.version} takes
            // the java.version property, and an unknown name leaves null and so the default.
            if (version != null && version.startsWith("${")) {
                version = properties.get(version.substring(2, version.length() - 1));
            }
            if (version != null) {
                // The legacy 1.x form loses its prefix, so 1.8 becomes 8 and 17 stays 17; other
                // text fails to parse and falls to the default with a warning.
                return Integer.parseInt(version.replaceFirst("^1\\.", "").trim());
            }
        } catch (BuildConfigurationException | NumberFormatException e) {
            Logger.warn("Unable to read the Java version of the build: " + e.getMessage());
        }
        return DEFAULT_SOURCE_JAVA_VERSION;
    }

    public Set<Integer> getTargetJavaVersions(int sourceJava) {
        // The valid targets come from the scanner for the given source level, not from the build.
        return BinaryScanner.getValidTargetJavaVersions(sourceJava);
    }

    private static Element readPom(Path projectDir) throws BuildConfigurationException {
        Path pom = projectDir.resolve("pom.xml");
        try {
            // A missing, unreadable or malformed pom.xml is reported the same way, as no readable
            // build configuration.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pom.toFile()).getDocumentElement();
        } catch (Exception e) {
            throw new BuildConfigurationException("No readable Maven build configuration: " + pom);
        }
    }

    private static Element child(Element parent, String name) {
        // Only direct children are searched and the first match wins; a null parent gives null,
        // which lets lookups such as child(child(project, build), plugins) chain without null
        // checks.
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String childText(Element parent, String name, String defaultValue) {
        Element child = child(parent, name);
        // The default applies only when the element is missing; an empty element gives an empty
        // string.
        return child == null ? defaultValue : child.getTextContent().trim();
    }

    private static Map<String, String> getProperties(Element project) {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        Element props = child(project, "properties");
        // Each direct child of properties becomes a name and trimmed value; a repeated name keeps
        // its last value.
        for (Node node = props == null ? null : props.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                properties.put(node.getNodeName(), node.getTextContent().trim());
            }
        }
        return properties;
    }

    // ----- Maven -----

    public boolean runBuild(List<String> buildArgs) {
        // Passing no handler leaves Maven's output to the invoker's own handling.
        return runMaven(buildArgs, null);
    }

    /**
     * Run Maven with the arguments in the application folder.
     */
    private boolean runMaven(List<String> args, InvocationOutputHandler outputHandler) {
        InvocationRequest request = new DefaultInvocationRequest();
        request.setBaseDirectory(applicationDir.toFile());
        // Batch mode keeps Maven from waiting for interactive input.
        request.setBatchMode(true);
        request.addArgs(args);
        if (outputHandler != null) {
            request.setOutputHandler(outputHandler);
        }
        DefaultInvoker invoker = new DefaultInvoker();
        invoker.setMavenExecutable(getMavenExecutable());
        Logger.debug("Running Maven with: " + args);
        try {
            // Only exit code zero counts as success; a non-zero exit is logged with its arguments,
            // and an invocation error is logged and also returns false.
            int exitCode = invoker.execute(request).getExitCode();
            if (exitCode != 0) {
                Logger.error("Maven failed with exit code " + exitCode + ": " + args);
            }
            return exitCode == 0;
        } catch (MavenInvocationException e) {
            Logger.error("Unable to run Maven: " + e.getMessage());
            return false;
        }
    }

    /**
     * The Maven executable given, else mvn on the PATH.
     */
    private File getMavenExecutable() {
        if (buildTool != null) {
            return new File(buildTool);
        }
        // On Windows the launcher is mvn.cmd, elsewhere mvn.
        String mvn = System.getProperty("os.name").toLowerCase().startsWith("windows") ? "mvn.cmd" : "mvn";
        // PATH folders are tried in order and the first executable file named mvn or mvn.cmd is
        // used.
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            File file = new File(dir, mvn);
            if (file.canExecute()) {
                return file;
            }
        }
        Logger.warn("No " + mvn + " found on the PATH");
        // When nothing is found the bare name is returned so Maven can still be attempted.
        return new File(mvn);
    }

    // ----- Recipes -----

    /**
     * The recipes the analysis report names for its rules.
     */
    public List<String> getAllAvailableRecipes() throws NoValidMigrationBundleException, ReportProcessingException {
        // Recipes shared by several rules appear once, in the order the report first names them.
        return new ArrayList<String>(new LinkedHashSet<String>(getAnalysisReportObject().getRecipes().values()));
    }

    public boolean runAllRecipes(String[] repoConfigs) throws NoValidMigrationBundleException, ReportProcessingException {
        // Reads the analysis report to list recipes; runRecipes then reads it again for the recipe
        // artifacts.
        return runRecipes(getAllAvailableRecipes(), repoConfigs);
    }

    /**
     * Run the recipes on the application source with the rewrite Maven plugin.
     *
     * @param repoConfigs Entries repo,group,artifact,version that override the recipe artifacts of
     *                    the analysis report with the same group and artifact, or add to them
     */
    public boolean runRecipes(List<String> recipes, String[] repoConfigs)
            throws NoValidMigrationBundleException, ReportProcessingException {
        // An empty list counts as success and neither touches the workspace nor starts Maven.
        if (recipes.isEmpty()) {
            Logger.info("No recipes to run");
            return true;
        }
        // The list is copied so that overrides do not change the report object's own dependencies.
        List<MavenCoords> artifacts = new ArrayList<MavenCoords>(getAnalysisReportObject().getRecipeDependencies());
        for (String repoConfig : repoConfigs == null ? new String[0] : repoConfigs) {
            String[] parts = repoConfig.split(",");
            // One malformed entry stops the run before any file is written or Maven is started.
            if (parts.length != 4) {
                Logger.error("Repository configuration not well formed: " + repoConfig);
                return false;
            }
            // An entry replaces report artifacts with the same group and artifact and adds its own
            // version: central,org.acme,recipes,1.2 drops any org.acme:recipes and adds it at 1.2;
            // only the last three fields are used.
            artifacts.removeIf(a -> a.getGroupId().equals(parts[1]) && a.getArtifactId().equals(parts[2]));
            artifacts.add(new MavenCoords(parts[1], parts[2], parts[3]));
        }
        String appId = getApplicationId();
        try {
            Path rewriteYml = workspace.getWorkspaceRewriteYaml(appId);
            // The recipe list is written as a YAML file in the workspace, which the run then
            // points to through the config location property.
            if (!RewriteRecipeUtils.writeRewriteYmlToFile(rewriteYml, RewriteRecipeUtils.getRewriteYmlObj(recipes))) {
                return false;
            }
            Logger.info("Running recipes: " + recipes);
            List<String> args = new ArrayList<String>();
            args.add(RewriteRecipeUtils.REWRITE_PLUGIN + ":run");
            // Only the composite recipe named in the YAML is activated, and it holds the chosen
            // recipes.
            args.add("-Drewrite.activeRecipes=" + RewriteRecipeUtils.REWRITE_YAML_RECIPE_NAME_VAL);
            args.add("-Drewrite.configLocation=" + rewriteYml.toAbsolutePath());
            args.add("-Drewrite.recipeArtifactCoordinates="
                    + artifacts.stream().map(MavenCoords::toString).collect(Collectors.joining(",")));
            return runMaven(args, new MavenRunRecipeOutputHandler());
        } catch (IOException e) {
            Logger.error("Unable to write the recipes to the workspace");
            return false;
        } finally {
            // The YAML file is removed after every outcome, including success, Maven failure and
            // write errors.
            workspace.cleanWorkspaceRewriteYaml(appId);
        }
    }

    // ----- Dependencies -----

    /**
     * Copy the libraries into the application's Liberty lib folder.
     */
    public boolean addLocalDependenciesToApplication(List<Path> dependencies) {
        // The copies land in src/main/liberty/lib inside the application, the folder that the
        // bundle's lib placeholders name.
        Path lib = applicationDir.resolve(LIB_DIR);
        try {
            Files.createDirectories(lib);
            for (Path dependency : dependencies) {
                // A file with the same name is replaced; copying stops at the first failure and
                // the files already copied stay.
                Files.copy(dependency, lib.resolve(dependency.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                Logger.info("Added " + dependency.getFileName() + " to " + LIB_DIR);
            }
            return true;
        } catch (IOException e) {
            Logger.error("Unable to add the dependencies: " + e.getMessage());
            return false;
        }
    }

    /**
     * Fetch the artifacts with Maven into the application's Liberty lib folder.
     */
    public boolean addRemoteDependenciesToApplication(List<MavenCoords> dependencies) {
        String lib = applicationDir.resolve(LIB_DIR).toString();
        for (MavenCoords dependency : dependencies) {
            // Each artifact is fetched by its own Maven run, straight into the lib folder.
            if (!runMaven(List.of(DEPENDENCY_PLUGIN + ":copy", "-Dartifact=" + dependency,
                    "-DoutputDirectory=" + lib), null)) {
                // The first failed fetch stops the loop, so later artifacts are not tried and
                // earlier ones remain in the lib folder.
                Logger.error("Unable to fetch the dependency: " + dependency);
                return false;
            }
        }
        return true;
    }
}
