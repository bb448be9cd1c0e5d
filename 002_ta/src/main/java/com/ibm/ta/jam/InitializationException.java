package com.ibm.ta.jam;

/**
 * Exception to indicate that the migration could not be initialized for an application.
 */
public class InitializationException extends Exception {
    public InitializationException(String statement) {
        super(statement);
    }
}
