package com.garletia.mule.transport.jdbc.transformers;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A list of rows (maps) to XML: &lt;table&gt; with one &lt;record&gt; per row and one &lt;field name="..."
 * type="java class"&gt;value&lt;/field&gt; per column (a null value has no type and no text).
 */
public class MapsToXMLTransformer extends AbstractTransformer
{
    @Override
    protected Object doTransform(Object src, String encoding) throws TransformerException
    {
        try
        {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element table = document.createElement("table");
            document.appendChild(table);
            // An empty list gives a bare table element. Field order follows each map's own entry
            // order.
            for (Map<String, Object> row : (List<Map<String, Object>>) src)
            {
                Element record = document.createElement("record");
                table.appendChild(record);
                for (Map.Entry<String, Object> column : row.entrySet())
                {
                    Element field = document.createElement("field");
                    field.setAttribute("name", column.getKey());
                    if (column.getValue() != null)
                    {
                        // XMLToMapsTransformer loads this runtime class name again with
                        // Class.forName.
                        field.setAttribute("type", column.getValue().getClass().getName());
                        // The text is toString(), so only number and String values read back as
                        // their own type.
                        field.setTextContent(column.getValue().toString());
                    }
                    record.appendChild(field);
                }
            }
            javax.xml.transform.Transformer serializer = TransformerFactory.newInstance().newTransformer();
            // The result string carries no XML declaration.
            serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter xml = new StringWriter();
            serializer.transform(new DOMSource(document), new StreamResult(xml));
            return xml.toString();
        }
        catch (Exception e)
        {
            // Every failure, from builder setup to serialisation, becomes a TransformerException.
            throw new TransformerException(this, e);
        }
    }
}
