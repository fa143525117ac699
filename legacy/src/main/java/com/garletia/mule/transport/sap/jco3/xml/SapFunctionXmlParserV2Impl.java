/*
 * Converts SAP JCo functions to and from a version-2 XML form, and produces XSD schemas that
 * describe a function's parameters. On input, a StAX reader walks the document: the first element
 * names the function, and the import, export, changing and tables sections go to parseMainRecord.
 * That method recurses through structures, tables, rows and fields and writes each value into the
 * JCo records in place. On output, the protected write*Element and writeRootElement* overrides
 * emit the same shape, and the MetaDataLevel decides whether type attributes, row ids or actual
 * values appear. Schema generation looks up a function through the inherited sapClient and follows
 * the same structure, table and field recursion. Where an element has no type attribute, the
 * record's metadata is probed to classify it.
 */
package com.garletia.mule.transport.sap.jco3.xml;

import com.google.common.collect.Lists;
import com.garletia.mule.transport.sap.SapObject;
import com.garletia.mule.transport.sap.SapType;
import com.garletia.mule.transport.sap.jco3.SapException;
import com.garletia.mule.transport.sap.jco3.SapJcoClient;
import com.garletia.mule.transport.sap.util.SapFunctionHelper;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterField;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.mule.util.Base64;
import org.mule.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Version-2 parser: a document whose elements include <jco> is rejected with an exception instead
 * of being parsed, and all parsing and writing runs on the JCo record objects handed in or created
 * here.
 */
public class SapFunctionXmlParserV2Impl extends AbstractSapFunctionXmlParser
{
    private static final Logger logger = LoggerFactory.getLogger(SapFunctionXmlParserV2Impl.class);
    
    /**
     * Hands the client to the parent class; getXmlSchema later uses it as sapClient to fetch
     * function metadata by name.
     */
    public SapFunctionXmlParserV2Impl(SapJcoClient sapClient)
    {
        super(sapClient);
    }

    /** {@inheritDoc} */
    @Override
    public SapObject xmlToSapObject(InputStream stream, SapType type, String objectName, String encoding)
            throws SapXmlParserException
    {
        // A null type returns null without touching the stream, so in that case the stream is
        // neither read nor closed.
        if (type == null)
        {
            return null;
        }
        // Any type whose isFunction is false fails fast with IllegalArgumentException, not with
        // the declared SapXmlParserException.
        if (!type.isFunction())
        {
            throw new IllegalArgumentException("Invalid type " + type);
        }
        // The result is always tagged SapType.FUNCTION, and the stream has been closed by the time
        // xmlToJcoFunction returns or throws.
        return new SapObject(xmlToJcoFunction(objectName, stream, encoding), SapType.FUNCTION);
    }

    //------------------------------------------------------------------------------
    // XML to JCO FUNCTION methods
    //------------------------------------------------------------------------------
    
    private JCoFunction xmlToJcoFunction(String jcoFunctionName, InputStream src, String encoding)
            throws SapXmlParserException
    {
        // The factory refuses DTDs and external entities, so a DOCTYPE or an external entity
        // reference in the payload is not processed.
        XMLInputFactory xsf = XMLInputFactory.newInstance();
        xsf.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xsf.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        
        // Starts as the endpoint-supplied name and may be replaced by the root element name; its
        // final value drives the missing-name check after parsing.
        String functionName = jcoFunctionName;
        
        XMLStreamReader reader = null;
        JCoFunction function = null;

        try
        {
            // With a configured name the function is created before any XML is read, so the
            // configured name wins and a different root element only logs a warning.
            if (!StringUtils.isEmpty(functionName))
            {
                function = createFunction(SapFunctionHelper.decodeSapObjectName(functionName));
            }
            
            // The reader is opened only after createFunction succeeds; if that call fails, the
            // finally block still closes the input stream.
            reader = xsf.createXMLStreamReader(src, encoding);

            // Holds the first start element seen; every later start element is treated as a
            // section of that function or as something inside one.
            String xmlRootElement = null;
            
            // Only START_ELEMENT events drive dispatch here. The section parsers advance this same
            // reader, so after each call this loop resumes past whatever they consumed.
            while (reader.hasNext())
            {
                int eventType = reader.next();

                // Ignore the start of the document
                if (eventType == XMLStreamConstants.START_DOCUMENT)
                {
                    continue;
                }

                // Handle <import>, <export>, <changing>, <tables>
                else if (eventType == XMLStreamConstants.START_ELEMENT)
                {
                    String localName = reader.getLocalName();
                    
                    // This is a version 2 xml definition. Version 1 was deprecated.
                    if (localName.equals("jco"))
                    {
                        throw new SapXmlParserException("Unexpected start element '<jco>'. SAP function XML parser Version 1 has been deprecated. Use Version 2 to build your XML definitions. Check SAP documentation for further details.");
                    }
                    
                    // If this is the first root element
                    else if (xmlRootElement == null)
                    {
                        xmlRootElement = localName;
                        
                        // If function name was not provided, create JCO function based on function name indicated in the XML
                        if (StringUtils.isEmpty(functionName))
                        {
                            functionName = SapFunctionHelper.decodeSapObjectName(xmlRootElement);
                            function = createFunction(functionName);
                            // setGlobalObjectName is called only on this path, not when the name
                            // came from the endpoint configuration.
                            SapFunctionHelper.setGlobalObjectName(functionName);
                        }
                        
                        // If function name was provided, match it with the XML root element name
                        else if (!functionName.equalsIgnoreCase(xmlRootElement))
                        {
                            logger.warn("Expecting to parse function {} but received function {}", functionName, xmlRootElement);
                        }
                    }
                    // If function was not properly initialized -> Skip
                    else if (function == null)
                    {
                        continue;
                    }
                    
                    // Parse import parameter list
                    else if (localName.equals("import"))
                    {
                        // Each recognised section fills the matching parameter list of the same
                        // JCo function in place, so repeated sections overwrite or extend earlier
                        // values rather than replacing the function.
                        parseMainRecord(localName, function.getImportParameterList(), reader);
                    }
                    
                    // Parse export parameter list
                    else if (localName.equals("export"))
                    {
                        parseMainRecord(localName, function.getExportParameterList(), reader);
                    }
                    
                    // Parse changing parameter list
                    else if (localName.equals("changing"))
                    {
                        parseMainRecord(localName, function.getChangingParameterList(), reader);
                    }
                    
                    // Parse table parameter list
                    else if (localName.equals("tables"))
                    {
                        parseMainRecord(localName, function.getTableParameterList(), reader);
                    }

                    else if (localName.equals("exceptions"))
                    {
                        // The list passed here is created inline and not kept, so whatever
                        // parseErrorsRecord collects from input XML does not reach the returned
                        // function.
                        parseErrorsRecord(localName, Lists.<AbapException>newArrayList(), reader);
                    }
                    
                    // If it is another element -> Log a warning
                    else
                    {
                        // Unknown sections only log. Their child elements are then met by this
                        // loop and logged one by one as further unexpected elements.
                        logger.warn("Unexpected start element '{}' while parsing function: {}", localName, functionName);
                    }
                }
            }
        }
        catch (RuntimeException ex)
        {
            // All three handlers log the cause and wrap it through xmlParsingException. The
            // RuntimeException handler also catches JCo runtime errors thrown while values are set
            // on the records.
            logger.warn("Failed transforming payload to JCO function", ex);
            throw SapXmlParserException.xmlParsingException(ex);
        }
        catch (XMLStreamException ex)
        {
            logger.warn("Failed transforming payload to JCO function", ex);
            throw SapXmlParserException.xmlParsingException(ex);
        }
        catch (SapException ex)
        {
            logger.warn("Failed transforming payload to JCO function", ex);
            throw SapXmlParserException.xmlParsingException(ex);
        } 
        finally
        {
            // A failure to close the reader is only logged, so it cannot replace an exception
            // already in flight. The input stream is then closed quietly on every path, so callers
            // must not reuse it.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (XMLStreamException e)
                {
                    logger.warn("Error closing XML stream reader", e);
                }
            }
            IOUtils.closeQuietly(src);
        }
        
        // If at this point function name is still unknown -> Throw an exception
        if (functionName == null)
        {
            // Reached when no name was configured and none was taken from a root element, for
            // example for a document without any start element. The stream is already closed here.
            logger.warn("Function name is not present in the XML definition or endpoint configuration.");
            throw new SapXmlParserException("Function name is not present in the XML definition or endpoint configuration.");
        }
        
        return function;
    }

    //------------------------------------------------------------------------------
    // JCO FUNCTION to XML methods
    //------------------------------------------------------------------------------
    
    /** {@inheritDoc} */
    @Override
    protected void writeImportElement(XMLEventWriter writer, JCoFunction function,
            XMLEventFactory eventFactory, MetaDataLevel metaDataLevel)
            throws XMLStreamException
    {
        // The newline character events only lay out the output. The import element is written even
        // when the list is null, because writeParameterList writes nothing for a null list.
        writeCharacters(writer, "\n", eventFactory);
        writeStartElement(writer, "import", eventFactory);
        
        writeParameterList(writer, function.getImportParameterList(), eventFactory, metaDataLevel);
        
        writeCharacters(writer, "\n", eventFactory);
        writeEndElement(writer, "import", eventFactory);
    }

    /**
     * Writes each parameter as a structure, table or scalar field element, in the list's iteration
     * order, and writes nothing for a null list. Each parameter's optional flag is passed down, so
     * nested fields report the flag of their top-level parameter rather than their own.
     */
    private void writeParameterList(XMLEventWriter writer, JCoParameterList parameterList, XMLEventFactory eventFactory,
            MetaDataLevel metaDataLevel) throws XMLStreamException
    {
        if (parameterList != null)
        {
            for (JCoParameterFieldIterator it = parameterList.getParameterFieldIterator(); it.hasNextField(); )
            {
                JCoParameterField parameterField = it.nextParameterField();
                
                boolean optional = parameterField.isOptional();
                
                if (parameterField.isStructure())
                {
                    writeStructure(writer, parameterField.getStructure(), parameterField.getName(), eventFactory, metaDataLevel, optional);
                }
                else if (parameterField.isTable())
                {
                    writeTable(writer, parameterField.getTable(), parameterField.getName(), eventFactory, metaDataLevel, optional);
                }
                else
                {
                    // Top-level scalar parameters are never treated as table fields, so
                    // encodeTableFieldName receives false for them.
                    writeField(writer, parameterField, eventFactory, metaDataLevel, false, optional);
                }
            }
        }
    }

    /**
     * Writes a structure as an element named after its parameter or field and recurses into nested
     * structures and tables. The optional flag comes from the enclosing parameter and is not read
     * per field.
     */
    private void writeStructure(XMLEventWriter writer, JCoStructure structure, String name,XMLEventFactory eventFactory, MetaDataLevel metaDataLevel, boolean optional)
            throws XMLStreamException
    {
        writeCharacters(writer, "\n", eventFactory);
        writeStartElement(writer, name, eventFactory);
        
        // The type attribute is written only at full or DataSense metadata levels; at other
        // levels, such as execution, the element carries no attributes here.
        if (metaDataLevel.isFullMetadata() || metaDataLevel.isDatasenseMetadata())
        {
            writeAttribute(writer, "type", "structure", eventFactory);
        }
        
        // Scalar fields inside a structure are written with isTableField false, even when the
        // structure itself sits inside a table row.
        for (JCoRecordFieldIterator it = structure.getRecordFieldIterator(); it.hasNextField(); )
        {
            JCoRecordField recordField = it.nextRecordField();
            
            if (recordField.isStructure())
            {
                writeStructure(writer, recordField.getStructure(), recordField.getName(), eventFactory, metaDataLevel, optional);
            }
            else if (recordField.isTable())
            {
                writeTable(writer, recordField.getTable(), recordField.getName(), eventFactory, metaDataLevel, optional);
            }
            else
            {
                writeField(writer, recordField, eventFactory, metaDataLevel, false, optional);
            }
        }
        
        writeCharacters(writer, "\n", eventFactory);
        writeEndElement(writer, name, eventFactory);
    }

    /**
     * Writes a table element with one <row> child per row. setRow moves the table's row cursor, so
     * after the call the cursor rests on the last row written.
     */
    private void writeTable(XMLEventWriter writer, JCoTable table, String name, XMLEventFactory eventFactory,MetaDataLevel metaDataLevel, boolean optional)
            throws XMLStreamException
    {
        writeCharacters(writer, "\n", eventFactory);
        writeStartElement(writer, name, eventFactory);
        
        if (metaDataLevel.isFullMetadata() || metaDataLevel.isDatasenseMetadata())
        {
            writeAttribute(writer, "type", "table", eventFactory);
        }
        
        // An empty table is given one blank row at any level other than execution, so metadata
        // output still shows the row layout. This changes the JCo table itself. Example: zero rows
        // at DataSense level writes one row of attribute-only fields, while at execution level it
        // writes no rows.
        int numRows = table.getNumRows();
        
        if (numRows == 0 && !metaDataLevel.isExecution())
        {
            table.appendRow();
            numRows = 1;
        }
        
        for (int i = 0; i < numRows; i++)
        {
            // Positions the cursor so the record-field iterator below reads row i's values.
            table.setRow(i);
            
            writeCharacters(writer, "\n", eventFactory);
            writeStartElement(writer, "row", eventFactory);
            
            // Row ids are zero-based and written only at full metadata or execution level; three
            // rows produce ids 0, 1 and 2. On input, parseTableRecord falls back to the same
            // counting when an id is missing.
            if (metaDataLevel.isFullMetadata() || metaDataLevel.isExecution())
            {
                writeAttribute(writer, "id", String.valueOf(i), eventFactory);
            }

            for (JCoRecordFieldIterator it = table.getRecordFieldIterator(); it.hasNextField(); )
            {
                JCoRecordField recordField = it.nextRecordField();

                if (recordField.isStructure())
                {
                    writeStructure(writer, recordField.getStructure(), recordField.getName(), eventFactory, metaDataLevel, optional);
                }
                else if (recordField.isTable())
                {
                    writeTable(writer, recordField.getTable(), recordField.getName(), eventFactory, metaDataLevel, optional);
                }
                else
                {
                    // Only direct scalar fields of a row pass isTableField true, which selects the
                    // table-specific name encoding.
                    writeField(writer, recordField, eventFactory, metaDataLevel, true, optional);
                }
            }

            writeEndElement(writer, "row", eventFactory);
        }

        writeEndElement(writer, name, eventFactory);

    }

    /**
     * Writes one scalar field. Full and DataSense levels describe it through attributes and leave
     * the element empty; every other level writes the field's string value as text.
     */
    private void writeField(XMLEventWriter writer, JCoField field, XMLEventFactory eventFactory, MetaDataLevel metaDataLevel, boolean isTableField, boolean optional) throws XMLStreamException
    {
        // parseFieldRecord applies decodeTableFieldName with the same isTableField flag, so the
        // two calls have to stay in step for written XML to read back into the same field.
        String fieldName = encodeTableFieldName(field, isTableField);
        
        writeCharacters(writer, "\n", eventFactory);
        writeStartElement(writer, fieldName, eventFactory);
        
        if (metaDataLevel.isFullMetadata() || metaDataLevel.isDatasenseMetadata())
        {
            writeAttribute(writer, "type", "field", eventFactory);
            writeAttribute(writer, "optional", String.valueOf(optional), eventFactory);
            
            // A missing data type or description is written as an empty attribute rather than left
            // out, so every field element at these levels carries the same five attributes.
            writeAttribute(writer, "dataType", StringUtils.isNotEmpty(field.getTypeAsString()) ? field.getTypeAsString() : "", eventFactory);
            writeAttribute(writer, "length", Integer.toString(field.getLength()), eventFactory);
            writeAttribute(writer, "description", StringUtils.isNotEmpty(field.getDescription()) ? field.getDescription() : "", eventFactory);
        }
        else
        {
            // getString gives JCo's string form of the value; a null result writes no text, which
            // leaves an empty element.
            String value = field.getString();
            
            logger.debug("About to write value [{}] of type [{}]", value, field.getTypeAsString());
            
            if (value != null)
            {
                writeCharacters(writer, value, eventFactory);
            }
        }
        
        writeEndElement(writer, fieldName, eventFactory);
    }

    /**
     * Unlike writeParameterList, treats every entry of the list as a table without checking
     * isTable, and passes each parameter's own optional flag.
     */
    private void writeTableParameterList(XMLEventWriter writer, JCoParameterList parameterList, 
                XMLEventFactory eventFactory, MetaDataLevel metaDataLevel) throws XMLStreamException
    {
        if (parameterList == null)
        {
            return;
        }
        
        for (JCoParameterFieldIterator it = parameterList.getParameterFieldIterator(); it.hasNextField();)
        {
            JCoParameterField parameterField = it.nextParameterField();
            JCoTable table = parameterField.getTable();
            
            String name = parameterField.getName();
            
            writeTable(writer, table, name, eventFactory, metaDataLevel, parameterField.isOptional());
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void writeExportElement(XMLEventWriter writer, JCoFunction function,
                XMLEventFactory eventFactory, MetaDataLevel metaDataLevel) throws XMLStreamException
    {
        // Same layout as the import section, fed from the export list; a null list yields an empty
        // export element.
        writeCharacters(writer, "\n", eventFactory);
        writeStartElement(writer, "export", eventFactory);

        writeParameterList(writer, function.getExportParameterList(), eventFactory, metaDataLevel);

        writeCharacters(writer, "\n", eventFactory);
        writeEndElement(writer, "export", eventFactory);
    }


    /** {@inheritDoc} */
    @Override
    protected void writeTablesElement(XMLEventWriter writer, JCoFunction function,
                XMLEventFactory eventFactory, MetaDataLevel metaDataLevel) throws XMLStreamException
    {
        // Entries of the tables list always go through writeTableParameterList, so each one
        // becomes a table element with rows.
        writeCharacters(writer, "\n", eventFactory);
        writeStartElement(writer, "tables", eventFactory);

        writeTableParameterList(writer, function.getTableParameterList(), eventFactory, metaDataLevel);

        writeCharacters(writer, "\n", eventFactory);
        writeEndElement(writer, "tables", eventFactory);
    }


    /** {@inheritDoc} */
    @Override
    protected void writeChangingElement(XMLEventWriter writer, JCoFunction function, XMLEventFactory eventFactory, MetaDataLevel metaDataLevel)
            throws XMLStreamException 
    {
        // Unlike the import, export and tables sections, no newline is written before the closing
        // changing tag.
        writeCharacters(writer, "\n", eventFactory);
        writeStartElement(writer, "changing", eventFactory);

        writeParameterList(writer, function.getChangingParameterList(), eventFactory, metaDataLevel);

        writeEndElement(writer, "changing", eventFactory);
    }

    /**
     * Writes an exceptions block with one exception element per AbapException, carrying its
     * details as attributes and its message as text. A null or empty array writes nothing at all,
     * not even an empty block.
     */
    @Override
    protected void writeErrorElement(XMLEventWriter writer, AbapException[] exceptions, XMLEventFactory eventFactory, MetaDataLevel metaDataLevel) throws XMLStreamException {
        if (exceptions == null)
        {
            logger.debug("There are no exceptions");
        }
        else if (exceptions.length > 0)
        {
            writeCharacters(writer, "\n", eventFactory);
            writeStartElement(writer, "exceptions", eventFactory);
            
            for (AbapException abapException : exceptions)
            {
                writeCharacters(writer, "\n", eventFactory);
                writeStartElement(writer, "exception", eventFactory);
                
                writeAttribute(writer, "key", abapException.getKey(), eventFactory);
                writeAttribute(writer, "messageClass", abapException.getMessageClass(), eventFactory);
                writeAttribute(writer, "messageNumber", abapException.getMessageNumber(), eventFactory);
                writeAttribute(writer, "messageType", abapException.getMessageText(), eventFactory);
                
                // The exception message becomes the element text, placed after the attributes and
                // before the closing tag.
                writeCharacters(writer, abapException.getMessage(), eventFactory);
                
                writeEndElement(writer, "exception", eventFactory);
            }
            
            writeCharacters(writer, "\n", eventFactory);
            writeEndElement(writer, "exceptions", eventFactory);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void xmlToJcoFunctionOutput(JCoFunction function, InputStream stream, String encoding)
            throws SapException, AbapException, XMLStreamException
    {
        // Reads a response document into an existing function's export, changing and tables lists.
        // Import content is not parsed, and the first listed exception is thrown only after the
        // whole document has been read.
        XMLStreamReader reader = null;
        
        // Configured the same way as in xmlToJcoFunction, with DTDs and external entities
        // disabled.
        XMLInputFactory xsf = XMLInputFactory.newInstance();
        xsf.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xsf.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        
        // Collects the exceptions found in an exceptions section; only the first one is thrown,
        // and only after all other sections have been applied to the function.
        List<AbapException> errors = new ArrayList<AbapException>();
        
        try
        {
            reader = xsf.createXMLStreamReader(stream, encoding);

            while (reader.hasNext())
            {
                int eventType = reader.next();

                // Ignore the start of the document
                if (eventType == XMLStreamConstants.START_DOCUMENT)
                {
                    continue;
                }

                // Handle <import>, <export>, <changing>, <tables> and <exceptions>
                else if (eventType == XMLStreamConstants.START_ELEMENT)
                {
                    String localName = reader.getLocalName();
                    // The name of every start element is decoded and compared with the function
                    // name, not only the root's, so any element whose decoded name equals the
                    // function name is skipped.
                    String functionName = SapFunctionHelper.decodeSapObjectName(localName);
                    
                    // If this is the first root element -> Skip (i.e. function name)
                    if (functionName.equals(function.getName()))
                    {
                        continue;
                    }
                    
                    // Skip import parameter list
                    if (localName.equals("import"))
                    {
                        // Only the import start tag is skipped here; its child elements then reach
                        // this loop and are logged as unexpected.
                        continue;
                    }
                    
                    // Parse export parameter list
                    else if (localName.equals("export"))
                    {
                        parseMainRecord(localName, function.getExportParameterList(), reader);
                    }
                    
                    // Parse changing parameter list
                    else if (localName.equals("changing"))
                    {
                        parseMainRecord(localName, function.getChangingParameterList(), reader);
                    }
                    
                    // Parse table parameter list
                    else if (localName.equals("tables"))
                    {
                        parseMainRecord(localName, function.getTableParameterList(), reader);
                    }

                    // Parse table error parameter list
                    else if (localName.equals("exceptions"))
                    {
                        parseErrorsRecord(localName, errors, reader);
                    }
                    
                    // If it is another element -> Log a warning
                    else
                    {
                        logger.warn("Unexpected start element '" + localName + "' while parsing output of jco function: "+ function.getName());
                    }
                }
            }

            // Make sure that only one Abap Exception goes through
            if (!errors.isEmpty())
            {
                // Thrown inside the try so that the AbapException handler logs the total count
                // before rethrowing. Example: two exception entries raise only the first, and the
                // export, changing and tables values read before and after them are already set on
                // the function.
                throw errors.get(0);
            }
        }
        
        catch (JCoRuntimeException e)
        {
            // JCo runtime errors raised while setting values are wrapped as SapException. An
            // XMLStreamException, or any other runtime exception, propagates unwrapped.
            logger.warn("Failed parsing function output XML to JCO function", e);
            throw SapException.xmlParsingException(e);
        }
        catch (AbapException e)
        {
            logger.debug("Output is raising {} exception/s -> {}", errors.size(), errors);
            throw e;
        }
        finally
        {
            // Same cleanup as xmlToJcoFunction: a reader close failure is only logged, and the
            // stream is always closed quietly.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (XMLStreamException e)
                {
                    logger.warn("Error closing XML stream reader", e);
                }
            }
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Reads the children of one section into record until the end tag of import, export, tables or
     * changing. Each child is classified by getType and handed to the table, structure or field
     * parser, and each of these consumes up to the child's own end tag. If the document ends
     * first, the method returns without error.
     */
    private void parseMainRecord(String mainRecordName, JCoRecord record, XMLStreamReader reader) throws XMLStreamException
    {
        while (reader.hasNext())
        {
            int eventType = reader.next();
            
            if (eventType == XMLStreamConstants.START_ELEMENT)
            {
                String localName = reader.getLocalName();
                // getType must run while the reader is still on the start element, because it
                // reads the type attribute and parseFieldRecord's getElementText moves the reader
                // past it.
                String type = getType(localName, record, reader);
                
                if ("table".equals(type))
                {
                    // The JCo getter is called on the word of the type attribute alone, so an
                    // explicit type has to agree with the record's metadata for the lookup to
                    // succeed.
                    parseTableRecord(localName, record.getTable(localName), reader);
                }
                else if ("structure".equals(type))
                {
                    parseStructureRecord(localName, record.getStructure(localName), reader);
                }
                else if (type == null || "field".equals(type) || type.trim().equals(""))
                {
                    parseFieldRecord(localName, record, reader, false);
                }
                else
                {
                    // Any other type word only logs; the element's children are then read by this
                    // loop as if they were members of the section itself.
                    logger.warn("Unexpected start element '" + localName + "' while parsing record: "+ mainRecordName);
                }
            }
            else if (eventType == XMLStreamConstants.END_ELEMENT)
            {
                String localName = reader.getLocalName();
                
                // Any of the four section end tags ends the section, whichever one opened it.
                // Other end tags, such as that of a skipped element, only log.
                if (localName.equals("import") || 
                    localName.equals("export") ||
                    localName.equals("tables") ||
                    localName.equals("changing"))
                {
                    return;
                }
                else
                {
                    logger.warn("Unexpected end element '" + localName + "' while parsing record: "+ mainRecordName);
                }
            }
        }
    }

    /**
     * Replaces the content of a table: all existing rows are deleted, then one row is appended per
     * row element. Returns at the end tag whose name equals tableName.
     */
    private void parseTableRecord(String tableName, JCoTable tableRecord, XMLStreamReader reader) throws XMLStreamException
    {
        // Deleting first means the parsed rows replace any rows already in the table instead of
        // being added after them.
        tableRecord.deleteAllRows();
        int rowCount = 0;
        
        while (reader.hasNext())
        {
            int eventType = reader.next();
            
            if (eventType == XMLStreamConstants.START_ELEMENT)
            {
                String localName = reader.getLocalName();
                
                if (localName.equals("row"))
                {
                    // JCo's appendRow also moves the row cursor to the new row, so the setValue
                    // calls made by the row parser land in that row.
                    tableRecord.appendRow();
                    
                    // The id is used only in log messages; rows are always filled in document
                    // order. A missing or blank id becomes the zero-based count, so a third row
                    // without an id is labelled 2.
                    String rowId = getAttributeValue("id", reader);
                    
                    if (StringUtils.isBlank(rowId))
                    {
                        rowId = String.valueOf(rowCount);
                    }
                    
                    parseTableRowRecord(rowId, tableRecord, reader);
                    ++rowCount;
                }
                else
                {
                    logger.warn("Unexpected start element '" + localName + "' while parsing table: "+ tableName);
                }
            }
            else if (eventType == XMLStreamConstants.END_ELEMENT)
            {
                String localName = reader.getLocalName();
                
                if (localName.equals(tableName))
                {
                    // Only the table's own end tag returns; any other end tag is logged and
                    // scanning goes on.
                    return;
                }
                else
                {
                    logger.warn("Unexpected end element '" + localName + "' while parsing table: "+ tableName);
                }
            }
        }
    }

    /**
     * Fills the table's current row from the children of one row element and returns at the row
     * end tag. Scalar children are parsed as table fields; nested structures and tables recurse.
     */
    private void parseTableRowRecord(String rowId, JCoRecord tableRecord,
            XMLStreamReader reader) throws XMLStreamException
    {
        while (reader.hasNext())
        {
            int eventType = reader.next();
            
            if (eventType == XMLStreamConstants.START_ELEMENT)
            {
                String localName = reader.getLocalName();
                String type = getType(localName, tableRecord, reader);
                
                if (type == null || "field".equals(type) || type.trim().equals(""))
                {
                    parseFieldRecord(localName, tableRecord, reader, true);
                }
                
                else if ("structure".equals(type))
                {
                    // Nested structures and tables are taken from the table's current row, which
                    // is the row appended just before this method was called.
                    parseStructureRecord(localName, tableRecord.getStructure(localName), reader);
                }
                else if ("table".equals(type))
                {
                    parseTableRecord(localName, tableRecord.getTable(localName), reader);
                }
                else
                {
                    logger.warn("Unexpected start element '{}' while parsing table row id: {}", localName, rowId);
                }
            }
            else if (eventType == XMLStreamConstants.END_ELEMENT)
            {
                String localName = reader.getLocalName();

                if (localName.equals("row"))
                {
                    return;
                }
                else 
                {
                    logger.warn("Unexpected end element '{}' while parsing table row id: {}", localName, rowId);
                }
            }
        }
        
    }

    /**
     * Sets one scalar value from the element's text. Must be called with the reader on the start
     * element, and leaves the reader on the matching end element.
     */
    private void parseFieldRecord(String fieldName, JCoRecord record,
            XMLStreamReader reader, boolean isTableField) throws XMLStreamException
    {
        // The attribute is read first because getElementText moves the reader off the start
        // element, where attributes can still be read.
        String trim = getAttributeValue("trim", reader);
        
        String value = reader.getElementText();
        
        // Whitespace is trimmed unless trim is "false" in any letter case, so a missing attribute
        // also trims. Example: a text of two spaces, AB, two spaces is stored as AB, while
        // trim="FALSE" keeps the spaces.
        if (!"false".equalsIgnoreCase(trim))
        {
            value = value != null ? value.trim() : null;
        }
        
        // The metadata lookup and setValue both use the decoded name, while getType ran earlier on
        // the raw element name.
        String decodedFieldName = decodeTableFieldName(fieldName, isTableField);
        
        // For XSTRING fields the text is Base64-decoded into bytes before setValue, and an empty
        // or missing text is decoded as an empty string instead. Every other type passes the
        // string, and JCo converts it to the field's type.
        record.setValue(decodedFieldName, isFieldType(decodedFieldName, record, "XSTRING") ? Base64.decode(StringUtils.isEmpty(value) ? "" : value) : value);
    }

    /**
     * Compares the metadata's type name for the field, ignoring case; a record without metadata
     * never matches.
     */
    private boolean isFieldType(String fieldName, JCoRecord record, String expectedType)
    {
        JCoMetaData metaData = record.getMetaData();
        
        String type = metaData != null ? metaData.getTypeAsString(fieldName) : null;
        
        return StringUtils.equalsIgnoreCase(type, expectedType);
    }

    /**
     * Probes the record by asking it for a structure of that name. Any exception from the lookup
     * is logged at debug level and counted as false, so the probe never throws.
     */
    private boolean isStructure(String objectName, JCoRecord record)
    {
        try
        {
            JCoStructure structure = record.getStructure(objectName);
            return structure != null;
        }
        catch (Exception e)
        {
            logger.debug("Could not obtain structure from JCo record", e);
            return false;
        }
    }

    /**
     * Same probe as isStructure, using getTable; any exception from the lookup counts as false.
     */
    private boolean isTable(String objectName, JCoRecord record)
    {
        try
        {
            JCoTable table = record.getTable(objectName);
            return table != null;
        }
        catch (Exception e)
        {
            logger.debug("Could not obtain table from JCo record", e);
            return false;
        }
    }

    /**
     * Returns the explicit type attribute when it is present and not blank. Otherwise it asks the
     * record, trying structure before table and defaulting to field. Example: an element with no
     * attribute whose name resolves through getStructure becomes "structure"; a name the record
     * does not know falls through to "field".
     */
    private String getType(String objectName, JCoRecord record, XMLStreamReader reader)
    {
        String type = getAttributeValue("type", reader);
        
        if (type == null || type.trim().equals(""))
        {
            if (isStructure(objectName, record))
            {
                type = "structure";
            }
            else if (isTable(objectName, record))
            {
                type = "table";
            }
            else
            {
                type = "field";
            }
        }
        
        return type;
    }

    /**
     * Fills a structure from its child elements and returns at the end tag named structureName.
     * Scalar children use plain field names, even when the structure sits inside a table row.
     */
    private void parseStructureRecord(String structureName, JCoStructure structureRecord, XMLStreamReader reader)
            throws XMLStreamException
    {
        while (reader.hasNext())
        {
            int eventType = reader.next();
            
            if (eventType == XMLStreamConstants.START_ELEMENT)
            {
                String localName = reader.getLocalName();
                String type = getType(localName, structureRecord, reader);
                
                if (type == null || "field".equals(type) || type.trim().equals(""))
                {
                    parseFieldRecord(localName, structureRecord, reader, false);
                }
                else if ("structure".equals(type))
                {
                    // Recursion follows the nesting of the XML, with one call per nested structure
                    // or table level.
                    parseStructureRecord(localName, structureRecord.getStructure(localName), reader);
                }
                else if ("table".equals(type))
                {
                    parseTableRecord(localName, structureRecord.getTable(localName), reader);
                }
                else
                {
                    logger.warn("Unexpected start element '{}' while parsing: {}", localName, structureName);
                }
            }
            else if (eventType == XMLStreamConstants.END_ELEMENT)
            {
                String localName = reader.getLocalName();
                
                if (localName.equals(structureName))
                {
                    return;
                }
                else
                {
                    logger.warn("Unexpected end element '{}' while parsing: {}", localName, structureName);
                }
            }
        }
    }

    //------------------------------------------------------------------------------
    // XML SCHEMA methods
    //------------------------------------------------------------------------------
    
    /** {@inheritDoc} */
    @Override
    public String getXmlSchema(String sapObjectName, String encoding, MetaDataLevel metaDataLevel, MetaDataScope scope) throws SapXmlParserException
    {
        // A null or empty name is rejected with IllegalArgumentException rather than the declared
        // parser exception.
        if (StringUtils.isEmpty(sapObjectName))
        {
            logger.warn("Function name cannot be empty");
            throw new IllegalArgumentException("Function name cannot be empty");
        }

        try
        {
            // The name is upper-cased before the lookup, so a name configured in lower case still
            // resolves.
            JCoFunction function = sapClient.getFunction(sapObjectName.toUpperCase());
            return jcoFunctionToXsd(function, encoding, metaDataLevel, scope);
        }        
        catch (SapException e)
        {
            // Failures from the lookup, the XML writer and the encoding are all wrapped through
            // SapException.xmlParsingException.
            throw SapException.xmlParsingException(e);
        }
        catch (XMLStreamException e)
        {
            throw SapException.xmlParsingException(e);
        }
        catch (UnsupportedEncodingException e)
        {
            throw SapException.xmlParsingException(e);
        }
    }
    
    /**
     * Builds the schema into an in-memory buffer and returns it decoded with the same encoding
     * used to write it. The root element is named after the encoded function name; its sequence
     * holds the sections chosen by scope, then tables and changing whenever the function has them.
     */
    protected String jcoFunctionToXsd(JCoFunction function, String encoding, MetaDataLevel metaDataLevel, MetaDataScope scope) throws XMLStreamException,
            UnsupportedEncodingException
    {
        XMLOutputFactory xof = XMLOutputFactory.newInstance();
        XMLEventFactory eventFactory = XMLEventFactory.newInstance();

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        XMLEventWriter writer = null;

        try
        {
            // The encoding must be accepted both by the writer factory and by
            // ByteArrayOutputStream.toString, or the call fails with XMLStreamException or
            // UnsupportedEncodingException.
            writer = xof.createXMLEventWriter(output, encoding);

            writeStartDocument(writer, eventFactory, encoding);
            writeCharacters(writer, "\n", eventFactory);

            writeStartElement(writer, "xsd:schema", eventFactory);

            writeAttribute(writer, "xmlns:xsd", "http://www.w3.org/2001/XMLSchema", eventFactory);
            writeAttribute(writer, "version", "1.0", eventFactory);

            writeStartXsdElement(writer, SapFunctionHelper.encodeSapObjectName(function.getName()), eventFactory);
            writeStartXsdComplexType(writer, eventFactory);
            writeStartXsdSequence(writer, eventFactory);

            // Scope selects the sections: input writes import only, output writes export and
            // exceptions, and both writes all three. The branches are checked in that order and at
            // most one of them runs.
            if (scope.isInput())
            {
                if (function.getImportParameterList() != null)
                {
                    writeImportElementSchema(writer, function, eventFactory, metaDataLevel);
                }
            }
            else if (scope.isOutput())
            {
                if (function.getExportParameterList() != null)
                {
                    writeExportElementSchema(writer, function, eventFactory, metaDataLevel);
                }
                
                // Exceptions are declared from the function's exception list, not from any
                // response data.
                writeErrorElementSchema(writer, function.getExceptionList(), eventFactory, metaDataLevel);
            }
            else if (scope.isBoth())
            {
                if (function.getImportParameterList() != null)
                {
                    writeImportElementSchema(writer, function, eventFactory, metaDataLevel);
                }
                
                if (function.getExportParameterList() != null)
                {
                    writeExportElementSchema(writer, function, eventFactory, metaDataLevel);
                }

                writeErrorElementSchema(writer, function.getExceptionList(), eventFactory, metaDataLevel);
            }
            
            // Tables and changing do not depend on scope and appear whenever the function has
            // those lists.
            if (function.getTableParameterList() != null)
            {
                writeTablesElementSchema(writer, function, eventFactory, metaDataLevel);
            }

            if (function.getChangingParameterList() != null)
            {
                writeChangingElementSchema(writer, function, eventFactory, metaDataLevel);
            }

            writeEndXsdSequence(writer, eventFactory);

            // Timestamp and version are declared only at full metadata, which is also the only
            // level at which writeRootElementStart writes them.
            if (metaDataLevel.isFullMetadata())
            {
                writeXsdAttribute(writer, "timestamp", "xsd:string", false, eventFactory);
                writeXsdAttribute(writer, "version", "xsd:string", false, eventFactory);
            }

            writeEndXsdComplexType(writer, eventFactory);
            writeEndXsdElement(writer, eventFactory);

            writeCharacters(writer, "\n", eventFactory);
            writeEndElement(writer, "xsd:schema", eventFactory);

            writeEndDocument(writer, eventFactory);

            // Flushes before toString so that all buffered events have reached the byte buffer.
            writer.flush();
            return output.toString(encoding);
        }
        finally
        {
            // A writer close failure is only logged and does not replace the result or an
            // exception in flight; the byte buffer is then closed quietly.
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (XMLStreamException e)
                {
                    logger.warn("Cannot close XML stream", e);
                }
            }
            IOUtils.closeQuietly(output);
        }
    }
    
    /**
     * Wraps the import parameters in an element named import with a complex type. Each start call
     * is matched by an end call in reverse order, and the other section schema writers follow the
     * same pattern.
     */
    private void writeImportElementSchema(XMLEventWriter writer, JCoFunction function, XMLEventFactory eventFactory, MetaDataLevel metaDataLevel)
                throws XMLStreamException
    {
        writeStartXsdElement(writer, "import", null, "0", "1", eventFactory);
        writeStartXsdComplexType(writer, eventFactory);
        writeStartXsdAll(writer, eventFactory);
        
        writeParameterListSchema(writer, function.getImportParameterList(), eventFactory, metaDataLevel);
        
        writeEndXsdAll(writer, eventFactory);
        writeEndXsdComplexType(writer, eventFactory);
        writeEndXsdElement(writer, eventFactory);
    }

    /**
     * Same layout as the import schema, fed from the export list.
     */
    private void writeExportElementSchema(XMLEventWriter writer, JCoFunction function, XMLEventFactory eventFactory, MetaDataLevel metaDataLevel)
                throws XMLStreamException
    {
        writeStartXsdElement(writer, "export", null, "0", "1", eventFactory);
        writeStartXsdComplexType(writer, eventFactory);
        writeStartXsdAll(writer, eventFactory);
        
        writeParameterListSchema(writer, function.getExportParameterList(), eventFactory, metaDataLevel);
        
        writeEndXsdAll(writer, eventFactory);
        writeEndXsdComplexType(writer, eventFactory);
        writeEndXsdElement(writer, eventFactory);
    }

    /**
     * Uses writeTableParameterListSchema, which treats every entry of the tables list as a table.
     */
    private void writeTablesElementSchema(XMLEventWriter writer, JCoFunction function,
                XMLEventFactory eventFactory, MetaDataLevel metaDataLevel) throws XMLStreamException
    {
        writeStartXsdElement(writer, "tables", null, "0", "1", eventFactory);
        writeStartXsdComplexType(writer, eventFactory);
        writeStartXsdAll(writer, eventFactory);
        
        writeTableParameterListSchema(writer, function.getTableParameterList(), eventFactory, metaDataLevel);
    
        writeEndXsdAll(writer, eventFactory);
        writeEndXsdComplexType(writer, eventFactory);
        writeEndXsdElement(writer, eventFactory);
    }

    /**
     * Same layout as the import schema, fed from the changing list through
     * writeParameterListSchema.
     */
    private void writeChangingElementSchema(XMLEventWriter writer, JCoFunction function,
                XMLEventFactory eventFactory, MetaDataLevel metaDataLevel) throws XMLStreamException
    {
        writeStartXsdElement(writer, "changing", null, "0", "1", eventFactory);
        writeStartXsdComplexType(writer, eventFactory);
        writeStartXsdAll(writer, eventFactory);
        
        writeParameterListSchema(writer, function.getChangingParameterList(), eventFactory, metaDataLevel);
    
        writeEndXsdAll(writer, eventFactory);
        writeEndXsdComplexType(writer, eventFactory);
        writeEndXsdElement(writer, eventFactory);
    }

    /**
     * Declares an exceptions element holding a single exception element declaration with string
     * content, passed "unbounded", however many exceptions the function declares. Its attributes
     * are declared only at full metadata, although writeErrorElement writes them at every level.
     */
    private void writeErrorElementSchema(XMLEventWriter writer, AbapException[] exceptions,XMLEventFactory eventFactory, MetaDataLevel metaDataLevel)
            throws XMLStreamException
    {
        if (exceptions == null)
        {
            logger.debug("There are no exceptions");
        }
        else if (exceptions.length > 0)
        {
            writeCharacters(writer, "\n", eventFactory);
            writeStartXsdElement(writer, "exceptions", null, "0", "1", eventFactory);
            writeStartXsdComplexType(writer, eventFactory);
            writeStartXsdSequence(writer, eventFactory);
            writeCharacters(writer, "\n", eventFactory);
            writeStartXsdElement(writer, "exception", null, "0", "unbounded", eventFactory);
            writeStartXsdComplexType(writer, eventFactory);
            writeStartXsdSimpleContent(writer, eventFactory);
            writeStartXsdExtension(writer, "xsd:string", eventFactory);
            if (metaDataLevel.isFullMetadata())
            {
                writeXsdAttribute(writer, "key", "xsd:string", false, eventFactory);
                writeXsdAttribute(writer, "messageClass", "xsd:string", false, eventFactory);
                writeXsdAttribute(writer, "messageNumber", "xsd:string", false, eventFactory);
                writeXsdAttribute(writer, "messageType", "xsd:string", false, eventFactory);
            }
            writeEndXsdExtension(writer, eventFactory);
            writeEndXsdSimpleContent(writer, eventFactory);
            writeEndXsdComplexType(writer, eventFactory);
            writeEndXsdElement(writer, eventFactory);
            
            writeCharacters(writer, "\n", eventFactory);
            writeEndXsdSequence(writer, eventFactory);
            writeEndXsdComplexType(writer, eventFactory);
            writeEndXsdElement(writer, eventFactory);
        }
    }

    /**
     * Schema counterpart of writeParameterList: the same branching by structure, table and scalar,
     * and nothing written for a null list.
     */
    private void writeParameterListSchema(XMLEventWriter writer, JCoParameterList parameterList, XMLEventFactory eventFactory,
                MetaDataLevel metaDataLevel) throws XMLStreamException
    {
        if (parameterList == null)
        {
            return;
        }
        
        for (JCoParameterFieldIterator it = parameterList.getParameterFieldIterator(); it.hasNextField(); )
        {
            JCoParameterField parameterField = it.nextParameterField();
            
            if (parameterField.isStructure())
            {
                writeStructureSchema(writer, parameterField.getStructure(), parameterField.getName(), eventFactory, metaDataLevel);
            }
            else if (parameterField.isTable())
            {
                writeTableSchema(writer, parameterField.getTable(), parameterField.getName(), eventFactory, metaDataLevel);
            }
            else
            {
                writeFieldSchema(writer, parameterField, eventFactory, metaDataLevel, false);
            }
        }
    }

    /**
     * Declares a structure element with one child declaration per field. At full metadata the
     * fixed type attribute is declared after the group of fields, inside the complex type.
     */
    private void writeStructureSchema(XMLEventWriter writer, JCoStructure structure, String name,XMLEventFactory eventFactory, MetaDataLevel metaDataLevel)
            throws XMLStreamException
    {
        writeStartXsdElement(writer, name, null, "0", "1", eventFactory);
        writeStartXsdComplexType(writer, eventFactory);
        writeStartXsdAll(writer, eventFactory);
        
        for (JCoRecordFieldIterator it = structure.getRecordFieldIterator(); it.hasNextField(); )
        {
            JCoRecordField recordField = it.nextRecordField();

            if (recordField.isStructure())
            {
                writeStructureSchema(writer, recordField.getStructure(), recordField.getName(), eventFactory, metaDataLevel);
            }
            else if (recordField.isTable())
            {
                writeTableSchema(writer, recordField.getTable(), recordField.getName(), eventFactory, metaDataLevel);
            }
            else
            {
                writeFieldSchema(writer, recordField, eventFactory, metaDataLevel, false);
            }
        }

        writeEndXsdAll(writer, eventFactory);
        
        if (metaDataLevel.isFullMetadata())
        {
            writeXsdFixedAttribute(writer, "type", "xsd:string", "structure", eventFactory);
        }
        
        writeEndXsdComplexType(writer, eventFactory);
        writeEndXsdElement(writer, eventFactory);
    }

    /**
     * Declares a table element holding row declarations. Like writeTable, it appends a blank row
     * to an empty table, which changes the JCo table. A function with empty tables gets a single
     * row declaration; otherwise each existing row adds its own declaration.
     */
    private void writeTableSchema(XMLEventWriter writer, JCoTable table, String name, XMLEventFactory eventFactory, MetaDataLevel metaDataLevel)
            throws XMLStreamException
    {
        writeStartXsdElement(writer, name, null, "0", "1", eventFactory);
        writeStartXsdComplexType(writer, eventFactory);
        writeStartXsdSequence(writer, eventFactory);
        
        int numRows = table.getNumRows();
        
        if (numRows == 0)
        {
            table.appendRow();
            numRows = 1;
        }
        
        for (int i = 0; i < numRows; i++)
        {
            // The cursor only has to point at a valid row for the iterator; the schema uses field
            // names and descriptions, not the values.
            table.setRow(i);
            
            writeStartXsdElement(writer, "row", null, "0", "unbounded", eventFactory);
            writeStartXsdComplexType(writer, eventFactory);
            writeStartXsdSequence(writer, eventFactory);

            for (JCoRecordFieldIterator it = table.getRecordFieldIterator(); it.hasNextField(); )
            {
                JCoRecordField recordField = it.nextRecordField();

                if (recordField.isStructure())
                {
                    writeStructureSchema(writer, recordField.getStructure(), recordField.getName(), eventFactory, metaDataLevel);
                }
                else if (recordField.isTable())
                {
                    writeTableSchema(writer, recordField.getTable(), recordField.getName(), eventFactory, metaDataLevel);
                }
                else
                {
                    writeFieldSchema(writer, recordField, eventFactory, metaDataLevel, true);
                }
            }

            writeEndXsdSequence(writer, eventFactory);
            
            if (metaDataLevel.isFullMetadata())
            {
                // At full metadata the row id is declared as xsd:integer, to match the numeric ids
                // writeTable writes.
                writeXsdAttribute(writer, "id", "xsd:integer", false, eventFactory);
            }
            
            writeEndXsdComplexType(writer, eventFactory);
            writeEndXsdElement(writer, eventFactory);
        }

        writeEndXsdSequence(writer, eventFactory);
        
        if (metaDataLevel.isFullMetadata())
        {
            writeXsdFixedAttribute(writer, "type", "xsd:string", "table", eventFactory);
        }
        
        writeEndXsdComplexType(writer, eventFactory);
        writeEndXsdElement(writer, eventFactory);

    }

    /**
     * Declares a scalar field as an element with string content, with the field's description
     * written as documentation. Full metadata adds attribute declarations, including trim, which
     * parseFieldRecord reads on input.
     */
    private void writeFieldSchema(XMLEventWriter writer, JCoField field, XMLEventFactory eventFactory, MetaDataLevel metaDataLevel,
                boolean isTableField) throws XMLStreamException
    {
        // Uses the same name encoding as writeField, so names in the schema match names in the
        // instance documents.
        String fieldName = encodeTableFieldName(field, isTableField);
        
        writeStartXsdElement(writer, fieldName, null, "0", "1", eventFactory);
        writeXsdDocumentation(writer, field.getDescription(), eventFactory);
        writeStartXsdComplexType(writer, eventFactory);
        writeStartXsdSimpleContent(writer, eventFactory);
        writeStartXsdExtension(writer, "xsd:string", eventFactory);

        if (metaDataLevel.isFullMetadata())
        {
            writeXsdFixedAttribute(writer, "type", "xsd:string", "field", eventFactory);
            writeXsdAttribute(writer, "optional", "xsd:string", false, eventFactory);
            writeXsdAttribute(writer, "description", "xsd:string", false, eventFactory);
            writeXsdAttribute(writer, "dataType", "xsd:string", false, eventFactory);
            writeXsdAttribute(writer, "length", "xsd:string", false, eventFactory);
            writeXsdAttribute(writer, "trim", "xsd:string", false, eventFactory);
        }

        writeEndXsdExtension(writer, eventFactory);
        writeEndXsdSimpleContent(writer, eventFactory);
        writeEndXsdComplexType(writer, eventFactory);
        writeEndXsdElement(writer, eventFactory);
    }

    /**
     * Schema counterpart of writeTableParameterList; every entry is treated as a table and a null
     * list writes nothing.
     */
    private void writeTableParameterListSchema(XMLEventWriter writer, JCoParameterList parameterList,
            XMLEventFactory eventFactory, MetaDataLevel metaDataLevel) throws XMLStreamException
    {
        if (parameterList == null)
        {
            return;
        }

        for (JCoParameterFieldIterator it = parameterList.getParameterFieldIterator(); it.hasNextField();)
        {
            JCoParameterField parameterField = it.nextParameterField();
            JCoTable table = parameterField.getTable();

            String name = parameterField.getName();

            writeTableSchema(writer, table, name, eventFactory, metaDataLevel);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void writeRootElementStart(XMLEventWriter writer, JCoFunction function, XMLEventFactory eventFactory, MetaDataLevel metaDataLevel)
                throws XMLStreamException
    {
        // The root element uses the encoded function name; xmlToJcoFunctionOutput decodes element
        // names to recognise it.
        writeStartElement(writer, SapFunctionHelper.encodeSapObjectName(function.getName()), eventFactory);
        
        if (metaDataLevel.isFullMetadata())
        {
            // At full metadata the root carries the current time in milliseconds since the epoch
            // and a fixed version of 1.0.
            writeAttribute(writer, "timestamp", String.valueOf(new Date().getTime()), eventFactory); 
            writeAttribute(writer, "version", "1.0", eventFactory);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void writeRootElementEnd(XMLEventWriter writer, JCoFunction function, XMLEventFactory eventFactory, MetaDataLevel metaDataLevel)
                throws XMLStreamException
    {
        // Uses the same encoded name as writeRootElementStart, so the start and end tags pair up.
        writeEndElement(writer, SapFunctionHelper.encodeSapObjectName(function.getName()), eventFactory);
    }
}
