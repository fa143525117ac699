package com.garletia.mule.transport.sap.jco3.xml;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

/**
 * Common base of the function and IDoc XML parsers: the StAX event writing shared by the XML
 * documents and the XML schemas (xsd prefix) they produce. Optional arguments passed as null are
 * not written.
 */
public abstract class AbstractSapXmlParser implements SapJcoXmlParser {

    /**
     * Callers pass the same encoding the writer was created with, so the XML declaration matches
     * the bytes actually written.
     */
    protected void writeStartDocument(XMLEventWriter writer, XMLEventFactory eventFactory, String encoding)
            throws XMLStreamException {
        writer.add(eventFactory.createStartDocument(encoding, "1.0"));
    }

    protected void writeEndDocument(XMLEventWriter writer, XMLEventFactory eventFactory) throws XMLStreamException {
        writer.add(eventFactory.createEndDocument());
    }

    /**
     * Elements get an empty prefix and namespace, so a name such as "xsd:element" is written as
     * literal text. The document must declare xmlns:xsd itself, as the schema root does.
     */
    protected void writeStartElement(XMLEventWriter writer, String name, XMLEventFactory eventFactory)
            throws XMLStreamException {
        writer.add(eventFactory.createStartElement("", "", name));
    }

    protected void writeEndElement(XMLEventWriter writer, String name, XMLEventFactory eventFactory)
            throws XMLStreamException {
        writer.add(eventFactory.createEndElement("", "", name));
    }

    /**
     * An attribute attaches to the most recent start element. It must be written before any
     * characters or child elements of that element.
     */
    protected void writeAttribute(XMLEventWriter writer, String name, String value, XMLEventFactory eventFactory)
            throws XMLStreamException {
        writer.add(eventFactory.createAttribute(name, value));
    }

    protected void writeCharacters(XMLEventWriter writer, String characters, XMLEventFactory eventFactory)
            throws XMLStreamException {
        writer.add(eventFactory.createCharacters(characters));
    }

    /**
     * Null means absent: the attribute is left out rather than written with an empty value.
     */
    private void writeOptionalAttribute(XMLEventWriter writer, String name, String value, XMLEventFactory eventFactory)
            throws XMLStreamException {
        if (value != null) {
            writeAttribute(writer, name, value, eventFactory);
        }
    }

    /**
     * Only the name is written; every other attribute is left out.
     */
    protected void writeStartXsdElement(XMLEventWriter writer, String name, XMLEventFactory eventFactory)
            throws XMLStreamException {
        writeStartXsdElement(writer, name, null, null, null, null, eventFactory);
    }

    protected void writeStartXsdElement(XMLEventWriter writer, String name, String type, String minOccurs,
            String maxOccurs, XMLEventFactory eventFactory) throws XMLStreamException {
        writeStartXsdElement(writer, name, type, minOccurs, maxOccurs, null, eventFactory);
    }

    /**
     * Leaves the xsd:element open so callers can nest documentation and a type inside it. Every
     * call needs a matching writeEndXsdElement. The name is always written; type, minOccurs,
     * maxOccurs and fixed appear only when non-null.
     */
    protected void writeStartXsdElement(XMLEventWriter writer, String name, String type, String minOccurs,
            String maxOccurs, String fixed, XMLEventFactory eventFactory) throws XMLStreamException {
        writeStartElement(writer, "xsd:element", eventFactory);
        writeAttribute(writer, "name", name, eventFactory);
        writeOptionalAttribute(writer, "type", type, eventFactory);
        writeOptionalAttribute(writer, "minOccurs", minOccurs, eventFactory);
        writeOptionalAttribute(writer, "maxOccurs", maxOccurs, eventFactory);
        writeOptionalAttribute(writer, "fixed", fixed, eventFactory);
    }

    protected void writeEndXsdElement(XMLEventWriter writer, XMLEventFactory eventFactory) throws XMLStreamException {
        writeEndElement(writer, "xsd:element", eventFactory);
    }

    /**
     * Always writes use, as "required" or "optional". Like writeStartXsdElement, it leaves the
     * element open for writeEndXsdAttribute.
     */
    protected void writeStartXsdAttribute(XMLEventWriter writer, String name, String type, boolean required,
            String fixed, XMLEventFactory eventFactory) throws XMLStreamException {
        writeStartElement(writer, "xsd:attribute", eventFactory);
        writeAttribute(writer, "name", name, eventFactory);
        writeOptionalAttribute(writer, "type", type, eventFactory);
        writeAttribute(writer, "use", required ? "required" : "optional", eventFactory);
        writeOptionalAttribute(writer, "fixed", fixed, eventFactory);
    }

    protected void writeEndXsdAttribute(XMLEventWriter writer, XMLEventFactory eventFactory) throws XMLStreamException {
        writeEndElement(writer, "xsd:attribute", eventFactory);
    }

    protected void writeXsdAttribute(XMLEventWriter writer, String name, String type, boolean required,
            XMLEventFactory eventFactory) throws XMLStreamException {
        writeStartXsdAttribute(writer, name, type, required, null, eventFactory);
        writeEndXsdAttribute(writer, eventFactory);
    }

    /**
     * A fixed attribute is declared with use="optional", so documents may omit it.
     */
    protected void writeXsdFixedAttribute(XMLEventWriter writer, String name, String type, String fixed,
            XMLEventFactory eventFactory) throws XMLStreamException {
        writeStartXsdAttribute(writer, name, type, false, fixed, eventFactory);
        writeEndXsdAttribute(writer, eventFactory);
    }

    /**
     * Null documentation writes nothing at all, not an empty annotation.
     */
    protected void writeXsdDocumentation(XMLEventWriter writer, String documentation, XMLEventFactory eventFactory)
            throws XMLStreamException {
        if (documentation != null) {
            writeStartElement(writer, "xsd:annotation", eventFactory);
            writeStartElement(writer, "xsd:documentation", eventFactory);
            writeCharacters(writer, documentation, eventFactory);
            writeEndElement(writer, "xsd:documentation", eventFactory);
            writeEndElement(writer, "xsd:annotation", eventFactory);
        }
    }

    protected void writeStartXsdComplexType(XMLEventWriter writer, XMLEventFactory eventFactory) throws XMLStreamException {
        writeStartElement(writer, "xsd:complexType", eventFactory);
    }

    protected void writeEndXsdComplexType(XMLEventWriter writer, XMLEventFactory eventFactory) throws XMLStreamException {
        writeEndElement(writer, "xsd:complexType", eventFactory);
    }

    protected void writeStartXsdSimpleType(XMLEventWriter writer, XMLEventFactory eventFactory) throws XMLStreamException {
        writeStartElement(writer, "xsd:simpleType", eventFactory);
    }

    protected void writeEndXsdSimpleType(XMLEventWriter writer, XMLEventFactory eventFactory) throws XMLStreamException {
        writeEndElement(writer, "xsd:simpleType", eventFactory);
    }

    protected void writeStartXsdSimpleContent(XMLEventWriter writer, XMLEventFactory eventFactory) throws XMLStreamException {
        writeStartElement(writer, "xsd:simpleContent", eventFactory);
    }

    protected void writeEndXsdSimpleContent(XMLEventWriter writer, XMLEventFactory eventFactory) throws XMLStreamException {
        writeEndElement(writer, "xsd:simpleContent", eventFactory);
    }

    protected void writeStartXsdSequence(XMLEventWriter writer, XMLEventFactory eventFactory) throws XMLStreamException {
        writeStartElement(writer, "xsd:sequence", eventFactory);
    }

    protected void writeEndXsdSequence(XMLEventWriter writer, XMLEventFactory eventFactory) throws XMLStreamException {
        writeEndElement(writer, "xsd:sequence", eventFactory);
    }

    protected void writeStartXsdAll(XMLEventWriter writer, XMLEventFactory eventFactory) throws XMLStreamException {
        writeStartElement(writer, "xsd:all", eventFactory);
    }

    protected void writeEndXsdAll(XMLEventWriter writer, XMLEventFactory eventFactory) throws XMLStreamException {
        writeEndElement(writer, "xsd:all", eventFactory);
    }

    protected void writeStartXsdExtension(XMLEventWriter writer, String base, XMLEventFactory eventFactory)
            throws XMLStreamException {
        writeStartElement(writer, "xsd:extension", eventFactory);
        writeAttribute(writer, "base", base, eventFactory);
    }

    protected void writeEndXsdExtension(XMLEventWriter writer, XMLEventFactory eventFactory) throws XMLStreamException {
        writeEndElement(writer, "xsd:extension", eventFactory);
    }

    protected void writeStartXsdRestriction(XMLEventWriter writer, String base, XMLEventFactory eventFactory)
            throws XMLStreamException {
        writeStartElement(writer, "xsd:restriction", eventFactory);
        writeAttribute(writer, "base", base, eventFactory);
    }

    protected void writeEndXsdRestriction(XMLEventWriter writer, XMLEventFactory eventFactory) throws XMLStreamException {
        writeEndElement(writer, "xsd:restriction", eventFactory);
    }

    /**
     * Writes one xsd:enumeration per value, in array order. An empty array writes nothing.
     */
    protected void writeXsdEnumRestriction(XMLEventWriter writer, String[] values, XMLEventFactory eventFactory)
            throws XMLStreamException {
        for (String value : values) {
            writeStartElement(writer, "xsd:enumeration", eventFactory);
            writeAttribute(writer, "value", value, eventFactory);
            writeEndElement(writer, "xsd:enumeration", eventFactory);
        }
    }

    /**
     * The length is written as decimal text, e.g. 10 becomes value="10".
     */
    protected void writeXsdMaxLengthRestriction(XMLEventWriter writer, int maxLength, XMLEventFactory eventFactory)
            throws XMLStreamException {
        writeStartElement(writer, "xsd:maxLength", eventFactory);
        writeAttribute(writer, "value", String.valueOf(maxLength), eventFactory);
        writeEndElement(writer, "xsd:maxLength", eventFactory);
    }
}
