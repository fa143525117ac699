/*
 * Base for transformers that turn an XML payload into an SapObject of a fixed SapType chosen by
 * each subclass constructor. transformMessage passes the payload to transformPayload.
 * transformPayload converts it to an InputStream through getInputStream, then wraps that stream
 * with transformXml, and subclasses can override either step. The conversion uses the event that
 * RequestContext binds to the current thread, so it is meant to run during message processing.
 * Every SapObject produced carries this transformer's xmlVersion.
 */
package com.garletia.mule.transport.sap.transformers;

import com.garletia.mule.transport.sap.SapObject;
import com.garletia.mule.transport.sap.SapType;
import com.garletia.mule.transport.sap.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.mule.RequestContext;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.api.transport.OutputHandler;
import org.mule.config.i18n.CoreMessages;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transformer.types.DataTypeFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts an xml payload into a {@link SapObject} of the configured {@link SapType}.
 * Note: the resulting object is not validated against the SAP xml schema here.
 */
public abstract class XmlToSapObject extends AbstractMessageTransformer {

    private static final Logger logger = LoggerFactory.getLogger(XmlToSapObject.class);

    /**
     * Set once by the subclass constructor; getSapType is final so subclasses cannot report a
     * different type.
     */
    private final SapType sapType;
    /**
     * Null unless configured; copied as-is onto each SapObject built.
     */
    private Integer xmlVersion;

    public XmlToSapObject(SapType sapType) {
        this.sapType = sapType;
        registerSourceType(DataTypeFactory.STRING);
        registerSourceType(DataTypeFactory.BYTE_ARRAY);
        registerSourceType(DataTypeFactory.INPUT_STREAM);
        registerSourceType(DataTypeFactory.create(ByteArrayOutputStream.class));
        registerSourceType(DataTypeFactory.create(OutputHandler.class));
        setReturnDataType(DataTypeFactory.create(SapObject.class));
    }

    @Override
    public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
        Object payload = message.getPayload();
        logger.debug("About to transform {} -> {} to {}", new Object[]{
                payload, (payload != null ? payload.getClass().getName() : "null"),
                (sapType != null ? sapType.getType() : null)});
        return transformPayload(payload, outputEncoding);
    }

    protected InputStream getInputStream(Object payload, String outputEncoding) throws IOException, TransformerException {
        // Delegates to StreamUtils, passing along the event that RequestContext holds for the
        // current thread.
        return StreamUtils.toInputStream(payload, outputEncoding, RequestContext.getEvent());
    }

    protected Object transformPayload(Object payload, String outputEncoding) throws TransformerException {
        try {
            InputStream inputStream = getInputStream(payload, outputEncoding);
            return transformXml(inputStream);
        } catch (IOException e) {
            logger.error("Could not generate response using {} encoding.", outputEncoding, e);
            throw new TransformerException(CoreMessages.transformFailed(payload != null ? payload.getClass().getName() : "null", "Payload encoding."), e);
        }
    }

    /**
     * Takes Object so it can wrap whatever getInputStream returned; any error from the SapObject
     * constructor becomes a TransformerException.
     */
    protected SapObject transformXml(Object payload) throws TransformerException {
        try {
            SapObject sapObject = new SapObject(payload, getSapType());
            sapObject.setXmlVersion(getXmlVersion());
            return sapObject;
        } catch (Exception e) {
            throw new TransformerException(this, e);
        }
    }

    protected final SapType getSapType() {
        return sapType;
    }

    public Integer getXmlVersion() {
        return xmlVersion;
    }

    public void setXmlVersion(Integer xmlVersion) {
        this.xmlVersion = xmlVersion;
    }
}
