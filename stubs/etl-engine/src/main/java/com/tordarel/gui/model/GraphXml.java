// Part of the stand-in for the ETL engine's designer model: the .grf form of an ETLGraph, read by ETLGraphBuilder and
// written by GraphModelProvider. The form, in the engine's own elements (the data-mapper runtime's reader reads the
// same file):
//   <Graph name= description= __version=>
//     <Global>
//       <Metadata id= _type= ...><Field name= type= label= size= containerType= ...><Field .../></Field></Metadata>
//       <LookupTable id= type= name= metadata= key= lookupType= ...><attr name="data">rows</attr></LookupTable>
//       <Dictionary><Entry name= input= output= type=><attr name=>value</attr></Entry></Dictionary>
//     </Global>
//     <Phase number="0">
//       <Node id= type= guiName= x= y= ...><attr name= [type=boolean|integer]>value</attr></Node>
//       <Edge id= fromNode="NODE:port" toNode="NODE:port" metadata= debugMode=/>
//     </Phase>
//   </Graph>
// Text values of several lines (scripts) and boolean or integer values are <attr> elements, other values attributes.
package com.tordarel.gui.model;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.draw2d.geometry.Point;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;

final class GraphXml {

  private GraphXml() { }

  static ETLGraph read(InputStream in) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
    if (!"Graph".equals(root.getTagName())) { throw new IllegalArgumentException("Not a graph: <" + root.getTagName() + ">"); }
    ETLGraph graph = new ETLGraph(ETLGraph.createGraphIdentifier(), new ResourceLoader());
    NamedNodeMap graphAttributes = root.getAttributes();
    for (int i = 0; i < graphAttributes.getLength(); i++) {
      graph.setPropertyValue(graphAttributes.item(i).getNodeName(), graphAttributes.item(i).getNodeValue());
    }
    for (Element global : children(root, "Global")) {
      for (Element m : children(global, "Metadata")) {
        GraphMetadata metadata = new GraphMetadata(m.getAttribute("id"));
        readProperties(m, metadata, "id");
        for (Element f : children(m, "Field")) { metadata.getFields().add(readField(f, metadata, null)); }
        graph.addMetadata(metadata);
      }
      for (Element l : children(global, "LookupTable")) {
        LookupTable table = graph.createLookupTable(l.getAttribute("id"), new java.util.Properties(), true);
        readProperties(l, table, "id");
      }
      for (Element d : children(global, "Dictionary")) {
        for (Element e : children(d, "Entry")) {
          GraphDictEntry entry = new GraphDictEntry(e.getAttribute("name"));
          entry.setInput(Boolean.parseBoolean(e.getAttribute("input")));
          entry.setOutput(Boolean.parseBoolean(e.getAttribute("output")));
          if (e.hasAttribute("type")) { entry.setType(e.getAttribute("type")); }
          for (Element a : children(e, "attr")) { entry.setPropertyValue(a.getAttribute("name"), a.getTextContent()); }
          graph.addDictEntry(entry);
        }
      }
    }
    for (Element phase : children(root, "Phase")) {
      for (Element n : children(phase, "Node")) {
        ETLComponent component = graph.createComponent(n.getAttribute("id"), n.getAttribute("type"), true);
        if (n.hasAttribute("name")) { component.setName(new ExString(n.getAttribute("name"))); }
        if (n.hasAttribute("x")) { component.setLocation(new Point(Integer.parseInt(n.getAttribute("x")), Integer.parseInt(n.getAttribute("y")))); }
        readProperties(n, component, "id", "type", "name", "x", "y");
      }
      for (Element e : children(phase, "Edge")) {
        Connector connector = graph.createConnector(e.getAttribute("id"));
        if (e.hasAttribute("metadata")) { connector.setMetadataId(new ExString(e.getAttribute("metadata"))); }
        if (e.hasAttribute("debugMode")) { connector.setDebug(new ExBoolean(Boolean.valueOf(e.getAttribute("debugMode")))); }
        connector.attachSource(port(graph, e.getAttribute("fromNode"), false));
        connector.attachTarget(port(graph, e.getAttribute("toNode"), true));
      }
    }
    return graph;
  }

  private static Port port(ETLGraph graph, String ref, boolean input) {
    int colon = ref.lastIndexOf(':');
    ETLComponent component = graph.getComponent(ref.substring(0, colon));
    if (component == null) { throw new IllegalArgumentException("Edge to an unknown node: " + ref); }
    return component.getPort(ref.substring(colon + 1), input);
  }

  private static FieldMetadata readField(Element f, GraphMetadata metadata, FieldMetadata parent) {
    FieldMetadata field = new FieldMetadata(metadata, parent);
    if (f.hasAttribute("name")) { field.setName(new ExString(f.getAttribute("name"))); }
    if (f.hasAttribute("label")) { field.setLabel(new ExString(f.getAttribute("label"))); }
    if (f.hasAttribute("type")) { field.setType(new ExString(f.getAttribute("type"))); }
    if (f.hasAttribute("size")) { field.setSize(new ExString(f.getAttribute("size"))); }
    if (f.hasAttribute("containerType")) { field.setContainerType(new ExString(f.getAttribute("containerType"))); }
    readProperties(f, field, "name", "label", "type", "size", "containerType");
    for (Element child : children(f, "Field")) { field.getChildFields().add(readField(child, metadata, field)); }
    return field;
  }

  private static void readProperties(Element element, ElementBase target, String... skip) {
    java.util.List<String> skipped = java.util.Arrays.asList(skip);
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      String name = attributes.item(i).getNodeName();
      if (!skipped.contains(name)) { target.setPropertyValue(name, new ExString(attributes.item(i).getNodeValue())); }
    }
    for (Element a : children(element, "attr")) {
      String type = a.getAttribute("type");
      String text = a.getTextContent();
      Object value = "boolean".equals(type) ? new ExBoolean(Boolean.valueOf(text))
          : "integer".equals(type) ? new ExInteger(Integer.valueOf(text.trim())) : new ExString(text);
      target.setPropertyValue(a.getAttribute("name"), value);
    }
  }

  private static java.util.List<Element> children(Element parent, String tag) {
    java.util.List<Element> result = new java.util.ArrayList<>();
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node instanceof Element && tag.equals(((Element) node).getTagName())) { result.add((Element) node); }
    }
    return result;
  }

  static void write(ETLGraph graph, OutputStream out) throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = doc.createElement("Graph");
    doc.appendChild(root);
    for (Object id : graph.getPropertyIds()) {
      Object value = graph.getPropertyValue(id);
      if (value != null) { root.setAttribute(String.valueOf(id), String.valueOf(value)); }
    }
    Element global = append(root, "Global");
    for (GraphMetadata metadata : graph.getMetadata()) {
      Element m = append(global, "Metadata");
      m.setAttribute("id", metadata.getId());
      writeProperties(m, metadata);
      for (FieldMetadata field : metadata.getFields()) { writeField(m, field); }
    }
    for (LookupTable table : graph.getLookupTables()) {
      Element l = append(global, "LookupTable");
      l.setAttribute("id", table.getId());
      for (Object id : table.getPropertyIds()) {
        if (!"id".equals(id)) { writeProperty(l, String.valueOf(id), table.getPropertyValue(id)); }
      }
    }
    Element dictionary = append(global, "Dictionary");
    for (GraphDictEntry entry : graph.getDictionary()) {
      Element e = append(dictionary, "Entry");
      e.setAttribute("name", entry.getName());
      if (entry.getInput()) { e.setAttribute("input", "true"); }
      if (entry.getOutput()) { e.setAttribute("output", "true"); }
      if (entry.getType() != null) { e.setAttribute("type", entry.getType()); }
      if (entry.getValue() != null) {
        for (String key : new java.util.TreeSet<>(entry.getValue().stringPropertyNames())) {
          Element a = append(e, "attr");
          a.setAttribute("name", key);
          a.setTextContent(entry.getValue().getProperty(key));
        }
      }
    }
    Element phase = append(root, "Phase");
    phase.setAttribute("number", "0");
    for (ETLComponent component : graph.getComponents()) {
      Element n = append(phase, "Node");
      n.setAttribute("id", String.valueOf(component.getPropertyValue("id")));
      n.setAttribute("type", String.valueOf(component.getType()));
      if (component.getName() != null) { n.setAttribute("name", String.valueOf(component.getName())); }
      if (component.getLocation() instanceof Point) {
        n.setAttribute("x", String.valueOf(((Point) component.getLocation()).x));
        n.setAttribute("y", String.valueOf(((Point) component.getLocation()).y));
      }
      for (Object id : component.getPropertyIds()) {
        if (!"id".equals(id)) { writeProperty(n, String.valueOf(id), component.getPropertyValue(id)); }
      }
    }
    for (Connector connector : graph.getConnectors()) {
      if (connector.getOutputPort() == null || connector.getInputPort() == null) { continue; }
      Element e = append(phase, "Edge");
      e.setAttribute("id", connector.getId());
      e.setAttribute("fromNode", connector.getSource().getPropertyValue("id") + ":" + connector.getOutputPort().getName());
      e.setAttribute("toNode", connector.getTarget().getPropertyValue("id") + ":" + connector.getInputPort().getName());
      if (connector.getMetadataId() != null) { e.setAttribute("metadata", connector.getMetadataId().getValue()); }
      if (connector.getDebug() != null) { e.setAttribute("debugMode", String.valueOf(connector.getDebug())); }
    }
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    transformer.transform(new DOMSource(doc), new StreamResult(out));
  }

  private static void writeField(Element parent, FieldMetadata field) {
    Element f = append(parent, "Field");
    if (field.getName() != null) { f.setAttribute("name", field.getName().getValue()); }
    if (field.getLabel() != null) { f.setAttribute("label", field.getLabel().getValue()); }
    if (field.getType() != null) { f.setAttribute("type", field.getType().getValue()); }
    if (field.getSize() != null) { f.setAttribute("size", field.getSize().getValue()); }
    if (field.getContainerType() != null) { f.setAttribute("containerType", field.getContainerType().getValue()); }
    writeProperties(f, field);
    for (FieldMetadata child : field.getChildFields()) { writeField(f, child); }
  }

  private static void writeProperties(Element element, ElementBase source) {
    for (Object id : source.getPropertyIds()) { writeProperty(element, String.valueOf(id), source.getPropertyValue(id)); }
  }

  private static void writeProperty(Element element, String name, Object value) {
    if (value == null) { return; }
    String text = String.valueOf(value);
    String type = value instanceof ExBoolean || value instanceof Boolean ? "boolean" : value instanceof ExInteger || value instanceof Integer ? "integer" : null;
    if (type == null && text.indexOf('\n') < 0 && text.indexOf('\r') < 0) {
      element.setAttribute(name, text);
      return;
    }
    Element a = append(element, "attr");
    a.setAttribute("name", name);
    if (type != null) { a.setAttribute("type", type); }
    a.appendChild(element.getOwnerDocument().createCDATASection(text));
  }

  private static Element append(Element parent, String tag) {
    Element child = parent.getOwnerDocument().createElement(tag);
    parent.appendChild(child);
    return child;
  }
}
