// Stand-in for the older-generation host's org.mule.module.xml.transformer.XmlToOutputHandler: called members only.
package org.mule.module.xml.transformer;

import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamResult;

import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;

/** Writes an XML stream reader's document out; the result is the document's bytes. */
public class XmlToOutputHandler {
    public Object transform(Object src) throws TransformerException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new StAXSource((XMLStreamReader) src), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new TransformerException(MessageFactory.createStaticMessage("Cannot write XML: " + e.getMessage()), e);
        }
    }
}
