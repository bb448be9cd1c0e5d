/*
 * Exposes operations of a Jam object as picocli subcommands of one api command. Every subcommand
 * stores its --logging flag in the shared logging field before calling setup. Setup reads that
 * flag with the inherited options to configure Jam logging, then builds a Jam for the application
 * directory, optionally with a migration bundle. Exceptions from setup and from the Jam operation
 * are caught and mapped to return codes, mostly RC_API_SUCCESS or RC_API_FAILURE. Query commands
 * print their answer to standard output, after API_OUTPUT_MARKER when logging is on, with lists
 * given as JSON arrays of objects holding an id and a displayText.
 */
package com.ibm.ta.jam.cli;

import com.ibm.ta.jam.InitializationException;
import com.ibm.ta.jam.InvalidDirectoryException;
import com.ibm.ta.jam.Jam;
import com.ibm.ta.jam.build.BuildConfigurationException;
import com.ibm.ta.jam.bundle.NoValidMigrationBundleException;
import com.ibm.ta.jam.reports.BinaryScannerReport;
import com.ibm.ta.jam.reports.ReportProcessingException;
import com.ibm.ta.jam.scan.BinaryScanner;
import com.ibm.ta.jam.utils.GenerationDateNotFoundException;
import com.ibm.ta.jam.utils.MavenCoords;
import com.ibm.ta.jam.workspace.JamWorkspace;
import com.ibm.ta.mab.MigrationArtifactBundler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.tinylog.Level;
import org.tinylog.Logger;

import picocli.CommandLine;

/**
 * The options below use ScopeType.INHERIT, so picocli copies them into every subcommand and, for
 * example, -w or --log-level may be given after the subcommand name and still land in these
 * fields. Each subcommand method returns an int that picocli hands back as the exit code when the
 * command runs through CommandLine.execute. Those ints are the RC_API constants, except in
 * scanApplication and createMigrationBundle, which return their own numbers.
 */
@CommandLine.Command(name = "api", version = "alpha", description = "CLI-based API for automating migration from WebSphere to Liberty")
public class JamJarCliApi {

    /** Just prior to printing out API output, print this out so the format is consistent across the various command APIs */
    private static final String API_OUTPUT_MARKER = "###BEGIN-API-OUTPUT:";
    
    /** Success return code for this command API */
    public static int RC_API_SUCCESS = 0;

    /** Failure return code for this command API */
    public static int RC_API_FAILURE = 10;

    /** The plug-in's answer when there is no analysis report yet */
    public static int RC_API_NO_REPORT = 30;

    /** importMigrationPlan: the licence of the plan is not authorized */
    public static int RC_API_PLAN_NOT_AUTHORIZED = 1;

    /** importMigrationPlan: the plan is not a valid migration plan */
    public static int RC_API_PLAN_NOT_VALID = 20;

    /** Whether output logging should be included in output */
    private boolean logging = true;

    /**
     * Read only by setup, and only when logging is true. With logging on, debug mode takes
     * precedence over --log-level: with --debug --log-level ERROR, setup calls Jam.setDebugOn and
     * never Jam.setLogLevel. With logging off, neither option has any effect.
     */
    @CommandLine.Option(names = {"-d", "--debug"}, required = false, defaultValue = "false", description = "Include debug information in the output", scope = CommandLine.ScopeType.INHERIT)
    boolean debugMode;

    /**
     * Passed to setup by each subcommand. When it is null, setup substitutes
     * JamWorkspace.DEFAULT_WORKSPACE_LOCATION for that call only, because setup reassigns its own
     * parameter and this field stays null.
     */
    @CommandLine.Option(names = {"-w", "--workspace-location"}, required = false, description = "Define the location for the JAM workspace (Default is user home)", scope = CommandLine.ScopeType.INHERIT)
    String workspaceLocation;

    /**
     * picocli converts the text to a tinylog Level constant by name, so the value must match a
     * constant name such as INFO or DEBUG. Setup passes it to Jam.setLogLevel only when logging is
     * on and debug mode is off.
     */
    @CommandLine.Option(names = {"--log-level"}, defaultValue = "INFO", paramLabel = "<level>", description = "Log level: ERROR, WARN, INFO, DEBUG or TRACE (Default is INFO)", scope = CommandLine.ScopeType.INHERIT)
    Level logLevel;

    /**
     * Left null when not given; Jam then runs mvn from the PATH.
     */
    @CommandLine.Option(names = {"-bt", "--build-tool"}, paramLabel = "<maven executable>", description = "Maven executable for builds, recipes and dependencies (Default is mvn on the PATH)", scope = CommandLine.ScopeType.INHERIT)
    String buildTool;

    /**
     * Converted by name to a Jam.AppModFlow constant and applied by setup to every Jam it builds,
     * before the build tool and the migration bundle are set.
     */
    @CommandLine.Option(names = {"-fl", "--app-mod-flow"}, defaultValue = "LIBERTY", paramLabel = "<flow>", description = "Modernization flow: LIBERTY or JAVA; each flow has its own workspace (Default is LIBERTY)", scope = CommandLine.ScopeType.INHERIT)
    Jam.AppModFlow appModFlow;
    
    
    /**
     * Works in two guarded stages: setup errors and operation errors each end in RC_API_FAILURE
     * with their own log message, so the log tells which stage failed while the exit code does
     * not. The -m option is optional; when it is omitted setup binds no bundle, and a
     * NoValidMigrationBundleException from addLibertyServerConfigToApplication is then logged as
     * the bundle not being set. The force flag defaults to false and is passed through unchanged.
     */
    @CommandLine.Command(name="addServerConfig", description="Add the server.xml file from the migration bundle to the application")
    int addServerConfig(
       @CommandLine.Option(names = {"-a", "--application-directory"},  paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
       @CommandLine.Option(names = {"-m", "--migration-bundle"},  paramLabel = "MIGRATION BUNDLE", echo = true, description = "Location of migration bundle from Transformation Advisor") String migrationBundle,
       @CommandLine.Option(names = {"-f", "--force"}, defaultValue = "false", description = "Force overwrite of the an existing server.xml") boolean force,
       @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "true", description="Enable or disable logging") boolean logging) {
        
        // Must come before setup, which reads this field to decide whether Jam logging is switched
        // off. Assigning it later would configure logging from the field's earlier value,
        // initially true.
        this.logging = logging;
        
        // Declared outside the try so it stays usable after the setup stage. Every catch below
        // returns, so once past the try, jam is never null.
        Jam jam = null;
        boolean result = false;
        try {
            // The three-argument setup is used so that an -m location, when given, is bound to the
            // Jam through setMigrationBundle.
            jam = setup(appDir, migrationBundle, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            // Each of the three setup exceptions maps to RC_API_FAILURE, and only the log message
            // tells them apart. The same three messages recur in every command below.
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            // Only this fixed message is logged; the exception object itself is not, which is why
            // the text points the user to debug mode.
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            // Declared by setup, so every command catches it, including those that call the
            // two-argument setup and pass no bundle.
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        try {
            Logger.debug("Calling JAM API to add server.xml");
            // The boolean answer is the only success signal here. A false from Jam becomes
            // RC_API_FAILURE even though no exception was thrown and nothing more is logged at
            // this level.
            result = jam.addLibertyServerConfigToApplication(force);
            Logger.debug("Finished adding liberty server config with return code of: "+result);
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle is not set");
            return RC_API_FAILURE;
        } catch (ReportProcessingException e) {
            Logger.error("Unable to initialize the reports");
            return RC_API_FAILURE;
        }

        if (result) {
            return RC_API_SUCCESS;
        } else {
            return RC_API_FAILURE;
        }
        
    }
    
    
    /**
     * Same two-stage shape as addServerConfig; only the Jam call differs,
     * addContainerFileToApplication. As a result, callers get identical codes and messages for
     * identical failures from both commands.
     */
    @CommandLine.Command(name="addContainerFile", description="Add the Containerfile from the migration bundle to the application")
    int addContainerFile(
       @CommandLine.Option(names = {"-a", "--application-directory"},  paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
       @CommandLine.Option(names = {"-m", "--migration-bundle"},  paramLabel = "MIGRATION BUNDLE", echo = true, description = "Location of migration bundle from Transformation Advisor") String migrationBundle,
       @CommandLine.Option(names = {"-f", "--force"}, defaultValue = "false", description = "Force overwrite of the an existing Containerfile") boolean force,
       @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "true", description="Enable or disable logging") boolean logging) {
        
        this.logging = logging;
        
        Jam jam = null;
        boolean result = false;
        try {
            jam = setup(appDir, migrationBundle, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        try {
            Logger.debug("Calling JAM API to add Containerfile");
            result = jam.addContainerFileToApplication(force);
            Logger.debug("Finished adding Containerfile with return code of: "+result);
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle is not set");
            return RC_API_FAILURE;
        } catch (ReportProcessingException e) {
            Logger.error("Unable to initialize the reports");
            return RC_API_FAILURE;
        }

        if (result) {
            return RC_API_SUCCESS;
        } else {
            return RC_API_FAILURE;
        }
    }
    
    
    /**
     * Uses the two-argument setup, so no migration bundle is bound. With arity 1..* and
     * required=true, picocli guarantees at least one build argument and gathers the following
     * tokens into the array until the next option.
     */
    @CommandLine.Command(name="runBuild", description="Run a build")
    int runBuild(
            @CommandLine.Option(names = {"-a", "--application-directory"}, paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names = {"-b", "--build-args"}, arity = "1..*", required = true, paramLabel = "<build arguments>", description = "Custom build arguments") String[] buildArgs,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "true", description="Enable or disable logging") boolean logging)  {
        
        this.logging = logging;
        
        Jam jam = null;
        try {
            jam = setup(appDir, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        boolean result = false;
        Logger.debug("Calling JAM runBuild");
        // Arrays.asList gives a fixed-size List view of the picocli array, in the order the
        // arguments were given. runBuild throws no checked exception here, so no second catch
        // stage is needed.
        result = jam.runBuild(Arrays.asList(buildArgs));
        
        if (result) {
            return RC_API_SUCCESS;
        } else {
            return RC_API_FAILURE;
        }
        
    }
    
    
    /**
     * Like the other query commands, logging defaults to false here. By default, standard output
     * therefore carries only the dependency names, one per line, with no marker before them.
     */
    @CommandLine.Command(name="getAllLibDependencies", description="Get the names of all dependencies (jars) that are indicated by the migration bundle.")
    int getAllLibDependencies(
            @CommandLine.Option(names = {"-a", "--application-directory"},  paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names = {"-m", "--migration-bundle"}, paramLabel="MIGRATION BUNDLE", echo = true, description = "Location of migration bundle from Transformation Advisor") String migrationBundle,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "false", description="Enable or disable logging") boolean logging) {
        
        this.logging = logging;
        
        Jam jam = null;
        List<String> libDependencies = null;
        
        try {
            jam = setup(appDir, migrationBundle, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        try {
            // If this throws, the method returns RC_API_FAILURE without logging anything at this
            // level, unlike the setup stage above.
            libDependencies = jam.getAllLibDependencies();
        } catch (NoValidMigrationBundleException | ReportProcessingException e) {
            return RC_API_FAILURE;
        }
        
        
        // The marker is printed only after the list has been obtained, so a failed lookup never
        // emits one. A caller can take the marker as a sign that the command reached its result.
        if (logging) {
            System.out.println(API_OUTPUT_MARKER);
        }

        // Names are printed in the order Jam returns them. An empty list prints nothing after the
        // optional marker, and the command still returns RC_API_SUCCESS.
        for (String dep : libDependencies) {
            System.out.println(dep);
        }
        
        return RC_API_SUCCESS;
    }
    
    
    /**
     * Validates every path before Jam is asked to add anything. A bad path anywhere in the list
     * means none of the dependencies are added.
     */
    @CommandLine.Command(name="addLocalDependenciesToApplication", description="Add dependencies to the application given local paths to the dependencies.")
    int addLocalDependenciesToApplication(
            @CommandLine.Option(names = {"-a", "--application-directory"}, paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names = {"-l", "--local-dependencies"}, arity = "1..*", required = true, paramLabel = "<local dependencies>", description = "list of local dependencies to add") String[] localDependencies,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "true", description="Enable or disable logging") boolean logging)  {
        
        this.logging = logging;
        
        Jam jam = null;
        try {
            jam = setup(appDir, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        List<Path> dependencies = new ArrayList<>();
        for (String dependency : localDependencies) {
            // A relative string stays relative, so Files.exists checks it against the process's
            // working directory, not against the application directory.
            Path p = Paths.get(dependency);
            if (!Files.exists(p)) {
                // The first missing path ends the command with RC_API_FAILURE and no log message.
                // Paths before it have only been collected into the local list, never passed to
                // Jam.
                return RC_API_FAILURE;
            }
            
            dependencies.add(p);
        }
        
        // Reached only when every given path exists. Jam receives them in command-line order.
        boolean result = jam.addLocalDependenciesToApplication(dependencies);
        
        if (result) {
            return RC_API_SUCCESS;
        } else {
            return RC_API_FAILURE;
        }
        
    }
    
    /**
     * Each -r token is one Maven coordinate. All tokens are parsed first, and any malformed one
     * fails the whole command before Jam is called, so a partial list is never added.
     */
    @CommandLine.Command(name="addRemoteDependenciesToApplication", description="Add dependencies to the application given maven coordinates to the dependencies.")
    int addRemoteDependenciesToApplication(
            @CommandLine.Option(names = {"-a", "--application-directory"}, paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names = {"-r", "--remote-dependencies"}, arity = "1..*", required = true, paramLabel = "<remote dependencies>", description = "list of remote dependencies to add (';' separated maven coordinates, e.g. groupId1;artifactId1;version1 groupId2;artifactId2;version2") String[] remoteDependencies,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "true", description="Enable or disable logging") boolean logging)  {
        
        this.logging = logging;
        
        Jam jam = null;
        try {
            jam = setup(appDir, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        List<MavenCoords> dependencies = new ArrayList<>();
        for (String dependency : remoteDependencies) {
            // A token without any ';' fails here, before splitting. For example, abc alone is
            // rejected at this point with a debug-level message.
            if (!dependency.contains(";")) {
                Logger.debug("Dependency not well formed: "+dependency);
                return RC_API_FAILURE;
            }
            
            // Worked example: g1;a1;1.0 splits into three parts and becomes MavenCoords("g1",
            // "a1", "1.0"). In contrast, g1;a1 splits into two parts and is rejected by the length
            // check below.
            String[] coords = dependency.split(";");
            // Both rejections log at debug level only, unlike the setup errors, which are logged
            // at error level.
            if (coords.length != 3) {
                Logger.debug("Dependency not well formed: "+dependency);
                return RC_API_FAILURE;
            }
            
            // Positions are fixed: the first part is the group, the second the artifact and the
            // third the version, in the order the MavenCoords constructor receives them.
            dependencies.add(new MavenCoords(coords[0], coords[1], coords[2]));
        }
        
        boolean result = jam.addRemoteDependenciesToApplication(dependencies);
        
        if (result) {
            return RC_API_SUCCESS;
        } else {
            return RC_API_FAILURE;
        }
        
    }
    
    
    /**
     * Needs no migration bundle. After setup, a BuildConfigurationException from Jam is the only
     * failure handled.
     */
    @CommandLine.Command(name="getApplicationBinaryLocation", description="Get the Path representing the location of the application binary up to and including the name of the binary file.")
    int getApplicationBinaryLocation(
            @CommandLine.Option(names = {"-a", "--application-directory"}, paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "false", description="Enable or disable logging") boolean logging) {
        
        this.logging = logging;
        
        Jam jam = null;
        Path appBinary = null;
        List<String> libDependencies = null;
        
        try {
            jam = setup(appDir, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        try {
            // On failure the command returns RC_API_FAILURE. Otherwise the path is printed in
            // absolute form, so a relative path from Jam is resolved against the process's working
            // directory.
            appBinary = jam.getApplicationBinaryLocation();
        } catch (BuildConfigurationException e) {
            Logger.error("Unable to get the applicaiton binary path");
            return RC_API_FAILURE;
        }
        
        if (logging) {
            System.out.println(API_OUTPUT_MARKER);
        }
        
        System.out.println(appBinary.toAbsolutePath());
        
        return RC_API_SUCCESS;
    }
    
    
    
    
    
    /**
     * Mirrors getAllLibDependencies: an optional bundle goes through setup, names are printed one
     * per line in Jam's order, and any lookup failure returns RC_API_FAILURE without a log message
     * of its own.
     */
    @CommandLine.Command(name="getAllAvailableRecipes", description="Get all the recipes available for  running as indicated by the migration bundle.")
    int getAllAvailableRecipes(
            @CommandLine.Option(names = {"-a", "--application-directory"}, paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names = {"-m", "--migration-bundle"}, paramLabel="MIGRATION BUNDLE", echo = true, description = "Location of migration bundle from Transformation Advisor") String migrationBundle,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "false", description="Enable or disable logging") boolean logging) {
        
        this.logging = logging;
        
        Jam jam = null;
        List<String> recipes = null;
        
        try {
            jam = setup(appDir, migrationBundle, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        try {
            recipes = jam.getAllAvailableRecipes();
        } catch (NoValidMigrationBundleException | ReportProcessingException e) {
            return RC_API_FAILURE;
        }
        
        
        if (logging) {
            System.out.println(API_OUTPUT_MARKER);
        }

        for (String r : recipes) {
            System.out.println(r);
        }
        
        return RC_API_SUCCESS;
    }
    
    
    
    /**
     * --repo-config is optional. When it is absent, picocli leaves repoConfigs null and that null
     * is handed to Jam as it is; given values are passed as raw strings, unsplit by this method.
     */
    @CommandLine.Command(name="runAllRecipes", description="Run all available recipes")
    int runAllRecipes(
            @CommandLine.Option(names = {"-a", "--application-directory"},  paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names = {"-m", "--migration-bundle"}, paramLabel = "MIGRATION BUNDLE", echo = true, description = "Location of migration bundle from Transformation Advisor") String migrationBundle,
            @CommandLine.Option(names="--repo-config", arity = "1..*", required = false, paramLabel = "<repo,group,artifact,version>", description="list of configurations to override defaults") String[] repoConfigs,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "true", description="Enable or disable logging") boolean logging)  {
        
        this.logging = logging;
        
        Jam jam = null;
        try {
            jam = setup(appDir, migrationBundle, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        boolean result = false;
        Logger.debug("Calling runAllRecipes...");
        try {
            // The boolean from Jam decides the exit code. The two exceptions are told apart only
            // to give distinct log messages; both end in RC_API_FAILURE.
            result = jam.runAllRecipes(repoConfigs);
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle is not set");
            return RC_API_FAILURE;
        } catch (ReportProcessingException e) {
            Logger.error("Unable to initialize the reports");
            return RC_API_FAILURE;
        }
        
        if (result) {
            return RC_API_SUCCESS;
        } else {
            return RC_API_FAILURE;
        }
        
    }
    
    
    /**
     * Like runAllRecipes, but with a required, explicit list of recipe names. The names reach Jam
     * as a fixed-size list in the order given, and repoConfigs may again be null.
     */
    @CommandLine.Command(name="runRecipes", description="Run specified recipes")
    int runRecipes(
            @CommandLine.Option(names = {"-a", "--application-directory"},  paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names = {"-m", "--migration-bundle"}, paramLabel = "MIGRATION BUNDLE", echo = true, description = "Location of migration bundle from Transformation Advisor") String migrationBundle,
            @CommandLine.Option(names = {"-r", "--recipes"}, arity = "1..*", required = true, paramLabel = "<recipes>", description = "list of recipes to run") String[] recipes,
            @CommandLine.Option(names="--repo-config", arity = "1..*", required = false, paramLabel = "<repo,group,artifact,version>", description="list of configurations to override defaults") String[] repoConfigs,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "true", description="Enable or disable logging") boolean logging)  {
        
        this.logging = logging;
        
        Jam jam = null;
        try {
            jam = setup(appDir, migrationBundle, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        boolean result = false;
        Logger.debug("Calling JAM runRecipes");
        try {
            result = jam.runRecipes(Arrays.asList(recipes), repoConfigs);
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle is not set");
            return RC_API_FAILURE;
        } catch (ReportProcessingException e) {
            Logger.error("Unable to initialize the reports");
            return RC_API_FAILURE;
        }
        
        if (result) {
            return RC_API_SUCCESS;
        } else {
            return RC_API_FAILURE;
        }
        
    }
    
    
    
    /**
     * Unlike most commands, the exit code is whatever Jam's scanApplication returns, not an RC_API
     * constant. The server, Java and EE options are optional and reach Jam as null when omitted.
     * The --prompt-lib-model default is Jam.DEFAULT_PROMPT_LIB_MODEL, which Java requires to be a
     * compile-time constant because it appears in an annotation.
     */
    @CommandLine.Command(name="scanApplication", description="Kick off a scan of the application using the binary scanner.")
    int scanApplication(
            @CommandLine.Option(names = {"-a", "--application-directory"},  paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names = {"-b", "--application-binary"}, paramLabel = "<application binary>", required = true, echo = true, description = "Location of application binary to scan") String appBinary,
            @CommandLine.Option(names = {"--source-app-server"}, paramLabel = "<source app server>", echo = true, description = "Source application server") String sourceAppServer,
            @CommandLine.Option(names = {"--target-app-server"}, paramLabel = "<target app server>", echo = true, description = "Target application server") String targetAppServer,
            @CommandLine.Option(names = {"--source-java-version"}, paramLabel = "<source Java version>", echo = true, description = "Source Java version") String sourceJavaVersion,
            @CommandLine.Option(names = {"--target-java-version"}, paramLabel = "<target Java version>", echo = true, description = "Target Java version") String targetJavaVersion,
            @CommandLine.Option(names = {"--source-ee-version"}, paramLabel = "<source ee version>", echo = true, description = "Source Java EE version") String sourceEEVersion,
            @CommandLine.Option(names = {"--target-ee-version"}, paramLabel = "<target ee version>", echo = true, description = "Target Java EE version") String targetEEVersion,
            @CommandLine.Option(names = {"-c", "--custom-args"}, arity = "0..*", paramLabel = "<custom args>", description = "list custom args to be sent to the binary scanner") String[] customArgs,
            @CommandLine.Option(names = {"--refresh"}, defaultValue = "false", description = "Clean the previous scan output first") boolean refresh,
            @CommandLine.Option(names = {"--prompt-lib-model"}, paramLabel = "<model>", defaultValue = Jam.DEFAULT_PROMPT_LIB_MODEL, description = "Prompt library model for the assistance in the analysis report") String promptLibModel,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "true", description="Enable or disable logging") boolean logging)  {
        
        this.logging = logging;
        
        Jam jam = null;
        try {
            jam = setup(appDir, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        // The initial 0 is overwritten by the scan call on every path that reaches it.
        int result = 0;
        // With --refresh, earlier scan output is cleaned before the scan starts. The boolean from
        // the clean is not checked, so the scan runs either way.
        if (refresh) {
            jam.cleanBinaryScannerOutputLocation();
        }
        // Stored on the Jam before scanApplication is called, so the chosen or default model is
        // already in place while the scan runs.
        jam.setPromptLibModel(promptLibModel);
        Logger.debug("Calling JAM scanApplication");
        // appBinary is a required option, so Paths.get always receives a string from the command
        // line. A relative value stays relative to the working directory.
        result = jam.scanApplication(Paths.get(appBinary), sourceAppServer, targetAppServer, sourceJavaVersion, targetJavaVersion, sourceEEVersion, targetEEVersion);
        
        // Returned unchanged, so callers must interpret this exit code by Jam's scan codes rather
        // than by the RC_API values.
        return result;
        
    }
    
    
    
    /**
     * The -f value must be exactly the name of a BinaryScannerReport.ReportFormat constant.
     * ReportFormatValues only lists candidates for completion and help text, and picocli does not
     * enforce them.
     */
    @CommandLine.Command(name="getAnalysisReport", description="Get analysis report of specified type and format")
    int getAnalysisReport(@CommandLine.Option(names = {"-a", "--application-directory"}, paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names = {"-m", "--migration-bundle"}, paramLabel="MIGRATION BUNDLE", echo = true, description = "Location of migration bundle from Transformation Advisor") String migrationBundle,
            @CommandLine.Option(names = {"-t", "--target-app-server"}, paramLabel="<target application server>", required = false, hidden = true, echo = true, completionCandidates = ApplicationServerValues.class, description="Target application server: ${COMPLETION-CANDIDATES}") String targetAppServer,
            @CommandLine.Option(names = {"-f", "--format"}, paramLabel="<format of report>", required = true, echo = true, completionCandidates = ReportFormatValues.class, description="Format of report: ${COMPLETION-CANDIDATES}") String format,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "false", description="Enable or disable logging") boolean logging)
    {

        // The hidden option is still declared, so picocli accepts it, and its value is read only
        // here to warn. This warning is logged before this call stores its logging flag and before
        // setup configures Jam logging.
        if (targetAppServer != null) {
            Logger.warn("-t, --target-app-server no longer has any effect.");
        }

        this.logging = logging;
        
        Jam jam = null;
        Path report = null;
        
        try {
            jam = setup(appDir, migrationBundle, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        try {
            // Enum valueOf is case-sensitive, so json does not select JSON; only the exact
            // constant name works.
            report = jam.getAnalysisReport(BinaryScannerReport.ReportFormat.valueOf(format));
        } catch (NoValidMigrationBundleException e) {
            // No analysis report yet: the plug-in expects this code.
            Logger.error("The migration bundle specified is not valid.");
            // This is the only place RC_API_NO_REPORT (30) is returned. The same exception from
            // getInventoryReport or getTechnologyReport gives RC_API_FAILURE (10).
            return RC_API_NO_REPORT;
        } catch (ReportProcessingException e) {
            Logger.error("Unable to initialize the reports");
            return RC_API_FAILURE;
        }
        
        if (logging) {
            System.out.println(API_OUTPUT_MARKER);
        }

        // The report's absolute path is the single result line, printed after the optional marker.
        System.out.println(report.toAbsolutePath());
        
        return RC_API_SUCCESS;
        
    }
    
    
    
    /**
     * Same flow as getAnalysisReport, but it calls jam.getInventoryReport and has no -t option.
     * Here a NoValidMigrationBundleException is a plain RC_API_FAILURE.
     */
    @CommandLine.Command(name="getInventoryReport", description="Get inventory report of specified format")
    int getInventoryReport(@CommandLine.Option(names = {"-a", "--application-directory"}, paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names = {"-m", "--migration-bundle"}, paramLabel="MIGRATION BUNDLE", echo = true, description = "Location of migration bundle from Transformation Advisor") String migrationBundle,
            @CommandLine.Option(names = {"-f", "--format"}, paramLabel="<format of report>", required = true, echo = true, completionCandidates = ReportFormatValues.class, description="Format of report: ${COMPLETION-CANDIDATES}") String format,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "false", description="Enable or disable logging") boolean logging)
    {

        this.logging = logging;
        
        Jam jam = null;
        Path report = null;
        
        try {
            jam = setup(appDir, migrationBundle, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        try {
            report = jam.getInventoryReport(BinaryScannerReport.ReportFormat.valueOf(format));
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        } catch (ReportProcessingException e) {
            Logger.error("Unable to initialize the reports");
            return RC_API_FAILURE;
        }
        
        if (logging) {
            System.out.println(API_OUTPUT_MARKER);
        }
        
        System.out.println(report.toAbsolutePath());
        
        return RC_API_SUCCESS;
        
    }
    
    
    /**
     * Identical to getInventoryReport except for the Jam method called. The format string must
     * again match a ReportFormat constant name exactly.
     */
    @CommandLine.Command(name="getTechnologyReport", description="Get technology report of specified format")
    int getTechnologyReport(@CommandLine.Option(names = {"-a", "--application-directory"}, paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names = {"-m", "--migration-bundle"}, paramLabel="MIGRATION BUNDLE", echo = true, description = "Location of migration bundle from Transformation Advisor") String migrationBundle,
            @CommandLine.Option(names = {"-f", "--format"}, paramLabel="<format of report>", required = true, echo = true, completionCandidates = ReportFormatValues.class, description="Format of report: ${COMPLETION-CANDIDATES}") String format,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "false", description="Enable or disable logging") boolean logging)
    {

        this.logging = logging;
        
        Jam jam = null;
        Path report = null;
        
        try {
            jam = setup(appDir, migrationBundle, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        try {
            report = jam.getTechnologyReport(BinaryScannerReport.ReportFormat.valueOf(format));
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        } catch (ReportProcessingException e) {
            Logger.error("Unable to initialize the reports");
            return RC_API_FAILURE;
        }
        
        if (logging) {
            System.out.println(API_OUTPUT_MARKER);
        }
        
        System.out.println(report.toAbsolutePath());
        
        return RC_API_SUCCESS;
        
    }
   
    
    
    /**
     * Prints the absolute workspace path for the application. The Jam asked for it was built with
     * the -w location or, when -w is absent, with JamWorkspace.DEFAULT_WORKSPACE_LOCATION.
     */
    @CommandLine.Command(name="getApplicationWorkspace", description="Get the JAM workspace for application")
    int getApplicationWorkspace(@CommandLine.Option(names = {"-a", "--application-directory"}, paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Current application") String appDir,
    @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "false", description="Enable or disable logging") boolean logging) 
    {
        
        this.logging = logging;
        
        Jam jam = null;
        Path workspace = null;
        
        try {
            jam = setup(appDir, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        try {
            // After setup, an IOException from Jam is the only failure handled, and it returns
            // RC_API_FAILURE.
            workspace = jam.getApplicationWorkspace();
        } catch (IOException e) {
            Logger.error("Unable to get the workspace location");
            return RC_API_FAILURE;
        }
        
        if (logging) {
            System.out.println(API_OUTPUT_MARKER);
        }
        
        System.out.println(workspace.toAbsolutePath());
        
        return RC_API_SUCCESS;
    }
    
    
    /**
     * picocli exposes this method under the command name cleanApplicationWorkspace, not its Java
     * name. The exit code follows the boolean from Jam, and no exception is caught after setup.
     */
    @CommandLine.Command(name="cleanApplicationWorkspace", description="Delete the JAM workspace for application")
    int cleanWorkspace(@CommandLine.Option(names = {"-a", "--application-directory"}, paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Current application") String appDir, 
                       @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "true", description="Enable or disable logging") boolean logging) {
        
        this.logging = logging;
        
        Jam jam = null;

        try {
            jam = setup(appDir, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }

        boolean success = jam.cleanApplicationWorkspace();
        
        if (success) {
            return RC_API_SUCCESS;
        } else {
            return RC_API_FAILURE;
        }
        
    }
    
    /**
     * Hidden, so picocli leaves it out of the usage help, but it still runs by name like any other
     * subcommand.
     */
    @CommandLine.Command(name="getBinaryScannerOutputLocation", description="Get location of the binary scanner output for an application", hidden = true)
    int getBinaryScannerOutputLocation(@CommandLine.Option(names = {"-a", "--application-directory"},  paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Current application") String appDir,
    @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "false", description="Enable or disable logging") boolean logging)  {
        
        this.logging = logging;
        
        Jam jam = null;
        Path bsOutputLocation = null;
        
        try {
            jam = setup(appDir, workspaceLocation);
        } catch(InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch(InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        try {
            // Handled like getApplicationWorkspace: an IOException gives RC_API_FAILURE, and
            // success prints one absolute path.
            bsOutputLocation = jam.getBinaryScannerOutputLocation();
        } catch (IOException e) {
            Logger.error("Unable to get the binary scanner output location");
            return RC_API_FAILURE;
        }
        
        if (logging) {
            System.out.println(API_OUTPUT_MARKER);
        }
        
        System.out.println(bsOutputLocation.toAbsolutePath());

        return RC_API_SUCCESS;
    }
    
    
    /**
     * The generation time from Jam is a long, printed as a plain number with no date formatting
     * here. Three distinct exceptions are caught so the log says why the lookup failed; all three
     * return RC_API_FAILURE.
     */
    @CommandLine.Command(name="getMigrationBundleGenerationDateAndTime", description="Get the date and time the migration bundle were generated")
    int getMigrationBundleGenerationDateAndTime(@CommandLine.Option(names = {"-a", "--application-directory"},  paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Current application") String appDir,
            @CommandLine.Option(names = {"-m", "--migration-bundle"}, paramLabel = "MIGRATION BUNDLE", echo = true, description = "Location of migration bundle from Transformation Advisor") String migrationBundle,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "false", description="Enable or disable logging") boolean logging) {
        
        this.logging = logging;
        
        Jam jam = null;
        long generationTime = 0;
        
        try {
            jam = setup(appDir, migrationBundle, workspaceLocation);
        } catch(InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch(InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        try {
            generationTime = jam.getMigrationBundleGenerationDateAndTime();
        } catch (NoValidMigrationBundleException e) {
            Logger.error("Unable to get generation time as migration bundle is not valid");
            return RC_API_FAILURE;
        } catch (ReportProcessingException e) {
            Logger.error("Unable to get generation time as reports could not be processed");
            return RC_API_FAILURE;
        } catch (GenerationDateNotFoundException e) {
            Logger.error("Unable to generation time. Time not found in the meta data");
            return RC_API_FAILURE;
        }
        
        if (logging) {
            System.out.println(API_OUTPUT_MARKER);
        }
        
        // generationTime is printed only on success, so its initial 0 never reaches the output.
        System.out.println(generationTime);
        
        return RC_API_SUCCESS;
    }
    
    
    /**
     * Hidden. The exit code is RC_API_SUCCESS when Jam reports that the clean worked and
     * RC_API_FAILURE otherwise.
     */
    @CommandLine.Command(name="cleanBinaryScannerOutputLocation", description="Clean the location of the binary scanner output for an application", hidden = true)
    int cleanBinaryScannerOutputLocation(@CommandLine.Option(names = {"-a", "--application-directory"},  paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Current application") String appDir,
    @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "true", description="Enable or disable logging") boolean logging)  {
        
        this.logging = logging;
        
        Jam jam = null;
        
        try {
            jam = setup(appDir, workspaceLocation);
        } catch(InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch(InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        boolean result = false;
        result = jam.cleanBinaryScannerOutputLocation();
        
        // The boolean maps directly to the two exit codes, without a log message at this level.
        return (result? RC_API_SUCCESS : RC_API_FAILURE);
    }
    
    
    /**
     * Hidden. It returns 0 for success and 1 for failure rather than the RC_API constants. Both -b
     * and -m are optional: when either is absent, the binary scanner output location or the
     * migration bundle location comes from Jam.
     */
    @CommandLine.Command(name="createMigrationBundle", description="Test the production of migration bundle", hidden = true)
    int createMigrationBundle(@CommandLine.Option(names = {"-a", "--application-directory"},  paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Current application") String appDir,
    @CommandLine.Option(names = {"-b", "--binary-scanner-output"},  paramLabel = "<binary scanner output>", hidden = true, echo = true, description = "Location of binary scanner output") String binaryScannerOutput,
    @CommandLine.Option(names = {"-m", "--migration-bundle-output"},  paramLabel = "<migration bundle output>", hidden = true, echo = true, description = "Location to put migration bundle") String migrationBundle,
    @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "true", description="Enable or disable logging") boolean logging) {
        
        this.logging = logging;
        // Starts at 0 and is set to 1 only by the zip check or the outer catch. The setup stage
        // inside returns RC_API_FAILURE (10) directly, so that value can also reach the caller.
        int result = 0;
        
        // The outer try catches any Exception raised after setup, including an IOException from
        // getBinaryScannerOutputLocation or Files.deleteIfExists and anything thrown by the
        // bundler. It logs the exception's text and the exception object, then returns 1.
        try {
            Jam jam = null;
            try {
                jam = setup(appDir, workspaceLocation);
            } catch(InvalidDirectoryException ade) {
                Logger.error("Application directory specified is not valid");
                return RC_API_FAILURE;
            } catch(InitializationException ie) {
                Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
                return RC_API_FAILURE;
            } catch (NoValidMigrationBundleException e) {
                Logger.error("The migration bundle specified is not valid.");
                return RC_API_FAILURE;
            }
            // Read once and used three times: for the bundler constructor, for generateBundle and
            // for the zip file name.
            String appBinaryName = jam.getApplicationBinaryName();
            // ----- binaryScannerOutput -----
            Path binaryScannerOutputPath = null;
            // Without -b, the output location Jam reports for this application is used; with -b,
            // the given path is used instead, resolved relative to the working directory if it is
            // not absolute.
            if (binaryScannerOutput == null) {
                binaryScannerOutputPath = jam.getBinaryScannerOutputLocation();
            } else {
                binaryScannerOutputPath = Paths.get(binaryScannerOutput);
            }
            if (!Files.exists(binaryScannerOutputPath) || !Files.isDirectory(binaryScannerOutputPath) || !Files.isWritable(binaryScannerOutputPath)) {
                Logger.error("binaryScannerOutput location is not valid");
            }
    
            // ----- migrationBundle -----
            Path migrationBundlePath = null;
    
            // Only the default bundle location is cleaned before use. When -m names a location,
            // this command does not call cleanMigrationBundleLocation on it.
            if (migrationBundle == null) {
                jam.cleanMigrationBundleLocation();
                migrationBundlePath = jam.getMigrationBundleLocation();
            } else {
                migrationBundlePath = Paths.get(migrationBundle);
            }
            
            if (!Files.exists(migrationBundlePath) || !Files.isDirectory(migrationBundlePath) || !Files.isWritable(migrationBundlePath)) {
                Logger.error("migration bundle location is not valid");
            }
    
            Logger.info("Creating constructor");
            // The bundler takes the bundle directory as a string, so the Path is converted with
            // toString.
            MigrationArtifactBundler mab = new MigrationArtifactBundler(appBinaryName, binaryScannerOutputPath, migrationBundlePath.toString());
    
            Logger.info("Generating bundle");
            // The zip name is the binary name followed by _migrationBundle.zip. For example,
            // app.war becomes app.war_migrationBundle.zip inside the bundle directory.
            Path bundleZip = migrationBundlePath.resolve(appBinaryName + "_migrationBundle.zip");
            // Deleting an older zip first makes the existence check below reflect only this run.
            // Without it, a zip left by an earlier run would make a failed generation look
            // successful.
            Files.deleteIfExists(bundleZip);
            mab.generateBundle(appBinaryName);
            // generateBundle only logs its failures and then leaves no bundle behind
            if (!Files.exists(bundleZip)) {
                Logger.error("Failed to generate migration artifacts");
                result = 1;
            }
            // Logged on every path that gets past generateBundle without an exception, including
            // the one where no zip appeared.
            Logger.info("done bundle");
            
            
        } catch (Exception e) {
            Logger.error("Failed to generate migration artifacts: " +e);
            Logger.error(e);
            result = 1;
        }        
        
        // 0 on success; 1 when no zip appeared or an exception was caught after setup.
        return result;
    }
    
    /**
     * Needs no migration bundle. It prints the value returned by jam.getSourceJavaVersion through
     * its string form, after the optional marker.
     */
    @CommandLine.Command(name="getSourceJavaVersion", description="Get source Java version as per the build configuration") 
    int getSourceJavaVersion(@CommandLine.Option(names = {"-a", "--application-directory"}, paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "false", description="Enable or disable logging") boolean logging)  {
        
        this.logging = logging;
        
        Jam jam = null;

        
        try {
            jam = setup(appDir, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        if (logging) {
            System.out.println(API_OUTPUT_MARKER);
        }

        System.out.println(jam.getSourceJavaVersion());
        
        return RC_API_SUCCESS;
        
    }
    
    /**
     * Prints a JSON array. An invalid -s value fails before anything is printed, so a failed call
     * leaves no marker and no result line.
     */
    @CommandLine.Command(name="getTargetJavaVersions", description="Get target Java versions allowed") 
    int getTargetJavaVersions(@CommandLine.Option(names = {"-a", "--application-directory"}, paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names = {"-s", "--source-version"}, paramLabel = "<source java version>", echo = true, required = false, description = "Get the valid target Java versions for the specified source version, e.g. 8 or ibm8") String sourceJavaId,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "false", description="Enable or disable logging") boolean logging)  {
        
        this.logging = logging;
        
        Jam jam = null;
        
        try {
            jam = setup(appDir, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        // When -s is omitted, the source version from the build configuration is used. The option
        // takes a number or a Java id such as java11.
        Integer sourceJava = null;
        // Worked examples for the replaceFirst below: ibm8 becomes 8, java11 becomes 11, and 17
        // stays 17. The anchored pattern strips at most one leading prefix and is case-sensitive,
        // so Java11 is left unchanged and then fails Integer.valueOf.
        if (sourceJavaId == null) {
            sourceJava = jam.getSourceJavaVersion();
        } else {
            try {
                sourceJava = Integer.valueOf(sourceJavaId.replaceFirst("^(ibm|oracle|java)", ""));
            } catch (NumberFormatException e) {
                // Returned as RC_API_FAILURE before the marker, so bad input yields no output
                // line.
                Logger.error("Not a valid Java version: " + sourceJavaId);
                return RC_API_FAILURE;
            }
        }
        
        // The set comes from Jam for the resolved source version; its own order does not matter
        // because the stream below sorts it. Worked example: 17, 8 and 11 sort to 8, 11, 17. The 8
        // takes BinaryScanner.IBM_JAVA_VERSION_PREFIX because it is at most 8, while 11 and 17
        // take BinaryScanner.JAVA_VERSION_PREFIX.
        Set<Integer> targetJavaVersions = jam.getTargetJavaVersions(sourceJava);
        
        if (logging) {
            System.out.println(API_OUTPUT_MARKER);
        }

        // Printed as a JSON array of Java ids, e.g. java11, in ascending order.
        System.out.println(toIdList(targetJavaVersions.stream().sorted()
                .map(t -> (t <= 8 ? BinaryScanner.IBM_JAVA_VERSION_PREFIX : BinaryScanner.JAVA_VERSION_PREFIX) + t)
                .collect(Collectors.toList())));
        
        return RC_API_SUCCESS;
        
    }


    /**
     * Needs no migration bundle and catches nothing after setup. The type is printed through its
     * string form.
     */
    @CommandLine.Command(name="getApplicationType", description="Get the type of the application binary as per the build configuration: EAR, WAR, JAR or UNKNOWN")
    int getApplicationType(@CommandLine.Option(names = {"-a", "--application-directory"}, paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "false", description="Enable or disable logging") boolean logging) {
        
        this.logging = logging;
        
        Jam jam = null;
        try {
            jam = setup(appDir, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        if (logging) {
            System.out.println(API_OUTPUT_MARKER);
        }
        // Single result line, printed after the optional marker.
        System.out.println(jam.getApplicationType());
        
        return RC_API_SUCCESS;
    }
    
    @CommandLine.Command(name="getSourceAppServers", description="Get the source application servers as a JSON array")
    int getSourceAppServers(@CommandLine.Option(names = {"-a", "--application-directory"}, paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "false", description="Enable or disable logging") boolean logging) {
        // setup still runs through printIdList, so a bad application directory fails this command
        // even though the printed list is a fixed BinaryScanner constant.
        return printIdList(appDir, logging, BinaryScanner.VALID_SOURCE_APP_SERVERS);
    }
    
    @CommandLine.Command(name="getTargetAppServers", description="Get the target application servers as a JSON array")
    int getTargetAppServers(@CommandLine.Option(names = {"-a", "--application-directory"}, paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "false", description="Enable or disable logging") boolean logging) {
        // Same as getSourceAppServers, but it prints BinaryScanner.VALID_TARGET_APP_SERVERS.
        return printIdList(appDir, logging, BinaryScanner.VALID_TARGET_APP_SERVERS);
    }
    
    @CommandLine.Command(name="getSourceJavaVersions", description="Get the source Java versions of a source application server as a JSON array")
    int getSourceJavaVersions(@CommandLine.Option(names = {"-a", "--application-directory"}, paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names = {"-s", "--source-app-server"}, paramLabel = "<source app server>", required = true, echo = true, description = "Source application server") String sourceAppServer,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "false", description="Enable or disable logging") boolean logging) {
        // Checked before printIdList stores the logging flag or calls setup, so this error is
        // logged under whatever logging state is already in effect. List.contains compares with
        // equals, so a name in different letter case fails here.
        if (!BinaryScanner.VALID_SOURCE_APP_SERVERS.contains(sourceAppServer)) {
            Logger.error("Not a valid source application server: " + sourceAppServer);
            return RC_API_FAILURE;
        }
        // The server only gates the call: every accepted server gets the same
        // BinaryScanner.VALID_SOURCE_JAVA list.
        return printIdList(appDir, logging, BinaryScanner.VALID_SOURCE_JAVA);
    }
    
    @CommandLine.Command(name="getCurrentScanParameters", description="Get the source and target servers and Java versions of the last scan as JSON")
    int getCurrentScanParameters(@CommandLine.Option(names = {"-a", "--application-directory"}, paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "false", description="Enable or disable logging") boolean logging) {
        
        this.logging = logging;
        
        Jam jam = null;
        Map<String, String> parameters = null;
        try {
            jam = setup(appDir, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        try {
            // The map's keys become JSON field names and its values become ids. A failed lookup
            // logs the exception message and returns RC_API_FAILURE.
            parameters = jam.getCurrentScanParameters();
        } catch (NoValidMigrationBundleException | ReportProcessingException e) {
            Logger.error("Unable to get the scan parameters: " + e.getMessage());
            return RC_API_FAILURE;
        }
        
        // Each parameter is an object with an id and its display text, e.g.
        // "targetJava": {"id": "java17", "displayText": "java17"}.
        JsonObject parametersJson = new JsonObject();
        // Fields appear in the map's iteration order, and an empty map prints {}. Each value is
        // wrapped by toId, the same helper used for the list commands.
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            parametersJson.add(parameter.getKey(), toId(parameter.getValue()));
        }
        
        if (logging) {
            System.out.println(API_OUTPUT_MARKER);
        }
        // Printed as one line of compact JSON by Gson's toString.
        System.out.println(parametersJson);
        
        return RC_API_SUCCESS;
    }
    
    @CommandLine.Command(name="getServerConfig", description="Get the location of the server.xml file in the migration bundle")
    int getServerConfig(@CommandLine.Option(names = {"-a", "--application-directory"}, paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "false", description="Enable or disable logging") boolean logging) {
        // true selects the server.xml location in printMigrationBundleFile.
        return printMigrationBundleFile(appDir, logging, true);
    }
    
    @CommandLine.Command(name="getContainerFile", description="Get the location of the Containerfile in the migration bundle")
    int getContainerFile(@CommandLine.Option(names = {"-a", "--application-directory"}, paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "false", description="Enable or disable logging") boolean logging) {
        // false selects the Containerfile location in printMigrationBundleFile.
        return printMigrationBundleFile(appDir, logging, false);
    }
    
    /**
     * The plan is unpacked into the workspace, so the commands that use the migration bundle can
     * run on it. No licence that a plan carries can be verified, so its licence check refuses it.
     */
    @CommandLine.Command(name="importMigrationPlan", description="Import a migration plan from Transformation Advisor")
    int importMigrationPlan(@CommandLine.Option(names = {"-a", "--application-directory"}, paramLabel = "APPLICATION DIRECTORY", required = true, echo = true, description = "Location of application to migrate") String appDir,
            @CommandLine.Option(names = {"-m", "--migration-plan"}, paramLabel = "MIGRATION PLAN", required = true, echo = true, description = "Location of the migration plan (zip)") String migrationPlan,
            @CommandLine.Option(names = {"--prompt-lib-model"}, paramLabel = "<model>", defaultValue = Jam.DEFAULT_PROMPT_LIB_MODEL, description = "Prompt library model for the assistance in the analysis report") String promptLibModel,
            @CommandLine.Option(names = {"--existing-license"}, paramLabel = "<license>", defaultValue = "NONE", description = "Licence already held: PERMANENT, TRIAL or NONE") Jam.LicenseType existingLicense,
            @CommandLine.Option(names="--logging",  paramLabel = "<logging>", echo = true, required = false, defaultValue = "false", description="Enable or disable logging") boolean logging) {
        
        // Order matters: the plan is imported before the licence check, so
        // RC_API_PLAN_NOT_AUTHORIZED (1) comes back after the import has already run. Return codes
        // are 20 for an invalid plan, 10 for setup or report-processing failures, 1 for an
        // unauthorized licence and 0 otherwise.
        this.logging = logging;
        
        Jam jam = null;
        try {
            jam = setup(appDir, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        // Set before importMigrationPlan, as in scanApplication, so the model is already on the
        // Jam while the import runs.
        jam.setPromptLibModel(promptLibModel);
        try {
            // A relative plan path stays relative to the process's working directory.
            jam.importMigrationPlan(Paths.get(migrationPlan));
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration plan is not valid: " + e.getMessage());
            // 20 lets the caller tell an invalid plan apart from a report-processing problem,
            // which returns 10.
            return RC_API_PLAN_NOT_VALID;
        } catch (ReportProcessingException e) {
            Logger.error("Unable to process the reports of the migration plan: " + e.getMessage());
            return RC_API_FAILURE;
        }
        
        // existingLicense comes from --existing-license, converted by picocli to a Jam.LicenseType
        // constant, and is NONE when the option is omitted.
        if (!jam.isMigrationPlanLicenseAuthorized(existingLicense)) {
            Logger.error("The licence of the migration plan is not authorized");
            return RC_API_PLAN_NOT_AUTHORIZED;
        }
        return RC_API_SUCCESS;
    }

    // ----- Utility Methods -----

    /**
     * Print the values as a JSON array of objects with an id and its display text.
     */
    private int printIdList(String appDir, boolean logging, List<String> ids) {
        
        // Shared by the three fixed-list commands. The Jam returned by setup is not kept: setup
        // runs only for its effect on logging and its exceptions, so these commands report setup
        // errors like every other command.
        this.logging = logging;
        
        try {
            setup(appDir, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        if (logging) {
            System.out.println(API_OUTPUT_MARKER);
        }
        // The ids are printed in list order as a single line of compact JSON.
        System.out.println(toIdList(ids));
        
        return RC_API_SUCCESS;
    }

    /**
     * Wraps each string with toId, keeping order; an empty list gives []. For example, a and b
     * become [{"id":"a","displayText":"a"},{"id":"b","displayText":"b"}].
     */
    private static JsonArray toIdList(List<String> ids) {
        JsonArray idList = new JsonArray();
        for (String id : ids) {
            idList.add(toId(id));
        }
        return idList;
    }

    /**
     * An id with its display text, which is the id itself.
     */
    private static JsonObject toId(String id) {
        // Example: java17 gives {"id":"java17","displayText":"java17"}.
        JsonObject idJson = new JsonObject();
        idJson.addProperty("id", id);
        idJson.addProperty("displayText", id);
        return idJson;
    }

    /**
     * Print the location of the server.xml file, or of the Containerfile, in the migration bundle.
     */
    private int printMigrationBundleFile(String appDir, boolean logging, boolean serverConfig) {
        
        // Uses the two-argument setup, so these commands take no -m option and no bundle location
        // is bound. A NoValidMigrationBundleException from the lookup logs its own message and
        // returns RC_API_FAILURE.
        this.logging = logging;
        
        Jam jam = null;
        Path file = null;
        try {
            jam = setup(appDir, workspaceLocation);
        } catch (InvalidDirectoryException ade) {
            Logger.error("Application directory specified is not valid");
            return RC_API_FAILURE;
        } catch (InitializationException ie) {
            Logger.error("Error occurred when initializing the auto migration. Enable debug mode and check logs");
            return RC_API_FAILURE;
        } catch (NoValidMigrationBundleException e) {
            Logger.error("The migration bundle specified is not valid.");
            return RC_API_FAILURE;
        }
        
        try {
            // serverConfig true calls getServerConfigLocation; false calls
            // getContainerFileLocation.
            file = serverConfig ? jam.getServerConfigLocation() : jam.getContainerFileLocation();
        } catch (NoValidMigrationBundleException e) {
            Logger.error(e.getMessage());
            return RC_API_FAILURE;
        }
        
        if (logging) {
            System.out.println(API_OUTPUT_MARKER);
        }
        // The located file's absolute path is the single result line.
        System.out.println(file.toAbsolutePath());
        
        return RC_API_SUCCESS;
    }

    /**
     * Perform additional setup for the command
     * 
     * 
     * @param applicationDir Application to setup the command line interface for
     * 
     * @throws InvalidDirectoryException
     * @throws NoValidMigrationBundleException
     */
    private Jam setup(String applicationDir, String workspaceLocation)
            throws InvalidDirectoryException, NoValidMigrationBundleException, InitializationException {
        // Passes a null bundle, which the three-argument form treats as no bundle, so
        // setMigrationBundle is skipped.
        return setup(applicationDir, null, workspaceLocation);
    }

    /**
     * Perform additional setup for the command
     * 
     * @param applicationDir. Application to setup the command line interface for
     * @param migrationBundle. Location of the migration bundle from Transformation
     *                         Advisor
     * @param workspaceLocation. Workspace location
     * 
     * @throws InvalidDirectoryException
     * @throws NoValidMigrationBundleException
     * @throws InitializationException
     */
    private Jam setup(String applicationDir, String migrationBundle, String workspaceLocation) throws InvalidDirectoryException, NoValidMigrationBundleException, InitializationException {
        Jam jam = null;
        
        // The order of these checks sets the precedence: logging off beats --debug, and --debug
        // beats --log-level. For example, --debug with --logging false calls only
        // Jam.setLoggingOff. These Jam methods are static, so they are called before any Jam
        // instance exists and are not tied to the one built below.
        if (!logging) {
            Jam.setLoggingOff();
        } else if (debugMode) {
            Jam.setDebugOn();
        } else {
            Jam.setLogLevel(logLevel);
        }

        // Reassigns the parameter, which shadows the workspaceLocation field, so the field itself
        // keeps null.
        if (workspaceLocation == null) {
            workspaceLocation = JamWorkspace.DEFAULT_WORKSPACE_LOCATION;
        }
        
        // The Jam is built from the application directory and the workspace. The flow and the
        // build tool are then applied on every call; buildTool may be null.
        jam = new Jam(applicationDir, workspaceLocation);
        jam.setAppModFlow(appModFlow);
        jam.setBuildTool(buildTool);
        
        // Only a non-null -m value is bound, so omitting the option leaves this Jam without a
        // bundle from the command line.
        if (migrationBundle != null) {
            jam.setMigrationBundle(migrationBundle);
        }
        // The caller owns the returned Jam; each command uses it for one operation and then
        // returns.
        return jam;
    }

    /**
     * Supplies completion candidates for -t in getAnalysisReport. picocli instantiates the class
     * through its no-argument constructor and iterates it, and ${COMPLETION-CANDIDATES} in the
     * option description expands to these three names. picocli does not reject other values
     * because of this list.
     */
    static class ApplicationServerValues extends ArrayList<String> {
        ApplicationServerValues() {
            super(Arrays.asList(Jam.AppServer.OPEN_LIBERTY.toString(),
                    Jam.AppServer.WEBSPHERE_LIBERTY.toString(), Jam.AppServer.TWAS.toString()));
        }
    }


    /**
     * The same mechanism serves -f of the three report commands. The two strings come from the
     * ReportFormat constants' toString and are listed for help and completion only.
     */
    static class ReportFormatValues extends ArrayList<String> {
        ReportFormatValues() {
            super(Arrays.asList(BinaryScannerReport.ReportFormat.HTML.toString(),
                    BinaryScannerReport.ReportFormat.JSON.toString()));
        }
    }
    
    
}
