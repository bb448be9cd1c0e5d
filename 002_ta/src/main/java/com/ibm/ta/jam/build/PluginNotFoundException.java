package com.ibm.ta.jam.build;

/**
 * Exception indicating that a required plugin could not be found in the build configuration.
 */
public class PluginNotFoundException extends Exception {

    /**
     * The statement becomes this exception's message, returned by getMessage().
     */
    public PluginNotFoundException(String statement) {
        super(statement);
    }
}
