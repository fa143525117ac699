/*
 * Base for parsers that turn JCo functions into XML and write XML or another function back onto a
 * function's output parameters. Outbound, sapObjectToXml and jcoFunctionToXmlMetadata both go
 * through transformJcoFunction, which streams StAX events into a byte buffer and leaves the markup
 * of each section to abstract write hooks implemented by subclasses. Inbound,
 * objectToJcoFunctionResponse unwraps the payload and either copies parameter lists from another
 * function or passes an XML stream to the abstract xmlToJcoFunctionOutput. Subclasses also share
 * helpers for reading exception records, building AbapException instances, mapping blank table
 * field names and checking BAPI RETURN codes; the only state is the client used to look up
 * functions.
 */
package com.garletia.mule.transport.sap.jco3.xml;

import com.garletia.mule.transport.sap.SapObject;
import com.garletia.mule.transport.sap.SapType;
import com.garletia.mule.transport.sap.jco3.SapException;
import com.garletia.mule.transport.sap.jco3.SapJcoClient;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.mule.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSapFunctionXmlParser extends AbstractSapXmlParser implements SapFunctionXmlParser {

    private static final Logger logger = LoggerFactory.getLogger(AbstractSapFunctionXmlParser.class);
    /**
     * Written in place of a blank table field name and turned back into an empty name on read; see
     * encodeTableFieldName and decodeTableFieldName.
     */
    public static final String SINGLE_TABLE_VALUE = "_ANONYMOUS_"; 

    /**
     * Source of function objects for both jcoFunctionToXmlMetadata and createFunction.
     */
    protected final SapJcoClient sapClient;

    public AbstractSapFunctionXmlParser(SapJcoClient sapClient) { 
        this.sapClient = sapClient;
    }

    @Override
    public SapObject xmlToSapObject(Collection<InputStream> streams, SapType type, String objectName, String encoding) {
        // Function parsers accept only single payloads, so every collection call is rejected
        // whatever the type.
        throw new IllegalStateException("Invalid type " + type + ". Collections are only supported for IDocs");
    }

    @Override
    public String sapObjectToXml(Object sapObject, String encoding) throws SapXmlParserException {
        String result = null;
        logger.debug("About to transform {} -> {} to XML String", sapObject, sapObject != null ? sapObject.getClass().getName() : "null");
        // Unwrapping first lets a SapObject holding a JCoFunction be handled the same way as the
        // bare function.
        if (sapObject instanceof SapObject) {
            sapObject = ((SapObject) sapObject).getValue();
        }
        if (sapObject instanceof JCoFunction) {
            JCoFunction function = (JCoFunction) sapObject;
            try {
                // Execution level with both scopes writes the import, export, tables and changing
                // sections but no error section, because that section needs FULL_METADATA.
                result = transformJcoFunction(function, encoding, MetaDataLevel.EXECUTION, MetaDataScope.BOTH);
            } catch (XMLStreamException | UnsupportedEncodingException ex) {
                logger.error("Failed transforming payload of type JCO function to XML string", ex);
                throw SapException.xmlParsingException(ex);
            }
        } else if (sapObject != null) {
            // Unsupported types are only logged, and the method returns null, as it also does for
            // a null payload.
            logger.error("Unssuported payload class: {}", sapObject.getClass().getName());             
        }
        return result;
    }


    @Override
    public String jcoFunctionToXmlMetadata(String functionName, String encoding, MetaDataLevel metadata, MetaDataScope scope) throws SapXmlParserException {
        if (StringUtils.isEmpty(functionName)) {
            logger.error("Function name cannot be empty");
            // Thrown outside the try block, so it reaches the caller unwrapped rather than as
            // SapXmlParserException.
            throw new IllegalArgumentException("Function name cannot be empty");
        }
        try {
            // The name is uppercased before lookup, so "my_func" resolves the same as "MY_FUNC".
            JCoFunction function = sapClient.getFunction(functionName.toUpperCase());
            return transformJcoFunction(function, encoding, metadata, scope);
        } catch (SapException | XMLStreamException | UnsupportedEncodingException e) {
            throw new SapXmlParserException("Could not convert JCo function to XML Metadata", e);
        }

    }


    @Override
    public void objectToJcoFunctionResponse(JCoFunction function, Object sapObject, String encoding) throws SapXmlParserException {
        logger.debug("About to transform {} -> {} to XML String", sapObject, sapObject != null ? sapObject.getClass().getName() : "null");
        if (sapObject instanceof SapObject) {
            sapObject = ((SapObject) sapObject).getValue();
        }
        // Any failure from these branches, such as an unknown charset in getBytes or a parse error
        // from the subclass, is wrapped into SapXmlParserException.
        try {
            if (sapObject instanceof JCoFunction) {
                jcoFunctionToJcoFunctionOutput(function, (JCoFunction) sapObject);
            } else if (sapObject instanceof InputStream) {
                xmlToJcoFunctionOutput(function, (InputStream) sapObject, encoding);
            } else if (sapObject instanceof byte[]) {
                xmlToJcoFunctionOutput(function, new ByteArrayInputStream((byte[])sapObject), encoding);
            } else if (sapObject instanceof String) {
                // The string is encoded with the same charset that is then passed to the parser,
                // so the bytes and the declared encoding agree.
                xmlToJcoFunctionOutput(function, new ByteArrayInputStream(((String) sapObject).getBytes(encoding)), encoding);
            } else if (sapObject != null) {
                // Only logged; the function is left unchanged, as it is for a null payload.
                logger.error("Unssuported response class: {}", sapObject.getClass().getName()); 
            }
        } catch (Exception e) {
            throw new SapXmlParserException("Couldn't convert JCo function response", e);
        }
    }
    
    /**
     * Copies only the response-side lists (export, table and changing) from src into the target;
     * the target's import parameters stay as they are.
     */
    protected void jcoFunctionToJcoFunctionOutput(JCoFunction function, JCoFunction src) {
        function.getExportParameterList().copyFrom(src.getExportParameterList());
        function.getTableParameterList().copyFrom(src.getTableParameterList());
        function.getChangingParameterList().copyFrom(src.getChangingParameterList());
    }
    
    /**
     * Subclasses read XML from the stream and set the values into the function's output-side
     * parameters; any exception goes up to objectToJcoFunctionResponse, which wraps it.
     */
    protected abstract void xmlToJcoFunctionOutput(JCoFunction function, InputStream stream, String encoding) throws Exception;

    /**
     * Builds one XML document in this order: declaration, newline, root start, scope-dependent
     * sections, tables, changing, newline, root end. INPUT writes only imports. OUTPUT writes
     * exports, plus errors when the level is FULL_METADATA. BOTH writes imports and exports plus
     * the same errors. Tables and changing sections follow for every scope whenever their lists
     * are non-null.
     */
    protected String transformJcoFunction(JCoFunction function, String encoding, MetaDataLevel metadata, MetaDataScope scope) throws XMLStreamException, UnsupportedEncodingException {
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLEventFactory eventFactory = XMLEventFactory.newInstance();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        String result = null;
        XMLEventWriter writer = null;
        try {
            // The buffer is later decoded with this same charset, which keeps the returned text
            // consistent with the bytes written.
            writer = factory.createXMLEventWriter(output, encoding);
            writeStartDocument(writer, eventFactory, encoding);
            writeCharacters(writer, "\n", eventFactory);
            writeRootElementStart(writer, function, eventFactory, metadata);
            if (scope.isInput()) {
                if (function.getImportParameterList() != null) {
                    writeImportElement(writer, function, eventFactory, metadata);
                }
            } else if (scope.isOutput()) {
                if (function.getExportParameterList() != null) {
                    writeExportElement(writer, function, eventFactory, metadata);
                }
                if (metadata.isFullMetadata()) {
                    writeErrorElement(writer, function.getExceptionList(), eventFactory, metadata);
                }
            } else if (scope.isBoth()) {
                if (function.getImportParameterList() != null) {
                    writeImportElement(writer, function, eventFactory, metadata);
                }
                if (function.getExportParameterList() != null) {
                    writeExportElement(writer, function, eventFactory, metadata);
                }
                if (metadata.isFullMetadata()) {
                    writeErrorElement(writer, function.getExceptionList(), eventFactory, metadata);
                }
            }
            if (function.getTableParameterList() != null) {
                writeTablesElement(writer, function, eventFactory, metadata);
            }
            if (function.getChangingParameterList() != null) {
                writeChangingElement(writer, function, eventFactory, metadata);
            }
            writeCharacters(writer, "\n", eventFactory);
            writeRootElementEnd(writer, function, eventFactory, metadata);
            writeEndDocument(writer, eventFactory);
            // Flush before reading the buffer, otherwise events still held by the writer would be
            // missing from the result.
            writer.flush();
            result = output.toString(encoding);

        } finally {
             // Close failures are only logged, so they never replace the result or an exception
             // thrown from the try block.
             if (writer != null) {
                try {
                    writer.close();
                } catch (XMLStreamException ex) {
                    logger.error("Cannot close XML stream", ex);
                }
            }
            try {
                output.close();
            } catch (IOException ex) {
                logger.error("Cannot close output stream", ex);
            }
        }
        return result;
    }

    /**
     * Section hooks that transformJcoFunction calls in a fixed order through one shared writer and
     * event factory; the root start and end calls enclose every other section.
     */
    protected abstract void writeRootElementStart(XMLEventWriter writer, JCoFunction function, XMLEventFactory eventFactory, MetaDataLevel metadata) throws XMLStreamException;

    protected abstract void writeRootElementEnd(XMLEventWriter writer, JCoFunction function, XMLEventFactory eventFactory, MetaDataLevel metadata) throws XMLStreamException;

    protected abstract void writeImportElement(XMLEventWriter writer, JCoFunction function, XMLEventFactory eventFactory, MetaDataLevel metadata) throws XMLStreamException;

    protected abstract void writeExportElement(XMLEventWriter writer, JCoFunction function, XMLEventFactory eventFactory, MetaDataLevel metadata) throws XMLStreamException;

    protected abstract void writeTablesElement(XMLEventWriter writer, JCoFunction function, XMLEventFactory eventFactory, MetaDataLevel metadata) throws XMLStreamException;

    protected abstract void writeChangingElement(XMLEventWriter writer, JCoFunction function, XMLEventFactory eventFactory, MetaDataLevel metadata) throws XMLStreamException;

    protected abstract void writeErrorElement(XMLEventWriter writer, AbapException[] exceptions, XMLEventFactory eventFactory, MetaDataLevel metadata) throws XMLStreamException;

    /**
     * Unlike jcoFunctionToXmlMetadata, this passes the name to the client as given, without
     * uppercasing it.
     */
    protected JCoFunction createFunction(String functionName) throws SapException {
        logger.debug("About to create JcoFunction object for function: {}", functionName);
        JCoFunction function = sapClient.getFunction(functionName);
        logger.debug("Function details for: {} -> {}", functionName, function != null ? function.toXML() : "Null function");
        return function;
    }

    /**
     * TYPE '' or 'S' counts as success. An export RETURN structure, if present, decides the result
     * on its own. Otherwise every row of a RETURN table must have '' or 'S', so an empty table
     * counts as success. When neither exists, or any exception occurs while reading, the result is
     * false.
     */
    public static boolean isBapiReturnCodeOkay(JCoFunction function) {
        try {
            JCoParameterList parameterList = function.getExportParameterList();
            if (parameterList != null && parameterList.getMetaData().hasField("RETURN") && parameterList.getValue("RETURN") != null) {
                JCoStructure bapiReturn = parameterList.getStructure("RETURN");
                String type = bapiReturn.getString("TYPE");
                return "".equals(type) || "S".equals(type);

            } else {
                parameterList = function.getTableParameterList();
                if (parameterList != null && parameterList.getValue("RETURN") != null) {
                    JCoTable bapiReturn = parameterList.getTable("RETURN");
                    int count = bapiReturn.getNumRows();

                    // Example: rows with TYPE 'S', '', 'W' return false at the third row, while
                    // rows 'S' and '' return true.
                    for (int i = 0; i < count; i++) {
                        bapiReturn.setRow(i);
                        String type = bapiReturn.getString("TYPE");
                        if (!"".equals(type) && !"S".equals(type)) {
                            return false;
                        }
                    }

                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception ex) {
            logger.warn("Could not retrieve BAPI.", ex);
            return false;
        }
    }

    protected String getAttributeValue(String name, XMLStreamReader reader) {

        // A null namespace matches the attribute by local name only; the result is null when the
        // attribute is absent.
        String value = reader.getAttributeValue(null, name);
        logger.debug("Value for attribute '{}' -> [{}]", name, value);
        return value;
    }

    protected AbapException createAbapException(String errorKey, String messageClass, String messageType, String messageNumber, List<String> messageParameters, String message) {
        logger.debug("Building AbapException for errorKey={}, messageClass={}, messageType={}, messageParameters={}, message={}"
                , new Object[]{errorKey, messageClass, messageType, messageParameters, message});
        // The message-class form needs all four strings non-blank and a non-null parameter list,
        // and it uses only the first character of messageType, so "Error" becomes 'E'. Otherwise
        // the free-text message is used if there is one, and if not, just the key.
        if (StringUtils.isNotBlank(errorKey) && StringUtils.isNotBlank(messageClass) && StringUtils.isNotBlank(messageType) && StringUtils.isNotBlank(messageNumber) && messageParameters != null) {
            return new AbapException(errorKey, messageClass, messageType.charAt(0), messageNumber, messageParameters.toArray(new String[messageParameters.size()]));
        } else {
            if (message != null) {
                return new AbapException(errorKey, message);
            } else {
                return new AbapException(errorKey);
            }
        }
    }

    /**
     * Collects the trimmed text of each param child into messageParameters until the closing
     * exception tag, which leaves the caller positioned after this record; any other element is
     * only logged.
     */
    private void parseErrorRecord(String errorRecordName, List<String> messageParameters, XMLStreamReader reader) throws XMLStreamException {
        while (reader.hasNext()) {
            int eventType = reader.next();
            if (eventType == XMLStreamReader.START_ELEMENT) {
                String localName = reader.getLocalName();
                if (localName.equals("param")) {
                    // getElementText moves the reader on to this param's end tag.
                    String param = reader.getElementText().trim();
                    messageParameters.add(param);
                } else {
                    logger.warn("Unexpected start element '{}' while parsing record: {}", localName, errorRecordName);
                }
            } else if (eventType == XMLStreamReader.END_ELEMENT) {
                String localName = reader.getLocalName();
                switch (localName) {
                    case "exception":
                        return;
                    case "param":
                        logger.debug("Closing {} found", "param");
                        break;
                    default:
                        logger.warn("Unexpected end element '{}' while parsing record: {}", localName, errorRecordName);
                        break;
                }
            }
        }
    }

    /**
     * Reads exception children and adds one AbapException per record in document order. It returns
     * when the exceptions tag closes or when the input ends.
     */
    protected void parseErrorsRecord(String errorsRecordName, List<AbapException> errors, XMLStreamReader reader) throws XMLStreamException {
        while (reader.hasNext()) {
            int eventType = reader.next();
            if (eventType == XMLStreamReader.START_ELEMENT) {
                String localName = reader.getLocalName();
                if (localName.equals("exception")) {
                    String errorKey = getAttributeValue("key", reader);
                    String messageClass = getAttributeValue("messageClass", reader);
                    String messageType = getAttributeValue("messageType", reader);
                    String messageNumber = getAttributeValue("messageNumber", reader);
                    // Without a messageNumber attribute, the element's text is the message, and
                    // getElementText consumes the element through its end tag and rejects child
                    // elements. With the attribute, the body is read as param children by
                    // parseErrorRecord; for example, key="K" messageNumber="001" with params A and
                    // B gives the parameters [A, B].
                    String message = messageNumber == null ? reader.getElementText().trim() : null;
                    List<String> messageParameters = new ArrayList<>();
                    if (message == null) {
                        parseErrorRecord(localName, messageParameters, reader);
                    }
                    // If messageNumber is present but another message-class attribute is blank,
                    // the message is null, so createAbapException falls back to a key-only
                    // exception.
                    errors.add(createAbapException(errorKey, messageClass, messageType, messageNumber, messageParameters, message));
                } else {
                    logger.warn("Unexpected start element '{}' while parsing record: {}", localName, errorsRecordName);
                }
            } else if (eventType == XMLStreamReader.END_ELEMENT) {
                String localName = reader.getLocalName();
                switch (localName) {
                    case "exceptions":
                        return;
                    case "exception":
                        logger.debug("Closing {} found", "exception");
                        break;
                    default:
                        logger.warn("Unexpected end element '{}' while parsing record: {}", localName, errorsRecordName);
                        break;
                }
            }
        }
    }
    
    /**
     * A table field with a blank name, such as the single unnamed column of a table, is written as
     * the placeholder; every other field keeps its own name.
     */
    protected String encodeTableFieldName(JCoField field, boolean isTableField) {
        return isTableField && StringUtils.isBlank(field.getName()) ? SINGLE_TABLE_VALUE : field.getName(); 
    }
    
    /**
     * Reverses encodeTableFieldName: the placeholder becomes an empty name only for table fields,
     * so a non-table field literally named with it keeps that name.
     */
    protected String decodeTableFieldName(String fieldName, boolean isTableField) {
        return isTableField && SINGLE_TABLE_VALUE.equals(fieldName) ? "" : fieldName; 
    }

}
