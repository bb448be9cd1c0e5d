package com.ibm.ta.jam.process;

import java.io.IOException;
import java.nio.file.Path;

import org.tinylog.Logger;

/**
 * Runs one shell command line from a given directory. It only has static methods and cannot be
 * instantiated.
 */
public class ProcessBuilderInvoker {
    
    /**
     * Blocks until the process ends, then returns its exit code. The command is passed as a single
     * string to cmd.exe /c or sh -c, so shell syntax in it is interpreted.
     */
    public static int run(Path location, String command, boolean redirectIO) throws IOException, InterruptedException {
        Logger.debug("Start running command as process");
        // Any os.name starting with "windows", ignoring case, selects cmd.exe. Every other
        // platform uses sh.
        boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
        ProcessBuilder builder = new ProcessBuilder();
        if (redirectIO) {
            // With inheritIO the child shares this JVM's stdin, stdout and stderr.
            builder = builder.inheritIO();
        } else {
            // Nothing reads the child's output, so it is discarded rather than left to fill a pipe.
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
        }
        // The command runs in location itself, whatever characters its path holds.
        builder.directory(location.toFile());
        String fullCommand = command;
        if (isWindows) {
            builder.command("cmd.exe", "/c", fullCommand);
            
        } else {
            builder.command("sh", "-c", fullCommand);
        }
        Logger.debug("Command: " + fullCommand );
        Process process = builder.start();
        process.waitFor();
        Logger.debug("Finish running command as process");
        
        return process.exitValue();
    }

    private ProcessBuilderInvoker() {
        
    }
}
