/*
 * Builds OpenRewrite recipe YAML text, and reads recipe config strings, for either a workspace and
 * assessment context or a supplied analysis JSON. The YAML starts from a fixed header and gains
 * one "  - name" list entry per recipe found, taken either from the recipe elements of the Maven
 * config XML or from the recipe field of each entry in the analysis JSON's rules array. Errors are
 * logged with the workspace, assessment unit and target identifiers and then swallowed, so callers
 * get null, the bare header or partly built text instead of an exception.
 */
package com.ibm.ta.mab.migration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.ta.mab.utils.xml.XmlUtils;

import org.tinylog.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RecipeConfigAndMetaDataProducer  {

		
	/**
	 * Within this class these three identifiers are read only to label error log messages.
	 */
	private String assessmentUnitId = null;
	private String targetEnv = null;
	private String workspaceId = null;
	/**
	 * Stays null when the three-string constructor is used; generateRewriteYMLFromAnalysisJson
	 * then fails inside its try block and returns just the header.
	 */
	private JsonObject analysisJson = null;
	/**
	 * Ends with "recipeList:" and no newline because each appended entry begins with "\n  - "; for
	 * recipes A and B the result ends "recipeList:\n  - A\n  - B".
	 */
	private final String REWRITE_BASE_FILE = 
			"type: specs.openrewrite.org/v1beta/recipe\n"+
			"name: com.ibm.testRecipe\n"+
			"recipeList:";
	
	private static boolean executeJunitTest = false;
	
	
	public RecipeConfigAndMetaDataProducer(String workspaceId, String assessmentUnitId, String targetEnv) throws Exception{
		this.workspaceId = workspaceId;
		this.assessmentUnitId = assessmentUnitId;
		this.targetEnv = targetEnv;
	}	
	
	/**
	 * Leaves the three identifiers null, so error logs from this instance print "null" for them.
	 */
	public RecipeConfigAndMetaDataProducer( JsonObject analysisJson) throws Exception{
		this.analysisJson = analysisJson;
	}	
	
	
	public JsonObject getMetadata() {
		JsonObject metadata = null;
		try {
			metadata = new JsonObject();
		} catch (Exception e) {
			Logger.error("Unable to generate the metadata. " + "WorkspaceId: " + workspaceId + " || " + "assessmentUnitId: "
					+ assessmentUnitId + " || " + "targetEnv: " + targetEnv);
			Logger.error(e);
		}
		// Returns the analysis JSON when one was supplied, otherwise the newly created empty
		// object.
		return analysisJson != null ? analysisJson : metadata;
	}
	
	public String generateGradleRecipeConfig() throws Exception {
		
		return generateRecipeConfigFiles("gradleConfig");
	}
	
	public String generateMavenRecipeConfig() throws Exception {
		
		return generateRecipeConfigFiles("mavenConfig");
	}
	
	public String generateRewriteYML() throws Exception {
		
		return generateRewriteYMLFile();
	}
	
	public String generateRewriteYMLFromAnalysisJson() throws Exception {
		
		return generateRewriteYMLFileFromAnalysisJson();
	}
	
	/**
	 * Any exception is logged and swallowed, and the method then returns null.
	 */
	private String generateRecipeConfigFiles(String attributeName) {
		
		String recipeConfig = null;
		try {
			JsonObject targetObj =  new JsonObject();
			JsonObject automatedFixConfig = targetObj.get("automatedFixConfig").getAsJsonObject();
			if (automatedFixConfig != null && automatedFixConfig.has(attributeName))
				recipeConfig = automatedFixConfig.get(attributeName).getAsString();
		} catch (Exception e) {
			Logger.error("Unable to generate the receipe config. " + "WorkspaceId: " + workspaceId + " || " + "assessmentUnitId: "
					+ assessmentUnitId + " || " + "targetEnv: " + targetEnv);
			Logger.error(e);
		}
		return recipeConfig;
		
	}
	
	private String generateRewriteYMLFileFromAnalysisJson() {

		String rewriteYML = REWRITE_BASE_FILE;
		try {
			// A missing or non-array rules member is caught by the outer handler, which leaves the
			// bare header as the result.
			JsonArray rules = analysisJson.get("rules").getAsJsonArray();
			for(JsonElement element : rules) {
				JsonObject ruleObj = element.getAsJsonObject();
				try {
					// The inner try keeps one bad rule from ending the loop, so entries follow the
					// array order of the rules that do have a string recipe.
					String recipeLine= "\n  - "+ruleObj.get("recipe").getAsString();
					rewriteYML += recipeLine;
				}
				catch (Exception ex) {
					//Rules without a usable recipe are skipped
				}
			}
		} catch (Exception e) {
			Logger.error("Unable to generate the rewrite YML. " + "WorkspaceId: " + workspaceId + " || " + "assessmentUnitId: "
					+ assessmentUnitId + " || " + "targetEnv: " + targetEnv);
			Logger.error(e);
		}
		return rewriteYML;
	}
	
	private String generateRewriteYMLFile() {

		String rewriteYML = null;
		try {
			// A null config makes this method return null rather than the header.
			String mavenRecipeConfigXml = generateMavenRecipeConfig();
			if(mavenRecipeConfigXml == null)
				return null;
			Document xmlDoc = XmlUtils.getDocFromXmlString(mavenRecipeConfigXml);
			// Matches recipe elements at any depth in document order, and each node's full text
			// content becomes one list entry.
			NodeList recipeNodes = xmlDoc.getElementsByTagName("recipe");
			// The header is set only after the XML parses, so a parse failure returns null while a
			// failure inside the loop returns the entries appended so far.
			rewriteYML = REWRITE_BASE_FILE;

			for(int i=0; i<recipeNodes.getLength();i++) {
				Node recipeNode = recipeNodes.item(i);
				String recipeLine= "\n  - "+recipeNode.getTextContent();
				rewriteYML += recipeLine;
			}
		} catch (Exception e) {
			Logger.error("Unable to generate the rewrite YML. " + "WorkspaceId: " + workspaceId + " || " + "assessmentUnitId: "
					+ assessmentUnitId + " || " + "targetEnv: " + targetEnv);
			Logger.error(e);
		}
		return rewriteYML;
	}

	//accessible to JUnit tests only
	public static void setExecuteJunitTest(boolean executeJunitTest) {
		RecipeConfigAndMetaDataProducer.executeJunitTest = executeJunitTest;
	}
	
	private static boolean isExecuteJunitTest() {
		return executeJunitTest;
	}
}
