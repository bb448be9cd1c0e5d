/*
 * Turns the prompt library JSON into a PromptLibrary for Gson, checking every level and collecting
 * all problems in a shared error list rather than stopping at the first one. deserialize walks the
 * top object, then the assistanceObjects array, then each object's steps. Four getter helpers
 * return null for an absent or wrong-kind value and append the given message when that value is
 * required. Step prompt text is loaded from a workspace directory or from classpath resources,
 * depending on which constructor built the instance. Only after the whole walk does it log each
 * error and throw a single JsonParseException if any were recorded.
 */
package com.ibm.ta.prompt;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ibm.ta.prompt.model.AssistanceObject;
import com.ibm.ta.prompt.model.PromptLibrary;
import com.ibm.ta.prompt.model.Step;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.tinylog.Logger;

public class PromptLibDeserializer implements JsonDeserializer<PromptLibrary> {

	/**
	 * Templates filled with property name, JSON kind and, for the indexed one, the array position;
	 * for example ("ruleId", "string", 2) gives "The ruleId is null or not a valid string at
	 * index: 2".
	 */
	private final String INVALID_PROP_MSG = "The %s is null or not a valid %s";
	private final String INVALID_PROP_INDEX_MSG = "The %s is null or not a valid %s at index: %d";
	private final String STRING_PROP_TYPE = "string";
	private final String ARRAY_PROP_TYPE = "array";
	private final String OBJ_PROP_TYPE = "object";

	/**
	 * Reset at the start of each deserialize call and appended to by every helper, so it holds the
	 * problems of the current parse only.
	 */
	List<String> errors;
	/**
	 * Only one of these two is set, by whichever constructor ran; a non-null workspace path
	 * selects file system lookups, otherwise the local location is used as a classpath prefix.
	 */
	private Path workspacePromptLibLocation;
	private String localPromptLibLocation;

	/**
	 * Prompt files are then looked up as classpath resources named location + "/" +
	 * promptTextFile.
	 */
	public PromptLibDeserializer(String localPromptLibLocation) {
		this.localPromptLibLocation = localPromptLibLocation;
	}

	/**
	 * Prompt files are then resolved against this directory on the file system.
	 */
	public PromptLibDeserializer(Path workspacePromptLibLocation) {
		this.workspacePromptLibLocation = workspacePromptLibLocation;
	}

	/**
	 * The type and context arguments are not used. Returns the library only when no error was
	 * recorded; otherwise the thrown exception's message just points to the logs, where each error
	 * was written.
	 */
	@Override
	public PromptLibrary deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext)
			throws JsonParseException {
		PromptLibrary promptLib = new PromptLibrary();
		String invalidMsg;
		errors = new ArrayList<String>();
		Logger.debug("Get and check the top level JSON object from prompt library");
		if (jsonElement == null || jsonElement.isJsonNull()) {
			errors.add("The input prompt library JSON is null");
		}
		else if(!jsonElement.isJsonObject()) {
			errors.add("The input JSON is not a valid JSON object");
		}
		Logger.debug("Top level JSON object is good");

		// An invalid top level is walked as an empty object, so its errors are thrown with the rest
		JsonObject promptLibJo = errors.isEmpty() ? jsonElement.getAsJsonObject() : new JsonObject();
		
		Logger.debug("Get and check the version from prompt library");

		invalidMsg = String.format(INVALID_PROP_MSG,"version",STRING_PROP_TYPE);
		String version = getStringPropertyFromJsonObject(promptLibJo, "version", invalidMsg, true);

		promptLib.setVersion(version);
		Logger.debug("version is set in prompt library");

		Logger.debug("Get and check the assistanceObjects array from prompt library");

		invalidMsg = String.format(INVALID_PROP_MSG,"assistanceObjects",ARRAY_PROP_TYPE);
		JsonArray assistanceObjsJa = getJsonArrayFromJsonObject(promptLibJo, "assistanceObjects", invalidMsg,true);

		// A missing array has already been recorded as an error; an empty one lets the loop run
		// with nothing to do.
		if(assistanceObjsJa == null)
			assistanceObjsJa = new JsonArray(); 

		Logger.debug("assistanceObjects array found in prompt library");

		List<AssistanceObject> assistanceObjects = new ArrayList<AssistanceObject>();

		int assistanceObjectsIndex = 0;
		for(JsonElement assistanceJe : assistanceObjsJa) {

			Logger.debug("Get assistanceObject item from array");
			invalidMsg = String.format(INVALID_PROP_INDEX_MSG,"assistanceObjects",OBJ_PROP_TYPE,assistanceObjectsIndex);
			JsonObject assistanceJo = getJsonObjectFromJsonElement(assistanceJe, invalidMsg);
			Logger.debug("assistanceObject item retrieved array at index: "+assistanceObjectsIndex);
			// The helper has already recorded the error; the index still advances so later
			// messages report real array positions.
			if (assistanceJo == null) {
				assistanceObjectsIndex++;
				continue;
			}

			AssistanceObject assistanceObject = new AssistanceObject();

			Logger.debug("Get assistanceId from assistanceObject");

			invalidMsg = String.format(INVALID_PROP_INDEX_MSG,"assistanceId",STRING_PROP_TYPE,assistanceObjectsIndex);
			String assistanceId = getStringPropertyFromJsonObject(assistanceJo, "assistanceId", invalidMsg,true);

			Logger.debug("Got assistanceId from assistanceObject");
			assistanceObject.setAssistanceId(assistanceId);

			// Only objects accepted earlier are searched, so the first occurrence passes and each
			// later one is reported; for example two entries with "R1-a" give an error at index 1.
			// A null id never matches, because containsId skips objects whose id is null.
			if(containsId(assistanceObjects,assistanceId)) {
				errors.add("Duplicate assistanceId: "+assistanceId+" found at : "+assistanceObjectsIndex);
			}

			Logger.debug("Get ruleId from assistanceObject");

			invalidMsg = String.format(INVALID_PROP_INDEX_MSG,"ruleId",STRING_PROP_TYPE,assistanceObjectsIndex);
			String ruleId = getStringPropertyFromJsonObject(assistanceJo, "ruleId", invalidMsg,true);

			Logger.debug("Got ruleId from assistanceObject");
			assistanceObject.setRuleId(ruleId);
			
			// The ruleId must match the part of the assistanceId before the first '-'
			if(assistanceId != null && ruleId != null && !ruleId.equals(getRuleIdFromAssistanceId(assistanceId))){
				// For example assistanceId "R12-abc" requires ruleId "R12", while an id with no
				// '-' must equal the ruleId in full.
				errors.add("assistanceId and ruleId mismatch: "+ruleId+" found at : "+assistanceObjectsIndex);			
			}
			
			Logger.debug("Get steps array from assistanceObject");

			invalidMsg = String.format(INVALID_PROP_INDEX_MSG, "steps",ARRAY_PROP_TYPE,assistanceObjectsIndex);
			JsonArray stepObjsJa = getJsonArrayFromJsonObject(assistanceJo, "steps", invalidMsg, true);

			if(stepObjsJa == null)
				stepObjsJa = new JsonArray(); 

			Logger.debug("Got steps array from assistanceObject");
			
			List<Step> steps = new ArrayList<Step>();
			int stepsIndex = 0;			
			for (JsonElement stepJe : stepObjsJa) {

				invalidMsg = String.format(INVALID_PROP_MSG,"steps",OBJ_PROP_TYPE);
				
				Logger.debug("Get step object from steps array at index: "+stepsIndex);
				JsonObject stepJo = getJsonObjectFromJsonElement(stepJe, invalidMsg);
				Logger.debug("Got step object from steps array at index: "+stepsIndex);
				// Invalid step already recorded; skipped without adding a Step, which also affects
				// the step count checked after the loop.
				if (stepJo == null) {
					stepsIndex++;
					continue;
				}

				Step step = new Step();

				Logger.debug("Get header from step object");

				invalidMsg = String.format(INVALID_PROP_INDEX_MSG, "header",STRING_PROP_TYPE,stepsIndex);
				// Header is optional here; whether it is allowed is decided after all steps are
				// collected.
				String header = getStringPropertyFromJsonObject(stepJo, "header", invalidMsg, false);

				Logger.debug("Got header from step object");
				step.setHeader(header);

				Logger.debug("Get body from step object");

				invalidMsg = String.format(INVALID_PROP_INDEX_MSG, "body",STRING_PROP_TYPE,stepsIndex);
				String body = getStringPropertyFromJsonObject(stepJo, "body", invalidMsg, true);

				Logger.debug("Got body from step object");
				step.setBody(body);

				Logger.debug("Get promptTextFile from step object");

				invalidMsg = String.format(INVALID_PROP_INDEX_MSG, "promptTextFile",STRING_PROP_TYPE,stepsIndex);
				// Optional, and the file is only loaded when the Step's own isValidPromptTextFile
				// accepts the name.
				String promptTextFile = getStringPropertyFromJsonObject(stepJo, "promptTextFile", invalidMsg, false);

				Logger.debug("Got promptTextFile from step object. Checking if file exists...");
				if (promptTextFile != null && step.isValidPromptTextFile(promptTextFile)) {
					InputStream promptIn = null;
					if(workspacePromptLibLocation != null) {
						Path promptTextFilePath = workspacePromptLibLocation.resolve(promptTextFile);
						// A missing file is recorded and promptIn stays null, so the read below
						// records a second error for the same file.
						if (! Files.exists(promptTextFilePath)) { 
							errors.add("Prompt file referenced does not exist in library: " + promptTextFile);
						}else {
							Logger.debug("promptTextFile exists in workspace: "+promptTextFilePath);
							try {
								promptIn = Files.newInputStream(promptTextFilePath);	
							}catch(IOException e) {
								// An IOException is only logged here, not added to errors; the
								// null promptIn is caught and recorded by the read below.
								Logger.error("Unable to read prompt file: "+promptTextFilePath);
								if(Logger.isDebugEnabled()) {
									Logger.error(e.getMessage());
								}
							}
						}
					}else {
						ClassLoader classLoader = PromptLibDeserializer.class.getClassLoader();
						// Checking getResource first lets a missing resource be reported as not
						// existing before the stream is opened.
						if( classLoader.getResource(this.localPromptLibLocation+"/" + promptTextFile) == null) { 
							errors.add("Prompt file referenced does not exist in library: " + promptTextFile);
						}else {
							Logger.debug("promptTextFile exists internally");
							promptIn = classLoader.getResourceAsStream(this.localPromptLibLocation+"/" + promptTextFile);
						}
					}					

					Logger.debug("Getting content from prompt TexFile");
					String promptAsString = null;

					// A null promptIn surfaces here as a NullPointerException and is recorded as an error
					try (BufferedReader br = new BufferedReader(new InputStreamReader(promptIn))) {
						// Joining with "\n" drops the original line endings and leaves no trailing
						// newline.
						promptAsString = br.lines().collect(Collectors.joining("\n"));
					}catch(IOException|NullPointerException e) {
						if(Logger.isDebugEnabled()) {
							Logger.error(e.getMessage());
						}
						errors.add("Unable to read prompt text from promptTextFile InputStream: "+promptTextFile);
					}
					// After a failed read the text is null but the file name is still stored; the
					// parse throws at the end anyway.
					step.setPromptText(promptAsString);
					step.setPromptTextFile(promptTextFile);
				}

				Logger.debug("Getting content from prompt TexFile");

				invalidMsg = String.format(INVALID_PROP_INDEX_MSG, "promptDescription",STRING_PROP_TYPE,stepsIndex);
				String promptDescription = getStringPropertyFromJsonObject(stepJo, "promptDescription", invalidMsg, false);
				step.setPromptDescription(promptDescription);
			
				Logger.debug("Getting ignoreCode from step");
				invalidMsg = String.format(INVALID_PROP_INDEX_MSG, "ignoreCode",STRING_PROP_TYPE,stepsIndex);
				// A non-boolean primitive is read through Gson's string form, so any value other
				// than "true" (ignoring case) becomes false.
				Boolean ignoreCode = getBooleanPropertyFromJsonObject(stepJo, "ignoreCode", invalidMsg, false);
				
				Logger.debug("Got ignoreCode from step");
				step.setIgnoreCode(ignoreCode);
				
				steps.add(step);
				stepsIndex++;
			}
			
			// One step must have no header and several steps must all have one, with an error per
			// offending step; for example three steps with two headers give one error. An array
			// holding only invalid entries also ends here with no steps.
			if(steps.size() == 0 ) {
				errors.add("No steps defined for " + assistanceObject.getAssistanceId()); 
			}else if (steps.size() == 1) {
				for(Step s: steps) {
					if(s.getHeader() != null) {
						errors.add("Header is not allowed for single step solutions. " + assistanceObject.getAssistanceId());
					}
				}
			}else {
				for(Step s: steps) {
					if(s.getHeader() == null) {
						errors.add("Header is required for multi-step solutions. " + assistanceObject.getAssistanceId());
					}
				}
			}
			
			// Objects are kept even when they have errors, so later duplicate checks still see
			// their ids.
			assistanceObject.setSteps(steps);			
			assistanceObjects.add(assistanceObject);
			assistanceObjectsIndex++;
		}

		promptLib.setAssistanceObjects(assistanceObjects);
		
		if(errors.size() > 0) {
			Logger.error("Errors found in prompt library: "+errors.size() );
			for(String error: errors) {
				Logger.error(error);
			}
			throw new JsonParseException("Errors were encountered when parsing the prompt library. Check logs.");
		}
		
		return promptLib;
	}

	/**
	 * Any primitive is accepted and turned into its text, so the number 2 yields "2"; objects and
	 * arrays count as absent. An optional absent value returns null with no error.
	 */
	private String getStringPropertyFromJsonObject(JsonObject jsonObject, String property,String invalidMsg, boolean required) throws JsonParseException {
		String stringVal = null;

		JsonElement jsonElement = jsonObject.get(property);
		if(jsonElement != null && !jsonElement.isJsonNull() && jsonElement.isJsonPrimitive()) {
			stringVal = jsonObject.get(property).getAsString();
		}
		if(stringVal == null && required) {
			errors.add(invalidMsg);
		}
		return stringVal;
	}
	
	/**
	 * Same presence rules as the string getter; only a required absent value is recorded.
	 */
	private Boolean getBooleanPropertyFromJsonObject(JsonObject jsonObject, String property,String invalidMsg, boolean required) throws JsonParseException {
		Boolean boolVal = null;

		JsonElement jsonElement = jsonObject.get(property);
		if(jsonElement != null && !jsonElement.isJsonNull() && jsonElement.isJsonPrimitive()) {
			boolVal = jsonObject.get(property).getAsBoolean();
		}
		if(boolVal == null && required) {
			errors.add(invalidMsg);
		}
		return boolVal;
	}

	private JsonArray getJsonArrayFromJsonObject(JsonObject jsonObject, String property, String invalidMsg, boolean required) throws JsonParseException {
		JsonArray array = null;

		JsonElement jsonElement = jsonObject.get(property);
		if(jsonElement != null && !jsonElement.isJsonNull() && jsonElement.isJsonArray()) {	
			array = jsonElement.getAsJsonArray();
		}
		if(array == null && required) {
			errors.add(invalidMsg);
		}
		return array;
	}

	/**
	 * Always required: any non-object element, including JSON null, records the message.
	 */
	private JsonObject getJsonObjectFromJsonElement(JsonElement jsonElement,String invalidMsg) throws JsonParseException {
		JsonObject obj = null;

		if(jsonElement != null && !jsonElement.isJsonNull() && jsonElement.isJsonObject()) {	
			obj = jsonElement.getAsJsonObject();
		}
		if(obj == null) {
			errors.add(invalidMsg);	
		}
		return obj;
	}

	/**
	 * Matches by equals, so ids differing only in case count as distinct.
	 */
	private boolean containsId(List<AssistanceObject> assistanceObjects, String assistanceId) {
		return assistanceObjects.stream().anyMatch(a -> a.getAssistanceId() != null && a.getAssistanceId().equals(assistanceId));
	}

	/**
	 * Returns the text before the first '-': "R1-x-y" gives "R1", and a leading '-' gives an empty
	 * string, which a non-empty ruleId never equals.
	 */
	private String getRuleIdFromAssistanceId(String assistanceId) {
		if(assistanceId == null)
			return null;

		int idx = assistanceId.indexOf("-");
		if(idx == -1)
			return assistanceId;

		return assistanceId.substring(0, idx);		
	}	
}
