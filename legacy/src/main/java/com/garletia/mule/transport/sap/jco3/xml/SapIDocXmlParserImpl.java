/*
 * Converts between SAP IDoc XML and IDoc objects, and builds either an empty XML skeleton of an
 * IDoc or an XSD describing it from metadata fetched through the shared SAP client. Parsing hands
 * each stream to the client, which returns a document list; the list is wrapped in a SapObject,
 * and when there are several streams their documents are merged into the first list. Rendering
 * goes the other way through the IDoc XML processor. The skeleton and schema builders walk the
 * metadata in the same order: control record first, then each segment with its fields and,
 * recursively, its child segments, using one shared record-building step for every field.
 */
package com.garletia.mule.transport.sap.jco3.xml;

import com.garletia.mule.transport.sap.SapObject;
import com.garletia.mule.transport.sap.SapType;
import com.garletia.mule.transport.sap.jco3.IDocId;
import com.garletia.mule.transport.sap.jco3.IDocMetadata;
import com.garletia.mule.transport.sap.jco3.SapException;
import com.garletia.mule.transport.sap.jco3.SapJcoClient;
import com.garletia.mule.transport.sap.util.SapFunctionHelper;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentIterator;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocIllegalTypeException;
import com.sap.conn.idoc.IDocParseException;
import com.sap.conn.idoc.IDocRecordMetaData;
import com.sap.conn.idoc.IDocSegmentMetaData;
import com.sap.conn.idoc.IDocXMLProcessor;
import com.sap.conn.idoc.jco.JCoIDoc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.StringUtils;
import org.mule.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only state is the client, so each method builds its own writer and buffer and keeps no
 * per-call data between calls.
 */
public class SapIDocXmlParserImpl extends AbstractSapXmlParser implements SapIDocXmlParser {

    private static final Logger logger = LoggerFactory.getLogger(SapIDocXmlParserImpl.class);

    /**
     * Every parse and metadata lookup in this class goes through this client; it is set once in
     * the constructor and never replaced.
     */
    private final SapJcoClient sapClient;

    public SapIDocXmlParserImpl(final SapJcoClient sapClient) {
        this.sapClient = sapClient;
    }

    /**
     * Delegates to the four-argument overload with no object name, so the same type checks and
     * exception wrapping apply.
     */
    public SapObject xmlToSapObject(final InputStream stream, final SapType type, final String encoding)
            throws SapXmlParserException {
        return xmlToSapObject(stream, type, null, encoding);
    }

    @Override
    public SapObject xmlToSapObject(final InputStream stream, final SapType type, final String objectName, final String encoding)
            throws SapXmlParserException {
        // A null type yields null rather than an exception, before the stream is touched.
        if (type == null) {
            return null;
        }

        // A non-IDoc type is rejected with an unchecked exception, which is not converted into
        // SapXmlParserException.
        if (!type.isIDoc()) {
            throw new IllegalArgumentException("Invalid type " + type + " for IDoc.");
        }

        // The wrapper is tagged with the SapType.IDOC constant itself rather than with the passed
        // type.
        try {
            return new SapObject(xmlToIDocDocumentList(stream), SapType.IDOC);
        } catch (IDocParseException | IOException | SapException e) {
            throw SapException.xmlParsingException(e);
        }
    }

    @Override
    public SapObject xmlToSapObject(final Collection<InputStream> streams, final SapType type, final String objectName, final String encoding)
            throws SapXmlParserException {
        // A null or empty collection returns null without looking at the type.
        if (CollectionUtils.isEmpty(streams)) {
            return null;
        }

        // The type is dereferenced directly here, so it must be non-null whenever the collection
        // has elements.
        if (!type.isIDoc()) {
            throw new IllegalArgumentException("Invalid type " + type + ". Collections are only supported for IDocs");
        }

        try {
            // The first stream's list becomes the accumulator and documents from each later stream
            // are appended to it in iteration order, so streams holding 2, 1 and 3 documents give
            // one list of 6 in that order.
            IDocDocumentList docList = null;
            for (final InputStream stream : streams) {
                if (docList == null) {
                    docList = xmlToIDocDocumentList(stream);
                } else {
                    // Later lists are only read; their documents are added into the first list.
                    IDocDocumentList temp = xmlToIDocDocumentList(stream);

                    IDocDocumentIterator docs = temp.iterator();
                    while (docs.hasNext()) {
                        // Adding can throw IDocIllegalTypeException, which is why this overload
                        // catches it on top of the single-stream exceptions.
                        docList.add(docs.next());
                    }
                }
            }

            return new SapObject(docList, SapType.IDOC);
        } catch (IDocParseException | IOException | IDocIllegalTypeException | SapException e) {
            throw SapException.xmlParsingException(e);
        }
    }

    /**
     * Single parse point for both overloads; the client turns one XML stream into a document list.
     */
    private IDocDocumentList xmlToIDocDocumentList(final InputStream stream) throws IDocParseException, IOException, SapException {
        return sapClient.getIDocDocumentList(stream);
    }

    @Override
    public String sapObjectToXml(Object sapObject, final String encoding) {
        // Stays null for a null input or an unsupported payload class, and that null is what the
        // caller receives.
        String result = null;

        logger.debug("About to transform {} -> {} to XML String", sapObject, sapObject != null ? sapObject.getClass().getName() : "null");

        // A SapObject wrapper is unwrapped once so the checks below see the value it carries; a
        // non-IDoc value inside falls through to the unsupported branch.
        if (sapObject instanceof SapObject) {
            sapObject = ((SapObject) sapObject).getValue();
        }

        // A single document and a whole list go to separate overloads of the render step. Each
        // catch logs with the payload kind and rethrows the same exception; because the try bodies
        // declare no checked exceptions, rethrowing the caught Exception needs no throws clause.
        if (sapObject instanceof IDocDocument) {
            final IDocDocument document = (IDocDocument) sapObject;
            try {
                result = transformIDocDocument(document, encoding);
            } catch (final Exception ex) {
                logger.error("Failed transforming payload of type IDoc document to XML string", ex);
                throw ex;
            }
        } else if (sapObject instanceof IDocDocumentList) {
            final IDocDocumentList documentList = (IDocDocumentList) sapObject;
            try {
                result = transformIDocDocument(documentList, encoding);
            } catch (final Exception ex) {
                logger.error("Failed transforming payload of type IDoc document list to XML string", ex);
                throw ex;
            }
        } else if (sapObject != null) {
            // Unsupported classes are logged but not thrown, so the method returns null for them.
            logger.error("Unsupported payload class: {}", sapObject.getClass().getName());
        }

        return result;
    }

    /**
     * Renders a whole list into one XML string with the caller's encoding; the processor is
     * obtained from the IDoc factory on each call rather than kept in a field.
     */
    private String transformIDocDocument(final IDocDocumentList documentList, final String encoding) {
        final IDocXMLProcessor xmlProcessor = JCoIDoc.getIDocFactory().getIDocXMLProcessor();
        // 7 is the combined set of rendering option flags
        return xmlProcessor.render(documentList, encoding, 7);
    }

    /**
     * Same rendering for a single document; keep the option value in step with the list overload
     * so both payload kinds render alike.
     */
    private String transformIDocDocument(final IDocDocument document, final String encoding) {
        final IDocXMLProcessor xmlProcessor = JCoIDoc.getIDocFactory().getIDocXMLProcessor();
        // 7 is the combined set of rendering option flags
        return xmlProcessor.render(document, encoding, 7);
    }

    @Override
    public String iDocToXmlMetadata(final String iDocType, final Character iDocVersion, final String encoding,
                                    final MetaDataLevel metaDataLevel) throws SapXmlParserException {
        // Null and empty types are rejected before any SAP call; a whitespace-only type passes,
        // because isEmpty only checks length.
        if (StringUtils.isEmpty(iDocType)) {
            logger.error("IDoc type cannot be empty");
            throw new IllegalArgumentException("IDoc type cannot be empty");
        }

        final IDocMetadata iDocMetadata;
        try {
            // A failed metadata lookup is converted the same way as parse failures.
            iDocMetadata = sapClient.getIDocMetadata(new IDocId(iDocType));
        } catch (final SapException e) {
            throw SapException.xmlParsingException(e);
        }

        // The writer targets an in-memory buffer that is later decoded with the same encoding, so
        // the declared, written and decoded encodings match.
        XMLEventWriter writer = null;
        final XMLOutputFactory factory = XMLOutputFactory.newInstance();
        final XMLEventFactory eventFactory = XMLEventFactory.newInstance();
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        String result = null;

        // The root element takes the extended type name when the id names an extended type,
        // otherwise the basic type.
        final String iDocName = iDocMetadata.getIDocId().isExtendedType() ?
                iDocMetadata.getIDocExtendedType() : iDocMetadata.getIDocType();
        try {
            writer = factory.createXMLEventWriter(output, encoding);
            // Newline character events between elements only make the skeleton readable; they
            // carry no data.
            writeStartDocument(writer, eventFactory, encoding);
            writeCharacters(writer, "\n", eventFactory);
            writeStartElement(writer, SapFunctionHelper.encodeSapObjectName(iDocName), eventFactory);
            writeCharacters(writer, "\n", eventFactory);
            // IDOC carries BEGIN="1", and the control record is written before the segments, the
            // same order the schema builder uses.
            writeStartElement(writer, "IDOC", eventFactory);
            writeAttribute(writer, "BEGIN", "1", eventFactory);

            writeControlRecord(iDocMetadata, writer, eventFactory, metaDataLevel);
            // The walk starts at the children of the root segment metadata, so the root itself
            // produces no element of its own.
            writeIDocRecords(iDocMetadata, iDocMetadata.getIDocMetaData().getChildren(), writer, eventFactory, metaDataLevel);

            writeCharacters(writer, "\n", eventFactory);
            writeEndElement(writer, "IDOC", eventFactory);
            writeCharacters(writer, "\n", eventFactory);
            writeEndElement(writer, SapFunctionHelper.encodeSapObjectName(iDocName), eventFactory);
            writeEndDocument(writer, eventFactory);
            // Flush before reading the buffer, or events still held by the writer would be missing
            // from the string.
            writer.flush();

            // The buffer is decoded with the same encoding the writer was created with.
            result = output.toString(encoding);
        } catch (Exception e) {
            throw SapException.xmlParsingException(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (XMLStreamException ex) {
                    logger.warn("Cannot close XML stream", ex);
                }
            }
            try {
                output.close();
            } catch (final IOException ex) {
                logger.warn("Cannot close output stream", ex);
            }
        }

        return result;
    }

    /**
     * Writes one element per segment, named by its encoded type, holding its fields in order and
     * then its child segments, so the XML nesting follows the metadata tree.
     */
    private void writeIDocRecords(final IDocMetadata iDocMetadata, final IDocSegmentMetaData[] records, final XMLEventWriter writer,
                                  final XMLEventFactory eventFactory, final MetaDataLevel metaDataLevel) throws Exception {

        for (final IDocSegmentMetaData record : records) {
            final String recordName = SapFunctionHelper.encodeSapObjectName(record.getType());

            // A segment whose type encodes to empty is skipped with a warning, and so are all its
            // fields and children.
            if (StringUtils.isNotEmpty(recordName)) {
                writeCharacters(writer, "\n", eventFactory);
                writeStartElement(writer, recordName, eventFactory);
                writeAttribute(writer, "SEGMENT", "1", eventFactory);

                // Full metadata adds optional as the negation of mandatory, plus the occurrence
                // bounds, all as strings; otherwise only SEGMENT is written.
                if (metaDataLevel.isFullMetadata()) {
                    writeAttribute(writer, "optional", String.valueOf(!record.isMandatory()), eventFactory);
                    writeAttribute(writer, "minOccurrence", String.valueOf(record.getMinOccurrence()), eventFactory);
                    writeAttribute(writer, "maxOccurrence", String.valueOf(record.getMaxOccurrence()), eventFactory);
                }

                // The field index runs from 0, and buildIDocRecord turns it into the 1-based
                // position.
                final int fields = record.getRecordMetaData().getNumFields();
                for (int i = 0; i < fields; i++) {
                    writeIDocRecord(buildIDocRecord(iDocMetadata, record, i), writer, eventFactory, metaDataLevel);
                }

                // Recursion happens before the closing tag, so children end up inside their parent
                // element.
                if (record.getNumChildren() > 0) {
                    writeIDocRecords(iDocMetadata, record.getChildren(), writer, eventFactory, metaDataLevel);
                }

                writeCharacters(writer, "\n", eventFactory);
                writeEndElement(writer, recordName, eventFactory);
            } else {
                logger.warn("Record has empty name. (Type: {}, Name: {}, Description: {})",
                        record.getType(), record.getName(), record.getDescription());
            }
        }
    }

    /**
     * Copies one field's metadata into string form; the position is the index plus one, so field 0
     * becomes "1". Three control fields get fixed values from the IDoc metadata, matched by name
     * regardless of case, so a field named idoctyp also receives the IDoc type.
     */
    private IDocRecord buildIDocRecord(final IDocMetadata iDocMetadata, final IDocRecordMetaData idocRecord, final int field) {
        final String name = idocRecord.getName(field);

        final IDocRecord record = new IDocRecord();
        // The description must be non-null, since quote removal dereferences it.
        record.setDescription(escapeQuotes(idocRecord.getDescription(field)));
        record.setLength(String.valueOf(idocRecord.getLength(field)));
        record.setName(name);
        record.setType(idocRecord.getTypeAsString(field));
        record.setPosition(String.valueOf(field + 1));

        // At most one branch matches per field; any other name leaves the fixed value null, so
        // that field is written empty.
        if ("IDOCTYP".equalsIgnoreCase(name)) {
            record.setFixedValue(iDocMetadata.getIDocType());
        } else if ("CIMTYP".equalsIgnoreCase(name)) {
            record.setFixedValue(iDocMetadata.getIDocExtendedType());
        } else if ("TABNAM".equalsIgnoreCase(name)) {
            record.setFixedValue(iDocMetadata.getControlRecordTableName());
        }

        return record;
    }

    /**
     * Segment overload that reads the field from the segment's record metadata, so segments and
     * the control record share one build path.
     */
    private IDocRecord buildIDocRecord(final IDocMetadata iDocMetadata, final IDocSegmentMetaData idocRecord, final int field) {
        return buildIDocRecord(iDocMetadata, idocRecord.getRecordMetaData(), field);
    }

    /**
     * The control record element uses the table name as is, without the name encoding applied to
     * segment types, and never gets the optional or occurrence attributes.
     */
    private void writeControlRecord(final IDocMetadata iDocMetadata, final XMLEventWriter writer,
                                    final XMLEventFactory eventFactory, final MetaDataLevel metaDataLevel) throws Exception {

        writeCharacters(writer, "\n", eventFactory);
        writeStartElement(writer, iDocMetadata.getControlRecordTableName(), eventFactory);
        writeAttribute(writer, "SEGMENT", "1", eventFactory);

        // The control record's fields come from the separate control record metadata, not from the
        // segment tree.
        final int fields = iDocMetadata.getControlRecordMetadata().getNumFields();
        for (int i = 0; i < fields; i++) {
            writeIDocRecord(buildIDocRecord(iDocMetadata, iDocMetadata.getControlRecordMetadata(), i), writer, eventFactory, metaDataLevel);
        }

        writeCharacters(writer, "\n", eventFactory);
        writeEndElement(writer, iDocMetadata.getControlRecordTableName(), eventFactory);
    }

    /**
     * The encoded field name is preferred; when it is empty the encoded data type is used instead,
     * and if that is empty too the callers skip the field with a warning.
     */
    private String getRecordName(final IDocRecord record) {
        String recordName = SapFunctionHelper.encodeSapObjectName(record.getName());
        if (StringUtils.isEmpty(recordName)) {
            logger.info("Record has empty name. Using type instead (Type: {}, Name: {}, Description: {})",
                    record.getType(), record.getName(), record.getDescription());
            recordName = SapFunctionHelper.encodeSapObjectName(record.getType());
        }
        return recordName;
    }

    /**
     * Writes a field as an element whose text is the fixed value when there is one, so IDOCTYP,
     * CIMTYP and TABNAM come out filled and all other fields empty.
     */
    private void writeIDocRecord(final IDocRecord record, final XMLEventWriter writer, final XMLEventFactory eventFactory, final MetaDataLevel metaDataLevel)
            throws Exception {
        final String recordName = getRecordName(record);

        if (StringUtils.isNotEmpty(recordName)) {
            writeCharacters(writer, "\n", eventFactory);
            writeStartElement(writer, recordName, eventFactory);

            if (metaDataLevel.isFullMetadata()) {
                writeAttribute(writer, "type", "field", eventFactory);
                // The data type is lowercased, so it must be non-null whenever full metadata is
                // requested.
                writeAttribute(writer, "dataType", record.getType().toLowerCase(), eventFactory);
                writeAttribute(writer, "length", record.getLength(), eventFactory);
                writeAttribute(writer, "position", record.getPosition(), eventFactory);
                // The description already had its quotes removed when the record was built;
                // removing them again changes nothing.
                writeAttribute(writer, "description", escapeQuotes(record.getDescription()), eventFactory);
            }

            if (record.hasFixedValue()) {
                writeCharacters(writer, record.getFixedValue(), eventFactory);
            }
            writeEndElement(writer, recordName, eventFactory);
        } else {
            logger.warn("Record has empty name and type. Ignoring it. (Type: {}, Name: {}, Description: {})",
                    record.getType(), record.getName(), record.getDescription());
        }
    }

    /**
     * Holds one field's metadata as strings, since each value ends up as XML attribute or schema
     * text; an instance lives only for the write of a single field.
     */
    private static class IDocRecord {
        private String name;
        private String type;
        private String length;
        private String position;
        private String description;
        private String fixedValue;

        /**
         * Starts with every field null; buildIDocRecord fills them through the setters afterwards.
         */
        public IDocRecord() {
            this(null, null, null, null, null);
        }

        public IDocRecord(final String name, final String type, final String length,
                          final String position, final String description) {
            this(name, type, length, position, description, null);
        }

        /**
         * Goes through the setters, so any behaviour added to them also applies at construction.
         */
        public IDocRecord(final String name, final String type, final String length,
                          final String position, final String description, final String fixedValue) {
            setName(name);
            setType(type);
            setLength(length);
            setPosition(position);
            setDescription(description);
            setFixedValue(fixedValue);
        }

        public String getName() {
            return name;
        }

        public void setName(final String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(final String type) {
            this.type = type;
        }

        public String getLength() {
            return length;
        }

        public void setLength(final String length) {
            this.length = length;
        }

        public String getPosition() {
            return position;
        }

        public void setPosition(final String position) {
            this.position = position;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(final String description) {
            this.description = description;
        }

        public String getFixedValue() {
            return fixedValue;
        }

        public void setFixedValue(final String fixedValue) {
            this.fixedValue = fixedValue;
        }

        /**
         * An empty string counts as no fixed value, so such a field is written without text and
         * gets the non-fixed schema declaration.
         */
        public boolean hasFixedValue() {
            return getFixedValue() != null && getFixedValue().length() > 0;
        }
    }

    /**
     * Builds an XSD whose root element is named after the IDoc and holds one IDOC element, whose
     * sequence is the control record followed by the segment tree. Full metadata adds the BEGIN
     * and SEGMENT attributes; otherwise the schema declares no attributes at all.
     */
    @Override
    public String getXmlSchema(final String sapObjectName, final String encoding, final MetaDataLevel metaDataLevel, final MetaDataScope scope)
            throws SapXmlParserException {
        // The checks and lookup mirror iDocToXmlMetadata, so both reject the same inputs.
        if (StringUtils.isEmpty(sapObjectName)) {
            logger.error("IDoc type cannot be empty");
            throw new IllegalArgumentException("IDoc type cannot be empty");
        }

        final IDocMetadata iDocMetadata;
        try {
            iDocMetadata = sapClient.getIDocMetadata(new IDocId(sapObjectName));
        } catch (final SapException e) {
            throw SapException.xmlParsingException(e);
        }

        XMLEventWriter writer = null;
        final XMLOutputFactory factory = XMLOutputFactory.newInstance();
        final XMLEventFactory eventFactory = XMLEventFactory.newInstance();
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        String result;

        final String iDocName = iDocMetadata.getIDocId().isExtendedType() ?
                iDocMetadata.getIDocExtendedType() : iDocMetadata.getIDocType();
        try {
            writer = factory.createXMLEventWriter(output, encoding);

            writeStartDocument(writer, eventFactory, encoding);
            writeCharacters(writer, "\n", eventFactory);
            // The xsd prefix is bound on the schema element itself through the xmlns:xsd attribute
            // written next.
            writeStartElement(writer, "xsd:schema", eventFactory);
            writeAttribute(writer, "xmlns:xsd", "http://www.w3.org/2001/XMLSchema", eventFactory);
            writeAttribute(writer, "version", "1.0", eventFactory);
            writeStartXsdElement(writer, SapFunctionHelper.encodeSapObjectName(iDocName), eventFactory);
            writeXsdDocumentation(writer, iDocMetadata.getIDocDescription(), eventFactory);

            // Two complexType and sequence pairs open here, one for the root and one for IDOC, and
            // they are closed in reverse order below; changing one side without the other breaks
            // the schema's nesting.
            writeStartXsdComplexType(writer, eventFactory);
            writeStartXsdSequence(writer, eventFactory);

            writeStartXsdElement(writer, "IDOC", eventFactory);

            writeStartXsdComplexType(writer, eventFactory);
            writeStartXsdSequence(writer, eventFactory);

            writeControlRecordSchema(iDocMetadata, writer, eventFactory, metaDataLevel);

            writeIDocRecordsSchema(iDocMetadata, iDocMetadata.getIDocMetaData().getChildren(), writer, eventFactory, metaDataLevel);

            writeEndXsdSequence(writer, eventFactory);
            // BEGIN is written after the sequence closes, because XSD requires attribute
            // declarations to follow the content model in a complex type.
            if (metaDataLevel.isFullMetadata()) {
                writeIDocBeginAttributeSchema(writer, eventFactory);
            }
            writeEndXsdComplexType(writer, eventFactory);
            writeEndXsdElement(writer, eventFactory);

            writeEndXsdSequence(writer, eventFactory);
            writeEndXsdComplexType(writer, eventFactory);
            writeEndXsdElement(writer, eventFactory);
            writeEndElement(writer, "xsd:schema", eventFactory);
            writeEndDocument(writer, eventFactory);
            writer.flush();

            result = output.toString(encoding);
        } catch (UnsupportedEncodingException | XMLStreamException e) {
            throw SapException.xmlParsingException(e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (XMLStreamException ex) {
                    logger.warn("Cannot close XML stream", ex);
                }
            }
            try {
                output.close();
            } catch (final IOException ex) {
                logger.warn("Cannot close output stream", ex);
            }
        }

        return result;
    }

    /**
     * Declares BEGIN with its value restricted to the enumeration "1"; the fourth argument, which
     * writeSegmentAttributeSchema fills with the mandatory flag, is always true here.
     */
    private void writeIDocBeginAttributeSchema(final XMLEventWriter writer, final XMLEventFactory eventFactory) throws XMLStreamException {
        writeStartXsdAttribute(writer, "BEGIN", null, true, null, eventFactory);
        writeStartXsdSimpleType(writer, eventFactory);
        writeStartXsdRestriction(writer, "xsd:string", eventFactory);
        writeXsdEnumRestriction(writer, new String[]{"1"}, eventFactory);
        writeEndXsdRestriction(writer, eventFactory);
        writeEndXsdSimpleType(writer, eventFactory);
        writeEndXsdAttribute(writer, eventFactory);
    }

    /**
     * SEGMENT is restricted to "1" like BEGIN, and its mandatory-flag argument follows the segment
     * metadata.
     */
    private void writeSegmentAttributeSchema(final IDocSegmentMetaData iDocSegmentMetaData, final XMLEventWriter writer, final XMLEventFactory eventFactory)
            throws XMLStreamException {
        writeStartXsdAttribute(writer, "SEGMENT", null, iDocSegmentMetaData.isMandatory(), null, eventFactory);
        writeStartXsdSimpleType(writer, eventFactory);
        writeStartXsdRestriction(writer, "xsd:string", eventFactory);
        writeXsdEnumRestriction(writer, new String[]{"1"}, eventFactory);
        writeEndXsdRestriction(writer, eventFactory);
        writeEndXsdSimpleType(writer, eventFactory);
        writeEndXsdAttribute(writer, eventFactory);
    }

    /**
     * The control record's SEGMENT attribute takes its mandatory flag from the IDoc's root segment
     * metadata.
     */
    private void writeControlRecordSchema(final IDocMetadata idocMetadata, final XMLEventWriter writer, final XMLEventFactory eventFactory, final MetaDataLevel metaDataLevel)
            throws XMLStreamException {
        writeStartXsdElement(writer, idocMetadata.getControlRecordTableName(), eventFactory);
        writeXsdDocumentation(writer, "IDoc Control Record for Interface to External System", eventFactory);
        writeStartXsdComplexType(writer, eventFactory);
        writeStartXsdSequence(writer, eventFactory);

        final int fields = idocMetadata.getControlRecordMetadata().getNumFields();
        for (int i = 0; i < fields; i++) {
            writeIDocRecordSchema(buildIDocRecord(idocMetadata, idocMetadata.getControlRecordMetadata(), i), writer, eventFactory);
        }

        writeEndXsdSequence(writer, eventFactory);

        if (metaDataLevel.isFullMetadata()) {
            writeSegmentAttributeSchema(idocMetadata.getIDocMetaData(), writer, eventFactory);
        }

        writeEndXsdComplexType(writer, eventFactory);
        writeEndXsdElement(writer, eventFactory);
    }

    /**
     * Maximum occurrences above 5000 are written as unbounded: 9999 becomes "unbounded", while 99
     * stays "99" and 5000 itself stays "5000".
     */
    private void writeIDocRecordsSchema(final IDocMetadata iDocMetadata, final IDocSegmentMetaData[] records, final XMLEventWriter writer,
                                        final XMLEventFactory eventFactory, final MetaDataLevel metaDataLevel)
            throws XMLStreamException {
        for (final IDocSegmentMetaData record : records) {
            final String recordName = SapFunctionHelper.encodeSapObjectName(record.getType());
            if (StringUtils.isNotEmpty(recordName)) {
                writeStartXsdElement(writer, recordName, null, String.valueOf(record.getMinOccurrence()),
                        record.getMaxOccurrence() > 5000 ? "unbounded" : String.valueOf(record.getMaxOccurrence()), eventFactory);
                // Segment descriptions have their quotes removed before they become documentation.
                writeXsdDocumentation(writer, escapeQuotes(record.getDescription()), eventFactory);
                writeStartXsdComplexType(writer, eventFactory);
                writeStartXsdSequence(writer, eventFactory);

                final int fields = record.getRecordMetaData().getNumFields();
                for (int i = 0; i < fields; i++) {
                    writeIDocRecordSchema(buildIDocRecord(iDocMetadata, record, i), writer, eventFactory);
                }

                // Child segment elements join the same sequence after the fields, so instance
                // documents must list a segment's fields before its children.
                if (record.getNumChildren() > 0) {
                    writeIDocRecordsSchema(iDocMetadata, record.getChildren(), writer, eventFactory, metaDataLevel);
                }

                writeEndXsdSequence(writer, eventFactory);

                // SEGMENT follows the closed sequence, for the same XSD ordering rule as BEGIN.
                if (metaDataLevel.isFullMetadata()) {
                    writeSegmentAttributeSchema(record, writer, eventFactory);
                }
                writeEndXsdComplexType(writer, eventFactory);
                writeEndXsdElement(writer, eventFactory);
            } else {
                logger.warn("Record has empty name. (Type: {}, Name: {}, Description: {})",
                        record.getType(), record.getName(), record.getDescription());
            }
        }
    }

    /**
     * A field with a fixed value is declared with that value and no minimum; any other field gets
     * "0" in the slot where segments pass their minimum occurrence.
     */
    private void writeIDocRecordSchema(final IDocRecord record, final XMLEventWriter writer, final XMLEventFactory eventFactory)
            throws XMLStreamException {
        final String recordName = getRecordName(record);

        if (StringUtils.isNotEmpty(recordName)) {
            if (record.hasFixedValue()) {
                writeStartXsdElement(writer, recordName, null, null, null, record.getFixedValue(), eventFactory);
                writeXsdDocumentation(writer, record.getDescription(), eventFactory);
                writeFieldAttributeTypeSchema(writer, record, eventFactory);
                writeEndXsdElement(writer, eventFactory);
            } else {
                writeStartXsdElement(writer, recordName, null, "0", null, eventFactory);
                writeXsdDocumentation(writer, record.getDescription(), eventFactory);
                writeFieldAttributeTypeSchema(writer, record, eventFactory);
                writeEndXsdElement(writer, eventFactory);
            }
        } else {
            logger.warn("Record has empty name and type. Ignoring it. (Type: {}, Name: {}, Description: {})",
                    record.getType(), record.getName(), record.getDescription());
        }
    }

    /**
     * Restricts the field to a string whose maximum length is the metadata length; the length was
     * built from an int, so parsing it back gives the same number, and "35" yields a maximum
     * length of 35.
     */
    private void writeFieldAttributeTypeSchema(final XMLEventWriter writer, final IDocRecord record, final XMLEventFactory eventFactory)
            throws XMLStreamException {
        writeStartXsdSimpleType(writer, eventFactory);
        writeStartXsdRestriction(writer, "xsd:string", eventFactory);
        writeXsdMaxLengthRestriction(writer, Integer.parseInt(record.getLength()), eventFactory);
        writeEndXsdRestriction(writer, eventFactory);
        writeEndXsdSimpleType(writer, eventFactory);
    }

    /**
     * Removes every double quote rather than escaping it, so Order "new" becomes Order new; the
     * text must be non-null.
     */
    private String escapeQuotes(final String text) {
        return text.replace("\"", "");
    }
}
