/*
 * Converts between XML text and DOM documents, and splits a server.xml into its featureManager and
 * everything else. Parsing and serializing log any failure and return null instead of throwing.
 * The two server.xml helpers parse the text, prune nodes from the DOM in place, then serialize
 * what is left.
 */
package com.ibm.ta.mab.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.tinylog.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtils {

	public static Document getDocFromXmlString(String xml) {
		return parse(xml, false);
	}

	public static Document getDocFromXmlStringIgnoreComments(String xml) {
		return parse(xml, true);
	}

	/**
	 * A parse failure is logged and gives null.
	 */
	private static Document parse(String xml, boolean ignoreComments) {
		try {
			// A new factory is made on each call, so the comment setting of one parse mode never
			// carries over to the other.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringComments(ignoreComments);
			// The string is encoded as UTF-8 bytes before it reaches the parser.
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			Logger.error("Unable to parse the XML: " + e.getMessage());
			return null;
		}
	}

	public static String docToString(Document doc) {
		return nodeToString(doc, false);
	}

	/**
	 * The markup of the node, without the XML declaration when omitXmlDeclaration is true. A
	 * failure is logged and gives null.
	 */
	public static String nodeToString(Node node, boolean omitXmlDeclaration) {
		try {
			// A transformer made without a stylesheet copies the node unchanged and only writes it
			// out as text.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			Logger.error("Unable to serialize the XML: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The server.xml without its featureManager.
	 */
	public static String getServerConfigXml(String serverXml) {
		Document doc = getDocFromXmlString(serverXml);
		NodeList featureManagers = doc.getElementsByTagName("featureManager");
		// getElementsByTagName returns a live list, so each removal shrinks it and always removing
		// item 0 empties it; stepping through indexes would skip every other node.
		while (featureManagers.getLength() > 0) {
			featureManagers.item(0).getParentNode().removeChild(featureManagers.item(0));
		}
		return docToString(doc);
	}

	/**
	 * A server.xml holding only the featureManager of the one given.
	 */
	public static String getFeatureManagerXml(String serverXml) {
		Document doc = getDocFromXmlString(serverXml);
		Node root = doc.getDocumentElement();
		for (Node child = root.getFirstChild(); child != null;) {
			// The next sibling is read before the removal because a removed child no longer links
			// to its siblings. Every direct child of the root that is not featureManager is
			// dropped, whitespace text included; nested elements are not examined.
			Node next = child.getNextSibling();
			if (!"featureManager".equals(child.getNodeName())) {
				root.removeChild(child);
			}
			child = next;
		}
		return docToString(doc);
	}
}
