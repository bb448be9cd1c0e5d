/*
 * Runs operations of the bundled ta-jam.jar as a separate Java process through the inherited run
 * methods, and hands back the process's return code and output. Each call first resolves the jar
 * from the plugin's install location and adds a Maven home argument when one is given. It then
 * builds "java -jar <jar> api <operation> --log-level=<level> <params>". For runAllRecipes it can
 * also pass MAVEN_OPTS from a system property. Output is cut down to the text after a fixed
 * marker. Progress messages are looked up by keys formed from the operation name plus
 * "InProgress", "Completed" or "Failed".
 */
package com.ibm.ama.dt.internal.tools;

import com.ibm.ama.dt.Messages;
import com.ibm.ama.dt.commons.utils.ResourceUtils;
import com.ibm.ama.dt.internal.logging.Logger;

import java.net.URL;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class JAMConnector extends ProcessCommandRunner {

    /**
     * Platform URL of the plugin folder holding ta-jam.jar; runInProcess resolves it to a
     * file-system path on every call.
     */
    private static String JAM_DIR_LOCATION = "platform:/plugin/com.ibm.ama.dt/ta-jam";
    private static final JAMConnector INSTANCE = new JAMConnector();

    /**
     * The jar prints this marker before its API result. Everything up to and including the marker
     * is dropped from the returned output.
     */
    public static final String JAM_LOGGING_KEY = "###BEGIN-API-OUTPUT:";
    /**
     * System property whose non-blank value becomes MAVEN_OPTS for the child process, but only for
     * the runAllRecipes operation.
     */
    private static final String RECIPES_MAVEN_OPTS_PROP = "com.ibm.ama.dt.tools.JAMConnector.runAllRecipes.MAVEN_OPTS";

    public static JAMConnector getInstance() {
        return INSTANCE;
    }

    private JAMConnector() {
        // Singleton, use getInstance()
    }

    /**
     * Connect and run process in JAM
     *
     * @param jamOperation the JAM operation to call
     * @param javaHome     optional java.home to use
     * @param mavenExec    optional mvn exec to use - uses default if not specified
     * @param returnOutput true if return result is required from JAM
     * @param params       optional parameter for the JAM command
     * @return return data with the return code from the JAM command process, and the script output (if requested)
     */
    public ReturnData runInProcess(String jamOperation, String javaHome, String mavenExec, boolean returnOutput,
                                   String... params) {
        // Passes null for the allowed return codes and leaves the rest to the next overload.
        return runInProcess(jamOperation, javaHome, mavenExec, returnOutput, null, params);
    }

    public ReturnData runInProcess(String jamOperation, String javaHome, String mavenExec, boolean returnOutput,
                                   int[] allowedReturnCodes, String... params) {
        // Turns on console printing of the process output by default.
        return runInProcess(jamOperation, javaHome, mavenExec, returnOutput, allowedReturnCodes, true, params);
    }

    public ReturnData runInProcess(String jamOperation, String javaHome, String mavenExec, boolean returnOutput,
                                   int[] allowedReturnCodes, boolean printOutputToConsole, String... params) {
        String jamJarPath = null;
        try {
            // If the jar path cannot be resolved, logs "<operation>Failed" and returns null output
            // with code -1 without starting any process. Callers see this as null output.
            URL jamDirLoc = ResourceUtils.convertAndSanitizePluginURLPath(JAM_DIR_LOCATION);
            // Paths.get(URI) needs a file: URI, so the plugin must be installed unpacked on disk;
            // any other scheme throws and lands in the catch below.
            String jamDirPath = Paths.get(jamDirLoc.toURI()).toString();
            jamJarPath = Paths.get(jamDirPath, "ta-jam.jar").toString();
        } catch (Exception e) {
            Logger.logError(Messages.getMessage(jamOperation + "Failed", e.getMessage()), null);
            return new ReturnData(null, -1);
        }

        if (mavenExec != null) {
            // The Maven arguments go after the caller's params. For example, params {"-a","/p"}
            // with mavenExec "/mvn" becomes {"-a","/p","-bt","/mvn"}.
            params = addMavenHomeParam(mavenExec, params);
        }

        Logger.openConsoleView();
        Logger.logInfo(Messages.getMessage(jamOperation + "InProgress"));

        // For example: java -jar /x/ta-jam.jar api getSourceAppServers --log-level=INFO -a /proj.
        String[] command = buildCommand(jamJarPath, jamOperation, params);

        ReturnData returnData = null;
        String mvnOptsPropValue = System.getProperty(RECIPES_MAVEN_OPTS_PROP);

        // Only runAllRecipes gets the extra environment map. Every other operation, and
        // runAllRecipes without the property, uses the run overload with no environment.
        if (jamOperation.equals("runAllRecipes") && mvnOptsPropValue != null && !mvnOptsPropValue.isBlank() && !mvnOptsPropValue.isEmpty()) {
            Map<String, String> env = new HashMap<>();
            env.put("MAVEN_OPTS", mvnOptsPropValue);
            returnData = run(env, javaHome, returnOutput, allowedReturnCodes, null, printOutputToConsole, command);

        } else {
            returnData = run(javaHome, returnOutput, allowedReturnCodes, null, printOutputToConsole, command);
        }
        String output = returnData.getOutput();
        if (output != null) {
            // For example, "scan log\n###BEGIN-API-OUTPUT: [\"a\"]\n" becomes "[\"a\"]". Output
            // without the marker is kept whole.
            int index = output.indexOf(JAM_LOGGING_KEY);
            if (index >= 0)
                output = output.substring(index + JAM_LOGGING_KEY.length()).strip();
            returnData.setOutput(output);
        }
        // Logged whatever the process's return code was.
        Logger.logInfo(Messages.getMessage(jamOperation + "Completed"));

        return returnData;
    }

    private String[] buildCommand(String jamJarPath, String jamOperation, String... params) {
        // Keeps the operation at index 4 and the log level at index 5, ahead of all params.
        // getDebugPropertyName reads the operation from cmd[4].
        String[] command = { "java", "-jar", jamJarPath, "api", jamOperation, getLogLevel() };
        return Stream.concat(Arrays.stream(command), Arrays.stream(params)).toArray(String[]::new);
    }

    /**
     * Get log level
     * Defaults to INFO for unrecognized preference values
     *
     * @return log level command line parameter
     */
    private String getLogLevel() {
        final String LOG_LEVEL_PARM_NAME = "--log-level";

        // The stored preference name is upper-cased and mapped to the jar's spelling. Warning
        // becomes WARN, and any unknown value becomes INFO.
        String logLevelPref = Logger.getLogLevelPreferenceName().toString().toUpperCase();
        String level = switch (logLevelPref) {
            case "ERROR" -> "ERROR";
            case "WARNING" -> "WARN";
            case "INFO" -> "INFO";
            case "DEBUG" -> "DEBUG";
            case "TRACE" -> "TRACE";
            default -> "INFO";
        };
        return LOG_LEVEL_PARM_NAME + "=" + level;
    }

    private String[] addMavenHomeParam(String mavenHome, String... params) {
        String[] mavenParam = { "-bt", mavenHome };
        return Stream.concat(Arrays.stream(params), Arrays.stream(mavenParam)).toArray(String[]::new);
    }

    @Override
    protected String getDebugPropertyName(String[] cmd) {
        // Builds the name from this class's canonical name and the operation, e.g.
        // "com.ibm.ama.dt.internal.tools.JAMConnector.runBuild.jvm".
        return this.getClass().getCanonicalName() + "." + cmd[4] + ".jvm";
    }

}
