/*
 * Serializes an IDocMetadata tree into an XML string using the StAX event API. It writes the
 * control, data and status records, then each IDoc segment down through nested segment groups,
 * segments, fields and values. Every recursive writer sends its events through the small write*
 * helpers to one XMLEventWriter backed by a StringWriter, and newline character events between
 * elements only lay the output out on separate lines. Each element opened with a label gets a name
 * attribute and an id attribute from the instance counter, which is never reset, so ids keep
 * rising across repeated metadataToXml calls on the same instance.
 */
package com.garletia.mule.transport.sap.metadata.parser;

import com.garletia.mule.transport.sap.jco3.SapException;
import com.garletia.mule.transport.sap.jco3.xml.SapXmlParserException;
import com.garletia.mule.transport.sap.metadata.Field;
import com.garletia.mule.transport.sap.metadata.IDocElement;
import com.garletia.mule.transport.sap.metadata.IDocMetadata;
import com.garletia.mule.transport.sap.metadata.IDocSegment;
import com.garletia.mule.transport.sap.metadata.RangeValue;
import com.garletia.mule.transport.sap.metadata.Record;
import com.garletia.mule.transport.sap.metadata.Segment;
import com.garletia.mule.transport.sap.metadata.SegmentGroup;
import com.garletia.mule.transport.sap.metadata.SingleValue;
import com.garletia.mule.transport.sap.metadata.TableValue;
import com.garletia.mule.transport.sap.metadata.Value;

import java.io.StringWriter;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.collections.CollectionUtils;
import org.mule.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IDocMetadataXmlParser {

    private static final Logger logger = LoggerFactory.getLogger(IDocMetadataXmlParser.class);
    /**
     * Platform line separator, falling back to a line feed when the property is absent; it is
     * written as a character event before most elements so each starts on its own line.
     */
    private static final String NL = System.getProperty("line.separator", "\n");
    /**
     * Counter behind the id attributes; writeStartElement pre-increments it, so the first labelled
     * element of a fresh instance gets id 1.
     */
    private long id;

    /**
     * Instances come only from create, and each carries its own id counter.
     */
    private IDocMetadataXmlParser() {

    }

    public static IDocMetadataXmlParser create() {
        return new IDocMetadataXmlParser();
    }

    /**
     * Builds the whole document in memory and returns it; metadata itself must be non-null because
     * its getters are called directly. On a fresh instance the root gets id 1, a control record
     * with fields gets 2, its fields wrapper 3 and the first field 4, since simple tags take no
     * id.
     */
    public String metadataToXml(final IDocMetadata metadata) throws SapXmlParserException {
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        final XMLEventFactory eventFactory = XMLEventFactory.newInstance();
        StringWriter stringWriter = new StringWriter();
        XMLEventWriter writer = null;
        try {
            writer = factory.createXMLEventWriter(stringWriter);

            writeStartDocument(writer, eventFactory);
            writeCharacters(writer, NL, eventFactory);

            writeStartElement(writer, "idoc-metadata", eventFactory, "idoc-metadata");

            // Each record is optional, and records always come out in the order control, data,
            // status, ahead of any IDoc segment.
            if (metadata.getControl() != null) {
                writeCharacters(writer, NL, eventFactory);
                writeRecordElement(writer,"control", metadata.getControl(), eventFactory);
            }

            if (metadata.getData() != null) {
                writeCharacters(writer, NL, eventFactory);
                writeRecordElement(writer,"data", metadata.getData(), eventFactory);
            }

            if (metadata.getStatus() != null) {
                writeCharacters(writer, NL, eventFactory);
                writeRecordElement(writer,"status", metadata.getStatus(), eventFactory);
            }

            if (metadata.getiDocSegments() != null) {
                // The list index becomes the segment's num attribute, so num counts from 0 in list
                // order.
                for (int i = 0; i < metadata.getiDocSegments().size(); i++) {
                    writeCharacters(writer, NL, eventFactory);
                    writeIDocSegmentElement(writer, i, metadata.getiDocSegments().get(i), eventFactory);
                }
            }

            writeCharacters(writer, NL, eventFactory);
            writeEndElement(writer, "idoc-metadata", eventFactory);

            writeEndDocument(writer, eventFactory);

            // Flushing pushes any buffered events into the StringWriter before its content is
            // read.
            writer.flush();
            return stringWriter.toString();
        } catch (XMLStreamException e) {
            // Stream errors are wrapped through SapException.xmlParsingException and thrown as the
            // method's checked exception.
            throw SapException.xmlParsingException(e);
        } finally {
            // Closing runs after the result string has been taken; a close failure is only logged,
            // so it neither replaces the returned value nor hides an exception already in flight.
            if (writer != null) {
                try {
                    writer.close();
                } catch (XMLStreamException ex) {
                    logger.warn("Could not close XMLEventWriter.", ex);
                }
            }
            IOUtils.closeQuietly(stringWriter);
        }
    }



    /**
     * Writes one IDoc segment as an idoc element that holds its name and then its child segments
     * and groups in list order.
     */
    private void writeIDocSegmentElement(final XMLEventWriter writer, final int num, final IDocSegment segment, final XMLEventFactory eventFactory) throws XMLStreamException {
        writeStartElement(writer, "idoc", eventFactory, "idoc: " + segment.getName());
        // Attributes must follow the start element directly, so num is added before writeSimpleTag
        // writes the name child; moving it later would place an attribute event after content.
        writeAttribute(writer, "num", String.valueOf(num), eventFactory);

        writeSimpleTag(writer, "name", segment.getName(), eventFactory);

        // Children that are neither Segment nor SegmentGroup are skipped, although the newline
        // before each one is still written.
        if (CollectionUtils.isNotEmpty(segment.getElements())) {
            for (IDocElement element : segment.getElements()) {
                writeCharacters(writer, NL, eventFactory);
                if (element instanceof Segment) {
                    writeSegmentElement(writer, (Segment) element, eventFactory);
                } else if (element instanceof SegmentGroup) {
                    writeSegmentGroupElement(writer, (SegmentGroup) element, eventFactory);
                }
            }
        }

        writeCharacters(writer, NL, eventFactory);
        writeEndElement(writer, "idoc", eventFactory);
    }

    /**
     * Recurses through writeSegmentElement and itself, so groups nested in groups come out as
     * nested segment-group elements in list order.
     */
    private void writeSegmentGroupElement(final XMLEventWriter writer, final SegmentGroup group, final XMLEventFactory eventFactory) throws XMLStreamException {
        writeStartElement(writer, "segment-group", eventFactory, "segment group: " + group.getNumber());
        writeSimpleTag(writer, "number", group.getNumber(), eventFactory);
        writeSimpleTag(writer, "status", group.getStatus(), eventFactory);
        writeSimpleTag(writer, "level", group.getLevel(), eventFactory);
        writeSimpleTag(writer, "loop-min", group.getLoopMin(), eventFactory);
        writeSimpleTag(writer, "loop-max", group.getLoopMax(), eventFactory);

        if (CollectionUtils.isNotEmpty(group.getElements())) {
            for (IDocElement element : group.getElements()) {
                writeCharacters(writer, NL, eventFactory);
                if (element instanceof Segment) {
                    writeSegmentElement(writer, (Segment) element, eventFactory);
                } else if (element instanceof SegmentGroup) {
                    writeSegmentGroupElement(writer, (SegmentGroup) element, eventFactory);
                }
            }
        }

        writeCharacters(writer, NL, eventFactory);
        writeEndElement(writer, "segment-group", eventFactory);
    }

    /**
     * Writes a segment's scalar properties, then a fields wrapper only when it has at least one
     * field; null or empty fields produce no fields element.
     */
    private void writeSegmentElement(final XMLEventWriter writer, final Segment segment, final XMLEventFactory eventFactory) throws XMLStreamException {
        writeStartElement(writer, "segment", eventFactory, "segment: " + segment.getName());
        writeSimpleTag(writer, "name", segment.getName(), eventFactory);
        writeSimpleTag(writer, "type", segment.getType(), eventFactory);
        writeSimpleTag(writer, "status", segment.getStatus(), eventFactory);
        writeSimpleTag(writer, "level", segment.getLevel(), eventFactory);
        writeSimpleTag(writer, "loop-min", segment.getLoopMin(), eventFactory);
        writeSimpleTag(writer, "loop-max", segment.getLoopMax(), eventFactory);

        if (segment.getFields() != null && !segment.getFields().isEmpty()) {
            writeCharacters(writer, NL, eventFactory);
            writeStartElement(writer, "fields", eventFactory, "fields");

            for (Field field : segment.getFields()) {
                writeCharacters(writer, NL, eventFactory);
                writeField(writer, field, eventFactory);
            }

            writeEndElement(writer, "fields", eventFactory);
        }


        writeCharacters(writer, NL, eventFactory);
        writeEndElement(writer, "segment", eventFactory);
    }

    /**
     * Serves the control, data and status records alike: recordName is both the element name and
     * part of the name attribute, for example record: data.
     */
    private void writeRecordElement(final XMLEventWriter writer, final String recordName, final Record record, final XMLEventFactory eventFactory) throws XMLStreamException {
        writeStartElement(writer, recordName, eventFactory, "record: " + recordName);

        if (record.getFields() != null && !record.getFields().isEmpty()) {
            writeCharacters(writer, NL, eventFactory);
            writeStartElement(writer, "fields", eventFactory, "fields");
            for (Field field : record.getFields()) {
                writeCharacters(writer, NL, eventFactory);
                writeField(writer, field, eventFactory);
            }

            writeEndElement(writer, "fields", eventFactory);
        }

        writeCharacters(writer, NL, eventFactory);
        writeEndElement(writer, recordName, eventFactory);
    }

    /**
     * Writes the field's scalar properties, leaving out each one that is null, then its allowed
     * values, if any, inside a values wrapper.
     */
    private void writeField(final XMLEventWriter writer, final Field field, final XMLEventFactory eventFactory) throws XMLStreamException {
        writeStartElement(writer, "field", eventFactory, "field: " + field.getName());

        writeSimpleTag(writer, "name", field.getName(), eventFactory);
        writeSimpleTag(writer, "text", field.getText(), eventFactory);
        writeSimpleTag(writer, "type", field.getType(), eventFactory);
        writeSimpleTag(writer, "length", field.getLength(), eventFactory);
        writeSimpleTag(writer, "pos", field.getPos(), eventFactory);
        // first and last come from the byte positions, which ParseFieldState also fills from
        // CHARACTER_FIRST and CHARACTER_LAST lines.
        writeSimpleTag(writer, "first", field.getByteFirst(), eventFactory);
        writeSimpleTag(writer, "last", field.getByteLast(), eventFactory);

        if (field.getValues() != null && !field.getValues().isEmpty()) {
            writeCharacters(writer, NL, eventFactory);
            writeStartElement(writer, "values", eventFactory, "values");

            for (Value value : field.getValues()) {
                writeCharacters(writer, NL, eventFactory);
                writeValue(writer, value, eventFactory);
            }

            writeEndElement(writer, "values", eventFactory);
        }

        writeCharacters(writer, NL, eventFactory);
        writeEndElement(writer, "field", eventFactory);
    }

    /**
     * Each kind is written as a value element; only the name attribute (single-value, range-value
     * or table-value) tells the kinds apart.
     */
    private void writeValue(final XMLEventWriter writer, final Value value, final XMLEventFactory eventFactory) throws XMLStreamException {
        if (value instanceof SingleValue) {
            writeStartElement(writer, "value", eventFactory, "single-value");
            SingleValue v = (SingleValue) value;
            // A single value nests its literal in an inner value element, giving value inside
            // value.
            writeSimpleTag(writer, "value", v.getValue(), eventFactory);
            writeSimpleTag(writer, "text", v.getText(), eventFactory);

        } else if (value instanceof RangeValue) {
            writeStartElement(writer, "value", eventFactory, "range-value");
            RangeValue v = (RangeValue) value;
            writeSimpleTag(writer, "from", v.getFrom(), eventFactory);
            writeSimpleTag(writer, "to", v.getTo(), eventFactory);
            writeSimpleTag(writer, "text", v.getText(), eventFactory);

        } else if (value instanceof TableValue) {
            // A table value carries only its table name, with no text child.
            writeStartElement(writer, "value", eventFactory, "table-value");
            TableValue v = (TableValue) value;
            writeSimpleTag(writer, "table", v.getTable(), eventFactory);
        }

        writeCharacters(writer, NL, eventFactory);
        writeEndElement(writer, "value", eventFactory);
    }

    /**
     * Emits a newline and a plain element with text content and no name or id attribute; a null
     * value writes nothing, not even the newline.
     */
    private void writeSimpleTag(final XMLEventWriter writer, final String name, final String value, final XMLEventFactory eventFactory) throws XMLStreamException {
        if (value != null) {
            writeCharacters(writer, NL, eventFactory);
            writeStartElement(writer, name, eventFactory);
            writeCharacters(writer, value, eventFactory);
            writeEndElement(writer, name, eventFactory);
        }
    }

    private void writeStartDocument(final XMLEventWriter writer, final XMLEventFactory eventFactory) throws XMLStreamException {
        XMLEvent event = eventFactory.createStartDocument();
        writer.add(event);
    }

    private void writeEndDocument(final XMLEventWriter writer, final XMLEventFactory eventFactory) throws XMLStreamException {
        XMLEvent event = eventFactory.createEndDocument();
        writer.add(event);
    }

    /**
     * Overload for unlabelled elements: the null label skips both attributes and leaves the id
     * counter untouched.
     */
    private void writeStartElement(final XMLEventWriter writer, final String elementName, final XMLEventFactory eventFactory) throws XMLStreamException {
        writeStartElement(writer, elementName, eventFactory, null);
    }

    /**
     * Opens an element with no namespace or prefix; a non-null label adds name and id attributes,
     * and each such element uses up the next counter value.
     */
    private void writeStartElement(final XMLEventWriter writer, final String elementName, final XMLEventFactory eventFactory, final String name) throws XMLStreamException {
        XMLEvent event = eventFactory.createStartElement("", "", elementName);
        writer.add(event);

        if (name != null) {
            writeAttribute(writer, "name", name, eventFactory);
            writeAttribute(writer, "id", String.valueOf(++id), eventFactory);
        }
    }

    private void writeEndElement(final XMLEventWriter writer, final String elementName, final XMLEventFactory eventFactory) throws XMLStreamException {
        XMLEvent event = eventFactory.createEndElement("", "", elementName);
        writer.add(event);
    }

    /**
     * Must run right after a start element and before any child content so the attribute attaches
     * to that element.
     */
    private void writeAttribute(final XMLEventWriter writer, final String key, final String value, final XMLEventFactory eventFactory) throws XMLStreamException {
        XMLEvent event = eventFactory.createAttribute(key, value);
        writer.add(event);
    }

    /**
     * Used both for layout newlines and for element text.
     */
    private void writeCharacters(final XMLEventWriter writer, final String characters, final XMLEventFactory eventFactory) throws XMLStreamException {
        XMLEvent event = eventFactory.createCharacters(characters);
        writer.add(event);
    }
}
