/*
 * Mule transformer that renders an SAP object, JCo function, IDoc document or IDoc list as an XML
 * string. String payloads are returned untouched. Any other payload goes to a parser that
 * SapJcoXmlParserFactory picks from the payload and the configured xmlVersion, and that parser
 * writes the XML in the requested output encoding. A failure while creating the parser or
 * rendering reaches the caller as a TransformerException.
 */
package com.garletia.mule.transport.sap.transformers;

import com.garletia.mule.transport.sap.SapObject;
import com.garletia.mule.transport.sap.jco3.xml.SapJcoXmlParser;
import com.garletia.mule.transport.sap.jco3.xml.SapJcoXmlParserFactory;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.jco.JCoFunction;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transformer.types.DataTypeFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SapObjectToXml extends AbstractMessageTransformer {

    private static final Logger logger = LoggerFactory.getLogger(SapObjectToXml.class);

    /**
     * Null unless setXmlVersion is called; passed unchanged to the parser factory on every
     * transformation.
     */
    private Integer xmlVersion;

    public SapObjectToXml() {
        registerSourceType(DataTypeFactory.create(SapObject.class));
        registerSourceType(DataTypeFactory.create(JCoFunction.class));
        registerSourceType(DataTypeFactory.create(IDocDocument.class));
        registerSourceType(DataTypeFactory.create(IDocDocumentList.class));

        // XML strings are accepted and passed through unchanged
        registerSourceType(DataTypeFactory.XML_STRING);
        setReturnDataType(DataTypeFactory.XML_STRING);
    }

    @Override
    public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
        Object payload = message.getPayload();
        try {
            // Any String is taken to be XML already; its content is not checked.
            if (payload instanceof String) {
                logger.info("Received String input in SAP object to XML transformer. Assuming transformation is not required.");
                return payload;
            } else {
                SapJcoXmlParser parser = SapJcoXmlParserFactory.createSapJcoXmlParser(payload, getXmlVersion(), null);
                return parser.sapObjectToXml(payload, outputEncoding);
            }
        } catch (Exception e) {
            // Checked and unchecked errors are wrapped alike, so callers only ever see
            // TransformerException.
            throw new TransformerException(this, e);
        }
    }

    public Integer getXmlVersion() {
        return xmlVersion;
    }

    public void setXmlVersion(Integer xmlVersion) {
        this.xmlVersion = xmlVersion;
    }
}
