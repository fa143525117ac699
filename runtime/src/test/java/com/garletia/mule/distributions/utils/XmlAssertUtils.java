package com.garletia.mule.distributions.utils;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assert;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML comparison for scenario outputs: two documents are similar when they have the same elements,
 * attributes and text, whatever the attribute order and the whitespace between elements.
 */
public final class XmlAssertUtils {

  private XmlAssertUtils() {}

  public static void assertSimilarXml(String expected, String actual) {
    Document expectedDocument = parse(expected);
    Document actualDocument = parse(actual);
    // isEqualNode ignores attribute order but compares children in order, so reordered elements
    // still fail.
    if (!expectedDocument.isEqualNode(actualDocument)) {
      Assert.fail("XML documents are not similar.\nExpected:\n" + expected + "\nActual:\n" + actual);
    }
  }

  private static Document parse(String xml) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setIgnoringComments(true);
      // Coalescing turns CDATA into ordinary text, so CDATA and escaped text compare equal.
      factory.setCoalescing(true);
      // A document with a DOCTYPE fails to parse and ends in the AssertionError below.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      // Trimming drops leading whitespace, which must not come before an XML declaration.
      Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.trim().getBytes(UTF_8)));
      document.setXmlStandalone(true);
      removeWhitespaceText(document.getDocumentElement());
      // Merges text nodes that became adjacent after the removals above.
      document.normalizeDocument();
      return document;
    } catch (Exception e) {
      throw new AssertionError("Not well-formed XML: " + xml, e);
    }
  }

  private static void removeWhitespaceText(Node node) {
    NodeList children = node.getChildNodes();
    // Walks backwards, so removing a child doesn't shift the indexes still to visit.
    for (int i = children.getLength() - 1; i >= 0; i--) {
      Node child = children.item(i);
      if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()) {
        node.removeChild(child);
      } else {
        removeWhitespaceText(child);
      }
    }
  }
}
