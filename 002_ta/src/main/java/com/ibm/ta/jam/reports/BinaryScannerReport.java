/*
 * Holds an application id with the paths to its HTML and JSON scanner reports; subclasses read
 * these through the public getters.
 */
package com.ibm.ta.jam.reports;

import java.nio.file.Path;

public abstract class BinaryScannerReport {
    private String applicationId;
    private Path htmlReport;
    private Path jsonReport;

    public BinaryScannerReport(String applicationId, Path htmlReport, Path jsonReport) {
        this.htmlReport = htmlReport;
        this.jsonReport = jsonReport;
        this.applicationId = applicationId;
    }

    /**
     * The setters are package-private, so only classes in this package can repoint a report after
     * construction.
     */
    void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }
    
    void setHtmlReport(Path htmlReport) {
        this.htmlReport = htmlReport;
    }

    void setJsonReport(Path jsonReport) {
        this.jsonReport = jsonReport;
    }

    public String getApplicationId() {
        return this.applicationId;
    }

    public Path getHtmlReport() {
        return this.htmlReport;
    }

    public Path getJsonReport() {
        return this.jsonReport;
    }

    public enum ReportFormat {JSON, HTML};
}
