package com.ibm.ta.jam.build;

import com.ibm.ta.jam.utils.MavenCoords;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.maven.shared.invoker.InvocationOutputHandler;
import org.tinylog.Logger;

/**
 * Collects the coordinates listed under Maven's unused declared dependencies warning. The list is
 * never cleared, so reusing an instance keeps adding to earlier results.
 */
public class MavenUnusedDependenciesHandler implements InvocationOutputHandler {

    private static final String UNUSED_DEPENDENCIES_BEGIN_MARKER = "[WARNING] Unused declared dependencies found:";
    private static final String UNUSED_DEPENDENCIES_MARKER = "[WARNING]    ";
    private List<MavenCoords> unusedDependencies;
    private boolean processUnusedDependencies = false;

    public MavenUnusedDependenciesHandler() {
        this.unusedDependencies = new ArrayList<>();
    }

    @Override
    public void consumeLine(String line) throws IOException {

        // The section's end is checked before its start, so the begin line itself is never parsed
        // as a dependency.
        if (this.processUnusedDependencies) {
            if (line.contains(UNUSED_DEPENDENCIES_MARKER)) {
                String dep = line.replaceFirst(Pattern.quote(UNUSED_DEPENDENCIES_MARKER), "");

                // Handling format representing <groupId>:<artifactId>:<packaging>:<version>:<scope>
                String[] parts = dep.split(":");
                // Lines with any field count other than five are skipped, but the section stays
                // open.
                if (parts.length != 5) {
                    // Can't parse dependency string
                    Logger.warn("Unable to parse unused dependency, skipping: " + dep);
                } else {
                    // For example, g:a:jar:1.0:compile gives group g, artifact a and version 1.0.
                    // Packaging and scope are dropped.
                    MavenCoords d = new MavenCoords(parts[0], parts[1], parts[3]);
                    this.unusedDependencies.add(d); 
                }

            } else {
                // We reached the end of the section which describes the unused dependencies
                this.processUnusedDependencies = false;
            }
        }

        // Mark the start of the section which describes the row in which we are interested
        // (the one that describes the unused dependencies)
        if (line.contains(UNUSED_DEPENDENCIES_BEGIN_MARKER)) {
            this.processUnusedDependencies = true;
        }
    }
    
    /**
     * Returns the internal list itself, not a copy.
     */
    public List<MavenCoords> getUnusedDependencies() {
        return this.unusedDependencies;
    }
}
