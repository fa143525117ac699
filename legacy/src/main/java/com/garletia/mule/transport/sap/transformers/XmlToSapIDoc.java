/*
 * Turns XML payloads into an SapObject typed as an IDoc and also accepts a Collection of payloads.
 * A Collection becomes one SapObject that holds an input stream for each element. Any other
 * payload takes the single-payload path of the base class.
 */
package com.garletia.mule.transport.sap.transformers;

import com.garletia.mule.transport.sap.SapObject;
import com.garletia.mule.transport.sap.SapType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mule.api.transformer.TransformerException;
import org.mule.transformer.types.DataTypeFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlToSapIDoc extends XmlToSapObject {

    private static final Logger logger = LoggerFactory.getLogger(XmlToSapIDoc.class);

    public XmlToSapIDoc() {
        super(SapType.IDOC);

        // Registered alongside the source types that the base constructor already registers.
        registerSourceType(DataTypeFactory.create(Collection.class));
    }

    @Override
    protected Object transformPayload(Object payload, String outputEncoding) throws TransformerException {
        if (payload instanceof Collection) {
            logger.debug("About to parse: {}", payload.getClass().getName());
            return transformXml((Collection<?>) payload, outputEncoding);
        }
        return super.transformPayload(payload, outputEncoding);
    }

    /**
     * This overloads rather than overrides the base transformXml(Object), so a Collection reaches
     * it only through transformPayload.
     */
    protected SapObject transformXml(Collection<?> payload, String outputEncoding) throws TransformerException {
        try {
            List<InputStream> inputStreams = new ArrayList<InputStream>(payload.size());
            for (Object value : payload) {
                InputStream inputStream = getInputStream(value, outputEncoding);
                // Elements that yield a null stream are skipped, so an empty or all-null
                // collection produces an SapObject with an empty list.
                if (inputStream != null) {
                    inputStreams.add(inputStream);
                }
            }
            // The configured xmlVersion is set on this SapObject, as on the single-payload path.
            SapObject sapObject = new SapObject(inputStreams, getSapType());
            sapObject.setXmlVersion(getXmlVersion());
            return sapObject;
        } catch (Exception e) {
            throw new TransformerException(this, e);
        }
    }
}
