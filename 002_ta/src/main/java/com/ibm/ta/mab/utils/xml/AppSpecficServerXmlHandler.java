/*
 * Prepares an application-specific server.xml for migration and collects facts about it.
 * getAppAppSpecficServerXml parses the XML string into a DOM and runs a fixed pipeline over it: it
 * normalizes a lone httpEndpoint, records the declared features, turns keyStore and SSL elements
 * (and the variables they reference) into comments, and adds a monitoring feature. It then derives
 * a JSON dependency list (application binary, MQ adapter, JDBC drivers), prepends a generation
 * comment and ensures applicationManager autoExpand. That pipeline fills the instance state the
 * getters expose afterwards: appFeatureList, dependencyArrayJson and the availability flags. The
 * static helpers read the featureManager of any XML string to test it for EE6 features.
 */
package com.ibm.ta.mab.utils.xml;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.ta.mab.migration.Dependency;
import com.ibm.ta.mab.migration.LibertyXmlMerger;
import com.ibm.ta.mab.utils.MabConstants;
import com.ibm.ta.mab.utils.Util;
import com.ibm.ta.mab.utils.maven.MavenArtifact;
import com.ibm.ta.mab.utils.maven.MavenRepoFile;
import com.ibm.ta.mab.utils.nls.NLSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.tinylog.Logger;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppSpecficServerXmlHandler {
    /**
     * Set only by the two-argument constructor; getApplicationDependency uses it as the default
     * binary name and getMergedXml derives an id from it.
     */
    private String appName;
    /**
     * Consulted by getAppFileName before it falls back to attachments; null when the one-argument
     * constructor is used.
     */
    private MavenRepoFile mavenRepoFile;
    /**
     * Entries are appended and never cleared, so each pipeline run on the same instance adds its
     * features again.
     */
    private List<String> appFeatureList = new ArrayList<String>();

    /**
     * These flags start false and are only switched by getAppAppSpecficServerXml and getMergedXml,
     * so their getters reflect whichever of those ran.
     */
    private Boolean isFeatureListAvailable = false;
    private Boolean isProfileLevelConfigAvailable = false;
    private Boolean isAppSpecificConfigAvaiable = false;
    private Boolean hasKeyStoreDefined = false;

    /**
     * Built by addDependencyJson, which skips an entry whose id and filename both match one
     * already present.
     */
    private JsonArray dependencyArrayJson = new JsonArray();
    private String appSpecificServerXMLStr;

    /**
     * Minimal skeleton with an empty featureManager, used by getMergedXml as the server side of a
     * merge when no profile-level XML is present.
     */
    private final String emptyServerXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n" + //
            "<server>\n" + //
            "    <featureManager>\n" + //
            "    </featureManager>\n" + //
            "</server>\n";

    public AppSpecficServerXmlHandler(String appSpecificServerXMLStr) {
        this.appSpecificServerXMLStr = appSpecificServerXMLStr;
    }

    public AppSpecficServerXmlHandler(String appName, MavenRepoFile mavenRepoFile) {
        this.appName = appName;
        this.mavenRepoFile = mavenRepoFile;
    }

    public Boolean getHasKeyStoreDefined() {
        return hasKeyStoreDefined;
    }

    /**
     * Steps run in a fixed order because later ones depend on earlier edits; any exception is
     * printed and the document is returned in whatever state it had reached, or null if parsing
     * failed.
     */
    public Document getAppAppSpecficServerXml(String appSpecificServerXML, String locale) {
        Document xmlDoc = null;

        try {
            isAppSpecificConfigAvaiable = true;

            isFeatureListAvailable = true;
            isProfileLevelConfigAvailable = true;
            xmlDoc = XmlUtils.getDocFromXmlString(appSpecificServerXML);

            // Runs before anything else touches the DOM, so every later step and the serialized
            // string at the next steps already see the normalized endpoint.
            xmlDoc = checkHttpEndpoint(xmlDoc);

            // Reads the features before the monitoring feature is added, so
            // shouldEnableMpMetricMonitoring judges only what the input declared.
            setAppFeatureListFromXmlDoc(xmlDoc);
            // comment out keystore and ssl configuration
            xmlDoc = changeAttributesOfXmlDocument(xmlDoc);
            // The string is taken after keyStore and SSL elements became comments;
            // setDependenciesFromXML reparses it without comments, so those elements are not
            // counted as configuration.
            appSpecificServerXML = XmlUtils.docToString(xmlDoc);

            if (xmlDoc == null) {
                return xmlDoc;
            }
            // Exactly one monitoring feature is inserted at the top of featureManager; the second
            // choice also carries a details link in its comment.
            if (Util.shouldEnableMpMetricMonitoring(appFeatureList)) {
                addFeature(xmlDoc, "mpMetrics-1.1", true, locale);
            } else {
                addFeature(xmlDoc, "monitor-1.0", true,
                        "https://writer.example/monitoring-websphere-liberty-jee6-applications-in-red-hat-openshift-7927a1064e12",
                        locale);
            }

            // May append an application element to xmlDoc, but that edit is absent from
            // appSpecificServerXML, which was serialized earlier.
            setDependenciesFromXML(xmlDoc, appSpecificServerXML, locale);

            setHasKeyStoreDefined(xmlDoc);

            // Add time stamp
            xmlDoc = addTimeStamp(xmlDoc);
            // Runs last, after the timestamp comment, so the new applicationManager (when created)
            // becomes the final child of the root element.
            xmlDoc = addAutoExpand(xmlDoc);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return xmlDoc;
    }

    /**
     * Only when exactly one applicationManager exists is it reused, and an existing autoExpand
     * value is left as it is; any other count leads to a new element being appended.
     */
    private Document addAutoExpand(Document xmlDoc) {
        if (xmlDoc.getElementsByTagName("applicationManager").getLength() == 1) {
            NodeList nodeList = xmlDoc.getElementsByTagName("applicationManager");
            if (nodeList.item(0).getAttributes().getNamedItem("autoExpand") == null) {
                ((Element) nodeList.item(0)).setAttribute("autoExpand", "true");
            }
        } else { // doesn't exist, let's create it
            Element applicationManager = xmlDoc.createElement("applicationManager");
            applicationManager.setAttribute("autoExpand", "true");
            xmlDoc.getDocumentElement().appendChild(applicationManager);
        }
        return xmlDoc;
    }

    /**
     * Acts only when the document holds exactly one httpEndpoint, and that element must carry an
     * id attribute. Example: id="myEndpoint" httpPort="8080" loses every attribute and becomes
     * id="defaultHttpEndpoint" host="*" httpPort="9080" httpsPort="9443".
     */
    private Document checkHttpEndpoint(Document xmlDoc) {
        if (xmlDoc.getElementsByTagName("httpEndpoint").getLength() == 1) {
            NodeList nodeList = xmlDoc.getElementsByTagName("httpEndpoint");
            Node endpointNode = nodeList.item(0);
            if (endpointNode != null) {
                String currId = endpointNode.getAttributes().getNamedItem("id").getNodeValue();
                // if the ID field is anything other than "defaultHttpEndpoint", we need to clear it and replace with a
                // default
                if (!currId.equals("defaultHttpEndpoint")) {
                    // remove all attributes on the node
                    while (endpointNode.getAttributes().getLength() > 0) {
                        // The attribute map is live, so removing item 0 shrinks it and the loop
                        // ends when the map is empty.
                        Node att = endpointNode.getAttributes().item(0);
                        endpointNode.getAttributes().removeNamedItem(att.getNodeName());
                    }
                    // set attributes on the node
                    ((Element) endpointNode).setAttribute("id", "defaultHttpEndpoint");
                    ((Element) endpointNode).setAttribute("host", "*");
                    ((Element) endpointNode).setAttribute("httpPort", "9080");
                    ((Element) endpointNode).setAttribute("httpsPort", "9443");
                }
            }
        }
        return xmlDoc;
    }

    /**
     * Inserts the comment before the document's first child node, which places it above the root
     * element; a failing version lookup propagates to the caller's catch.
     */
    private Document addTimeStamp(Document xmlDoc) throws Exception {
        if (xmlDoc.getChildNodes().getLength() > 0) {
            Node parentNode = xmlDoc.getChildNodes().item(0);
            // The comment holds the tool version, a line break and the current time from
            // getTimeStamp.
            Comment comment = xmlDoc.createComment("Generated by IBM TransformationAdvisor " + Util.getTaVersion() + "\n"
                    + getTimeStamp());
            xmlDoc.insertBefore(comment, parentNode);
        }
        return xmlDoc;
    }

    /**
     * Only ever sets the flag to true, so once set it stays set for the life of the instance.
     */
    private void setHasKeyStoreDefined(Document xmlDoc) {
        NodeList keyStoreNodes = xmlDoc.getElementsByTagName("keyStore");
        if (keyStoreNodes != null && keyStoreNodes.getLength() > 0) {
            hasKeyStoreDefined = true;
        }
    }

    /**
     * Prefers the first webApplication, then the first enterpriseApplication, and there only sets
     * location. Otherwise every application whose id equals appName is stripped of all attributes
     * and rewritten; if none matched, a new application element is appended to the root.
     */
    private Document addApplication(String appName, String appFileName, Document xmlDoc) {
        NodeList webAppNodeList = xmlDoc.getElementsByTagName("webApplication");

        NodeList entAppNodeList = xmlDoc.getElementsByTagName("enterpriseApplication");
        if (webAppNodeList != null && webAppNodeList.getLength() > 0) {
            Node appNode = webAppNodeList.item(0);
            addLocationAttributeToApplication((Element) appNode, appName, appFileName, false);
        } else if (entAppNodeList != null && entAppNodeList.getLength() > 0) {
            Node appNode = entAppNodeList.item(0);
            addLocationAttributeToApplication((Element) appNode, appName, appFileName, true);

        } else { // no web application entry exists, add one
            NodeList appNodeList = xmlDoc.getElementsByTagName("application");
            boolean foundApplication = false;

            if (appNodeList != null) {
                for (int i = 0; i < appNodeList.getLength(); i++) {
                    Node appNode = appNodeList.item(i);

                    Node idNode = appNode.getAttributes().getNamedItem("id");

                    if (idNode != null && appName.equals(idNode.getNodeValue())) {
                        foundApplication = true;
                        // remove all attributes on the node
                        while (appNode.getAttributes().getLength() > 0) {
                            Node att = appNode.getAttributes().item(0);
                            appNode.getAttributes().removeNamedItem(att.getNodeName());
                        }
                        addApplicationAttributes((Element) appNode, appName, appFileName);
                    }
                }
            }
            if (!foundApplication) {
                Element webApp = xmlDoc.createElement("application");
                webApp = addApplicationAttributes(webApp, appName, appFileName);

                xmlDoc.getDocumentElement().appendChild(webApp);
            }
        }
        return xmlDoc;
    }

    /**
     * A given file name is used as is; otherwise the location is derived from appName. Example:
     * "My-App_v1.2" drops dashes, underscores and periods, lowercases to "myappv12", then becomes
     * "myappv12-1.0.0.war", or ".ear" when isEar is set.
     */
    private Element addLocationAttributeToApplication(Element appElement, String appName, String appFileName,
            boolean isEar) {
        if (appFileName != null) {
            appElement.setAttribute("location", appFileName);
        } else {
            String appLocation = appName.replace("-", ""); // remove dashes
            appLocation = appLocation.replace("_", ""); // remove underscores
            appLocation = appLocation.replace(".", ""); // remove periods
            appLocation = appLocation.toLowerCase();
            appLocation = appLocation + "-1.0.0." + (isEar ? "ear" : "war"); // add version number and extension to
                                                                             // app
                                                                             // name

            appElement.setAttribute("location", appLocation);
        }
        return appElement;
    }

    /**
     * Example: "shop.ear" gives location "shop.ear" and type ear. A name without those endings is
     * typed war: "shop.jar" keeps location "shop.jar", and a null name gets a location generated
     * from appName.
     */
    private Element addApplicationAttributes(Element webApp, String appName, String appFileName) {
        webApp.setAttribute("id", appName);
        webApp.setAttribute("name", appName);

        if (appFileName != null && (appFileName.endsWith(".war") || appFileName.endsWith(".ear"))) {
            webApp.setAttribute("location", appFileName);
            if (appFileName.endsWith(".war")) {
                webApp.setAttribute("type", "war");
            } else {
                webApp.setAttribute("type", "ear");
            }
        } else {
            // set undetermined file type to war and generate a name
            webApp.setAttribute("type", "war");
            webApp = addLocationAttributeToApplication(webApp, appName, appFileName, false);
        }

        return webApp;
    }

    /**
     * appName must hold at least four characters; the substring runs outside the try block, so a
     * shorter or null name throws to the caller. Example: "shop.war" yields appId "shop".
     */
    public String getMergedXml(String locale) {
        String mergedXml = "";

        LibertyXmlMerger lxm = new LibertyXmlMerger();
        String appId = appName.substring(0, appName.length() - 4);
        try {
            JsonArray profileServerXMLArray = new JsonArray();
            JsonArray featureListArray = new JsonArray();

            // With feature XML present, it is merged onto the profile server XML (or the empty
            // skeleton) and the merger's feature list replaces appFeatureList. Without it, the
            // server XML is merged with itself and appFeatureList is left unchanged.
            if (featureListArray.size() > 0) {
                isFeatureListAvailable = true;
                JsonObject featureObj = (JsonObject) featureListArray.get(0);
                String featureXml = featureObj.get("xml").getAsString();
                mergedXml = featureXml;

                if (profileServerXMLArray.size() > 0) {
                    isProfileLevelConfigAvailable = true;
                    JsonObject serverObj = (JsonObject) profileServerXMLArray.get(0);
                    String serverXml = serverObj.get("xml").getAsString();
                    mergedXml = lxm.mergeXML(serverXml, featureXml, appName, locale);
                    appFeatureList = lxm.getFeatureList();
                } else {
                    isProfileLevelConfigAvailable = false;
                    String serverXml = emptyServerXML;
                    mergedXml = lxm.mergeXML(serverXml, featureXml, appName, locale);
                    appFeatureList = lxm.getFeatureList();
                }
            } else {
                if (profileServerXMLArray.size() > 0) {
                    isProfileLevelConfigAvailable = true;
                    JsonObject serverObj = (JsonObject) profileServerXMLArray.get(0);
                    String serverXml = serverObj.get("xml").getAsString();
                    mergedXml = lxm.mergeXML(serverXml, serverXml, appName, locale);
                } else {
                    isProfileLevelConfigAvailable = false;
                    String serverXml = emptyServerXML;
                    mergedXml = lxm.mergeXML(serverXml, serverXml, appName, locale);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return mergedXml;
    }

    /**
     * Returns the first hit in priority order: the Maven repo's application binary, then an
     * attachment marked as the application, else null.
     */
    private String getAppFileName() {

        if (mavenRepoFile != null) {
            Logger.debug("Maven repo file found:" + mavenRepoFile);
            MavenArtifact mavenArtifact = mavenRepoFile.getApplicationBinary();
            if (mavenArtifact != null) {
                Logger.debug("Found application binary in Maven repo:" + mavenArtifact.getFileName());
                return mavenArtifact.getFileName();
            }
        }

        Logger.debug("Application binary not found in Maven repo, check attachments");
        // we didn't find an app filename in the maven repo, it's ok, let's look for it as an attached artifact

        String attachmentList = "TODO attachmentList";
        JsonParser parser = new JsonParser();
        JsonObject attachmentListObj = (JsonObject) parser.parse(attachmentList);
        JsonArray attachments = (JsonArray) attachmentListObj.get("attachmentList");

        // Each attachment is an object mapping a file name to a type; the first key whose value is
        // exactly "APPLICATION" is returned as the binary name.
        if (attachments.size() > 0) {
            Iterator<JsonElement> itA = attachments.iterator();
            while (itA.hasNext()) {
                JsonElement aElem = itA.next();
                Iterator<String> aElemKSit = aElem.getAsJsonObject().keySet().iterator();
                while (aElemKSit.hasNext()) {
                    String aElemKey = aElemKSit.next();
                    String aElemValue = aElem.getAsJsonObject().get(aElemKey).getAsString();
                    if (aElemValue.equals("APPLICATION")) {
                        Logger.debug("Found application binary attachment:" + aElemKey);
                        return aElemKey;
                    }
                }
            }
        }
        Logger.debug("No application binary found");
        return null;
    }

    /**
     * Collects the trimmed text of every feature element anywhere in the document, not only inside
     * featureManager, in document order.
     */
    private void setAppFeatureListFromXmlDoc(Document xmlDoc) {
        // collect the feature names from the document
        NodeList nodes = xmlDoc.getElementsByTagName("feature");
        String feature = null;
        for (int i = 0; i < nodes.getLength(); i++) {
            feature = nodes.item(i).getTextContent().trim();

            this.appFeatureList.add(feature);
        }
        isFeatureListAvailable = true;
    }

    /**
     * Shorthand that appends the feature at the bottom of featureManager with no details link.
     */
    private void addFeature(Document serverXmlDoc, String feature, String locale) {
        addFeature(serverXmlDoc, feature, false, locale);
    }

    private void addFeature(Document serverXmlDoc, String feature, boolean insertAtTop, String locale) {
        addFeature(serverXmlDoc, feature, insertAtTop, null, locale);
    }

    /**
     * Requires at least one featureManager; only the first is changed. The feature is wrapped
     * between a localized start comment and end comment so the insertion stays visible in the
     * output.
     */
    private void addFeature(Document serverXmlDoc, String feature, boolean insertAtTop, String addUrl,
            String locale) {
        NodeList nodes = serverXmlDoc.getElementsByTagName("featureManager");
        Node featureManager = nodes.item(0);

        Node nextFeature = serverXmlDoc.createElement("feature"); // create a <feature>
        nextFeature.setTextContent(feature);

        // A failed version lookup is logged and an empty version is used, so the comments are
        // still written.
        String taVersion = "";
        try {
            taVersion = Util.getTaVersion();
        } catch (Exception e) {
            Logger.error(e, "Unable to get the TA version");
        }
        // The locale string goes straight to the Locale constructor, e.g. "en", and selects the
        // message bundle for both comments.
        String startCommentText = NLSUtils.format(new Locale(locale), "ta.server.xml.handler", taVersion);
        if (addUrl != null) {
            startCommentText = startCommentText
                    + NLSUtils.format(new Locale(locale), "ta.server.xml.handler.more.details", addUrl);
        }

        Comment startComment = serverXmlDoc.createComment(startCommentText);
        String endCommentText = NLSUtils.format(new Locale(locale), "ta.server.xml.handler.end.comment", taVersion);

        Comment endComment = serverXmlDoc.createComment(endCommentText);

        // Each insert goes before the node placed just before it, giving start comment, feature,
        // end comment as the first three children. On an empty featureManager the first child is
        // null, and DOM insertBefore with a null reference appends.
        if (insertAtTop) {
            // place at top of featureManager block
            Node firstFeature = featureManager.getFirstChild();
            featureManager.insertBefore(endComment, firstFeature);
            featureManager.insertBefore(nextFeature, endComment);
            featureManager.insertBefore(startComment, nextFeature);
        } else {
            // place at bottom of featureManager block
            featureManager.appendChild(startComment);
            featureManager.appendChild(nextFeature);
            featureManager.appendChild(endComment);
        }

        // Keeps appFeatureList in step with the document so callers see the added feature.
        this.appFeatureList.add(feature);
    }

    /**
     * Appends mpHealth-1.0 to the first featureManager without marker comments and without adding
     * it to appFeatureList.
     */
    private void setIcpaFeature(Document serverXmlDoc) {
        NodeList nodes = serverXmlDoc.getElementsByTagName("featureManager");
        Node featureManager = nodes.item(0);

        Node mp3Feature = serverXmlDoc.createElement("feature"); // create a <feature>
        mp3Feature.setTextContent("mpHealth-1.0");

        featureManager.appendChild(mp3Feature);
    }

    /**
     * Keys are search strings: "<jms" is looked for in the whole comment-free document, the others
     * in the text of each dataSource element. A new map and new Dependency objects are built on
     * each call, so file names set on them never leak between runs.
     */
    private static final HashMap<String, Dependency> getDependencyMap(String locale) {
        HashMap<String, Dependency> dependencyMap = new HashMap<String, Dependency>();
        dependencyMap.put("<jms", new Dependency("MQ", "ta.liberty.dependency.title.mq",
                "ta.liberty.dependency.desc.mq", "", locale));
        dependencyMap.put("DB2", new Dependency("DB2", "ta.liberty.dependency.title.db2",
                "ta.liberty.dependency.desc.db2", "", locale));
        dependencyMap.put("ORACLE", new Dependency("ORACLE", "ta.liberty.dependency.title.oracle",
                "ta.liberty.dependency.desc.oracle", "", locale));
        dependencyMap.put("SQLSERVER", new Dependency("SQLSERVER", "ta.liberty.dependency.title.sql",
                "ta.liberty.dependency.desc.sql", "", locale));
        dependencyMap.put("DERBY", new Dependency("DERBY", "ta.liberty.dependency.title.derby",
                "ta.liberty.dependency.desc.derby", "", locale));
        dependencyMap.put("MYSQL", new Dependency("MYSQL", "ta.liberty.dependency.title.mysql",
                "ta.liberty.dependency.desc.mysql", "", locale));
        return dependencyMap;
    }

    /**
     * Works on two views of the same XML: the DOM with comments supplies the application entry and
     * the comment fallback, while a reparsed comment-free DOM and its string drive matching, so
     * commented-out configuration is not reported.
     */
    private void setDependenciesFromXML(Document serverXmlDocWithComments, String serverXmlDoc, String locale) {

        Document serverXmlDocWithoutComments = XmlUtils.getDocFromXmlStringIgnoreComments(serverXmlDoc);

        String serverXmlDocStringWithoutComments = XmlUtils.docToString(serverXmlDocWithoutComments);

        // add the application binary
        Dependency application = getApplicationDependency(serverXmlDocWithComments, locale);
        JsonObject applicationJson = convertDependencyToJson(application);
        addDependencyJson(applicationJson);

        for (Map.Entry<String, Dependency> entry : getDependencyMap(locale).entrySet()) {
            boolean match = false;
            String key = entry.getKey();

            Dependency dependencyEntry = entry.getValue();
            String fileName = null;

            if (key.equalsIgnoreCase("<jms")) {
                // Case-insensitive substring test on the whole serialized document, so any element
                // whose name starts with "jms" triggers it.
                if (serverXmlDocStringWithoutComments.toLowerCase().contains(key.toLowerCase())) {
                    match = true;

                    // what do we do if the server.xml is using autodiscover as part of the messageListener? Todo

                    NodeList variableNodes = serverXmlDocWithoutComments.getElementsByTagName("variable");
                    // The variable wmqJmsClient.rar.location wins; every variable here must carry
                    // a name attribute.
                    for (int y = 0; y < variableNodes.getLength(); y++) {
                        Node variableNode = variableNodes.item(y);
                        if ("wmqJmsClient.rar.location".equals(variableNode.getAttributes().getNamedItem("name")
                                .getNodeValue())) {
                            fileName = variableNode.getAttributes().getNamedItem("value").getNodeValue(); // we found the
                                                                                                          // file value
                            break; // exit the variableNode loop
                        }
                    }
                    if (fileName == null || fileName.equals("")) {
                        // if we haven't found anything yet, let's try another way
                        NodeList adapterNodes = serverXmlDocWithoutComments.getElementsByTagName("resourceAdapter");
                        for (int z = 0; z < adapterNodes.getLength(); z++) {
                            Node adapterNode = adapterNodes.item(z);
                            if (adapterNode.getAttributes().getNamedItem("id").getNodeValue().contains("mq")) { // TODO
                                                                                                                // check
                                                                                                                // more
                                                                                                                // than
                                                                                                                // just
                                                                                                                // "mq"?
                                fileName = adapterNode.getAttributes().getNamedItem("location").getNodeValue();
                                break; // exit the adapterNode loop
                            }
                        }
                    }
                    if (fileName != null && !fileName.equals("")) {
                        // Only the last path segment is kept, e.g. "/opt/mq/wmq.jmsra.rar" becomes
                        // "wmq.jmsra.rar"; no MQ entry is added when neither source yields a name.
                        dependencyEntry.setFileName(new File(fileName).getName());
                        JsonObject dependency = convertDependencyToJson(dependencyEntry);
                        addDependencyJson(dependency);
                    }

                }
            } else {

                // find the dataSource tag related to the key
                NodeList dataSources = serverXmlDocWithoutComments.getElementsByTagName("dataSource");

                // Only the first dataSource that matches a key is handled: the match block always
                // ends in a break.
                for (int x = 0; x < dataSources.getLength(); x++) {
                    String fullNodeText = XmlUtils.nodeToString(dataSources.item(x), false);

                    if (fullNodeText.toLowerCase().contains(key.toLowerCase())) {
                        // "sqlserver" also occurs inside "mysqlserver", so such text is kept from
                        // matching SQLSERVER; it still matches the MYSQL key.
                        if ((key.toLowerCase().equals("sqlserver")) && (fullNodeText.toLowerCase().contains("mysqlserver"))) {
                            match = false;
                        } else {
                            match = true;
                        }
                    }

                    if (match) {
                        // With a jdbcDriverRef, the whole document is searched for the jdbcDriver
                        // with that id; without one, the first jdbcDriver nested inside the
                        // dataSource is used, since a null ref accepts any.
                        Node jdbcDriverRefNode = dataSources.item(x).getAttributes().getNamedItem("jdbcDriverRef");
                        String jdbcDriverRef = jdbcDriverRefNode == null ? null : jdbcDriverRefNode.getNodeValue();
                        // find the related jdbcDriver: the one referenced, else the one nested in the dataSource
                        NodeList jdbcDriverNodes = jdbcDriverRef == null
                                ? ((Element) dataSources.item(x)).getElementsByTagName("jdbcDriver")
                                : serverXmlDocWithoutComments.getElementsByTagName("jdbcDriver");
                        for (int y = 0; y < jdbcDriverNodes.getLength(); y++) {
                            Node jdbcDriverNode = jdbcDriverNodes.item(y);
                            if (jdbcDriverRef == null || jdbcDriverRef.equals(jdbcDriverNode.getAttributes().getNamedItem("id").getNodeValue())) {
                                // find the related fileName
                                for (int z = 0; z < ((Element) jdbcDriverNode).getElementsByTagName("file")
                                        .getLength(); z++) {
                                    Node fileNode = ((Element) jdbcDriverNode).getElementsByTagName("file").item(z);
                                    fileName = fileNode.getAttributes().getNamedItem("name").getNodeValue();

                                    dependencyEntry.setFileName(new File(fileName).getName());
                                    JsonObject dependency = convertDependencyToJson(dependencyEntry);
                                    addDependencyJson(dependency);
                                }
                                // Stops at the first driver accepted, so later drivers with the
                                // same id are ignored.
                                break;
                            }

                        }

                        // A file name found in the driver skips the comment search below and moves
                        // on to the next key.
                        if (dependencyEntry.getFileName() != null && !dependencyEntry.getFileName().equals("")) {
                            break;
                        }

                        // if we get here, there's nothing in the jdbc driver node... try searching the comments in the
                        // server block
                        Node serverNode = serverXmlDocWithComments.getElementsByTagName("server").item(0);
                        for (Node child = serverNode.getFirstChild(); child != null; child = child.getNextSibling()) {
                            if (child.getNodeType() == Node.COMMENT_NODE) {
                                Comment comment = (Comment) child;
                                if (comment.getTextContent().startsWith("<jdbcDriver")) {
                                    if (jdbcDriverRef != null && comment.getTextContent().contains(jdbcDriverRef)) {
                                        String commentText = comment.getTextContent();
                                        // Skips past the 12-character marker "<file name=\"" and
                                        // takes the text up to the next "\"/>" that follows it.
                                        int startIndex = commentText.indexOf("<file name=\"") + 12;
                                        int endIndex = commentText.indexOf("\"/>", startIndex);
                                        fileName = commentText.substring(startIndex, endIndex);
                                        if (fileName != null && !fileName.equals("")) {
                                            dependencyEntry.setFileName(new File(fileName).getName());
                                        }
                                        // The entry is added even when the extracted name is
                                        // empty, in which case it keeps whatever file name it
                                        // already had.
                                        JsonObject dependency = convertDependencyToJson(dependencyEntry);
                                        addDependencyJson(dependency);
                                        break;
                                    }
                                }
                            }
                        }
                        // Ends the dataSource loop for this key whether or not a file name was
                        // found.
                        break;
                    }
                }

            }

        }

    }

    /**
     * Treats an entry as a duplicate only when both id and filename match an existing one, so one
     * id can appear with several file names.
     */
    private void addDependencyJson(JsonObject dependency) {
        boolean existing = false;
        for (JsonElement dependencyJE : dependencyArrayJson) {
            JsonObject dependencyJO = dependencyJE.getAsJsonObject();
            if (dependencyJO.get("id").getAsString().equals(dependency.get("id").getAsString())) {
                if (dependencyJO.get("filename").getAsString().equals(dependency.get("filename").getAsString())) {
                    existing = true;
                    break;
                }
            }
        }
        if (!existing) {
            dependencyArrayJson.add(dependency);
        }
    }

    /**
     * Copies the current values into a new JSON object, so later changes to the Dependency do not
     * alter objects already added.
     */
    private static final JsonObject convertDependencyToJson(Dependency dependencyEntry) {

        JsonObject dependency = new JsonObject();
        dependency.addProperty("id", dependencyEntry.getId());
        dependency.addProperty("descriptionTitle", dependencyEntry.getDescriptionTitle());
        dependency.addProperty("descriptionText", dependencyEntry.getDescriptionText());
        dependency.addProperty("filename", dependencyEntry.getFileName());

        return dependency;
    }

    /**
     * The binary name comes from the location of the first webApplication, else the first
     * enterpriseApplication. When neither exists, an application element is appended to the given
     * document as a side effect, and appName itself is used. Example: "shop.war" gives id, name
     * and location "shop.war" with type war.
     */
    private final Dependency getApplicationDependency(Document serverXmlDoc, String locale) {
        String applicationName = this.appName;

        // lets check for the web app name in the web application
        NodeList webAppNodeList = serverXmlDoc.getElementsByTagName("webApplication");
        NodeList entAppNodeList = serverXmlDoc.getElementsByTagName("enterpriseApplication");

        Node appNode = null;
        if (webAppNodeList != null && webAppNodeList.getLength() > 0) {
            appNode = webAppNodeList.item(0);
        } else if (entAppNodeList != null && entAppNodeList.getLength() > 0) {
            appNode = entAppNodeList.item(0);
        }

        if (appNode != null) {
            applicationName = appNode.getAttributes().getNamedItem("location").getNodeValue();
        } else {
            Element webApp = serverXmlDoc.createElement("application");
            webApp = addApplicationAttributes(webApp, this.appName, applicationName);

            serverXmlDoc.getDocumentElement().appendChild(webApp);
        }

        return new Dependency("APPLICATION", "ta.liberty.dependency.title.binary",
                "ta.liberty.dependency.desc.binary", applicationName, locale);
    }

    public Boolean getIsFeatureListAvailable() {
        return isFeatureListAvailable;
    }

    public Boolean getIsProfileLevelConfigAvailable() {
        return isProfileLevelConfigAvailable;
    }

    public Boolean getIsAppSpecificConfigAvaiable() {
        return isAppSpecificConfigAvaiable;
    }

    /**
     * Replaces every keyStore, ssl and sslDefault element with a comment holding its serialized
     * markup; keyStore also takes its referenced variables with it.
     */
    private Document changeAttributesOfXmlDocument(Document xmlDoc) {
        commentOutAttribute(xmlDoc, "keyStore");
        commentOutAttribute(xmlDoc, "ssl");
        commentOutAttribute(xmlDoc, "sslDefault");
        return xmlDoc;
    }

    /**
     * Iterates backwards because the NodeList is live: replacing a node drops it from the list,
     * and going from the end keeps the remaining indices valid.
     */
    private void commentOutAttribute(Document xmlDoc, String attribute) {
        NodeList attributeNodes = xmlDoc.getElementsByTagName(attribute);
        Set<String> keyStorePasswords = new HashSet<>();
        Set<String> keyStoreLocations = new HashSet<>();
        if (attributeNodes != null) {
            for (int i = attributeNodes.getLength() - 1; i >= 0; i--) {
                Node node = attributeNodes.item(i);
                if (attribute.equals("keyStore")) {
                    // Password and location are stored as variable names, so the matching variable
                    // elements can be commented out after the loop.
                    keyStorePasswords.add(getValueFromNamedNode(node, "password"));
                    keyStoreLocations.add(getValueFromNamedNode(node, "location"));
                }
                Comment comment = xmlDoc.createComment(XmlUtils.nodeToString(node, true));
                Node parentNode = node.getParentNode();
                parentNode.replaceChild(comment, node);
            }
        }

        commentOutVariableByName(xmlDoc, keyStorePasswords);
        commentOutVariableByName(xmlDoc, keyStoreLocations);
    }

    /**
     * Strips every "${" and "}", so password="${ks_pass}" becomes "ks_pass"; a plain value such as
     * "key.p12" is unchanged, and a missing attribute gives an empty string.
     */
    private String getValueFromNamedNode(Node node, String value) {
        String strippedValue = "";
        Node namedNode = node.getAttributes().getNamedItem(value);
        if (namedNode != null) {
            strippedValue = namedNode.getNodeValue().replace("${", "").replace("}", "");
        }
        return strippedValue;
    }

    /**
     * Walks the variables backwards for the same live-list reason; since the set holds distinct
     * values, at most one entry can equal a variable's name, so each variable is replaced only
     * once.
     */
    private void commentOutVariableByName(Document xmlDoc, Set<String> keyStoreNamedItemValues) {
        if (!keyStoreNamedItemValues.isEmpty()) {
            NodeList variableNodes = xmlDoc.getElementsByTagName("variable");
            if (variableNodes != null) {
                for (int i = variableNodes.getLength() - 1; i >= 0; i--) {
                    Node variable = variableNodes.item(i);
                    Node variableName = variable.getAttributes().getNamedItem("name");
                    if (variableName != null) {
                        for (String ksNamedItem : keyStoreNamedItemValues) {
                            if (variableName.getNodeValue().equals(ksNamedItem)) {
                                Comment comment = xmlDoc.createComment(XmlUtils.nodeToString(variable, true));
                                Node parentNode = variable.getParentNode();
                                parentNode.replaceChild(comment, variable);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the instance's own list, so changes made by callers show up in later reads.
     */
    public List<String> getAppFeatureList() {
        return appFeatureList;
    }

    public JsonArray getDependencyArrayJson() {
        return dependencyArrayJson;
    }

    /**
     * Uses Date.toString, so the text follows that fixed format in the JVM's default time zone.
     */
    private String getTimeStamp() {
        Date timeStamp = new Date(System.currentTimeMillis());
        return timeStamp.toString();
    }

    /**
     * An unparseable string yields an empty list. Otherwise the first featureManager must exist;
     * whitespace-only text nodes trim to empty and are skipped, and every other child, comment
     * nodes included, adds its trimmed text.
     */
    private static List<String> getFeatures(String xmlServerString) {
        Document serverXmlDoc = XmlUtils.getDocFromXmlString(xmlServerString);
        List<String> features = new ArrayList<>();
        if (serverXmlDoc == null) {
            return features;
        }

        NodeList nodes = serverXmlDoc.getElementsByTagName("featureManager");
        Node featureManager = nodes.item(0);

        NodeList featuresList = featureManager.getChildNodes();
        for (int i = 0; i < featuresList.getLength(); i++) {
            String feature = featuresList.item(i).getTextContent().trim();
            if (!feature.equals("")) {
                features.add(feature);
            }
        }
        return features;

    }

    /**
     * Returns true on the first feature found in MabConstants.EE6_FEATURES, logging the check for
     * each feature before it; false when none match or the XML cannot be parsed.
     */
    public static boolean hasEE6Features(String xmlServerString) throws Exception {
        List<String> appFeatures = getFeatures(xmlServerString);
        for (String appFeature : appFeatures) {
            Logger.debug("Checking for ee6 feature:" + appFeature);
            if (MabConstants.EE6_FEATURES.contains(appFeature)) {
                Logger.info("Found ee6 feature:" + appFeature);
                return true;
            }

        }
        return false;
    }

}
