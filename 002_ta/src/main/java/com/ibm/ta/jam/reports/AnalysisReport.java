/*
 * Reads a binary scanner JSON analysis report to map rule ids to recipes, and can embed Base64
 * rule help into that report. The constructor parses the file at once, filling the recipe map and
 * adding two fixed recipe dependencies. updateWithRuleHelp calls checkRuleHelpExists first. Only
 * when some rule lacks encoded help does it load help for every rule, back up the file and rewrite
 * it. Each of these methods rereads the file from disk.
 */
package com.ibm.ta.jam.reports;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.ta.jam.Jam;
import com.ibm.ta.jam.utils.MavenCoords;
import com.ibm.ws.report.utilities.ReportUtility;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.tinylog.Logger;

public abstract class AnalysisReport extends BinaryScannerReport {
    /**
     * Added by updateWithRuleHelp to each rule; having it on every rule is what lets a later call
     * skip all work.
     */
    public static final String RULE_HELP_ENCODED_PROP = "ruleHelpEncoded";
    /**
     * Every rule must carry this location when help is regenerated; it is passed to ReportUtility
     * to load the help body.
     */
    public static final String BS_RULE_HELP_PROP = "ruleHelpLocation";
    public static final String RULE_ID_PROP = "ruleId";
    public static final String RULES_PROP = "rules";
    public static final String OPTIONS_PROP = "options";

    // BS analysis report recipe attributes
    public static final String RECIPE_PROP = "recipe";
    public static final String UNKNOWN_VAL = "UNKNOWN";

    private List<MavenCoords> recipeDependencies = new ArrayList<MavenCoords>();

    /**
     * Keyed by rule id, it holds only rules whose id and recipe are both present and not JSON
     * null; a repeated id keeps the last recipe read.
     */
    private Map<String,String> recipes = new HashMap<String,String>(); 

    
    public AnalysisReport(String applicationId, Path htmlReport, Path jsonReport) {
        super(applicationId, htmlReport, jsonReport);
        // Runs after super has stored the JSON path that setRecipeInformation reads, and after the
        // field initializers have created the list and map it fills, since Java runs those before
        // the rest of the constructor body.
        setRecipeInformation();
    }

    /**
     * Adds encoded rule help to each rule in the json report. A backup of the json report is made,
     * then the updated report is written to disk.
     * @throws ReportProcessingException
     */
    public void updateWithRuleHelp()
            throws ReportProcessingException {
        try {
            Logger.debug("Updating report with rule help");
            // An empty rules array counts as help present for all rules, so the report is left
            // untouched.
            boolean helpExistsForAllRules = checkRuleHelpExists();

            if (helpExistsForAllRules) {
                Logger.debug("Rule help already exists for all rules, not updating.");
                return;
            }
            Logger.info("Some or all rule help not found. Regenerating.");

            Path jsonReport = getJsonReport();

            JsonObject reportJson;
            // A missing or unreadable report reaches the outer catch as an IOException.
            try (Reader reader = new BufferedReader( new FileReader(jsonReport.toFile()))) {
                reportJson = new Gson().fromJson(reader, JsonObject.class);
            }
            JsonArray rules = reportJson.get(RULES_PROP).getAsJsonArray();
            Logger.debug("Found rules in analysis report: " + rules.size());
            for (JsonElement ruleElement : rules) {
                JsonObject rule = ruleElement.getAsJsonObject();
                JsonElement ruleIdElement = rule.get(RULE_ID_PROP);
                String ruleId = null;
                // Unlike setRecipeInformation, which skips such rules, a rule without an id aborts
                // the whole update before anything is written.
                if (ruleIdElement == null) {
                    throw new ReportProcessingException("Rule Id not found in: " + jsonReport);
                }
                ruleId = ruleIdElement.getAsString();
                JsonElement bsHelpLocationElement = rule.get(BS_RULE_HELP_PROP);
                String bsHelpLocation = null;
                if (bsHelpLocationElement == null) {
                    throw new ReportProcessingException("Help location not found for: " + ruleId + " in: " + jsonReport);
                }
                bsHelpLocation = bsHelpLocationElement.getAsString();
                Logger.debug("help location: " + bsHelpLocation);
                String help = null;
                try {
                    // Help is loaded for the JVM default locale; a FileNotFoundException from this
                    // lookup becomes a report error naming the location.
                    help = ReportUtility.loadRuleHelpBody(bsHelpLocation, Locale.getDefault());
                } catch (FileNotFoundException e) {
                    throw new ReportProcessingException("Unable to get rule help from binary scanner: " + bsHelpLocation);
                }
                // getBytes uses the platform default charset, so help text abc is stored as YWJj;
                // addProperty replaces any encoded help a rule already had, so every rule is
                // re-encoded.
                String encodedHelp = Base64.getEncoder().encodeToString(help.getBytes());
                rule.addProperty(RULE_HELP_ENCODED_PROP, encodedHelp);
            }
            try {
                Logger.debug("Making backup of report: " + jsonReport);
                // The backup sits beside the report, so analysis.json gets analysis.json.bak;
                // without a replace option Files.copy refuses an existing target, so the first
                // backup ever made is kept.
                Files.copy(getJsonReport(), jsonReport.getParent().resolve(jsonReport.getFileName() + ".bak"));
            } catch (FileAlreadyExistsException e) {
                Logger.warn("Attempted to make a backup of the report, but backup already existed: " + getJsonReport());
            }
            Logger.debug("Writing updated json report");
            Files.write(getJsonReport(), reportJson.toString().getBytes());
            Logger.info("Finished updating report with rule help");
            
        } 
        catch (IOException e) {
            // Any read, copy or write failure becomes a ReportProcessingException, and the stack
            // trace prints only at debug level.
            if (Logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            throw new ReportProcessingException("Unable to update rule help");
        }
    }

    /**
     * Checks if ruleHelpEncoded exists for all rules.
     * @return false if no encoded help exists for at least one rule, returns true if encoded help exists for all rules
     * @throws IOException
     * @throws ReportProcessingException
     */
    public boolean checkRuleHelpExists() throws IOException, ReportProcessingException {
        JsonObject reportJson;
        try (Reader reader = new BufferedReader( new FileReader(getJsonReport().toFile()))) {
            reportJson = new Gson().fromJson(reader, JsonObject.class);
        }
        JsonArray rules = reportJson.get(RULES_PROP).getAsJsonArray();
        Logger.debug("Rules in analysis report: " + rules.size());
        for (JsonElement ruleElement : rules) {
            JsonObject rule = ruleElement.getAsJsonObject();
            JsonElement ruleIdElement = rule.get(RULE_ID_PROP);
            String ruleId = null;
            // A rule without an id throws only if the loop reaches it before a rule without help,
            // because the loop returns at the first such rule.
            if (ruleIdElement == null) {
                throw new ReportProcessingException("Rule Id not found in: " + getJsonReport());
            }
            ruleId = ruleIdElement.getAsString();
            JsonElement encodedRuleHelpLocationElement = rule.get(RULE_HELP_ENCODED_PROP);
            // A property present with a JSON null value counts as missing, the same as an absent
            // one.
            if (encodedRuleHelpLocationElement == null
                || encodedRuleHelpLocationElement.isJsonNull()) {
                    Logger.debug("no encoded rule help found for: " + ruleId);
                    return false;
                }
        }
        return true;
    }

    /**
     * Returns the list itself rather than a copy, so a caller's changes affect this report.
     */
    public List<MavenCoords> getRecipeDependencies() {

        return this.recipeDependencies;
    }

    public Map<String, String> getRecipes() {
        return recipes;
    }

    /**
     * Reads the rule to recipe mapping from the json report and sets the recipe dependencies
     */
    private void setRecipeInformation() {
        JsonObject reportJson;
        try (Reader reader = new BufferedReader( new FileReader(getJsonReport().toFile()))) {
            reportJson = new Gson().fromJson(reader, JsonObject.class);
        } catch (IOException e) {
            Logger.error("Error reading file when attempting to get recipe information");
            if (Logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            return;
        }
        JsonArray rules = reportJson.get(RULES_PROP).getAsJsonArray();
        Logger.debug("Found rules in analysis report: " + rules.size());
        for (JsonElement ruleElement : rules) {
            JsonObject rule = ruleElement.getAsJsonObject();
            JsonElement ruleIdElement = rule.get(RULE_ID_PROP);
            JsonElement recipeElement = rule.get(RECIPE_PROP);
            String ruleId = null;
            if (ruleIdElement != null && !ruleIdElement.isJsonNull()){
                ruleId = ruleIdElement.getAsString();
            }
            
            String recipe = null;
            if (recipeElement != null && !recipeElement.isJsonNull()){
                recipe = recipeElement.getAsString();
            }
            
            if (ruleId != null && recipe != null){
                recipes.put(ruleId, recipe);
            }
        }
        // These two coordinates are fixed and do not depend on the report contents; each
        // successful read adds both.
        MavenCoords d = new MavenCoords("org.openrewrite.recipe", "rewrite-liberty", "1.1.3" );
        recipeDependencies.add(d);
        d = new MavenCoords("org.openrewrite.recipe", "rewrite-migrate-java", "2.12.0" );
        recipeDependencies.add(d);
    }

    /**
     * Each concrete subclass returns one constant, and AnalysisReportFactory picks the subclass
     * from the report's options, so the two agree.
     */
    public abstract com.ibm.ta.jam.Jam.AppServer getTargetServer();
}
