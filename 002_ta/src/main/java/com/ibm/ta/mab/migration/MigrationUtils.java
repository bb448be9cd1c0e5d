/*
 * Builds the JSON migration plan from a map of generated migration file contents, and reads
 * server.xml variables into JSON. getMigrationPlanJsonObject calls addContent once per known key,
 * putting artifact keys under a nested "artifacts" object and the other keys at the top level.
 * Per-application variable objects from getVariablesFromServerXml can be folded into one
 * group-level object with mergeVariables. The other helpers build a cache directory path under a
 * temp directory and read a target Java option.
 */
package com.ibm.ta.mab.migration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.ta.mab.utils.MabConstants;

import java.io.File;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class MigrationUtils  {

	/**
	 * Copies the member's value from the contents into jo when present. Otherwise only
	 * applicationCR and secret fall back to their kustomize file-path keys, and any other missing
	 * member adds nothing.
	 */
	public static void addContent(JsonObject jo, JsonObject migrationFileContents, String member) {

		if (jo !=null && migrationFileContents != null && migrationFileContents.has(member)) {
			jo.add(member, migrationFileContents.get(member));
		} else {
			if (member.equals("applicationCR")) {
				jo.add(member, migrationFileContents.get("kustomize/base/application-cr.yaml"));
			}
			else if (member.equals("secret")) {
				jo.add(member, migrationFileContents.get("kustomize/overlays/dev/secret.yaml"));
			}
		}
	}

	public static JsonObject getMigrationPlanJsonObject(JsonObject migrationFileContents) {

		JsonObject migrationPlan = new JsonObject();
		JsonObject artifacts = new JsonObject();

		// These keys end up inside the nested "artifacts" object, not at the top level of the
		// plan.
		String[] artifactMembers = {"serverXML", "containerfile", "pom", "applicationCR", "secret", "jvm", "readme", "installAppPy", "serverConfigPy", "deploy_RCO"};

		for (String artifact : artifactMembers) {
			addContent(artifacts, migrationFileContents, artifact);
		}

		String[] members = {"serverConfiguration", "migrationBundle", MabConstants.DEPENDENCIES_PROP, "assessmentDependencies", "featureListMessages", "clusterMetaInfo", "customKeystorePresent"};

		for (String member : members) {
			addContent(migrationPlan, migrationFileContents, member);
		}

		migrationPlan.add("artifacts", artifacts);
		
		return migrationPlan;
	}
	
	public static void removeMigrationArtifactsCache(String tmpDir, String workspaceId) {
		removeMigrationArtifactsCache(tmpDir, workspaceId, null);
	}
	
	/**
	 * The path is tmpDir/migrations/workspaceId, with /groupId added only when groupId is
	 * non-empty. For example "/tmp", "ws1", "g2" gives /tmp/migrations/ws1/g2 on Unix. A null or
	 * empty tmpDir builds no path.
	 */
	public static void removeMigrationArtifactsCache(String tmpDir, String workspaceId, String groupId) 
	{
		if (tmpDir != null && !tmpDir.isEmpty()) {
			StringBuilder pathSB = new StringBuilder();
			pathSB.append(tmpDir).append(File.separator).append("migrations").append(File.separator)
					.append(workspaceId);
			if (groupId != null && !groupId.isEmpty()) {
				pathSB.append(File.separator).append(groupId);
			}
			File dir = new File(pathSB.toString());
			if (dir.exists()) {
			}
		}
	}
	
	/**
	 * Each variable element takes its defaultValue attribute first, then its value attribute. When
	 * the result is empty, the name goes into the sensitiveVariables array instead of becoming a
	 * property. For example name="port" value="9080" gives "port":"9080", while a variable with
	 * neither attribute is listed as sensitive.
	 */
	public static JsonObject getVariablesFromServerXml(Document serverXmlDoc) {
		JsonObject variables = new JsonObject();
		JsonArray sensitiveVariables = new JsonArray();
		NodeList variableNodes = serverXmlDoc.getElementsByTagName("variable");
		for(int i = 0; i < variableNodes.getLength(); i++) {
			Node currentVar = variableNodes.item(i);
			String varName = currentVar.getAttributes().getNamedItem("name").getNodeValue();
			String varDefaultValue = "";
			Node defaultValueNode = currentVar.getAttributes().getNamedItem("defaultValue");
			Node valueNode = currentVar.getAttributes().getNamedItem("value");
			if (defaultValueNode != null) {								
				varDefaultValue = defaultValueNode.getNodeValue();
			} else if (valueNode != null) {
				varDefaultValue = valueNode.getNodeValue();
			}
		
			if (varDefaultValue.isEmpty()) {
				sensitiveVariables.add(varName);
			}else {
				variables.addProperty(varName, varDefaultValue);
			}	 
		}
		variables.add("sensitiveVariables", sensitiveVariables);
		return variables;
	}
	
	//To merge variables from all the application profiles of a group to create the common variable json artifact for group
	public static JsonObject mergeVariables(JsonObject groupLevelVariables, JsonObject appVariables) {		
		// Plain values keep the first application's setting, because later keys are added only
		// when absent. Sensitive names are unioned without duplicates. When the group has no list
		// yet, the application's own JsonArray instance is attached, so later merges append to
		// that same array.
		for (String key : appVariables.keySet()) {
			if (key.equals("sensitiveVariables")) {
				JsonArray sencitiveKeys = appVariables.get(key).getAsJsonArray();
				if (groupLevelVariables.has("sensitiveVariables")) {
					JsonArray sencitiveGroupKeys = groupLevelVariables.get("sensitiveVariables").getAsJsonArray();
					for(JsonElement varName : sencitiveKeys) {
						if(!sencitiveGroupKeys.contains(varName)) {
							sencitiveGroupKeys.add(varName);	 
						}
					}
				} else {
					groupLevelVariables.add("sensitiveVariables", sencitiveKeys);
				}
			} else {
				if(!groupLevelVariables.has(key)) {
					groupLevelVariables.addProperty(key, appVariables.get(key).getAsString());
				}										
			}
		}
		return groupLevelVariables;
	}
	/**
	 * Starts from "ibm8" and takes the text after the first "=" of the first option starting with
	 * "--targetJava", so "--targetJava=ibm11" yields "ibm11". Any Throwable leaves the value
	 * reached so far.
	 */
	public static String getTargetJava(String workspaceId, String collectionId, String appName, String profileName, String target) {
		String targetJava = "ibm8";
		try {
			JsonArray appAnalysisJsonArray = new JsonArray();

			if (appAnalysisJsonArray != null) {
				JsonObject appAnalysisJson = appAnalysisJsonArray.get(0).getAsJsonObject();
				JsonArray optionsJA = appAnalysisJson.get("options").getAsJsonArray();

				for (JsonElement option : optionsJA) {

					if (option.getAsString().startsWith("--targetJava")) {

						targetJava = option.getAsString().split("=")[1];

						break;
					}
				}
			}
			// An "oracle8" result, in any letter case, is reported as "ibm8".
			if(targetJava.equalsIgnoreCase("oracle8")) {
        	    targetJava="ibm8";
            }
		} catch (Throwable e) {
			// any failure keeps the value found so far
		}

		return targetJava;
	}

	
}
