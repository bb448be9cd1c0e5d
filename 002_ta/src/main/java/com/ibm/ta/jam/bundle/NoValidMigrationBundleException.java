package com.ibm.ta.jam.bundle;

/**
 * Exception to indicate that there is no valid migration bundle for an application.
 */
public class NoValidMigrationBundleException extends Exception {
    public NoValidMigrationBundleException(String statement) {
        super(statement);
    }
}
