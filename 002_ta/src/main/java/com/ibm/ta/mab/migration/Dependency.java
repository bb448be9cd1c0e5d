/*
 * Holds one dependency entry: its id, file name, and a localized title and description. The
 * constructor formats the title and the text through NLSUtils for the given locale, while the
 * setters store values unchanged.
 */
package com.ibm.ta.mab.migration;

import com.ibm.ta.mab.utils.nls.NLSUtils;

public class Dependency {

	private String id;
	private String fileName;
	private String descriptionText;
	private String descriptionTitle;
	private String locale;
	
	public Dependency (String id, String descriptionTitle, String descriptionText, String fileName, String locale) {
		
		super();
		this.id = id;
		this.descriptionText = NLSUtils.formatUsingLocaleString(locale, descriptionText);
		this.descriptionTitle = NLSUtils.formatUsingLocaleString(locale, descriptionTitle);
		this.fileName = fileName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDescriptionText() {
		return descriptionText;
	}

	public void setDescriptionText(String descriptionText) {
		this.descriptionText = descriptionText;
	}

	public String getDescriptionTitle() {
		return descriptionTitle;
	}

	public void setDescriptionTitle(String descriptionTitle) {
		this.descriptionTitle = descriptionTitle;
	}
}
