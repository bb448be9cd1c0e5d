package com.ibm.ta.jam.log;

import org.tinylog.core.TinylogLoggingProvider;

/**
 * Logging provider for JAM, based on tinylog's default provider
 */
public class JamLoggingProvider extends TinylogLoggingProvider {

}
