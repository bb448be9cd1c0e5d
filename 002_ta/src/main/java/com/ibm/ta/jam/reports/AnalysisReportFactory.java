/*
 * Chooses which analysis report subclass to build by reading the options array of the JSON report
 * for a target server option. getReport calls getAnalysisReportType, which parses the file and
 * returns the server named by the first option that matches a recognised one. getReport then
 * constructs the matching subclass, whose constructor reads the same file again.
 */
package com.ibm.ta.jam.reports;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.ta.jam.Jam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Path;

import org.tinylog.Logger;

public class AnalysisReportFactory {
    public static AnalysisReport getReport(String applicationId,
                                           Path analysisReportHtml,
                                           Path analysisReportJson) throws UnsupportedOperationException, IOException, ReportProcessingException {

        // A read or parse failure, or a report with no recognised target option, surfaces here as
        // an IOException or a ReportProcessingException.
        Jam.AppServer type = getAnalysisReportType(analysisReportJson);

        if (type == Jam.AppServer.OPEN_LIBERTY) {
            Logger.debug("Detected open liberty report.");
            return new OpenLibertyAnalysisReport(applicationId, analysisReportHtml, analysisReportJson);
        }
        else if (type == Jam.AppServer.WEBSPHERE_LIBERTY) {
            Logger.debug("Detected WebShpere liberty report.");
            return new WebSphereLibertyAnalysisReport(applicationId, analysisReportHtml, analysisReportJson);
        }
        else if (type == Jam.AppServer.TWAS) {
            Logger.debug("Detected open liberty report.");
            return new TwasAnalysisReport(applicationId, analysisReportHtml, analysisReportJson);
        }
        throw new UnsupportedOperationException("Unknown report type. Supported types are openLiberty, liberty, twas");
    }

    private static Jam.AppServer getAnalysisReportType(Path analysisReportJson) throws IOException, ReportProcessingException {
        JsonObject reportJson;
        try (Reader reader = new BufferedReader( new FileReader(analysisReportJson.toFile()))) {
            reportJson = new Gson().fromJson(reader, JsonObject.class);
        }
        JsonArray options = reportJson.get(AnalysisReport.OPTIONS_PROP).getAsJsonArray();
        Logger.debug("Found options in analysis report: " + options.size());
        for (JsonElement optionElement : options) {
            
            String option = optionElement.getAsString();
            // Matching is by case-sensitive substring. --targetAppServer=openLiberty gives
            // OPEN_LIBERTY, --targetAppServer=liberty gives WEBSPHERE_LIBERTY, and
            // --targetAppServer=twas gives TWAS through its was substring; an option naming none
            // of these is passed over and the loop goes on.
            if (option != null && option.contains("--targetAppServer=")) {
                if (option.contains("openLiberty")) {
                    return Jam.AppServer.OPEN_LIBERTY;
                }
                else if (option.contains("liberty")) {
                    return Jam.AppServer.WEBSPHERE_LIBERTY;
                }
                else if (option.contains("was")) {
                    return Jam.AppServer.TWAS;
                }
            }
        }
        // Thrown when no option names a recognised server, which includes an empty options array.
        throw new ReportProcessingException("Unable to determine report type for: " + analysisReportJson);
    }

    private AnalysisReportFactory() {

    }
    
}
