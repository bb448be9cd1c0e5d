/*
 * Checked exception holding only a message; the analysis report classes here throw it.
 */
package com.ibm.ta.jam.reports;

public class ReportProcessingException extends Exception {

    public ReportProcessingException(String statement){
        super(statement);
    }
}
