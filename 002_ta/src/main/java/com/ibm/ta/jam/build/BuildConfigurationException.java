package com.ibm.ta.jam.build;

/**
 * Exception to indicate that the build environment was not configured properly
 * for the requested build tool.
 *
 */
public class BuildConfigurationException extends Exception {
    /**
     * The statement becomes this exception's message, returned by getMessage().
     */
    public BuildConfigurationException(String statement) {
        super(statement);
    }
}
