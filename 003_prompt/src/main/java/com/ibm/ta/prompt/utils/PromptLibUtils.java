package com.ibm.ta.prompt.utils;

import java.util.regex.Matcher;

import com.ibm.ta.prompt.model.PromptLibrary;

public class PromptLibUtils {

	/**
	 * Get the method part of a match criteria: "com.x.Y.foo(java.lang.String)" gives
	 * "foo(java.lang.String)".
	 * 
	 * @param matchCriteria {@link String}
	 * @return {@link String} The method with its parameters, or null when the whole text does not
	 *         match.
	 */
	public static String getMethodFromMatchCriteria(String matchCriteria) {
		if (matchCriteria == null) {
			return null;
		}
		Matcher m = PromptLibrary.METHOD_FROM_MATCH_CRITERIA_PATT.matcher(matchCriteria);
		return m.matches() ? m.group(1) : null;
	}
}
