/*
 * Filters Maven invocation output so only the recipe run summary is logged. A line with the begin
 * marker opens the section and is logged without its INFO tag. Later lines are logged with WARNING
 * tags stripped, and the dashed separator closes the section.
 */
package com.ibm.ta.jam.build;

import java.io.IOException;

import org.apache.maven.shared.invoker.InvocationOutputHandler;
import org.tinylog.Logger;

public class MavenRunRecipeOutputHandler implements InvocationOutputHandler {

    private static final String RECIPE_SUMMARY_BEGIN_MARKER = "[INFO] Running recipe(s)...";
    private static final String RECIPE_SUMMARY_END_MARKER = "[INFO] ----------------------";
    boolean inRecipeSummary = false;

    public MavenRunRecipeOutputHandler() {
        this.inRecipeSummary = false;
    }

    @Override
    public void consumeLine(String line) throws IOException {

        if (line.contains(RECIPE_SUMMARY_BEGIN_MARKER)) {
            this.inRecipeSummary = true;
            Logger.info(line.replace("[INFO]", ""));
        } else if (line.contains(RECIPE_SUMMARY_END_MARKER)) {
            // The separator line itself is never logged. A separator outside the section only
            // resets the flag.
            this.inRecipeSummary = false;
        } else if (this.inRecipeSummary) {
            Logger.info(line.replace("[WARNING]", ""));
        }
    }
}
