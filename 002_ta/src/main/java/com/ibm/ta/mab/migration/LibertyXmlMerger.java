/*
 * Merges a server configuration XML with a generated feature-list XML and reports external
 * dependencies found in the server configuration. Feature names from both documents are pooled in
 * a set, reduced to the highest version per feature name, and written back as the only children of
 * the server document's first featureManager. An httpEndpoint element is then added after it, and
 * the document is serialized. The same server document is then scanned for messaging and database
 * markers, adding JSON entries to an array the caller reads afterwards. Both the feature set and
 * the JSON array live on the instance and are never cleared, so repeated mergeXML calls on one
 * object accumulate.
 */
package com.ibm.ta.mab.migration;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ibm.ta.mab.utils.Util;
import com.ibm.ta.mab.utils.xml.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.tinylog.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LibertyXmlMerger {

	/**
	 * Holds exact feature strings, so "jsp-2.3" from both documents is stored once; version
	 * reduction happens later in optimiseFeatureList.
	 */
	HashSet<String> featureList = new HashSet<String>();

	/**
	 * Gains one APPLICATION entry plus any matched dependencies per mergeXML call.
	 */
	JsonArray dependencyArrayJson = new JsonArray();

	/**
	 * Keys are search substrings, compared case-insensitively: "<jms" is searched in the whole
	 * serialized document, the others inside each dataSource element only. A fresh map per call
	 * lets the descriptions use the given locale.
	 */
	private static final HashMap<String, Dependency> getDependencyMap(String locale) {
		HashMap<String,Dependency> dependencyMap = new HashMap<String, Dependency>();
		dependencyMap.put("<jms", new Dependency("MQ", "ta.liberty.dependency.title.mq", "ta.liberty.dependency.desc.mq",null, locale));
		dependencyMap.put("DB2", new Dependency("DB2", "ta.liberty.dependency.title.db2", "ta.liberty.dependency.desc.db2",null, locale));
		dependencyMap.put("ORACLE", new Dependency("ORACLE", "ta.liberty.dependency.title.oracle", "ta.liberty.dependency.desc.oracle",null, locale));
		dependencyMap.put("SQLSERVER", new Dependency("SQLSERVER", "ta.liberty.dependency.title.sql", "ta.liberty.dependency.desc.sql",null, locale));
		dependencyMap.put("DERBY", new Dependency("DERBY", "ta.liberty.dependency.title.derby", "ta.liberty.dependency.desc.derby",null, locale));
		dependencyMap.put("MYSQL", new Dependency("MYSQL", "ta.liberty.dependency.title.mysql", "ta.liberty.dependency.desc.mysql",null, locale));
		return dependencyMap;
	}

	/**
	 * The app name is passed as the file name, so this entry never gets the "not found" fallback
	 * filename.
	 */
	private static final Dependency getApplicationDependency(String locale, String appName) {
		return new Dependency("APPLICATION", "ta.liberty.dependency.title.binary", "ta.liberty.dependency.desc.binary", appName, locale);
	}

	/**
	 * When no file name is set, one is derived from the title, e.g. title "X" gives "X-Filename
	 * not found.jar".
	 */
	private static final JsonObject convertDependencyToJson(Dependency dependencyEntry) {
		JsonObject dependency = new JsonObject();
		dependency.addProperty("id", dependencyEntry.getId());
		dependency.addProperty("descriptionTitle", dependencyEntry.getDescriptionTitle());
		dependency.addProperty("descriptionText", dependencyEntry.getDescriptionText());

		String filename = dependencyEntry.getFileName();
		if(filename==null) {
			filename = dependencyEntry.getDescriptionTitle()+"-Filename not found.jar";
		}
		dependency.addProperty("filename", filename);

		return dependency;

	}

	/**
	 * Created through serverXmlDoc because a DOM node can only be inserted into its owner
	 * document. Host "*" listens on every interface.
	 */
	private static Node getHttpEndPoint(Document serverXmlDoc) {
		Element httpEndPoint = serverXmlDoc.createElement("httpEndpoint");
		httpEndPoint.setAttribute("id", "defaultHttpEndpoint");
		httpEndPoint.setAttribute("host", "*");
		httpEndPoint.setAttribute("httpPort", "9080");
		httpEndPoint.setAttribute("httpsPort", "9443");
		return httpEndPoint;
	}

	/**
	 * Takes every feature element anywhere in the document, not only under featureManager,
	 * trimming surrounding whitespace.
	 */
	private void addFeatureList(Document xmlDoc) {
		NodeList nodes = xmlDoc.getElementsByTagName("feature");
		for(int i=0; i<nodes.getLength();i++) {
			featureList.add(nodes.item(i).getTextContent().trim());
		}

	}

	private void addFeature(String feature) {
		featureList.add(feature);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List getFeatureList() {
		return new ArrayList(featureList);
	}

	/**
	 * Returns the live array, so entries added by later merges show up in it.
	 */
	public JsonArray getDependenciesJson() {
		return dependencyArrayJson;
	}

	/**
	 * Keeps one entry per feature name with the numerically highest version; e.g. ejbRemote-5.2
	 * and ejbRemote-3.2 reduce to ejbRemote-5.2.
	 */
	private void optimiseFeatureList() {
		HashMap<String, Double> featureListWithVersions = new HashMap<String, Double>();
		HashSet<String> optimizedFeatureList = new HashSet<String>();
		Iterator<String> setIt = featureList.iterator();
		while(setIt.hasNext()) {
			try {
				String feature = setIt.next();
				StringTokenizer st = new StringTokenizer(feature, "-");
				String name = st.nextToken();
				// A feature without a "-" part, such as "samplefeature", throws here; it is logged
				// and dropped from the result.
				Double version = new Double(st.nextToken());				
				if(featureListWithVersions.containsKey(name)) {
					Double storedVersion = featureListWithVersions.get(name);
					if(version>storedVersion) {
						featureListWithVersions.put(name,version);
					}
				}else {
					featureListWithVersions.put(name, version);
				}	
			}catch(Exception e) {
				Logger.error("Failed to process a feature in the list correctly. Will attempt to continue...");
			}
		}
		//Build the new feature list with the latest versions.
		@SuppressWarnings("rawtypes")
		Iterator it = featureListWithVersions.entrySet().iterator();
		while (it.hasNext()) {
			@SuppressWarnings("rawtypes")
			Map.Entry pair = (Map.Entry)it.next();
			// Rebuilt from the parsed number, so the version text is Double's string form.
			optimizedFeatureList.add(pair.getKey() + "-" + pair.getValue());
		} 
		// If no feature parsed, the original set is kept rather than leaving no features.
		if(optimizedFeatureList.size()>0) {
			featureList = optimizedFeatureList;
		}		

	}

	/**
	 * Replaces the first featureManager's contents with the merged features, adds the HTTP
	 * endpoint, and serializes the document.
	 */
	private String generateMergedXML(Document serverXmlDoc, String appName) {
		NodeList nodes = serverXmlDoc.getElementsByTagName("featureManager");
		Node featureManager = nodes.item(0);
		NodeList featureManagerChildren = featureManager.getChildNodes();
		// Removes from the end because the child NodeList is live; removing from the front would
		// shift indexes and skip nodes. Comments and whitespace nodes go too.
		for(int x=featureManagerChildren.getLength()-1;x>-1;x--) {
			Node child = featureManagerChildren.item(x);
			child.getParentNode().removeChild(child);
		}
		// HashSet order, so the feature element order is not stable between runs.
		Iterator<String> setIt = featureList.iterator();
		while(setIt.hasNext()) {
			Node nextFeature = serverXmlDoc.createElement("feature");
			nextFeature.setTextContent(setIt.next());
			featureManager.appendChild(nextFeature);
		}

		Node httpEndPoint = getHttpEndPoint(serverXmlDoc);
		// When featureManager is the last child, getNextSibling is null and insertBefore appends
		// at the end.
		featureManager.getParentNode().insertBefore(httpEndPoint, featureManager.getNextSibling());
		try {
			// If this fails the error is only logged and the document is serialized without those
			// updates.
			serverXmlDoc = Util.updatePathsAndFileNames(serverXmlDoc);
		}catch(Exception e) {
			Logger.warn("Failed to update filespaths and names in server.xml for: " + appName);
		}
		return XmlUtils.docToString(serverXmlDoc);		

	}

	private void setDependenciesFromXML(Document serverXmlDoc, String appName, String locale) {
		/*
		 *  Here we need to iterate through the supplied document. The HashMap contains a list of values, and descriptions keyed to ids.
		 *  
		 *  For each item in the hashmap, run the next test...
		 */
		//Get 'Application dependency'
		Dependency application = getApplicationDependency(locale, appName);
		JsonObject applicationJson = convertDependencyToJson(application);

		// The APPLICATION entry is always first; the others follow in HashMap order, which is not
		// fixed.
		dependencyArrayJson.add(applicationJson);


		for (Map.Entry<String, Dependency> entry : getDependencyMap(locale).entrySet()) {
			boolean match = false;
			String key = entry.getKey();
			Dependency dependencyEntry = entry.getValue();
			if(key.equalsIgnoreCase("<jms")) {
				// Matches any element whose name begins with jms, such as a jmsQueue element; an
				// attribute value of "jms" lacks the "<" and does not match.
				if(XmlUtils.docToString(serverXmlDoc).toLowerCase().contains(key.toLowerCase())) {
					match=true;
				}
			}else {
				NodeList dataSources = serverXmlDoc.getElementsByTagName("dataSource");
				// Any one matching dataSource sets match, and the entry is added once per key
				// however many match.
				for(int x=0; x<dataSources.getLength();x++) {
					String fullNodeText = XmlUtils.nodeToString(dataSources.item(x), false);
					if(fullNodeText.toLowerCase().contains(key.toLowerCase())) {
						// A dataSource containing "mysqlserver" does not count for SQLSERVER, so any
						// other dataSource with the key still matches it. MYSQL still matches that
						// same text.
						if(!(key.toLowerCase().equals("sqlserver") && fullNodeText.toLowerCase().contains("mysqlserver"))) {
							match=true;
						}

					}
				}
			}
			if(match) {
				JsonObject dependency = convertDependencyToJson(dependencyEntry);
				dependencyArrayJson.add(dependency);
			}

		}

	}

	/**
	 * Features from both documents must be collected and reduced before generateMergedXML writes
	 * them. Dependencies are scanned afterwards on the same document, which has by then been
	 * edited in place.
	 */
	public String mergeXML(String serverXml, String featureListXml, String appName, String locale) {
		Document serverXmlDoc = XmlUtils.getDocFromXmlString(serverXml);
		Document featureListXmlDoc = XmlUtils.getDocFromXmlString(featureListXml);
		addFeatureList(serverXmlDoc);
		addFeatureList(featureListXmlDoc);
		optimiseFeatureList();
		String mergedXML = generateMergedXML(serverXmlDoc, appName);
		setDependenciesFromXML(serverXmlDoc, appName, locale);
		return mergedXML;
	}

	/**
	 * Demo run: the dataSource text contains "db2", so the output lists APPLICATION and DB2. The
	 * oracle file and derby variable sit outside any dataSource, and name="jms" has no "<jms", so
	 * they add nothing. The merged XML is built but not printed.
	 */
	public static void main(String args[]) {
		String serverXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + 
				"<server>\n" + 
				"    <featureManager>\n" + 
				"        <feature>jsp-2.3</feature>\n" + 
				"        <feature>samplefeature</feature>\n" + 
				"        <feature>ejbRemote-5.2</feature>\n" + 
				"    </featureManager>\n" + 
				"    <file name=\"/opt/IBM/WebSphere/AppServer/optionalLibraries/oracle/ojdbc6.jar\"/>\n" +
				"    <variable name=\"DERBY_JDBC_DRIVER_PATH\" value=\"${WAS_INSTALL_ROOT}/derby/lib\"/>\n" + 
				"    <variable name=\"jms\" value=\"${WAS_INSTALL_ROOT}/MQ/lib\"/>\n" + 
				"    <variable name=\"wmqJmsClient.rar.location\" value=\"/path/to/wmq/rar/wmq.jmsra.rar\"/>\n" + 
				"    <dataSource id=\"TradeDataSource\" jdbcDriverRef=\"DB2_Universal_JDBC_Driver_Provider_Only_(XA)\" jndiName=\"jdbc/TradeDataSource\">\n" + 
				"      <properties.db2.jcc beginTranForResultSetScrollingAPIs=\"false\" beginTranForVendorAPIs=\"false\" connectionSharing=\"1\" databaseName=\"tradedb\" enableClientInformation=\"false\" enableMultithreadedAccessDetection=\"false\" errorDetectionModel=\"ExceptionMapping\" name=\"TradeDataSource\" nonTransactionalDataSource=\"false\" portNumber=\"50000\" preTestSQLString=\"SELECT CURRENT SQLID FROM SYSIBM.SYSDUMMY1\" propagateClientIdentityUsingTrustedContext=\"false\" reauthentication=\"false\" retrieveMessagesFromServerOnGetMessage=\"false\" serverName=\"203.0.113.10\" statementCacheSize=\"60\" traceLevel=\"-1\" unbindClientRerouteListFromJndi=\"false\" useTransactionRedirect=\"false\" validateNewConnection=\"false\" validateNewConnectionRetryCount=\"100\" validateNewConnectionRetryInterval=\"3\" />" + 
				"      <connectionManager agedTimeout=\"0\" connectionTimeout=\"180\" maxIdleTime=\"1800\" maxPoolSize=\"50\" minPoolSize=\"10\" reapTime=\"180\"/>\n" + 
				"    </dataSource> </server>\n";
		String featureXml =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?><server description=\"Feature list generated by binaryAppScanner\">\n" + 
				"    <featureManager>\n" + 
				"        <!--The following features are available in all editions of Liberty.-->\n" + 
				"        <feature>ejbLite-3.2</feature>\n" + 
				"        <feature>jdbc-4.2</feature>\n" + 
				"        <feature>jndi-1.0</feature>\n" + 
				"        <feature>jsp-2.3</feature>\n" + 
				"        <feature>servlet-3.1</feature>\n" + 
				"        <!--The following features are available in Liberty base and above.-->\n" + 
				"        <feature>ejbRemote-3.2</feature>\n" + 
				"        <feature>jca-1.7</feature>\n" + 
				"    </featureManager>\n" + 
				"</server>";
		LibertyXmlMerger lxm = new LibertyXmlMerger();
		lxm.mergeXML(serverXML, featureXml, "testApp", "en");
		System.out.println("Dependencies");
		System.out.println(lxm.getDependenciesJson());
	}
}
