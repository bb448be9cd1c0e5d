/*
 * Analysis report fixed to the WEBSPHERE_LIBERTY target, built by the factory when the matched
 * target option contains liberty but not openLiberty.
 */
package com.ibm.ta.jam.reports;

import com.ibm.ta.jam.Jam;

import java.nio.file.Path;

public class WebSphereLibertyAnalysisReport extends AnalysisReport{

    public WebSphereLibertyAnalysisReport(String applicationId, Path htmlReport, Path jsonReport) {
        super(applicationId, htmlReport, jsonReport);
    }

    @Override
    public Jam.AppServer getTargetServer() {
        return Jam.AppServer.WEBSPHERE_LIBERTY;
    }

}
