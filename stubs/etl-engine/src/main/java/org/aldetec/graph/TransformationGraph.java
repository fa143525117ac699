// Stand-in for org.aldetec.graph.TransformationGraph (the ETL engine): a loaded .grf graph. A run reads the
// records of the input payload (CSV or XML reader node), applies the mapping node's field mappings and
// writes the output (CSV or XML writer node) to the output payload: an OutputStream when the caller gives
// one, else the text is put in the dictionary.
package org.aldetec.graph;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.graph.dictionary.Dictionary;
import org.aldetec.graph.runtime.GraphRuntimeContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TransformationGraph {
    public static final String CSV_READER = "DATA_READER";
    public static final String CSV_WRITER = "DATA_WRITER";
    public static final String XML_READER = "XML_READER";
    public static final String XML_WRITER = "EXT_XML_WRITER";
    public static final String MAPPING = "REFORMAT";

    private final String name;
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final Dictionary dictionary = new Dictionary();
    private GraphRuntimeContext runtimeContext = new GraphRuntimeContext();
    private boolean initialized;
    private boolean freed;

    public TransformationGraph(String name) { this.name = name; }

    public String getName() { return name; }

    public Map<String, Node> getNodes() { return nodes; }

    public void addNode(Node node) { nodes.put(node.getId(), node); }

    public Dictionary getDictionary() { return dictionary; }

    public GraphRuntimeContext getRuntimeContext() { return runtimeContext; }

    public void init(GraphRuntimeContext context) throws ComponentNotReadyException {
        if (context != null) runtimeContext = context;
        if (find(CSV_READER, XML_READER) == null || find(CSV_WRITER, XML_WRITER) == null) {
            throw new ComponentNotReadyException("Graph " + name + " needs a reader and a writer node");
        }
        initialized = true;
    }

    public boolean isInitialized() { return initialized && !freed; }

    public boolean isChecked() { return initialized; }

    public void preExecute() { }

    public void postExecute() { }

    public void free() { freed = true; }

    /** One run: read, map, write. The caller's output stream is closed at the end, whether the run failed or not. */
    public void run() throws Exception {
        Node reader = find(CSV_READER, XML_READER);
        Node writer = find(CSV_WRITER, XML_WRITER);
        Node mapping = find(MAPPING);
        String target = dictKey(writer.getAttribute("fileURL"), "outputPayload");
        Object sink = dictionary.getValue(target);
        List<Map<String, String>> mapped = new ArrayList<>();
        try (OutputStream out = sink instanceof OutputStream ? (OutputStream) sink : null) {
            List<Map<String, String>> records = CSV_READER.equals(reader.getType()) ? readCsv(reader) : readXml(reader);
            for (Map<String, String> record : records) mapped.add(mapping == null ? record : map(mapping, record));
            String text = CSV_WRITER.equals(writer.getType()) ? writeCsv(writer, mapped) : writeXml(writer, mapped);
            if (out != null) out.write(text.getBytes(charset(writer)));
            else dictionary.setValue(target, text);
        }
        if (dictionary.getOutputKeys().contains("recordCount")) dictionary.setValue("recordCount", mapped.size());
    }

    private Node find(String... types) {
        for (Node node : nodes.values()) for (String type : types) if (type.equals(node.getType())) return node;
        return null;
    }

    private Map<String, String> map(Node mapping, Map<String, String> in) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String[] m : mapping.getMappings()) {
            Object value;
            if ("arg".equals(m[1])) value = dictionary.getValue(m[2]);
            else if ("value".equals(m[1])) value = m[2];
            else value = in.get(m[2]);
            out.put(m[0], value == null ? null : String.valueOf(value));
        }
        return out;
    }

    private static Charset charset(Node node) {
        String cs = node.getAttribute("charset");
        return Charset.forName(cs == null ? "UTF-8" : cs);
    }

    private static String dictKey(String fileUrl, String dflt) {
        // "dict:inputPayload" or "dict:inputPayload:source"
        if (fileUrl == null || !fileUrl.startsWith("dict:")) return dflt;
        String rest = fileUrl.substring(5);
        int colon = rest.indexOf(':');
        return colon < 0 ? rest : rest.substring(0, colon);
    }

    private String input(Node reader) throws IOException {
        Object payload = dictionary.getValue(dictKey(reader.getAttribute("fileURL"), "inputPayload"));
        if (payload instanceof InputStream) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            ((InputStream) payload).transferTo(buf);
            return buf.toString(charset(reader));
        }
        if (payload instanceof byte[]) return new String((byte[]) payload, charset(reader));
        if (payload == null || payload.getClass().getSimpleName().equals("NullPayload")) return "";
        return payload.toString();
    }

    private List<Map<String, String>> readCsv(Node reader) throws IOException {
        String delimiter = reader.getAttribute("fieldDelimiter") == null ? "," : reader.getAttribute("fieldDelimiter");
        List<Map<String, String>> records = new ArrayList<>();
        String[] names = reader.getAttribute("fieldNames") == null ? null : reader.getAttribute("fieldNames").split(",");
        for (String line : input(reader).split("\r?\n")) {
            if (line.isEmpty()) continue;
            String[] values = line.split(java.util.regex.Pattern.quote(delimiter), -1);
            if (names == null) { names = values; continue; }
            Map<String, String> record = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) record.put(names[i].trim(), i < values.length ? values[i].trim() : null);
            records.add(record);
        }
        return records;
    }

    private List<Map<String, String>> readXml(Node reader) throws Exception {
        List<Map<String, String>> records = new ArrayList<>();
        String text = input(reader);
        if (text.isBlank()) return records;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
        NodeList elements = doc.getElementsByTagName(reader.getAttribute("recordElement"));
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            Map<String, String> record = new LinkedHashMap<>();
            NamedNodeMap attributes = element.getAttributes();
            for (int a = 0; a < attributes.getLength(); a++) record.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
            for (org.w3c.dom.Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) record.put(child.getNodeName(), child.getTextContent().trim());
            }
            records.add(record);
        }
        return records;
    }

    private static String writeCsv(Node writer, List<Map<String, String>> records) {
        String delimiter = writer.getAttribute("fieldDelimiter") == null ? "," : writer.getAttribute("fieldDelimiter");
        StringBuilder out = new StringBuilder();
        if (!records.isEmpty()) {
            out.append(String.join(delimiter, records.get(0).keySet())).append('\n');
            for (Map<String, String> record : records) {
                List<String> values = new ArrayList<>();
                for (String v : record.values()) values.add(v == null ? "" : v);
                out.append(String.join(delimiter, values)).append('\n');
            }
        }
        return out.toString();
    }

    private static String writeXml(Node writer, List<Map<String, String>> records) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"" + charset(writer).name() + "\"?>");
        out.append('<').append(writer.getAttribute("rootElement")).append('>');
        for (Map<String, String> record : records) {
            out.append('<').append(writer.getAttribute("recordElement")).append('>');
            for (Map.Entry<String, String> field : record.entrySet()) {
                out.append('<').append(field.getKey()).append('>').append(escape(field.getValue())).append("</").append(field.getKey()).append('>');
            }
            out.append("</").append(writer.getAttribute("recordElement")).append('>');
        }
        out.append("</").append(writer.getAttribute("rootElement")).append('>');
        return out.toString();
    }

    private static String escape(String v) {
        return v == null ? "" : v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
