/*
 * Loads the prompt library, preferring prompt-lib.json in an external directory and falling back
 * to the copy packaged on the classpath. The chosen source also decides how the
 * PromptLibDeserializer is built, so prompt text files are looked up in the same place as the
 * JSON. The text is read whole and parsed by Gson with that deserializer registered for
 * PromptLibrary. Read and parse failures are logged and end in a null return rather than an
 * exception.
 */
package com.ibm.ta.prompt;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.ibm.ta.prompt.model.PromptLibrary;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import org.tinylog.Logger;

public class PromptLibraryHelper {

	public static final String PROMPT_LIB_JSON_FILE = "prompt-lib.json";
	public static final String PROMPT_LIB_LOCATION_LOCAL = "prompt-lib";
	/**
	 * Resolves to the classpath resource "prompt-lib/prompt-lib.json".
	 */
	public static final String PROMPT_LIB_JSON_FILE_LOCAL = PROMPT_LIB_LOCATION_LOCAL+"/"+PROMPT_LIB_JSON_FILE;

	public static PromptLibrary get() {
		return get(null);
	}

	public static PromptLibrary get(Path externalPromptLibLocation) {		
		PromptLibDeserializer promptLibDeserializer = null;		
		InputStream libIn = null;
		
		Logger.info("Getting Prompt Library");
		// Both the directory and its prompt-lib.json must exist; a directory without the JSON
		// still falls back to the packaged library.
		if(externalPromptLibLocation != null && Files.exists(externalPromptLibLocation) && Files.exists(externalPromptLibLocation.resolve(PROMPT_LIB_JSON_FILE))) {
			Logger.debug("Prompt lib detected in the external location: "+externalPromptLibLocation);
			Path promptLib = externalPromptLibLocation.resolve(PROMPT_LIB_JSON_FILE);		
			try {
				// On failure libIn stays null, so the null check below returns before the
				// deserializer built next is used.
				libIn = Files.newInputStream(promptLib);
			}catch(IOException e) {
				Logger.error("Unable to read prompt library from external location"); 
				if(Logger.isDebugEnabled()) {
					Logger.error(e.getMessage());
				}
			}
			
			promptLibDeserializer = new PromptLibDeserializer(externalPromptLibLocation);

		}else {
			Logger.debug("No prompt lib detected in the external location. Using the packaged prompt lib.");
			ClassLoader classLoader = PromptLibraryHelper.class.getClassLoader(); 
			libIn = classLoader.getResourceAsStream( PROMPT_LIB_JSON_FILE_LOCAL );
			promptLibDeserializer = new PromptLibDeserializer(PROMPT_LIB_LOCATION_LOCAL);
		}

		// Covers both a failed external open and a packaged resource that is not on the classpath.
		if(libIn == null) {
			Logger.error("Unable to read prompt library");
			return null;
		}

		String libAsString = null;

		try (BufferedReader br = new BufferedReader(new InputStreamReader(libIn))) {
			libAsString = br.lines().collect(Collectors.joining("\n"));
		}catch(IOException e) {
			Logger.error("Unable to read prompt library from InputStream");
			if(Logger.isDebugEnabled()) {
				Logger.error(e.getMessage());
			}
			return null;
		}

		GsonBuilder builder = new GsonBuilder();
		builder = builder.registerTypeAdapter(PromptLibrary.class, promptLibDeserializer);
		Gson gson = builder.create();
		try {
			Logger.debug("Getting prompt library Java object from JSON using Gson fromJson");
			// Validation errors collected by the deserializer arrive as a JsonParseException.
			return gson.fromJson(libAsString, PromptLibrary.class);
		} 
		catch(JsonSyntaxException e) {
			Logger.error("JSON syntax for prompt library is not valid");
			if(Logger.isDebugEnabled()) {
				Logger.error(e.getMessage());
			}

		}
		catch(JsonParseException e) {
			Logger.error("JSON for prompt library is not valid: "+e.getMessage());
			if(Logger.isDebugEnabled()) {
				Logger.error(e.getMessage());
			}
		}	

		return null;
	}
}
