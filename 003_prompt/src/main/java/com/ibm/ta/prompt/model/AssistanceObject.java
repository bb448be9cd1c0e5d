package com.ibm.ta.prompt.model;

import java.util.List;

/**
 * Library entry that ties an assistanceId to a ruleId and its list of steps.
 */
public class AssistanceObject {

	public static final String ASSISTANCE_ID_PROP = "assistanceId";
	public static final String RULE_ID_PROP = "ruleId";
	public static final String STEPS_PROP = "steps";

	private String assistanceId;
	private String ruleId;
	private List<Step> steps;

	/**
	 * Get the rule id.
	 * 
	 * @return {@link String}
	 */
	public String getRuleId() {
		return ruleId;
	}

	/**
	 * Set the rule id.
	 * 
	 * @param ruleId {@link String} The rule id.
	 */
	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	/**
	 * Returns true if the passed in ruleId matches this objects ruleId.
	 * 
	 * @param ruleId {@link String}
	 * @return boolean
	 */
	public boolean matchesRuleId(String ruleId) {
		// Throws NullPointerException when this object's ruleId is null; a null argument just
		// returns false.
		return this.ruleId.equals(ruleId);
	}

	/**
	 * Get the assistance id.
	 * 
	 * @return {@link String}
	 */
	public String getAssistanceId() {
		return assistanceId;
	}

	/**
	 * Set the assistance id.
	 * 
	 * @param assistanceId {@link String}
	 */
	public void setAssistanceId(String assistanceId) {
		this.assistanceId = assistanceId;
	}

	/**
	 * Get the steps.
	 * 
	 * @return {@link List}
	 */
	public List<Step> getSteps() {
		return steps;
	}

	/**
	 * Set the steps.
	 * 
	 * @param steps {@link List}
	 */
	public void setSteps(List<Step> steps) {
		this.steps = steps;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Identity rests on assistanceId alone. ruleId and steps are ignored, so two objects with
		// the same id but different steps are equal and collide as set members or map keys.
		result = prime * result + ((assistanceId == null) ? 0 : assistanceId.hashCode());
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
		AssistanceObject other = (AssistanceObject) obj;
		if (assistanceId == null) {
			if (other.assistanceId != null)
				return false;
		} else if (!assistanceId.equals(other.assistanceId))
			return false;
		return true;
	}

}
