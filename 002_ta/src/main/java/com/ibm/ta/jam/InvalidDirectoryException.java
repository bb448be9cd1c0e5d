package com.ibm.ta.jam;

/**
 * Exception to indicate that the application directory is not a valid directory.
 */
public class InvalidDirectoryException extends Exception {
    public InvalidDirectoryException(String statement) {
        super(statement);
    }
}
