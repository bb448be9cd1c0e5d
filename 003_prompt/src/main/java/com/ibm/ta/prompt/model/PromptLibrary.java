/*
 * Holds a versioned list of assistance objects and resolves lookups against it, caching each
 * answer by the requested id, including null results for misses. The search tries an exact
 * assistance id first. It then narrows to objects sharing the rule id, optionally matches the
 * method taken from the match criteria against their ids, and finally falls back to an object
 * whose assistance id equals the rule id. Results are cached on the instance with no
 * synchronization.
 */
package com.ibm.ta.prompt.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ibm.ta.prompt.utils.PromptLibUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.tinylog.Logger;

public class PromptLibrary {

	public static final String VERSION_PROP = "version";
	public static final String ASSISTANCE_OBJECTS_PROP = "assistanceObjects";

	/**
	 * One or more dotted segments of letters, digits, underscore, asterisk or dollar, each ending
	 * in a dot, for example "com.example.Foo.".
	 */
	public static final String JAVA_PACKAGE_AND_CLASS_REG_EX = "(?:[a-zA-Z0-9_\\*$]+\\.)+";
	public static final String METHOD_FROM_MATCH_CRITERIA_REG_EX = "^" + JAVA_PACKAGE_AND_CLASS_REG_EX + "([^(]+\\([^)]*\\))$";
	public static final Pattern METHOD_FROM_MATCH_CRITERIA_PATT = Pattern.compile(METHOD_FROM_MATCH_CRITERIA_REG_EX);
	/**
	 * Formatted with the rule id and the quoted method. For rule "R1" and method "run()" it
	 * becomes ^R1-(segments)\Qrun()\E, which matches "R1-com.example.Foo.run()".
	 */
	public static final String DYNAMIC_MATCH_REG_EX = "^%s-" + JAVA_PACKAGE_AND_CLASS_REG_EX + "%s";

	private String version;
	private List<AssistanceObject> assistanceObjects;

	/**
	 * Keyed by the id passed to the finder. It is excluded from equals and hashCode.
	 */
	private Map<String, AssistanceObject> lookupCache = new HashMap<String, AssistanceObject>();

	/**
	 * Get the version.
	 * 
	 * @return {@link String}
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Set the version.
	 * 
	 * @param version {@link String}
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Get the assistance objects.
	 * 
	 * @return {@link AssistanceObject} A list of assistance objects.
	 */
	public List<AssistanceObject> getAssistanceObjects() {
		return assistanceObjects;
	}

	/**
	 * Set the assistance objects.
	 * 
	 * @param assistanceObjects List&lt;{@link AssistanceObject}&gt;
	 */
	public void setAssistanceObjects(List<AssistanceObject> assistanceObjects) {
		this.assistanceObjects = assistanceObjects;
	}

	/**
	 * Attempt to find the assistance object for the given assistance id. Given an
	 * id is not guaranteed to be specific, the search may start to include objects
	 * with other variations such as ruleId that either partially or fully match for
	 * broader/group coverage.
	 *
	 * @param id            {@link String}
	 * @param ruleId        {@link String}
	 * @param matchCriteria {@link String}
	 * @param doDynamicMatch boolean
	 * @return {@link AssistanceObject}
	 */
	public AssistanceObject findAssistanceObject(String id, String ruleId, String matchCriteria, boolean doDynamicMatch) {
		// containsKey rather than a null check, so a cached miss returns null without searching
		// again.
		if (lookupCache.containsKey(id))
			return lookupCache.get(id);
		AssistanceObject ao = assistanceObjects.stream().filter(a -> a.getAssistanceId().equals(id)).findFirst().orElse(null);
		if (ao != null) {
			lookupCache.put(id, ao);
			return ao;
		}
		// Requires a non-null ruleId on every object; otherwise matchesRuleId throws.
		List<AssistanceObject> matchingAssistanceObjects = assistanceObjects.stream().filter(a -> a.matchesRuleId(ruleId)).collect(Collectors.toList());
		if(doDynamicMatch && matchingAssistanceObjects.size()>0) {
			ao = findAssistanceObjectDynamicMatch(ruleId, matchCriteria, matchingAssistanceObjects);
			if (ao != null) {
				lookupCache.put(id, ao);
				return ao;
			}
		}
		// Fallback for a rule-level object whose assistance id is the bare rule id. A null result
		// is cached too.
		ao = matchingAssistanceObjects.stream().filter(a -> a.getAssistanceId().equals(ruleId)).findFirst().orElse(null);
		lookupCache.put(id, ao);
		return ao;
	}
	
	public AssistanceObject findAssistanceObjectDynamicMatch(String ruleId, String matchCriteria, List<AssistanceObject> matchingAssistanceObjects) {
		String methodMatch = PromptLibUtils.getMethodFromMatchCriteria(matchCriteria);
		if (methodMatch != null && methodMatch.length() != 0) {
			String regEx = String.format(DYNAMIC_MATCH_REG_EX, ruleId, Pattern.quote(methodMatch));
			Pattern dynamicMatchPattern = Pattern.compile(regEx);
			return matchingAssistanceObjects.stream().filter(a -> {
				Matcher m = dynamicMatchPattern.matcher(a.getAssistanceId());
				// find with a leading anchor but no trailing one, so ids with extra text after the
				// method still match; the first in list order wins.
				return m.find();
			}).findFirst().orElse(null);
		}
		Logger.info("Failed to extract method from match criteria");
		return null;
	}
	
	/**
	 * The round trip through JSON hands callers new objects, so changing the copy leaves the cache
	 * untouched. serializeNulls keeps entries for cached misses as null values.
	 */
	public Map<String, AssistanceObject> getLookupCacheCopy() {
		GsonBuilder builder = new GsonBuilder();
		builder.serializeNulls();
		Gson gson = builder.create();
		String jsonString = gson.toJson(lookupCache);
		Type type = new TypeToken<HashMap<String, AssistanceObject>>() {}.getType();
		HashMap<String, AssistanceObject> deepClonedMap = gson.fromJson(jsonString, type);
		return deepClonedMap;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		result = prime * result + ((assistanceObjects == null) ? 0 : assistanceObjects.hashCode());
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
		PromptLibrary other = (PromptLibrary) obj;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		if (assistanceObjects == null) {
			if (other.assistanceObjects != null)
				return false;
		} else if (!assistanceObjects.equals(other.assistanceObjects))
			return false;
		return true;
	}

}
