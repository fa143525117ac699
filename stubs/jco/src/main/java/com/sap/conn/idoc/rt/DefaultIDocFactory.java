package com.sap.conn.idoc.rt;

// Stand-in for SAP IDoc's IDocFactory and IDocXMLProcessor (IDoc-XML: type element, IDOC elements, control record and segments with SEGMENT="1") (library served by no registry): called members only.
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentIterator;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocFactory;
import com.sap.conn.idoc.IDocFieldNotFoundException;
import com.sap.conn.idoc.IDocMetaDataUnavailableException;
import com.sap.conn.idoc.IDocParseException;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.IDocXMLProcessor;
import com.sap.conn.idoc.jco.rt.JCoIDocDocument;
import com.sap.conn.idoc.jco.rt.JCoIDocDocumentList;

public class DefaultIDocFactory implements IDocFactory, IDocXMLProcessor {
    public IDocDocument createIDocDocument(IDocRepository repository, String iDocType, String iDocTypeExtension, String systemRelease, String applicationRelease) {
        SegmentMetaData root = (SegmentMetaData) repository.getRootSegmentMetaData(iDocType, iDocTypeExtension, systemRelease, applicationRelease);
        if (root == null) throw new IDocMetaDataUnavailableException("IDOC_ERROR_METADATA_UNAVAILABLE", "No metadata for IDoc type " + iDocType);
        return new JCoIDocDocument(root, iDocTypeExtension);
    }

    public IDocXMLProcessor getIDocXMLProcessor() { return this; }

    public IDocDocumentList parse(IDocRepository repository, InputStream xml, int options) throws IDocParseException, IOException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
        } catch (org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e) {
            throw new IDocParseException("Not an IDoc XML document: " + e.getMessage());
        }
        String type = root.getTagName();
        JCoIDocDocumentList list = new JCoIDocDocumentList(type);
        for (Element idoc : elements(root)) {
            if (!"IDOC".equals(idoc.getTagName())) throw new IDocParseException("Expected IDOC, found " + idoc.getTagName());
            IDocDocument document;
            try {
                document = createIDocDocument(repository, type, null, null, null);
            } catch (IDocMetaDataUnavailableException e) {
                throw new IDocParseException(e.getMessage());
            }
            for (Element e : elements(idoc)) {
                if (e.getTagName().equals(IDocSystem.CONTROL_RECORD.getType())) {
                    for (Element f : elements(e)) document.setControlValue(f.getTagName(), f.getTextContent());
                } else {
                    parseSegment(document.getRootSegment(), e, options);
                }
            }
            list.add(document);
        }
        return list;
    }

    private void parseSegment(IDocSegment parent, Element element, int options) throws IDocParseException {
        IDocSegment segment;
        try {
            segment = parent.addChild(element.getTagName());
        } catch (RuntimeException e) {
            throw new IDocParseException(e.getMessage());
        }
        for (Element child : elements(element)) {
            if (child.hasAttribute("SEGMENT")) {
                parseSegment(segment, child, options);
            } else {
                try {
                    segment.setValue(child.getTagName(), child.getTextContent());
                } catch (IDocFieldNotFoundException e) {
                    if ((options & PARSE_IGNORE_UNKNOWN_FIELDS) == 0) throw e;
                }
            }
        }
    }

    private static java.util.List<Element> elements(Element parent) {
        java.util.List<Element> result = new java.util.ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) result.add((Element) n);
        }
        return result;
    }

    public String render(IDocDocument document, String encoding, int options) {
        JCoIDocDocumentList list = new JCoIDocDocumentList(document.getIDocType());
        list.add(document);
        return render(list, encoding, options);
    }

    /**
     * options is ignored in this stub; the SAP library reads rendering flags from it, such as tabs
     * and line breaks.
     */
    public String render(IDocDocumentList documentList, String encoding, int options) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"").append(encoding == null ? "UTF-8" : encoding).append("\"?>");
        b.append('<').append(documentList.getIDocType()).append('>');
        for (IDocDocumentIterator it = documentList.iterator(); it.hasNext(); ) {
            IDocDocument d = it.next();
            b.append("<IDOC BEGIN=\"1\"><EDI_DC40 SEGMENT=\"1\">");
            for (int i = 0; i < IDocSystem.CONTROL_RECORD.getNumFields(); i++) {
                String name = IDocSystem.CONTROL_RECORD.getName(i);
                String value = d.getControlValue(name);
                if (value != null) b.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
            }
            b.append("</EDI_DC40>");
            for (IDocSegment s : d.getRootSegment().getChildren()) renderSegment(b, s);
            b.append("</IDOC>");
        }
        return b.append("</").append(documentList.getIDocType()).append('>').toString();
    }

    private void renderSegment(StringBuilder b, IDocSegment segment) {
        b.append('<').append(segment.getType()).append(" SEGMENT=\"1\">");
        for (Map.Entry<String, String> v : ((DefaultSegment) segment).values.entrySet()) {
            b.append('<').append(v.getKey()).append('>').append(escape(v.getValue())).append("</").append(v.getKey()).append('>');
        }
        for (IDocSegment child : segment.getChildren()) renderSegment(b, child);
        b.append("</").append(segment.getType()).append('>');
    }

    private static String escape(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
