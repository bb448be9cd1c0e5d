package com.ibm.ta.prompt.model;

import com.google.gson.JsonParseException;

public class Step {

	public static final String HEADER_PROP = "header";
	public static final String BODY_PROP = "body";
	public static final String PROMPT_TEXT_FILE_PROP = "promptTextFile";
	public static final String PROMPT_TEXT_PROP = "promptText";
	public static final String DISPLAY_TEXT_PROP = "promptDescription";
	public static final String IGNORE_CODE_PROP = "ignoreCode";
	
	public static final int PROMPT_TEXT_FILE_MAX_LEN = 100;
	/**
	 * Letters, digits, underscore, dot and hyphen only. Slash and backslash are not in the set, so
	 * a value with path separators fails.
	 */
	public static final String PROMPT_TEXT_FILE_REGEX = "^[a-zA-Z0-9_.-]+$";

	private String header;
	private String body;
	private String promptTextFile;
	private String promptText;
	private String promptDescription;
	/**
	 * A Boolean so an unset value stays null; equals treats null and false as different.
	 */
	private Boolean ignoreCode;

	/**
	 * Get the step prompt text.
	 * 
	 * @return {@link String}
	 */
	public String getPromptText() {
		return promptText;
	}

	/**
	 * Set the step prompt text.
	 * 
	 * @param promptText {@link String}
	 */
	public void setPromptText(String promptText) {
		this.promptText = promptText;
	}

	/**
	 * Get the header text.
	 * 
	 * @return {@link String} The header text.
	 */
	public String getHeader() {
		return header;
	}

	/**
	 * Set the header text.
	 * 
	 * @param header {@link String}
	 */
	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * Get the body text.
	 * 
	 * @return {@link String} The body text.
	 */
	public String getBody() {
		return body;
	}

	/**
	 * Set the body text.
	 * 
	 * @param body {@link String}
	 */
	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Get the promptTextFile name.
	 * 
	 * @return {@link String} The promptTextFile name.
	 */
	public String getPromptTextFile() {
		return promptTextFile;
	}

	/**
	 * Set the promptTextFile name.
	 * 
	 * @param promptTextFile {@link String}
	 */
	public void setPromptTextFile(String promptTextFile) {
		this.promptTextFile = promptTextFile;
	}

	/**
	 * Get the promptDescription.
	 * 
	 * @return {@link String}
	 */
	public String getPromptDescription() {
		return promptDescription;
	}

	/**
	 * Set the promptDescription.
	 * 
	 * @param promptDescription {@link String}
	 */
	public void setPromptDescription(String promptDescription) {
		this.promptDescription = promptDescription;
	}

	/**
	 * Get the ignoreCode flag.
	 * 
	 * @return {@link Boolean}
	 */
	public Boolean getIgnoreCode() {
		return ignoreCode;
	}

	/**
	 * Set the ignoreCode flag.
	 * 
	 * @param ignoreCode {@link Boolean}
	 */
	public void setIgnoreCode(Boolean ignoreCode) {
		this.ignoreCode = ignoreCode;
	}

	/**
	 * Validate PROMPT_TEXT_FILE to check for a maximum allowed filename length and
	 * require that characters are a-zA-Z0-9_.- only.
	 * 
	 * @param file {@link String}
	 * @return boolean
	 * @throws JsonParseException
	 */
	public boolean isValidPromptTextFile(String file) throws JsonParseException {
		// Never returns false: a name that is too long or badly formed throws instead, and a null
		// name throws NullPointerException. Length is checked first, so a 101-character name fails
		// on length even if its characters are allowed.
		if (file.length() > PROMPT_TEXT_FILE_MAX_LEN)
			throw new JsonParseException(
					"The promptTextFile exceeds the maximum allowed length (" + PROMPT_TEXT_FILE_MAX_LEN + "): " + file);
		// matches needs the whole name to fit, and the + rejects an empty name.
		if (!file.matches(PROMPT_TEXT_FILE_REGEX))
			throw new JsonParseException(
					"The promptTextFile contains characters that are not allowed. Allowed characters are alpha numeric plus _-.: " + file);
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// promptText is left out of both hashCode and equals, so steps that differ only in
		// promptText are equal.
		result = prime * result + ((header == null) ? 0 : header.hashCode());
		result = prime * result + ((body == null) ? 0 : body.hashCode());
		result = prime * result + ((promptTextFile == null) ? 0 : promptTextFile.hashCode());
		result = prime * result + ((promptDescription == null) ? 0 : promptDescription.hashCode());
		result = prime * result + ((ignoreCode == null) ? 0 : ignoreCode.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Step other = (Step) obj;
		if (header == null) {
			if (other.header != null)
				return false;
		} else if (!header.equals(other.header))
			return false;
		if (body == null) {
			if (other.body != null)
				return false;
		} else if (!body.equals(other.body))
			return false;
		if (promptTextFile == null) {
			if (other.promptTextFile != null)
				return false;
		} else if (!promptTextFile.equals(other.promptTextFile))
			return false;
		if (promptDescription == null) {
			if (other.promptDescription != null)
				return false;
		} else if (!promptDescription.equals(other.promptDescription))
			return false;
		if (ignoreCode == null) {
			if (other.ignoreCode != null)
				return false;
		} else if (!ignoreCode.equals(other.ignoreCode))
			return false;
		return true;
	}

}
