/*
 * Analysis report whose target server is fixed as OPEN_LIBERTY; all JSON parsing happens in the
 * base constructor it calls.
 */
package com.ibm.ta.jam.reports;

import com.ibm.ta.jam.Jam;

import java.nio.file.Path;

public class OpenLibertyAnalysisReport extends AnalysisReport {

    public OpenLibertyAnalysisReport(String applicationId, Path htmlReport, Path jsonReport) {
        super(applicationId, htmlReport, jsonReport);
    }

    @Override
    public Jam.AppServer getTargetServer() {
        return Jam.AppServer.OPEN_LIBERTY;
    }
}
