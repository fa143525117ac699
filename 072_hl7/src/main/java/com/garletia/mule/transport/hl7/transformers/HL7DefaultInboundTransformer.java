package com.garletia.mule.transport.hl7.transformers;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

import com.garletia.mule.transport.hl7.HL7Encoding;
import com.garletia.mule.transport.hl7.util.HL7FormatConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

public class HL7DefaultInboundTransformer extends AbstractMessageTransformer{

    private String hl7encoding;

    private boolean enableValidation = true;


    public String getHl7encoding() {
        return hl7encoding;
    }

    public void setHl7encoding(String hl7encoding) {
        this.hl7encoding = hl7encoding;
    }

    public void setEnableValidation(boolean enableValidation) {
        this.enableValidation = enableValidation;
    }

    public boolean isEnableValidation() {
        return enableValidation;
    }

    protected static final Log logger = LogFactory.getLog(HL7DefaultInboundTransformer.class);

    @Override
    public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
        try {
            // Normalise first, so the parse below and the payload set afterwards both use the
            // configured encoding.
            Object encodedMessage = convertToDefaultEncoding(message.getPayload());
            Message hapiMsg = HL7FormatConverter.toHAPIMessage(encodedMessage,isEnableValidation());
            Terser terser = new Terser(hapiMsg);
            // Cast assumes the incoming message is a DefaultMuleMessage; any other implementation
            // fails here and is wrapped as a TransformerException.
            DefaultMuleMessage muleMessage = (DefaultMuleMessage)message;
            /*
             * Set the MessageType MSH-9.1
             */
            if(terser.get("/MSH-9-1") != null) {
                muleMessage.setInboundProperty("hl7.messageType",terser.get("/MSH-9-1"));
            }
            /*
             * Set the TriggerEvent MSH-9.2
             */
            if(terser.get("/MSH-9-2") != null) {
                muleMessage.setInboundProperty("hl7.triggerEvent",terser.get("/MSH-9-2"));
            }
            /*
             * Set the MessageStructure MSH-9.3
             */
            if(terser.get("/MSH-9-3") != null) {
                muleMessage.setInboundProperty("hl7.messageStructure",terser.get("/MSH-9-3"));
            }
            /*
             * Set the FieldSeparator MSH-1
             */
            if(terser.get("/MSH-1") != null) {
                muleMessage.setInboundProperty("hl7.fieldSeparator",terser.get("/MSH-1"));
            }
            /*
             * Set the EncodingCharacters MSH-2
             */
            if(terser.get("/MSH-2") != null) {
                muleMessage.setInboundProperty("hl7.encodingCharacters",terser.get("/MSH-2"));
            }

            // Set even when no encoding is configured, in which case the property holds null.
            muleMessage.setInboundProperty("hl7.defaultEncoding", hl7encoding);
            muleMessage.setPayload(encodedMessage);
            return muleMessage;
        }
        catch (Exception e) {
            throw new TransformerException(this, e);
        }
    }

    /**
     * Convert to default encoding if necessary
     *
     * @param transportMessage the payload we receive in the endpoint.
     * @return the Payload in the default encoding.
     * @throws Exception
     */
    private Object convertToDefaultEncoding(Object transportMessage) throws Exception{
        if (transportMessage instanceof String) {
            String hl7String = (String)transportMessage;
            //Heuristic evaluation for payload. Not the best of them.
            if (hl7String.indexOf("?xml") != -1 && HL7Encoding.XML.toString().equalsIgnoreCase(hl7encoding)){
                return hl7String;
            }else
            //probably ER7
            if (hl7String.trim().startsWith("MSH|") && HL7Encoding.ER7.toString().equalsIgnoreCase(hl7encoding)){
                return hl7String;
            }
            //convert the obtained message to the provided encoding.
            else{
                // Reached when the text already looks right but a different encoding is
                // configured; the name is taken in any case, an unknown one throws, and with none
                // configured the text keeps its own encoding.
                return HL7FormatConverter.toDefaultEncoding(hl7String,hl7encoding == null ? HL7FormatConverter.getHL7Encoding(hl7String) : HL7Encoding.valueOf(hl7encoding.toUpperCase()),isEnableValidation());
            }
        }
        else{
            return transportMessage;
        }

    }

}
