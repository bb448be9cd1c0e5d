/*
 * Analysis report fixed to the TWAS target; the JSON and recipes are read in the base constructor.
 */
package com.ibm.ta.jam.reports;

import com.ibm.ta.jam.Jam;

import java.nio.file.Path;

public class TwasAnalysisReport extends AnalysisReport {

    public TwasAnalysisReport(String applicationId, Path htmlReport, Path jsonReport) {
        super(applicationId, htmlReport, jsonReport);
    }

    @Override
    public Jam.AppServer getTargetServer() {
        return Jam.AppServer.TWAS;
    }

}
