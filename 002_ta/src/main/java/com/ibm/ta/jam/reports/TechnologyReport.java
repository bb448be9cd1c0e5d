/*
 * Another concrete report type that only passes its id and paths to the base class.
 */
package com.ibm.ta.jam.reports;

import java.nio.file.Path;

public class TechnologyReport extends BinaryScannerReport {

    public TechnologyReport(String applicationId, Path htmlReport, Path jsonReport) {
        super(applicationId, htmlReport, jsonReport);
    }

}
