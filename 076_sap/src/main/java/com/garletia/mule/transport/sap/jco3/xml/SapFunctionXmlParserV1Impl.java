/*
 * Converts SAP JCo functions to and from a "jco" XML format. Reading uses one StAX pull reader
 * that is passed through the recursion. A top-level loop dispatches on section tags, and each
 * nested parse method consumes events up to its own closing tag, then hands the reader back
 * positioned there. Writing is driven by the base class through the overridden write hooks, which
 * recurse through structures, tables and fields; the MetadataLevel chooses between writing field
 * values and writing field descriptions. Both readers close the input stream they are given,
 * whether parsing succeeds or fails.
 */
package com.garletia.mule.transport.sap.jco3.xml;

import com.garletia.mule.transport.sap.SapObject;
import com.garletia.mule.transport.sap.SapType;
import com.garletia.mule.transport.sap.util.SapFunctionHelper;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterField;
import com.sap.conn.jco.JCoParameterFieldIterator;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.util.CollectionUtils;
import org.mule.util.IOUtils;
import org.mule.util.StringUtils;

/**
 * Version-1 layout. createFunction, getAttributeValue, parseErrorsRecord, the table field name
 * encoders and the low-level write helpers are not declared in this class; it calls them as
 * inherited, and it supplies the element structure through its overrides.
 */
public class SapFunctionXmlParserV1Impl extends AbstractSapFunctionXmlParser
{
    private static final Log logger = LogFactory.getLog(SapFunctionXmlParserV1Impl.class);

    @Override
    public SapObject xmlToSapObject(InputStream input, SapType type, String objectName, String encoding) throws Exception
    {
        // A null type yields a null SapObject rather than an error, so callers must check the
        // result.
        if (type == null)
        {
            // XXX Should we throw an exception???
            return null;
        }

        // Only function types are handled; any other non-null type is rejected with a plain
        // Exception.
        if (type.isFunction())
        {
            // objectName may be empty, in which case the function name must come from the name
            // attribute of the jco root element.
            return new SapObject(xmlToJcoFunction(objectName, input, encoding), SapType.FUNCTION);
        }
        else
        {
            throw new Exception("Invalid type " + type);
        }
    }

    /**
     * Fills the output side of an existing function from a response document. Export, changing and
     * tables sections are written into the function's own parameter lists, and an exceptions
     * section is read through parseErrorsRecord. Once the stream is closed, the first collected
     * AbapException is thrown. The input stream is closed here whatever the outcome.
     */
    @Override
    protected void xmlToJcoFunctionOutput(JCoFunction function, InputStream xml, String encoding) throws Exception
    {
        // Parse the XML and populate the JCO function
        XMLStreamReader reader = null;
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // Do not resolve DTDs or external entities
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        String localName = null;
        // Exceptions found in the payload are gathered here instead of being thrown mid-parse, so
        // the reader and stream are closed before one of them is raised.
        List<AbapException> errors = new ArrayList<AbapException>();

        try
        {
            reader = inputFactory.createXMLStreamReader(xml, encoding);
            while (reader.hasNext())
            {
                // The sub-parsers called below advance this same reader, so when they return the
                // cursor sits on the closing tag of the section they handled.
                int type = reader.next();

                switch (type)
                {
                    case XMLEvent.END_DOCUMENT:
                    {
                        continue;
                    }
                    case XMLEvent.START_ELEMENT:
                    {
                        localName = reader.getLocalName();

                        // The root and import tags carry no output data and are passed over; the
                        // child elements of an import section are then met by this same loop.
                        if (localName.equals("jco"))
                        {
                            continue;
                        }
                        else if (localName.equals("import"))
                        {
                            continue;
                        }
                        else if (localName.equals("export"))
                        {
                            // Values are set by name into the function's existing export list,
                            // overwriting what it held.
                            parseMainRecord(localName, function.getExportParameterList(), reader);
                        }
                        else if (localName.equals("changing"))
                        {
                            // TODO ver si hay que hacer algo con el changing parameter list
                            parseMainRecord(localName, function.getChangingParameterList(), reader);
                        }
                        else if (localName.equals("tables"))
                        {
                            // TODO ver si hay que hacer algo con el table parameter list
                            parseMainRecord(localName, function.getTableParameterList(), reader);
                        }
                        else if (localName.equals("exceptions"))
                        {
                            // Hands the shared reader and the errors list to parseErrorsRecord;
                            // whatever it adds is thrown after the loop.
                            parseErrorsRecord(localName, errors, reader);
                        }
                        else
                        {
                            logger.warn("Unexpected start element '" + localName + "' while parsing output of jco function: "
                                        + function.getName());
                        }

                        // break leaves only the switch, so the loop goes on with the event after
                        // the handled section.
                        break;
                    }
                    default:
                    {
                        continue;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Logs and rethrows the same exception, so callers see its original type.
            logger.error("Failed parsing function output XML to JCO function", ex);
            throw ex;
        }
        finally
        {
            // reader stays null when createXMLStreamReader itself failed. Closing an
            // XMLStreamReader does not close the underlying stream, hence the separate close
            // below.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (XMLStreamException ex)
                {
                    logger.warn("Error closing XML stream reader", ex);
                }

            }
            // Close failures are only logged, so they cannot replace a parse exception or a normal
            // return.
            if (xml != null)
            {
                try
                {
                    xml.close();
                }
                catch (IOException ex)
                {
                    logger.warn("Error closing input stream reader", ex);
                }
            }
        }

        // Example: two exception entries give a warning plus the first AbapException, while an
        // empty list returns normally.
        if (CollectionUtils.isNotEmpty(errors))
        {
            if (errors.size() > 1)
            {
                logger.warn("More than one error present. Only throwing the first one.");
            }
            throw errors.get(0);
        }
    }
    
    /**
     * Builds a new JCoFunction from a request document and fills its import, export, changing and
     * table lists. The function comes from jcoFunctionName when that is non-empty. It is replaced
     * by one created from the jco element's name attribute when that attribute is non-empty, so
     * the document's name takes precedence. Sections met while no function exists are skipped.
     */
    private JCoFunction xmlToJcoFunction(String jcoFunctionName, InputStream input, String encoding) throws Exception
    {
        XMLStreamReader reader = null;
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // Do not resolve DTDs or external entities
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        String localName = null;
        JCoFunction function = null;
        // Holds the raw argument until a jco name attribute replaces it with the decoded name. It
        // is used in log messages and in the final null check.
        String functionName = jcoFunctionName;
        
        try
        {
            
            if (!StringUtils.isEmpty(functionName)) {
                // Created before the stream is opened, so the sections can be filled even when the
                // root element carries no name.
                function = createFunction(SapFunctionHelper.decodeSapObjectName(functionName));
            }
            
            reader = inputFactory.createXMLStreamReader(input, encoding);

            while (reader.hasNext())
            {
                int type = reader.next();

                switch (type)
                {
                    case XMLEvent.END_DOCUMENT:
                    {
                        continue;
                    }
                    case XMLEvent.START_ELEMENT:
                    {
                        localName = reader.getLocalName();

                        if (localName.equals("jco"))
                        {
                            // The OrNull variant is used because the root element may have no
                            // attributes at all.
                            String name = getAttributeValueOrNull("name", reader);
                            if (!StringUtils.isEmpty(name)) {
                                functionName = SapFunctionHelper.decodeSapObjectName(name);
                                // Any values already parsed into an earlier function are dropped
                                // with it. When jco is the first element, as the writer produces,
                                // nothing has been parsed yet.
                                function = createFunction(functionName);
                            }
                        }
                        else if (function != null)
                        {
                            if (localName.equals("import"))
                            {
                                parseMainRecord(localName, function.getImportParameterList(), reader);
                            }
                            else if (localName.equals("export"))
                            {
                                // TODO ver si hay que hacer algo con el export parameter list que recibimos como parametro
                                parseMainRecord(localName, function.getExportParameterList(), reader);
                            }
                            else if (localName.equals("changing"))
                            {
                                // TODO ver si hay que hacer algo con el changing parameter list
                                parseMainRecord(localName, function.getChangingParameterList(), reader);
                            }
                            else if (localName.equals("tables"))
                            {
                                // TODO ver si hay que hacer algo con el table parameter list
                                parseMainRecord(localName, function.getTableParameterList(), reader);
                            }
                            else
                            {
                                logger.warn("Unexpected start element '" + localName + "' while parsing jco function: " + functionName);
                            }
                        }
                        else
                        {
                            // Without a function there is nowhere to store data, so these elements
                            // are ignored, including the children of any skipped section.
                            continue;
                        }

                        // Every branch ends here, so the loop reads the next event after a handled
                        // section returns.
                        continue;
                    }
                    default:
                    {
                        continue;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            logger.error("Failed transforming payload to JCO function", ex);
            throw ex;
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (XMLStreamException ex)
                {
                    logger.warn("Error closing XML stream reader", ex);
                }

            }
            if (input != null)
            {
                try
                {
                    input.close();
                }
                catch (IOException ex)
                {
                    logger.warn("Error closing input stream reader", ex);
                }
            }
        }
        
        // Raised only when no name was given at all: a null argument and no name attribute. By
        // this point the reader and stream are already closed.
        if (functionName == null){
            logger.error("Function name is not present in the XML definition or endpoint configuration.");
            throw new Exception("Function name is not present in the XML definition or endpoint configuration.");
        }
        
        return function;
    }

    /**
     * Reads one parameter section into record from the shared reader, dispatching table, structure
     * and field children to their parsers by their name attribute. It returns at the first closing
     * tag named import, export, changing or tables. The nested parsers consume their own closing
     * tags, so end tags seen here belong to the section or to unknown elements.
     */
    private void parseMainRecord(String mainRecordName, JCoRecord record, XMLStreamReader reader) throws Exception
    {
        String localName = null;

        while (reader.hasNext())
        {
            int type = reader.next();

            switch (type)
            {
                case XMLEvent.START_ELEMENT:
                {
                    localName = reader.getLocalName();

                    if (localName.equals("table"))
                    {
                        String tableName = getAttributeValue("name", reader);
                        // The name must match a table in record; lookup of an unknown name is left
                        // to JCo.
                        JCoTable table = record.getTable(tableName);
                        parseTableRecord(tableName, table, reader);
                    }
                    else if (localName.equals("structure"))
                    {
                        String structureName = getAttributeValue("name", reader);
                        parseStructureRecord(structureName, record.getStructure(structureName), reader);
                    }
                    else if (localName.equals("field"))
                    {
                        String fieldName = getAttributeValue("name", reader);
                        parseFieldRecord(fieldName, record, reader, false);
                    }
                    else
                    {
                        logger.warn("Unexpected start element '" + localName + "' while parsing record: " + mainRecordName);
                    }
                    break;
                }
                // This case has no break: after a warning, control falls into default, so an
                // unmatched end tag never stops the loop. If the stream ends before a section end
                // tag, the method simply returns.
                case XMLEvent.END_ELEMENT:
                {
                    localName = reader.getLocalName();

                    if (localName.equals("import") || localName.equals("export") || localName.equals("changing")
                        || localName.equals("tables"))
                    {
                        return;
                    }
                    else
                    {
                        logger.warn("Unexpected end element '" + localName + "' while parsing record: " + mainRecordName);
                    }
                }
                default:
                {
                    continue;
                }
            }
        }
    }

    /**
     * Replaces the contents of tableRecord with the row elements in document order and returns at
     * the table's closing tag.
     */
    private void parseTableRecord(String tableName, JCoTable tableRecord, XMLStreamReader reader) throws Exception
    {
        // Clearing first means the XML defines the whole table; rows already present are dropped,
        // not merged.
        tableRecord.deleteAllRows();
        int rowCount = 0;
        String localName = null;

        while (reader.hasNext())
        {
            int type = reader.next();
            switch (type)
            {
                case XMLEvent.START_ELEMENT:
                {
                    localName = reader.getLocalName();

                    if (localName.equals("row"))
                    {
                        // appendRow also moves the table's row pointer to the new row, so the
                        // field writes in parseTableRowRecord land in that row.
                        tableRecord.appendRow();
                        String rowId = getAttributeValue("id", reader);
                        if (StringUtils.isBlank(rowId)) 
                        {
                            // A blank id becomes the 0-based position, so a third row without an
                            // id is labelled "2". The id only appears in warnings and does not
                            // select the row.
                            rowId = String.valueOf(rowCount);
                        }
                        parseTableRowRecord(rowId, tableRecord, reader);
                        rowCount++;
                    }
                    else
                    {
                        logger.warn("Unexpected start element '" + localName + "' while parsing table: " + tableName);
                    }
                    break;
                }
                case XMLEvent.END_ELEMENT:
                {
                    localName = reader.getLocalName();

                    if (localName.equals("table"))
                    {
                        return;
                    }
                    else
                    {
                        logger.warn("Unexpected end element '" + localName + "' while parsing table: " + tableName);
                    }
                }
                default:
                {
                    continue;
                }
            }
        }
    }

    /**
     * Fills one structure from its field, nested structure and table children, recursing for
     * nesting. It returns at the first closing structure tag; after recursion that tag is its own.
     */
    private void parseStructureRecord(String structureName, JCoStructure structureRecord, XMLStreamReader reader) throws Exception
    {
        String localName = null;

        while (reader.hasNext())
        {
            int type = reader.next();
            switch (type)
            {
                case XMLEvent.START_ELEMENT:
                {
                    localName = reader.getLocalName();

                    if (localName.equals("field"))
                    {
                        String fieldName = getAttributeValue("name", reader);
                        // Structure members are not table columns, so names are decoded with
                        // isTableField false.
                        parseFieldRecord(fieldName, structureRecord, reader, false);
                    }
                    else if (localName.equals("structure"))
                    {
                        String innerStructureName = getAttributeValue("name", reader);
                        parseStructureRecord(innerStructureName, structureRecord.getStructure(innerStructureName), reader);
                    }
                    else if (localName.equals("table"))
                    {
                        String innerTableName = getAttributeValue("name", reader);
                        parseTableRecord(innerTableName, structureRecord.getTable(innerTableName), reader);
                    }
                    else
                    {
                        logger.warn("Unexpected start element '" + localName + "' while parsing: " + structureName);
                    }
                    break;
                }
                case XMLEvent.END_ELEMENT:
                {
                    localName = reader.getLocalName();

                    if (localName.equals("structure"))
                    {
                        return;
                    }
                    else
                    {
                        logger.warn("Unexpected end element '" + localName + "' while parsing: " + structureName);
                    }
                }
                default:
                {
                    continue;
                }
            }
        }
    }
    
    /**
     * Fills the table's current row, whose pointer parseTableRecord has just set with appendRow.
     * It returns at the row's closing tag.
     */
    private void parseTableRowRecord(String rowId, JCoRecord tableRecord, XMLStreamReader reader) throws Exception
    {
        String localName = null;

        while (reader.hasNext())
        {
            int type = reader.next();
            switch (type)
            {
                case XMLEvent.START_ELEMENT:
                {
                    localName = reader.getLocalName();

                    if (localName.equals("field"))
                    {
                        String fieldName = getAttributeValue("name", reader);
                        // true marks these names as table columns for decodeTableFieldName,
                        // matching writeTable's use of encodeTableFieldName with true.
                        parseFieldRecord(fieldName, tableRecord, reader, true);
                    }
                    else if (localName.equals("structure"))
                    {
                        String innerStructureName = getAttributeValue("name", reader);
                        parseStructureRecord(innerStructureName, tableRecord.getStructure(innerStructureName), reader);
                    }
                    else if (localName.equals("table"))
                    {
                        String innerTableName = getAttributeValue("name", reader);
                        parseTableRecord(innerTableName, tableRecord.getTable(innerTableName), reader);
                    }
                    else
                    {
                        logger.warn("Unexpected start element '" + localName + "' while parsing table row id: " + rowId);
                    }
                    break;
                }
                case XMLEvent.END_ELEMENT:
                {
                    localName = reader.getLocalName();

                    if (localName.equals("row"))
                    {
                        return;
                    }
                    else
                    {
                        logger.warn("Unexpected end element '" + localName + "' while parsing table row id: " + rowId);
                    }
                }
                default:
                {
                    continue;
                }
            }
        }
    }
    
    /**
     * Reads one field element's text and stores it under its decoded name in record.
     */
    private void parseFieldRecord(String fieldName, JCoRecord record, XMLStreamReader reader, boolean isTableField) throws Exception 
    {
        // The field element has an attribute "trim" which is "true" by default
        String trim = getAttributeValue("trim", reader);
        // getElementText reads all text up to the field's closing tag and leaves the reader on it,
        // so callers never see a field end tag. It fails if the field contains child elements. The
        // attribute must be read before this call, because attributes are only available at the
        // start tag.
        String value= reader.getElementText();
        // Any value other than "false", in any case, trims, and so does a missing attribute: " 42
        // " becomes "42" unless trim="false".
        if (!"false".equalsIgnoreCase(trim))
        {
            value = value != null ? value.trim() : null;
        }
        
        String decodedFieldName = decodeTableFieldName(fieldName, isTableField);
        // The string is handed to JCo, which converts it to the field's SAP type.
        record.setValue(decodedFieldName, value);
    }
    
    /**
     * Returns null for an element with no attributes; otherwise it returns whatever
     * getAttributeValue gives for name.
     */
    private String getAttributeValueOrNull(String name, XMLStreamReader reader)
    {
        if (reader.getAttributeCount() > 0)
        {
            return getAttributeValue(name, reader);
        }
        else
        {
            return null;
        }       
    }

    /**
     * Emits a newline, the import start tag, the parameters, another newline and the end tag; the
     * newlines only format the output.
     */
    @Override
    protected void writeImportElement(XMLEventWriter writer, JCoFunction function, XMLEventFactory eventFactory, MetadataLevel metadata) throws XMLStreamException
    {
        // Write imported parameters
        writeCharacters(writer, "\n", eventFactory);
        writeStartElement(writer, "import", eventFactory);

        writeParameterList(writer, function.getImportParameterList(), eventFactory, metadata);

        writeCharacters(writer, "\n", eventFactory);
        writeEndElement(writer, "import", eventFactory);
    }

    @Override
    protected void writeExportElement(XMLEventWriter writer, JCoFunction function, XMLEventFactory eventFactory, MetadataLevel metadata) throws XMLStreamException
    {
        // Write exported parameters
        writeCharacters(writer, "\n", eventFactory);
        writeStartElement(writer, "export", eventFactory);
        writeParameterList(writer, function.getExportParameterList(), eventFactory, metadata);
        writeCharacters(writer, "\n", eventFactory);
        writeEndElement(writer, "export", eventFactory);
    }

    @Override
    protected void writeChangingElement(XMLEventWriter writer, JCoFunction function, XMLEventFactory eventFactory, MetadataLevel metadata) throws XMLStreamException
    {
        // Write changing parameters
        writeCharacters(writer, "\n", eventFactory);
        writeStartElement(writer, "changing", eventFactory);
        writeParameterList(writer, function.getChangingParameterList(), eventFactory, metadata);
        writeEndElement(writer, "changing", eventFactory);
    }

    /**
     * Uses writeTableParameterList, which writes every parameter of this list as a table.
     */
    @Override
    protected void writeTablesElement(XMLEventWriter writer, JCoFunction function, XMLEventFactory eventFactory, MetadataLevel metadata) throws XMLStreamException
    {
        // Write tables
        writeCharacters(writer, "\n", eventFactory);
        writeStartElement(writer, "tables", eventFactory);
        writeTableParameterList(writer, function.getTableParameterList(), eventFactory, metadata);
        writeCharacters(writer, "\n", eventFactory);
        writeEndElement(writer, "tables", eventFactory);
    }

    /**
     * Emits each parameter in iteration order as a structure, table or plain field. A null list,
     * which JCo returns when a function has no parameters of that kind, writes nothing.
     */
    private void writeParameterList(XMLEventWriter writer, JCoParameterList parameterList, XMLEventFactory eventFactory, MetadataLevel metadata)
        throws XMLStreamException
    {
        if (parameterList == null)
        {
            return;
        }

        // Iteration order sets the order of elements in the output.
        JCoParameterFieldIterator parameterFieldIterator = parameterList.getParameterFieldIterator();

        while (parameterFieldIterator.hasNextField())
        {
            JCoParameterField parameterField = parameterFieldIterator.nextParameterField();

            if (parameterField.isStructure())
            {
                writeStructure(writer, parameterField.getStructure(), parameterField.getName(), eventFactory, metadata);
            }
            else if (parameterField.isTable())
            {
                writeTable(writer, parameterField.getTable(), parameterField.getName(), eventFactory, metadata);
            }
            else
            {
                writeField(writer, parameterField, eventFactory, metadata, false);
            }
        }
    }

    /**
     * Writes a structure element with the given name, recursing into nested structures and tables
     * so the output mirrors the record tree.
     */
    private void writeStructure(XMLEventWriter writer, JCoStructure structure, String name, XMLEventFactory eventFactory, MetadataLevel metadata)
        throws XMLStreamException
    {
        writeCharacters(writer, "\n", eventFactory);
        writeStartElement(writer, "structure", eventFactory);
        writeAttribute(writer, "name", name, eventFactory);

        JCoRecordFieldIterator recordFieldIterator = structure.getRecordFieldIterator();

        while (recordFieldIterator.hasNextField())
        {
            JCoRecordField recordField = recordFieldIterator.nextRecordField();
            if (recordField.isStructure())
            {
                writeStructure(writer, recordField.getStructure(), recordField.getName(), eventFactory, metadata);
            }
            else if (recordField.isTable())
            {
                writeTable(writer, recordField.getTable(), recordField.getName(), eventFactory, metadata);
            }
            else
            {
                writeField(writer, recordField, eventFactory, metadata, false);
            }
        }

        writeCharacters(writer, "\n", eventFactory);
        writeEndElement(writer, "structure", eventFactory);
    }

    /**
     * Writes a table element with one row element per row. In full metadata mode an empty table
     * gets one blank row appended, so its columns still appear; that row is added to the passed
     * table itself.
     */
    private void writeTable(XMLEventWriter writer, JCoTable table, String name, XMLEventFactory eventFactory, MetadataLevel metadata)
        throws XMLStreamException
    {
        writeCharacters(writer, "\n", eventFactory);
        writeStartElement(writer, "table", eventFactory);
        writeAttribute(writer, "name", name, eventFactory);

        int numRows = table.getNumRows();
        
        if (numRows == 0) 
        {
            if (metadata.isFullMetadata())
            {
                // If in full metadata mode create an empty row
                table.appendRow();
                numRows = 1;
            }
        }
        
        for (int i = 0; i < numRows; i++)
        {
            // setRow moves the row pointer that the field iterator and getString then read from.
            table.setRow(i);

            writeCharacters(writer, "\n", eventFactory);
            writeStartElement(writer, "row", eventFactory);
            // Row ids are written only in full metadata and execution modes; for example, three
            // rows give ids 0, 1 and 2. At other levels rows are positional.
            if (metadata.isFullMetadata() || metadata.isExecution())
            {
                writeAttribute(writer, "id", String.valueOf(i), eventFactory);
            }

            JCoRecordFieldIterator iterator = table.getRecordFieldIterator();
            while (iterator.hasNextField())
            {
                JCoRecordField recordField = iterator.nextRecordField();
                if (recordField.isStructure())
                {
                    writeStructure(writer, recordField.getStructure(), recordField.getName(), eventFactory, metadata);
                }
                else if (recordField.isTable())
                {
                    writeTable(writer, recordField.getTable(), recordField.getName(), eventFactory, metadata);
                }
                else
                {
                    writeField(writer, recordField, eventFactory, metadata ,true);
                }
            }

            writeEndElement(writer, "row", eventFactory);
        }

        writeEndElement(writer, "table", eventFactory);
    }

    /**
     * The tables list holds tables only, so each parameter goes straight to writeTable without
     * checking its kind.
     */
    private void writeTableParameterList(XMLEventWriter writer, JCoParameterList parameterList, XMLEventFactory eventFactory, MetadataLevel metadata)
        throws XMLStreamException
    {
        if (parameterList == null)
        {
            return;
        }

        JCoParameterFieldIterator parameterFieldIterator = parameterList.getParameterFieldIterator();

        while (parameterFieldIterator.hasNextField())
        {
            JCoParameterField parameterField = parameterFieldIterator.nextParameterField();

            JCoTable table = parameterField.getTable();
            String name = parameterField.getName();

            writeTable(writer, table, name, eventFactory, metadata);
        }
    }

    /**
     * Writes an exceptions element with one exception child per AbapException. Each child takes
     * its attributes from the exception's key, message class, number and text getters, with its
     * message as content. A null array and an empty array both write nothing.
     */
    @Override
    protected void writeErrorElement(XMLEventWriter writer, AbapException[] exceptions, XMLEventFactory eventFactory, MetadataLevel metadata)
        throws XMLStreamException
    {

        if (exceptions == null)
        {
            logger.debug("There are no exceptions");
        }
        else if (exceptions.length > 0)
        {
            writeCharacters(writer, "\n", eventFactory);
            writeStartElement(writer, "exceptions", eventFactory);

            for (int i = 0; i < exceptions.length; i++)
            {
                AbapException exception = exceptions[i];

                writeCharacters(writer, "\n", eventFactory);
                writeStartElement(writer, "exception", eventFactory);
                writeAttribute(writer, "key", exception.getKey(), eventFactory);
                writeAttribute(writer, "messageClass", exception.getMessageClass(), eventFactory);
                writeAttribute(writer, "messageNumber", exception.getMessageNumber(), eventFactory);
                writeAttribute(writer, "messageType", exception.getMessageText(), eventFactory);
                writeCharacters(writer, exception.getMessage(), eventFactory);
                writeEndElement(writer, "exception", eventFactory);
            }

            writeCharacters(writer, "\n", eventFactory);
            writeEndElement(writer, "exceptions", eventFactory);
        }
    }
    
    /**
     * Writes one field element. Full metadata gives description, type and length attributes but no
     * value, describing the field's shape. Other levels give the value as text and no attributes.
     * Column names in tables pass through encodeTableFieldName with true.
     */
    private void writeField(XMLEventWriter writer, JCoField field, XMLEventFactory eventFactory, MetadataLevel metadata, boolean isTableField) throws XMLStreamException 
    {
        String fieldName = encodeTableFieldName(field, isTableField);
        
        writeCharacters(writer, "\n", eventFactory);
        writeStartElement(writer, "field", eventFactory);
        writeAttribute(writer, "name", fieldName, eventFactory);
        
        // We only write metadata for SAP full metadata
        if (metadata.isFullMetadata())
        {
            // Empty strings stand in for a missing description or type, so these attributes are
            // always present.
            writeAttribute(writer, "sapDescription", StringUtils.isNotEmpty(field.getDescription())?field.getDescription():"", eventFactory);
            writeAttribute(writer, "sapType", StringUtils.isNotEmpty(field.getTypeAsString())?field.getTypeAsString():"", eventFactory);
            writeAttribute(writer, "sapLength", Integer.toString(field.getLength()), eventFactory);
        }
        else
        {
            String value = field.getString();
            // A null value leaves the element empty.
            if (value != null)
            {
                writeCharacters(writer, value, eventFactory);
            }
        }
        writeEndElement(writer, "field", eventFactory);
    }

    /**
     * Loads a fixed schema from the classpath; sapObjectName and encoding are not used, so every
     * function gets the same schema for a given metadata level.
     */
    @Override
    public String getXmlSchema(String sapObjectName, String encoding, MetadataLevel metadata) throws Exception
    {
        InputStream xmlStream = null;
        String schema;
        try
        {
            if (metadata.isFullMetadata()) 
            {
                xmlStream = this.getClass().getResourceAsStream("/schema/BAPI-v1-schema.xsd");
            }
            else
            {
                xmlStream = this.getClass().getResourceAsStream("/schema/BAPI-v1-no-metadata-schema.xsd");                
            }

            // TODO cargar el esquema a partir de la info de la función
            schema = IOUtils.toString(xmlStream);

        }
        finally
        {
            // closeQuietly accepts null and swallows close errors, so this cleanup cannot replace
            // an exception from toString.
            IOUtils.closeQuietly(xmlStream);
        }

        return schema;
    }

    /**
     * Opens the jco root with the encoded function name, which xmlToJcoFunction decodes when
     * reading back. Full metadata adds a timestamp in milliseconds since the epoch and a fixed
     * version of 1.0.
     */
    @Override
    protected void writeRootElementStart(XMLEventWriter writer, JCoFunction function, XMLEventFactory eventFactory, MetadataLevel metadata)
        throws XMLStreamException
    {
        writeStartElement(writer, "jco", eventFactory);
        writeAttribute(writer, "name", SapFunctionHelper.encodeSapObjectName(function.getName()), eventFactory);
        if (metadata.isFullMetadata())
        {
            writeAttribute(writer, "timestamp", String.valueOf(new Date().getTime()), eventFactory);
            writeAttribute(writer, "version", "1.0", eventFactory);
        }
    }

    /**
     * Only closes the jco root; the sections inside it are written by the other hooks.
     */
    @Override
    protected void writeRootElementEnd(XMLEventWriter writer, JCoFunction function, XMLEventFactory eventFactory, MetadataLevel metadata)
        throws XMLStreamException
    {
        writeEndElement(writer, "jco", eventFactory);
    }
}
