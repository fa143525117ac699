// Stand-in for org.aldetec.graph.TransformationGraphXMLReaderWriter (the ETL engine): loads a .grf file.
// Read here: <Graph name>, <Global><Dictionary><Entry name input|output/>, and in <Phase> the <Node id type
// ...attributes/> elements (with their <attr name=> children); a REFORMAT node's <Map to="out" field|arg|value="..."/>
// children are its mappings, or else the assignments of its MEL script (melScript, as the editor saves it).
package org.aldetec.graph;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.aldetec.graph.runtime.GraphRuntimeContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class TransformationGraphXMLReaderWriter {

    public static TransformationGraph loadGraph(InputStream graphStream, GraphRuntimeContext context) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(graphStream);
        Element root = doc.getDocumentElement();
        if (!"Graph".equals(root.getTagName())) throw new IllegalArgumentException("Not a graph: <" + root.getTagName() + ">");
        TransformationGraph graph = new TransformationGraph(root.getAttribute("name"));
        NodeList entries = root.getElementsByTagName("Entry");
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            graph.getDictionary().setValue(entry.getAttribute("name"), null);
            if ("true".equals(entry.getAttribute("output"))) graph.getDictionary().declareOutput(entry.getAttribute("name"));
        }
        NodeList nodes = root.getElementsByTagName("Node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            Node node = new Node(element.getAttribute("id"), element.getAttribute("type"));
            NamedNodeMap attributes = element.getAttributes();
            for (int a = 0; a < attributes.getLength(); a++) node.getAttributes().put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
            NodeList attrs = element.getElementsByTagName("attr");
            for (int a = 0; a < attrs.getLength(); a++) node.getAttributes().put(((Element) attrs.item(a)).getAttribute("name"), attrs.item(a).getTextContent());
            NodeList maps = element.getElementsByTagName("Map");
            for (int m = 0; m < maps.getLength(); m++) {
                Element map = (Element) maps.item(m);
                String kind = map.hasAttribute("arg") ? "arg" : map.hasAttribute("value") ? "value" : "field";
                node.getMappings().add(new String[] {map.getAttribute("to"), kind, map.getAttribute(kind)});
            }
            if (maps.getLength() == 0 && node.getAttribute("melScript") != null) melMappings(node.getAttribute("melScript"), node.getMappings());
            graph.addNode(node);
        }
        return graph;
    }

    /** The assignments of a MEL mapping script: output.f = input.g; output.f = inputArguments.a; output.f = "text"; */
    private static void melMappings(String script, java.util.List<String[]> mappings) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?m)^\\s*output\\.(\\w+)\\s*=\\s*(?:input\\.(\\w+)|inputArguments\\.(\\w+)|\"([^\"]*)\")\\s*;").matcher(script);
        while (m.find()) {
            if (m.group(2) != null) mappings.add(new String[] {m.group(1), "field", m.group(2)});
            else if (m.group(3) != null) mappings.add(new String[] {m.group(1), "arg", m.group(3)});
            else mappings.add(new String[] {m.group(1), "value", m.group(4)});
        }
    }
}
