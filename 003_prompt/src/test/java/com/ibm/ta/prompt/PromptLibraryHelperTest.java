/*
 * Tests loading of the prompt library, either the packaged one or one from a folder holding
 * prompt-lib.json, and then how assistance objects are looked up in it. The helpers write JSON
 * with single quotes, which the loader accepts, into the test's temporary folder; each call of
 * library rewrites the same two files. A library with a faulty object makes get return null
 * instead of a partial library. IOUtils.fileContains is checked on text that is not UTF-8.
 */
package com.ibm.ta.prompt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.ibm.ta.prompt.model.AssistanceObject;
import com.ibm.ta.prompt.model.PromptLibrary;
import com.ibm.ta.prompt.utils.IOUtils;

class PromptLibraryHelperTest {

	@TempDir
	Path dir;

	/**
	 * Builds one assistance object as JSON text; steps is inserted as is between the brackets.
	 */
	private static String object(String id, String ruleId, String steps) {
		return "{'assistanceId':'" + id + "','ruleId':'" + ruleId + "','steps':[" + steps + "]}";
	}

	/**
	 * Writes a prompt file with the placeholder next to prompt-lib.json and returns the folder,
	 * which is what get takes.
	 */
	private Path library(String... objects) throws IOException {
		Files.writeString(dir.resolve("p.txt"), "Fix this:\n<PLACE_HOLDER_FOR_INPUT>\n");
		Files.writeString(dir.resolve("prompt-lib.json"),
				"{'version':'1.0','assistanceObjects':[" + String.join(",", objects) + "]}");
		return dir;
	}

	@Test
	void packagedLibraryLoadsWithAPromptForEveryScannerRule() {
		PromptLibrary lib = PromptLibraryHelper.get();
		assertNotNull(lib);
		// Each scanner rule, looked up with its id as both assistance id and rule id and with no
		// method, has exactly one step whose prompt holds the placeholder.
		for (String rule : new String[] { "DetectJaxbApi", "DetectJaxwsApi", "DetectWebSphereApi", "DetectJavaxEE" }) {
			AssistanceObject ao = lib.findAssistanceObject(rule, rule, null, true);
			assertEquals(1, ao.getSteps().size(), rule);
			assertTrue(ao.getSteps().get(0).getPromptText().contains("<PLACE_HOLDER_FOR_INPUT>"), rule);
		}
	}

	@Test
	void externalLibraryIsUsedInsteadOfThePackagedOne() throws IOException {
		PromptLibrary lib = PromptLibraryHelper.get(library(object("Ext", "Ext", "{'body':'b','promptTextFile':'p.txt'}")));
		assertEquals(1, lib.getAssistanceObjects().size());
		// The prompt text is read from the file named by promptTextFile, without its trailing
		// newline.
		assertEquals("Fix this:\n<PLACE_HOLDER_FOR_INPUT>", lib.getAssistanceObjects().get(0).getSteps().get(0).getPromptText());
	}

	@Test
	void folderWithoutLibraryFallsBackToThePackagedOne() {
		// library is not called here, so the folder has no prompt-lib.json and get falls back to
		// the packaged library.
		assertNotNull(PromptLibraryHelper.get(dir).findAssistanceObject("DetectJaxbApi", "DetectJaxbApi", null, false));
	}

	/**
	 * Each case makes the whole library invalid: duplicate ids, an id whose prefix is not its rule
	 * id, steps that carry a header, empty steps, a prompt file path that leaves the folder, a
	 * missing prompt file, and a step without a body.
	 */
	@ParameterizedTest
	@ValueSource(strings = {
			"{'assistanceId':'A','ruleId':'A','steps':[{'body':'b'}]},{'assistanceId':'A','ruleId':'A','steps':[{'body':'c'}]}",
			"{'assistanceId':'A-x.Y.m()','ruleId':'B','steps':[{'body':'b'}]}",
			"{'assistanceId':'A','ruleId':'A','steps':[{'header':'h','body':'b'}]}",
			"{'assistanceId':'A','ruleId':'A','steps':[{'header':'h','body':'b'},{'body':'c'}]}",
			"{'assistanceId':'A','ruleId':'A','steps':[]}",
			"{'assistanceId':'A','ruleId':'A','steps':[{'body':'b','promptTextFile':'../p.txt'}]}",
			"{'assistanceId':'A','ruleId':'A','steps':[{'body':'b','promptTextFile':'missing.txt'}]}",
			"{'assistanceId':'A','ruleId':'A','steps':[{'header':'h'}]}" })
	void faultyLibraryGivesNull(String objects) throws IOException {
		assertNull(PromptLibraryHelper.get(library(objects)));
	}

	@Test
	void findsByExactIdThenByMethodThenByRule() throws IOException {
		PromptLibrary lib = PromptLibraryHelper.get(library(
				object("R", "R", "{'body':'rule'}"),
				object("R-com.x.Y.foo(int)", "R", "{'body':'foo'}"),
				object("R-com.x.Y.bar()", "R", "{'body':'bar'}")));
		// An exact id match wins over everything else.
		assertEquals("R-com.x.Y.bar()", lib.findAssistanceObject("R-com.x.Y.bar()", "R", null, false).getAssistanceId());
		// The method part is compared without its class, so foo(int) of org.z.Q finds the object
		// for com.x.Y.foo(int).
		assertEquals("R-com.x.Y.foo(int)", lib.findAssistanceObject("R-org.z.Q.foo(int)", "R", "org.z.Q.foo(int)", true).getAssistanceId());
		// foo(long) matches no object, so the lookup falls back to the rule's own object R; a
		// method given with no class part falls back to R in the same way.
		assertEquals("R", lib.findAssistanceObject("R-org.z.Q.foo(long)", "R", "org.z.Q.foo(long)", true).getAssistanceId());
		assertEquals("R", lib.findAssistanceObject("R-foo(int)", "R", "foo(int)", true).getAssistanceId());
		// The unknown rule S gives null even though its method matches an object of R, so method
		// matches stay within the rule.
		assertNull(lib.findAssistanceObject("S", "S", "com.x.Y.foo(int)", true));
	}

	@Test
	void searchOfAFileThatIsNotUtf8FindsNothing() throws IOException {
		// A lone 0xE9 byte followed by a newline is not valid UTF-8. fileContains then gives 0
		// even though "caf" is present in the file.
		Path latin1 = Files.write(dir.resolve("latin1.txt"), new byte[] { 'c', 'a', 'f', (byte) 0xE9, '\n' });
		assertEquals(0, IOUtils.fileContains(latin1, "caf"));
	}
}
