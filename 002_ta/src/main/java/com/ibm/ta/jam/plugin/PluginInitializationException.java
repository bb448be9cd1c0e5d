/*
 * Checked exception that only carries a message string passed to Exception.
 */
package com.ibm.ta.jam.plugin;

public class PluginInitializationException extends Exception {

    public PluginInitializationException(String statement) {
        super(statement);
    }
}
