package com.ibm.ta.jam.utils;

/**
 * Class for the failure of retrieving generation date
 */
public class GenerationDateNotFoundException extends Exception {

  /**
   * A checked exception that carries only a message, so callers must catch or declare it.
   */
  public GenerationDateNotFoundException(String statement) {
    super(statement);
  }

}
