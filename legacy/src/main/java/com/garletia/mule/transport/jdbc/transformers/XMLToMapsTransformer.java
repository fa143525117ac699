package com.garletia.mule.transport.jdbc.transformers;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XML as written by MapsToXMLTransformer back to a list of rows (maps). A field's value is made of its type when the
 * type is a number class or String (a constructor taking the text), else it stays text.
 */
public class XMLToMapsTransformer extends AbstractTransformer
{
    @Override
    protected Object doTransform(Object src, String encoding) throws TransformerException
    {
        try
        {
            byte[] xml = src instanceof byte[] ? (byte[]) src : src.toString().getBytes(StandardCharsets.UTF_8);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // a DOCTYPE is refused, so no DTD or external entity is read while parsing
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            NodeList records = document.getDocumentElement().getElementsByTagName("record");
            for (int i = 0; i < records.getLength(); i++)
            {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                NodeList fields = ((Element) records.item(i)).getElementsByTagName("field");
                for (int j = 0; j < fields.getLength(); j++)
                {
                    Element field = (Element) fields.item(j);
                    row.put(field.getAttribute("name"), value(field));
                }
                rows.add(row);
            }
            return rows;
        }
        catch (Exception e)
        {
            throw new TransformerException(this, e);
        }
    }

    private Object value(Element field) throws Exception
    {
        String type = field.getAttribute("type");
        if (type.isEmpty())
        {
            return null;
        }
        Class<?> typeClass = Class.forName(type);
        if (Number.class.isAssignableFrom(typeClass) || typeClass == String.class)
        {
            return typeClass.getConstructor(String.class).newInstance(field.getTextContent());
        }
        return field.getTextContent();
    }
}
