/*
 * Converts between XML text and SAP JCo objects in both directions, using a SapJcoClient to obtain
 * function templates and IDoc lists. Inbound, a StAX reader walks a <jco> document and fills a
 * JCoFunction's import, export, changing and table parameter lists through a chain of recursive
 * parse methods. These methods share one reader, and each consumes events up to its own closing
 * tag; IDoc XML is handed to the client to build an IDocDocumentList. Outbound, JCoFunction
 * objects are written as the same element names through an XMLEventWriter, and IDocs are rendered
 * by the JCo IDoc XML processor. A static check reports whether a BAPI RETURN parameter signals
 * success.
 */
package com.garletia.mule.transport.sap.jco3;

import com.garletia.mule.transport.sap.SapObject;
import com.garletia.mule.transport.sap.SapType;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentIterator;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocXMLProcessor;
import com.sap.conn.idoc.jco.JCoIDoc;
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.util.StringUtils;

/**
 * <code>SapJcoXmlParser</code> transforms XML String payload to JCO Function object
 */
public class SapJcoXmlParser
{

    /**
     * logger used by this class
     */
    protected final Log logger = LogFactory.getLog(getClass());

    /** JCO adapter, used for JCO Data Document Metadata retrieval **/
    private SapJcoClient jcoAdapter;

    /**
     * Leaves the client unset. IDoc parsing and function creation both go through getJcoAdapter(),
     * so setJcoAdapter must be called before either of those paths is used.
     */
    public SapJcoXmlParser()
    {
        this(null);
    }

    /**
     * Routes the client through setJcoAdapter. The client is the only source of JCoFunction
     * templates and IDoc lists for the parse methods below.
     */
    public SapJcoXmlParser(SapJcoClient jcoAdapter)
    {
        super();

        setJcoAdapter(jcoAdapter);
    }

    /**
     * Overload with no configured function name. For functions, the name must then come from the
     * first attribute of the <jco> root element, or xmlToJcoFunction throws.
     */
    public SapObject xmlToSapObject(InputStream xmlInputStream,
                                    SapType type) throws Exception
    {
        return xmlToSapObject(xmlInputStream, type, null);
    }

    /**
     * Merges several IDoc XML streams into one IDocDocumentList. The first stream's list becomes
     * the result, and the documents from each later stream are appended to it in iteration order.
     * A null or empty collection returns null, and any type other than IDoc is rejected with an
     * exception.
     */
    public SapObject xmlToSapObject(Collection<InputStream> xmlInputStreams,
                                    SapType type, String name) throws Exception
    {
        if (xmlInputStreams != null && xmlInputStreams.size() > 0)
        {
            // Example: three streams holding 2, 1 and 3 IDocs give one list of 6 documents, in
            // stream order.
            if (type.isIDoc())
            {
                IDocDocumentList list = null;

                for (InputStream xmlInputStream : xmlInputStreams)
                {
                    if (list == null)
                    {
                        // The first parsed list is kept as the merge target, so every later list
                        // only contributes its documents.
                        list = xmlToIDocDocumentList(xmlInputStream);
                    }
                    else
                    {
                        IDocDocumentList toBeMerged = xmlToIDocDocumentList(xmlInputStream);
                        IDocDocumentIterator iterator = toBeMerged.iterator();
                        while (iterator.hasNext())
                        {
                            list.add(iterator.next());
                        }
                    }
                }
                return new SapObject(list, SapType.IDOC);
            }
            else
            {
                throw new Exception("Invalid type "
                                    + type
                                    + ". Collections are only supported for IDocs");
            }
        }
        return null;
    }

    /**
     * Picks the conversion by type. Null yields null, functions are built from XML with name as
     * the configured fallback function name, and IDocs are delegated to the client; any other type
     * throws.
     */
    public SapObject xmlToSapObject(InputStream xmlInputStream,
                                    SapType type, String name) throws Exception
    {
        if (type == null)
        {
            return null;
        }
        else if (type.isFunction())
        {
            return new SapObject(xmlToJcoFunction(name, xmlInputStream),
                SapType.FUNCTION);
        }
        else if (type.isIDoc())
        {
            return new SapObject(xmlToIDocDocumentList(xmlInputStream),
                SapType.IDOC);
        }
        else
        {
            throw new Exception("Invalid type " + type);
        }
    }

    /**
     * Delegates entirely to the client, which parses the stream into IDoc documents; a client must
     * have been set first.
     */
    private IDocDocumentList xmlToIDocDocumentList(InputStream xmlInputStream)
        throws Exception
    {
        IDocDocumentList iDocList = getJcoAdapter().getIDocDocumentList(xmlInputStream);
        return iDocList;
    }

    /**
     * Fills the outputs of an already created function from a response. The response may be a
     * SapObject wrapper, another JCoFunction, or XML given as a stream, byte array or String. A
     * null response is ignored and any other type is only logged, so in both cases the function's
     * outputs stay unchanged.
     */
    public void objectToJcoFunctionResponse(JCoFunction jcoFunction,
                                            Object responseObject) throws Exception
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("About to transform " + responseObject + " -> "
                         + (responseObject != null
                                                  ? responseObject.getClass()
                                                                  .getName()
                                                  : "null") + " to XML String");
        }

        if (responseObject instanceof SapObject)
        {
            // Unwrapping first lets the instanceof chain below test the wrapped value rather than
            // the wrapper.
            responseObject = ((SapObject) responseObject).getValue();
        }

        if (responseObject instanceof JCoFunction)
        {
            jcoFunctionToJcoFunctionOutput(jcoFunction,
                (JCoFunction) responseObject);
        }
        else if (responseObject instanceof InputStream)
        {
            xmlToJcoFunctionOutput(jcoFunction, (InputStream) responseObject);
        }
        else if (responseObject instanceof byte[])
        {
            xmlToJcoFunctionOutput(jcoFunction, new ByteArrayInputStream(
                (byte[]) responseObject));
        }
        else if (responseObject instanceof String)
        {
            // The String is turned into bytes with the platform default charset, and the StAX
            // reader then decodes those bytes itself.
            xmlToJcoFunctionOutput(jcoFunction, new ByteArrayInputStream(
                ((String) responseObject).getBytes()));
        }
        else if (responseObject != null)
        {
            logger.error("Unssuported response class: "
                         + responseObject.getClass().getName());
        }
    }

    /**
     * Copies only the export parameter list from the response; the target function's import,
     * changing and table parameters are left as they were.
     */
    private void jcoFunctionToJcoFunctionOutput(JCoFunction jcoFunction,
                                                JCoFunction responseFunction)
        throws Exception
    {
        jcoFunction.getExportParameterList().copyFrom(
            responseFunction.getExportParameterList());
    }

    /**
     * Reads response XML into an existing function's output lists, filling only the export and
     * tables sections. The root and import start tags are passed over, and any other start element
     * met at this level, including a changing section, is logged. Both the reader and the caller's
     * stream are closed when done.
     */
    private void xmlToJcoFunctionOutput(JCoFunction jcoFunction,
                                        InputStream xmlInpuStream)
        throws Exception
    {
        XMLStreamReader reader = null;

        XMLInputFactory xif = XMLInputFactory.newInstance();
        // Turns off external entity resolution, so the parser does not fetch or expand entities
        // declared outside the document.
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        int type;
        String localName;

        try
        {
            reader = xif.createXMLStreamReader(xmlInpuStream);

            localName = null;

            while (reader.hasNext())
            {
                type = reader.next();

                // Skips the document start event. The switch below reacts only to start elements,
                // so text, comments and end elements at this level pass through untouched.
                if (type == XMLEvent.START_DOCUMENT)
                {
                    continue;
                }

                switch (type)
                {
                    case XMLEvent.START_ELEMENT : localName = reader.getLocalName();

                        if (localName.equals("jco"))
                        {
                            // root element, nothing to read
                        }
                        else if (localName.equals(RequestElements.IMPORT))
                        {
                            // skip import parameters
                        }
                        else if (localName.equals(RequestElements.EXPORT))
                        {
                            // parseMainRecord consumes events up to and including the matching
                            // </export>, so when it returns this loop resumes after the whole
                            // section.
                            parseMainRecord(localName,
                                jcoFunction.getExportParameterList(), reader);
                        }
                        else if (localName.equals(RequestElements.TABLES))
                        {
                            // Same pattern for the tables section, which ends at </tables>.
                            parseMainRecord(localName,
                                jcoFunction.getTableParameterList(), reader);
                        }
                        else
                        {
                            logger.warn("Unexepected start element '"
                                        + localName
                                        + "' while parsing output of jco function: "
                                        + jcoFunction.getName());
                        }

                        break;
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Failed parsing function output XML to JCO function", e);
            throw e;
        }
        finally
        {
            // XMLStreamReader.close does not close the underlying input, so the stream is closed
            // separately below. Close errors are only logged, so they never replace an exception
            // rethrown from the try block.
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

            if (xmlInpuStream != null)
            {
                try
                {
                    xmlInpuStream.close();
                }
                catch (IOException e)
                {
                    logger.warn("Error closing input stream reader", e);
                }
            }
        }
    }

    /**
     * Builds a filled JCoFunction from request XML. A non-empty configured name creates the
     * function up front, and a non-empty first attribute on the <jco> root replaces that name and
     * creates a fresh function. Parameter sections are parsed only once a function exists, so
     * sections seen while it is null are skipped without a warning. This happens when there is no
     * name yet or when the client returned null. A name missing from both sources raises an
     * exception, after the stream has been closed.
     */
    private JCoFunction xmlToJcoFunction(String name, InputStream xmlInputStream)
        throws Exception
    {
        XMLStreamReader reader = null;

        XMLInputFactory xif = XMLInputFactory.newInstance();
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

        int type;
        String localName;

        String functionName = name;

        JCoFunction function = null;

        try
        {
            // create the function if only function name is provided with
            // configuration
            if (!StringUtils.isEmpty(functionName))
            {
                // Creating the function before parsing lets the sections be filled even when the
                // root element carries no usable name attribute.
                function = createFunction(functionName);
            }

            reader = xif.createXMLStreamReader(xmlInputStream);

            localName = null;

            while (reader.hasNext())
            {
                type = reader.next();

                if (type == XMLEvent.START_DOCUMENT)
                {
                    continue;
                }

                switch (type)
                {
                    case XMLEvent.START_ELEMENT :

                        localName = reader.getLocalName();
                        // Example: a configured name A and <jco name="B"> give a function for B,
                        // and the function for A created earlier is discarded.
                        if (localName.equals("jco"))
                        {
                            String attribute = "name";
                            // Only the first attribute is read, whatever its name, so the function
                            // name must be the first attribute on the root. A root with no
                            // attributes yields null and keeps the configured name.
                            String name2 = getAttributeValueOrNull(attribute,
                                reader);

                            if (!StringUtils.isEmpty(name2))
                            {
                                functionName = name2; // overwrite
                                // functionName
                                function = createFunction(functionName);
                            }
                        }
                        else if (function != null)
                        {
                            // Each section is parsed into the record of its matching parameter
                            // list.
                            if (localName.equals(RequestElements.IMPORT))
                            {
                                parseMainRecord(localName,
                                    function.getImportParameterList(), reader);
                            }
                            else if (localName.equals(RequestElements.EXPORT))
                            {
                                parseMainRecord(localName,
                                    function.getExportParameterList(), reader);
                            }
                            else if (localName.equals(RequestElements.CHANGING))
                            {
                                parseMainRecord(localName,
                                    function.getChangingParameterList(), reader);
                            }
                            else if (localName.equals(RequestElements.TABLES))
                            {
                                parseMainRecord(localName,
                                    function.getTableParameterList(), reader);
                            }
                            else
                            {
                                logger.warn("Unexepected start element '"
                                            + localName
                                            + "' while parsing jco function: "
                                            + functionName);
                            }
                        }
                        break;
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Failed transforming payload to JCO function", e);
            // Logged here and rethrown unchanged, so callers still see the original exception.
            throw e;
        }
        finally
        {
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

            if (xmlInputStream != null)
            {
                try
                {
                    xmlInputStream.close();
                }
                catch (IOException e)
                {
                    logger.warn("Error closing input stream reader", e);
                }
            }
        }

        // Checked after the finally block, so the stream is already closed; only a null name is
        // rejected here.
        if (functionName == null)
        {
            logger.error("Function name is not present in the XML definition or endpoint configuration.");
            throw new Exception(
                "Function name is not present in the XML definition or endpoint configuration.");
        }

        return function;
    }

    /**
     * Reads the children of one parameter section (import, export, changing or tables) into record
     * until that section's end tag. Each child parser advances the shared reader past its own
     * closing tag. The only end element expected here is therefore the section's own; any other
     * end tag is logged and the loop continues.
     */
    private void parseMainRecord(String collectionName, JCoRecord record,
                                 XMLStreamReader reader) throws Exception
    {
        int type;
        String localName;

        localName = null;

        while (reader.hasNext())
        {
            type = reader.next();

            if (type == XMLEvent.START_ELEMENT)
            {
                localName = reader.getLocalName();

                if (localName.equals(RequestElements.TABLE))
                {
                    // getAttributeValue returns the first attribute, so the table's name must be
                    // the first attribute of <table>.
                    String tableName = getAttributeValue(
                        RequestElements.ELEMENT_NAME, reader);

                    parseTableRecord(tableName, record.getTable(tableName),
                        reader);
                }
                else if (localName.equals(RequestElements.STRUCTURE))
                {
                    String structureName = getAttributeValue(
                        RequestElements.ELEMENT_NAME, reader);

                    // The nested structure record is fetched by name from the section's record and
                    // filled in place.
                    parseStructureRecord(structureName,
                        record.getStructure(structureName), reader);
                }
                else if (localName.equals(RequestElements.FIELD))
                {
                    String fieldName = getAttributeValue(
                        RequestElements.ELEMENT_NAME, reader);

                    // Fields are set directly on the section's record, whereas tables and
                    // structures get their own nested record.
                    parseFieldRecord(fieldName, record, reader);
                }
                else
                {
                    logger.warn("Unexepected start element '" + localName
                                + "' while parsing record: " + collectionName);
                }
            }
            else if (type == XMLEvent.END_ELEMENT)
            {
                localName = reader.getLocalName();
                if (localName.equals(RequestElements.IMPORT)
                    || localName.equals(RequestElements.EXPORT)
                    || localName.equals(RequestElements.CHANGING)
                    || localName.equals(RequestElements.TABLES))
                {
                    // Accepting any of the four section end tags lets this one method serve every
                    // section.
                    break;
                }
                else
                {
                    logger.warn("Unexepected end element '" + localName
                                + "' while parsing record: " + collectionName);
                }
            }
        }
    }

    /**
     * Appends one row to tableRecord for each <row> child and fills it, stopping at </table>. Rows
     * go after any existing rows, in document order. The row id attribute is used only in log
     * messages, so ids never choose a row's position.
     */
    private void parseTableRecord(String tableName, JCoTable tableRecord,
                                  XMLStreamReader reader) throws Exception
    {
        int type;

        String localName;

        localName = null;

        while (reader.hasNext())
        {
            type = reader.next();

            if (type == XMLEvent.START_ELEMENT)
            {
                localName = reader.getLocalName();

                if (localName.equals(RequestElements.ROW))
                {
                    // appendRow moves the table's current row to the new row, so the setValue
                    // calls made while parsing this row's fields target it. Example: two <row>
                    // elements produce two new rows, filled in that order.
                    tableRecord.appendRow();

                    String rowId = getAttributeValue(RequestElements.ID, reader);

                    parseTableRowRecord(rowId, tableRecord, reader);
                }
                else
                {
                    logger.warn("Unexepected start element '" + localName
                                + "' while parsing table: " + tableName);
                }
            }
            else if (type == XMLEvent.END_ELEMENT)
            {
                localName = reader.getLocalName();
                if (localName.equals(RequestElements.TABLE))
                {
                    break;
                }
                else
                {
                    logger.warn("Unexepected end element '" + localName
                                + "' while parsing table: " + tableName);
                }
            }
        }
    }

    /**
     * Fills one structure from field, nested structure and table children, recursing for nested
     * structures, until </structure>. Both a tables and a table element inside a structure are
     * parsed as a single table, named by the element's first attribute.
     */
    private void parseStructureRecord(String structureName,
                                      JCoStructure structureRecord,
                                      XMLStreamReader reader) throws Exception
    {
        int type;
        String localName;

        localName = null;

        while (reader.hasNext())
        {
            type = reader.next();

            if (type == XMLEvent.START_ELEMENT)
            {
                localName = reader.getLocalName();

                if (localName.equals(RequestElements.FIELD))
                {
                    String fieldName = getAttributeValue(
                        RequestElements.ELEMENT_NAME, reader);

                    parseFieldRecord(fieldName, structureRecord, reader);
                }
                else if (localName.equals(RequestElements.STRUCTURE))
                {
                    String innerStructureName = getAttributeValue(
                        RequestElements.ELEMENT_NAME, reader);

                    // The recursion relies on the inner call consuming events through its own
                    // </structure>. Otherwise the outer loop would stop at that inner end tag.
                    parseStructureRecord(innerStructureName,
                        structureRecord.getStructure(innerStructureName), reader);
                }
                else if (localName.equals(RequestElements.TABLES))
                {
                    String innerTablesName = getAttributeValue(
                        RequestElements.ELEMENT_NAME, reader);

                    parseTableRecord(innerTablesName,
                        structureRecord.getTable(innerTablesName), reader);
                }
                else if (localName.equals(RequestElements.TABLE))
                {
                    String innerTableName = getAttributeValue(
                        RequestElements.ELEMENT_NAME, reader);

                    parseTableRecord(innerTableName,
                        structureRecord.getTable(innerTableName), reader);
                }
                else
                {
                    logger.warn("Unexepected start element '" + localName
                                + "' while parsing: " + structureName);
                }
            }
            else if (type == XMLEvent.END_ELEMENT)
            {
                localName = reader.getLocalName();
                if (localName.equals(RequestElements.STRUCTURE))
                {
                    break;
                }
                else
                {
                    logger.warn("Unexepected end element '" + localName
                                + "' while parsing: " + structureName);
                }
            }
        }
    }

    /**
     * Fills the table's current row, which appendRow has just moved to, until </row>. Field values
     * therefore land in that row only.
     */
    private void parseTableRowRecord(String rowId, JCoRecord tableRecord,
                                     XMLStreamReader reader) throws Exception
    {
        int type;
        String localName;

        localName = null;

        while (reader.hasNext())
        {
            type = reader.next();

            if (type == XMLEvent.START_ELEMENT)
            {
                localName = reader.getLocalName();

                if (localName.equals(RequestElements.FIELD))
                {
                    String fieldName = getAttributeValue(
                        RequestElements.ELEMENT_NAME, reader);
                    parseFieldRecord(fieldName, tableRecord, reader);
                }
                else if (localName.equals(RequestElements.STRUCTURE))
                {
                    String innerStructureName = getAttributeValue(
                        RequestElements.ELEMENT_NAME, reader);
                    // A structure inside a row is taken from the table's current row.
                    parseStructureRecord(innerStructureName,
                        tableRecord.getStructure(innerStructureName), reader);
                }
                else if (localName.equals(RequestElements.TABLE))
                {
                    String innerTableName = getAttributeValue(
                        RequestElements.ELEMENT_NAME, reader);
                    // A nested table is likewise taken from the current row, so its rows are
                    // appended under that row.
                    parseTableRecord(innerTableName,
                        tableRecord.getTable(innerTableName), reader);
                }
                else
                {
                    logger.warn("Unexepected start element '" + localName
                                + "' while parsing table row id: " + rowId);
                }
            }
            else if (type == XMLEvent.END_ELEMENT)
            {
                localName = reader.getLocalName();
                if (localName.equals(RequestElements.ROW))
                {
                    break;
                }
                else
                {
                    logger.warn("Unexepected end element '" + localName
                                + "' while parsing table row id: " + rowId);
                }
            }
        }
    }

    /**
     * getElementText reads all text up to and including the field's end tag, so callers never see
     * </field> as an end event. The text is trimmed and passed as a String, and the record
     * converts it to the field's type. Example: <field name="MATNR"> 100 </field> sets MATNR to
     * "100". A field that contains child elements makes getElementText throw.
     */
    private void parseFieldRecord(String fieldName, JCoRecord record,
                                  XMLStreamReader reader) throws Exception
    {
        String value = reader.getElementText().trim();
        record.setValue(fieldName, value);
    }

    /**
     * Guards the index-based read below, returning null when the element has no attributes at all.
     */
    private String getAttributeValueOrNull(String attributeName,
                                           XMLStreamReader reader)
    {
        if (reader.getAttributeCount() > 0)
        {
            return getAttributeValue(attributeName, reader);
        }
        else
        {
            return null;
        }
    }

    /**
     * Ignores attributeName and always returns the value at attribute index 0. Every lookup in
     * this class therefore depends on the wanted attribute being first on its element.
     */
    private String getAttributeValue(String attributeName, XMLStreamReader reader)
    {
        final int indexOfValueAttribute = 0;
        return reader.getAttributeValue(indexOfValueAttribute);
    }

    /**
     * Asks the client for a function template by name. The result may be null, which the debug log
     * reports and xmlToJcoFunction treats as having no function.
     */
    private JCoFunction createFunction(String functionName) throws Exception
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("About to create JcoFunction object for function: "
                         + functionName);
        }

        JCoFunction function = getJcoAdapter().getFunction(functionName);

        if (logger.isDebugEnabled())
        {
            logger.debug("Function details for: " + functionName + " -> "
                         + (function != null ? function.toXML()
                                            : "Null function"));
        }

        return function;
    }

    /**
     * Generates XML String from the supported JCO/IDoc objects
     */
    public String sapObjectToXml(Object payload, String encoding)
        throws Exception
    {
        // Stays null when the payload is null or of an unsupported type; only the three JCo and
        // IDoc branches below set it. Each transformation failure is logged here and rethrown
        // unchanged.
        String message = null;

        if (logger.isDebugEnabled())
        {
            logger.debug("About to transform " + payload + " -> "
                         + (payload != null ? payload.getClass().getName()
                                           : "null") + " to XML String");
        }

        if (payload instanceof SapObject)
        {
            payload = ((SapObject) payload).getValue();
        }

        if (payload instanceof JCoFunction)
        {
            JCoFunction payloadAsFunction = (JCoFunction) payload;
            try
            {
                message = transformJcoFunction(payloadAsFunction, encoding);
            }
            catch (Exception e)
            {
                logger.error("Failed transforming payload of type JCO function to XML string",
                    e);
                throw e;
            }
        }
        else if (payload instanceof IDocDocument)
        {
            // IDocDocument is tested before IDocDocumentList, and each goes to its own overload of
            // transformIDocDocument.
            IDocDocument payloadAsIDoc = (IDocDocument) payload;
            try
            {
                message = transformIDocDocument(payloadAsIDoc, encoding);
            }
            catch (Exception e)
            {
                logger.error("Failed transforming payload of type IDoc document to XML string",
                    e);
                throw e;
            }
        }
        else if (payload instanceof IDocDocumentList)
        {
            IDocDocumentList payloadAsIDocList = (IDocDocumentList) payload;
            try
            {
                // The whole list is rendered by the IDoc XML processor into one XML string.
                message = transformIDocDocument(payloadAsIDocList, encoding);
            }
            catch (Exception e)
            {
                logger.error("Failed transforming payload of type IDoc document list to XML string",
                    e);
                throw e;
            }
        }
        else if (payload != null)
        {
            logger.error("Unssuported payload class: "
                         + payload.getClass().getName());
        }

        return message;
    }

    /**
     * Renders the list with the JCo IDoc XML processor, passing the caller's encoding through
     * unchanged.
     */
    private String transformIDocDocument(IDocDocumentList iDocList,
                                         String encoding) throws Exception
    {
        IDocXMLProcessor xmlProcessor = JCoIDoc.getIDocFactory()
                                               .getIDocXMLProcessor();
        return xmlProcessor.render(iDocList, encoding, 7);
    }

    /**
     * Single-document counterpart of the list overload, using the same processor and the same
     * arguments.
     */
    private String transformIDocDocument(IDocDocument iDoc, String encoding)
        throws Exception
    {
        IDocXMLProcessor xmlProcessor = JCoIDoc.getIDocFactory()
                                               .getIDocXMLProcessor();

        return xmlProcessor.render(iDoc, encoding, 7);
    }

    /**
     * Writes the function as <jco name timestamp version> with import, export, tables and changing
     * sections in that order. Each section appears only when the function has that parameter list,
     * and an errors section follows. Newline character events are added between sections for
     * readability; they carry no data, and the parsers ignore text at this level.
     */
    private String transformJcoFunction(JCoFunction jcoFunction, String encoding)
        throws XMLStreamException
    {
        XMLOutputFactory factory = null;
        XMLEventFactory eventFactory = null;
        XMLEventWriter writer = null;

        factory = XMLOutputFactory.newInstance();

        eventFactory = XMLEventFactory.newInstance();

        StringWriter stringWriter = new StringWriter();

        String returnPayloadString = null;
        try
        {
            writer = factory.createXMLEventWriter(stringWriter);
            writeStartDocument(writer, eventFactory);

            writeCharacters(writer, "\n", eventFactory);

            writeStartElement(writer, "jco", eventFactory);
            // Attributes must be added right after their start element and before any character
            // event, because the event writer attaches them to the most recent start tag. The name
            // written here is what xmlToJcoFunction reads back as the first root attribute.
            writeAttribute(writer, "name", jcoFunction.getName(), eventFactory);
            // The timestamp is the current time in milliseconds since the epoch, so two renderings
            // of the same function differ in this attribute.
            writeAttribute(writer, "timestamp", String.valueOf(new Date().getTime()), eventFactory);
            writeAttribute(writer, "version", "1.0", eventFactory);

            JCoParameterList list = jcoFunction.getImportParameterList();
            if (list != null)
            {
                writeCharacters(writer, "\n", eventFactory);
                writeImportElement(writer, jcoFunction, eventFactory);
            }

            list = jcoFunction.getExportParameterList();
            if (list != null)
            {
                writeCharacters(writer, "\n ", eventFactory);
                writeExportElement(writer, jcoFunction, eventFactory);
            }

            list = jcoFunction.getTableParameterList();
            if (list != null)
            {
                writeCharacters(writer, "\n", eventFactory);
                writeTablesElement(writer, jcoFunction, eventFactory);
            }

            list = jcoFunction.getChangingParameterList();
            if (list != null)
            {
                writeCharacters(writer, "\n", eventFactory);
                writeChangingElement(writer, jcoFunction, eventFactory);
            }

            writeCharacters(writer, "\n", eventFactory);
            // writeErrorElement writes an errors section only when the array from getExceptionList
            // is non-null and non-empty.
            writeErrorElement(writer, jcoFunction.getExceptionList(),
                eventFactory);

            writeEndElement(writer, "jco", eventFactory);
            writeEndDocument(writer, eventFactory);

            // Flushing pushes any events the writer still buffers into stringWriter before its
            // contents are read.
            writer.flush();

            returnPayloadString = stringWriter.toString();
        }
        catch (XMLStreamException e)
        {
            throw e;
        }
        finally
        {
            // Close failures are swallowed, so they cannot replace the result or an exception
            // already propagating from the try block.
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (XMLStreamException e)
                {
                }
            }

            if (stringWriter != null)
            {
                try
                {
                    stringWriter.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        return returnPayloadString;
    }

    /**
     * Wraps the import parameters in an <import> element. Together with the export, changing and
     * tables writers, this produces the section names that parseMainRecord matches on input.
     */
    private void writeImportElement(final XMLEventWriter writer,
                                    final JCoFunction jcoFunction,
                                    XMLEventFactory eventFactory)
        throws XMLStreamException
    {
        String elementName = "import";
        writeStartElement(writer, elementName, eventFactory);

        JCoParameterList parameterList = jcoFunction.getImportParameterList();
        writeParameterList(writer, parameterList, eventFactory);

        writeEndElement(writer, elementName, eventFactory);
    }

    /**
     * Same shape as the import writer, for the export list.
     */
    private void writeExportElement(final XMLEventWriter writer,
                                    final JCoFunction jcoFunction,
                                    XMLEventFactory eventFactory)
        throws XMLStreamException
    {
        String elementName = "export";
        writeStartElement(writer, elementName, eventFactory);

        JCoParameterList parameterList = jcoFunction.getExportParameterList();
        writeParameterList(writer, parameterList, eventFactory);

        writeEndElement(writer, elementName, eventFactory);
    }

    /**
     * Same shape as the import writer, for the changing list.
     */
    private void writeChangingElement(final XMLEventWriter writer,
                                      final JCoFunction jcoFunction,
                                      XMLEventFactory eventFactory)
        throws XMLStreamException
    {
        String elementName = "changing";
        writeStartElement(writer, elementName, eventFactory);

        JCoParameterList parameterList = jcoFunction.getChangingParameterList();
        writeParameterList(writer, parameterList, eventFactory);

        writeEndElement(writer, elementName, eventFactory);
    }

    /**
     * Unlike the other section writers, this one uses writeTableParameterList, which writes each
     * parameter as a table.
     */
    private void writeTablesElement(final XMLEventWriter writer,
                                    final JCoFunction jcoFunction,
                                    XMLEventFactory eventFactory)
        throws XMLStreamException
    {
        String elementName = "tables";
        writeStartElement(writer, elementName, eventFactory);

        JCoParameterList parameterList = jcoFunction.getTableParameterList();

        writeTableParameterList(writer, parameterList, eventFactory);

        writeEndElement(writer, elementName, eventFactory);
    }

    /**
     * Writes each parameter as a nested structure, a table or a plain field, according to what the
     * parameter reports itself to be. A null list writes nothing, leaving the caller's enclosing
     * element empty.
     */
    private void writeParameterList(final XMLEventWriter writer,
                                    final JCoParameterList parameterList,
                                    XMLEventFactory eventFactory)
        throws XMLStreamException
    {
        if (parameterList == null)
        {
            return;
        }

        JCoParameterFieldIterator parameterFieldIterator = parameterList.getParameterFieldIterator();
        JCoParameterField parameterField;
        while (parameterFieldIterator.hasNextField())
        {
            parameterField = parameterFieldIterator.nextParameterField();

            if (parameterField.isStructure())
            {
                JCoStructure structure = parameterField.getStructure();
                String name = parameterField.getName();

                writeStructure(writer, structure, name, eventFactory);
            }
            else if (parameterField.isTable())
            {
                JCoTable jcoTable = parameterField.getTable();
                String name = parameterField.getName();

                writeTable(writer, jcoTable, name, eventFactory);
            }
            else
            {
                writeField(writer, parameterField, eventFactory);
            }
        }
    }

    /**
     * Emits <structure name=...> and recurses into nested structures and tables, so deeply nested
     * records become nested elements.
     */
    private void writeStructure(final XMLEventWriter writer,
                                final JCoStructure structure, String name,
                                XMLEventFactory eventFactory)
        throws XMLStreamException
    {
        String elementName = "structure";
        writeStartElement(writer, elementName, eventFactory);
        writeAttribute(writer, "name", name, eventFactory);

        JCoRecordFieldIterator recordFieldIterator;
        JCoRecordField recordField;
        recordFieldIterator = structure.getRecordFieldIterator();
        while (recordFieldIterator.hasNextField())
        {
            recordField = recordFieldIterator.nextRecordField();

            if (recordField.isStructure())
            {
                JCoStructure inStructure = recordField.getStructure();
                // Reassigning name here is harmless, because the outer structure's name attribute
                // was already written above.
                name = recordField.getName();

                writeStructure(writer, inStructure, name, eventFactory);
            }
            else if (recordField.isTable())
            {
                JCoTable jcoTable = recordField.getTable();
                name = recordField.getName();

                writeTable(writer, jcoTable, name, eventFactory);
            }
            else
            {
                writeField(writer, recordField, eventFactory);
            }
        }

        writeEndElement(writer, elementName, eventFactory);
    }

    /**
     * Writes every row of the table, moving the table's row cursor with setRow before reading that
     * row's fields. JCoTable field access always reads the current row. Row ids are zero-based
     * indexes, so a 3-row table yields ids 0, 1 and 2. Parsing does not use these ids and appends
     * rows in document order.
     */
    private void writeTable(final XMLEventWriter writer, final JCoTable table,
                            final String name, XMLEventFactory eventFactory)
        throws XMLStreamException
    {
        int len;
        JCoRecordField recordField;
        JCoRecordFieldIterator iterator;

        String elementName = "table";
        writeStartElement(writer, elementName, eventFactory);
        writeAttribute(writer, "name", name, eventFactory);

        len = table.getNumRows();
        for (int i = 0; i < len; i++)
        {
            table.setRow(i);

            // elementName is reused for the row tag, which is why the closing table tag below is
            // written with a literal.
            elementName = "row";
            writeStartElement(writer, elementName, eventFactory);
            writeAttribute(writer, RequestElements.ID, String.valueOf(i), eventFactory);

            iterator = table.getRecordFieldIterator();
            while (iterator.hasNextField())
            {
                recordField = iterator.nextRecordField();
                if (recordField.isStructure())
                {
                    JCoStructure inStructure = recordField.getStructure();
                    String innerName = recordField.getName();

                    writeStructure(writer, inStructure, innerName, eventFactory);
                }
                else if (recordField.isTable())
                {
                    JCoTable jcoTable = recordField.getTable();
                    String innerName = recordField.getName();

                    writeTable(writer, jcoTable, innerName, eventFactory);
                }
                else
                {
                    writeField(writer, recordField, eventFactory);
                }
            }

            writeEndElement(writer, elementName, eventFactory);
        }

        writeEndElement(writer, "table", eventFactory);

    }

    /**
     * Every parameter of the tables list is written as a table without checking isTable, and each
     * becomes its own <table> element directly inside <tables>.
     */
    private void writeTableParameterList(final XMLEventWriter writer,
                                         final JCoParameterList parameterList,
                                         XMLEventFactory eventFactory)
        throws XMLStreamException
    {
        if (parameterList == null)
        {
            return;
        }

        JCoParameterFieldIterator parameterFieldIterator = parameterList.getParameterFieldIterator();

        JCoParameterField parameterField;

        while (parameterFieldIterator.hasNextField())
        {
            parameterField = parameterFieldIterator.nextParameterField();

            JCoTable table = parameterField.getTable();
            String name = parameterField.getName();

            writeTable(writer, table, name, eventFactory);
        }
    }

    /**
     * A null array is only logged and an empty array writes nothing. Otherwise each exception
     * becomes <error key=...> with its message as text, all inside one <errors> element. The
     * parsers have no branch for errors, so on input this section is logged as unexpected.
     */
    private void writeErrorElement(final XMLEventWriter writer,
                                   final AbapException[] exceptions,
                                   XMLEventFactory eventFactory)
        throws XMLStreamException
    {
        if (exceptions == null)
        {
            logger.info("There is no exception");
        }
        else
        {
            if (exceptions.length > 0)
            {
                writeStartElement(writer, "errors", eventFactory);

                for (int i = 0; i < exceptions.length; i++)
                {
                    AbapException abapException = exceptions[i];

                    writeStartElement(writer, "error", eventFactory);
                    writeAttribute(writer, "key", abapException.getKey(), eventFactory);
                    writeCharacters(writer, abapException.getMessage(), eventFactory);
                    writeEndElement(writer, "error", eventFactory);
                }

                writeEndElement(writer, "errors", eventFactory);
            }
        }
    }

    /**
     * Writes the field's value as a trimmed string, so leading and trailing blanks of character
     * fields are lost; for example "  AB " becomes "AB". The value is written as text whatever the
     * field's type.
     */
    private void writeField(XMLEventWriter writer, JCoField field,
                            XMLEventFactory eventFactory)
        throws XMLStreamException
    {
        String elementName = "field";
        writeStartElement(writer, elementName, eventFactory);
        writeAttribute(writer, "name", field.getName(), eventFactory);
        writeCharacters(writer, field.getString().trim(), eventFactory);
        writeEndElement(writer, elementName, eventFactory);
    }

    /**
     * Uses an empty prefix and namespace, so every element is written unqualified, matching the
     * plain local names the parsers compare against.
     */
    private void writeStartElement(XMLEventWriter writer, String elementName,
                                   XMLEventFactory eventFactory)
        throws XMLStreamException
    {
        XMLEvent event = eventFactory.createStartElement("", "", elementName);
        writer.add(event);
    }

    private void writeEndElement(XMLEventWriter writer, String elementName,
                                 XMLEventFactory eventFactory)
        throws XMLStreamException
    {
        XMLEvent event = eventFactory.createEndElement("", "", elementName);
        writer.add(event);
    }

    /**
     * Builds an unqualified attribute event, which must follow its start element directly, as
     * transformJcoFunction and the element writers do.
     */
    private void writeAttribute(XMLEventWriter writer, String key,
                                String value, XMLEventFactory eventFactory)
        throws XMLStreamException
    {
        XMLEvent event = eventFactory.createAttribute(key, value);
        writer.add(event);
    }

    private void writeCharacters(XMLEventWriter writer, String characters,
                                 XMLEventFactory eventFactory)
        throws XMLStreamException
    {
        XMLEvent event = eventFactory.createCharacters(characters);
        writer.add(event);
    }

    /**
     * Starts the document with the event factory's default XML declaration.
     */
    private void writeStartDocument(XMLEventWriter writer,
                                    XMLEventFactory eventFactory)
        throws XMLStreamException
    {
        XMLEvent event = eventFactory.createStartDocument();
        writer.add(event);
    }

    private void writeEndDocument(XMLEventWriter writer,
                                  XMLEventFactory eventFactory)
        throws XMLStreamException
    {
        XMLEvent event = eventFactory.createEndDocument();
        writer.add(event);
    }

    /**
     * Reports BAPI success from a parameter named RETURN. The export structure is checked first.
     * Only when the export list is null or its RETURN value is null is the table of that name
     * checked, and there every row must pass. A TYPE of "" or "S" passes, and any other value
     * fails. No RETURN in either list, or any exception while reading, yields false.
     */
    public static boolean isBapiReturnCodeOkay(final JCoFunction jcoFunction)
    {
        try
        {
            JCoParameterList exportParameterList = jcoFunction.getExportParameterList();
            if (exportParameterList != null
                && exportParameterList.getValue("RETURN") != null)
            {
                JCoStructure bapiReturn = exportParameterList.getStructure("RETURN");
                String type = bapiReturn.getString("TYPE");

                return "".equals(type) || "S".equals(type);
            }
            else
            {
                JCoParameterList tableParameterList = jcoFunction.getTableParameterList();
                if (tableParameterList != null
                    && tableParameterList.getValue("RETURN") != null)
                {
                    JCoTable bapiReturn = tableParameterList.getTable("RETURN");
                    int count = bapiReturn.getNumRows();
                    // Example: rows with TYPE "S", "" and "W" return false at the third row. An
                    // empty RETURN table returns true, because no row can fail.
                    for (int i = 0; i < count; i++)
                    {
                        bapiReturn.setRow(i);
                        String type = bapiReturn.getString("TYPE");
                        if (!("".equals(type) || "S".equals(type)))
                        {
                            return false;
                        }
                    }

                    return true;
                }
            }
        }
        catch (Exception ex)
        {
            return false;
        }

        return false;
    }

    /**
     * Every client call in this class goes through this getter rather than the field.
     */
    protected SapJcoClient getJcoAdapter()
    {
        return jcoAdapter;
    }

    protected void setJcoAdapter(SapJcoClient jcoAdapter)
    {
        this.jcoAdapter = jcoAdapter;
    }

    /**
     * Keys of the XML requests sent to this service
     */
    private static class RequestElements
    {
        /**
         * Passed to getAttributeValue as the attribute name, but that method reads by position, so
         * this value does not select the attribute.
         */
        private static final String ELEMENT_NAME = "name";
        /**
         * The section and element names match the literals written by the write methods, so
         * transformJcoFunction output uses the same names the parsers accept.
         */
        private static final String IMPORT = "import";
        private static final String EXPORT = "export";
        private static final String TABLES = "tables";
        private static final String TABLE = "table";
        private static final String STRUCTURE = "structure";
        private static final String CHANGING = "changing";
        private static final String ROW = "row";
        /**
         * Row id attribute, written by writeTable and read back only for log messages.
         */
        private static final String ID = "id";
        private static final String FIELD = "field";
    }
}
