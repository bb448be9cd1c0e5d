/*
 * Stand-in for the binary scanner's ReportUtility, which cannot be had: only the member the tool
 * calls, written from its caller. The help pages ship in this jar under rulehelp/.
 */
package com.ibm.ws.report.utilities;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class ReportUtility {

	/**
	 * The body of the help page at helpLocation, in the language of the locale when there is a
	 * page for it (rulehelp/X_de.html), otherwise the default page.
	 */
	public static String loadRuleHelpBody(String helpLocation, Locale locale) throws FileNotFoundException {
		if (helpLocation == null || !helpLocation.endsWith(".html")) {
			throw new FileNotFoundException("No rule help at: " + helpLocation);
		}
		String localized = helpLocation.replaceFirst("\\.html$", "_" + locale.getLanguage() + ".html");
		ClassLoader loader = ReportUtility.class.getClassLoader();
		InputStream in = loader.getResourceAsStream(localized);
		if (in == null) {
			in = loader.getResourceAsStream(helpLocation);
		}
		if (in == null) {
			throw new FileNotFoundException("No rule help at: " + helpLocation);
		}
		try (InputStream page = in) {
			String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
			int start = html.indexOf("<body>");
			int end = html.lastIndexOf("</body>");
			return start < 0 || end < start ? html : html.substring(start + "<body>".length(), end).trim();
		} catch (IOException e) {
			throw new FileNotFoundException("Unable to read rule help at: " + helpLocation);
		}
	}
}
