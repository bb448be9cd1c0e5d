/*
 * A concrete report type with no behaviour beyond the id and paths held by the base class.
 */
package com.ibm.ta.jam.reports;

import java.nio.file.Path;

public class InventoryReport extends BinaryScannerReport {

    public InventoryReport(String applicationId, Path htmlReport, Path jsonReport) {
        super(applicationId, htmlReport, jsonReport);
    }

}
