package com.ibm.ta.mab.utils;

/**
 * The severities and types a migration rule can have.
 */
public class MigrationRuleWAMT {

	public enum SeverityTypes {
		Information, Warning, Severe
	}

	public enum RuleTypes {
		ADDITIONAL_INFORMATION, TECHNOLOGY, CLOUD_CONSIDERATION
	}
}
