package com.garletia.mule.transport.hl7.transformers;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

import com.garletia.mule.transport.hl7.HL7Encoding;
import com.garletia.mule.transport.hl7.util.HL7FormatConverter;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

/**
 * A default Inbound transformer that converts the received payload to the
 * default HL7 encoding and exposes the MSH header fields of the message as
 * inbound properties.
 */
public class HL7DefaultInboundTransformer extends AbstractMessageTransformer
{

	/**
	 * The HL7 encoding of the message received from the transport
	 */
    private String hl7encoding;

    /**
     * Whether or not validation is strict (on by default)
     */
    private boolean enableValidation = true;

    public HL7DefaultInboundTransformer()
    {
        super();
    }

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

    public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException
    {
        try
        {
            // The payload is normalised first and the HAPI parse below reads that normalised form,
            // so a parse or validation failure aborts before any property or payload change.
            Object encodedMessage = convertToDefaultEncoding(message.getPayload());
            Message hapiMsg = (Message)HL7FormatConverter.toDefaultEncoding(encodedMessage, HL7Encoding.HAPI, isEnableValidation());
            Terser terser = new Terser(hapiMsg);
            // The cast assumes the incoming message is a DefaultMuleMessage; other implementations
            // fail here and surface as a TransformerException.
            DefaultMuleMessage muleMessage=(DefaultMuleMessage)message;
            // Terser paths name MSH field 9 components 1 to 3; each property is set only when the
            // field is present, so an absent component leaves any existing property untouched.
            if (terser.get("/MSH-9-1") != null) {
                muleMessage.setInboundProperty("hl7.messageType", terser.get("/MSH-9-1"));
            }
            if (terser.get("/MSH-9-2") != null) {
                muleMessage.setInboundProperty("hl7.triggerEvent", terser.get("/MSH-9-2"));
            }
            if (terser.get("/MSH-9-3") != null) {
                muleMessage.setInboundProperty("hl7.messageStructure", terser.get("/MSH-9-3"));
            }
            if (terser.get("/MSH-1") != null) {
                muleMessage.setInboundProperty("hl7.fieldSeparator", terser.get("/MSH-1"));
            }
            if (terser.get("/MSH-2") != null) {
                muleMessage.setInboundProperty("hl7.encodingCharacters", terser.get("/MSH-2"));
            }
            // Always set, even when null, so downstream components see which encoding was
            // configured.
            muleMessage.setInboundProperty("hl7.defaultEncoding", hl7encoding);
            // The payload becomes the normalised encoding, not the parsed HAPI object, and the
            // same message instance is returned.
            muleMessage.setPayload(encodedMessage);
            return muleMessage;

        }
        catch (Exception e)
        {

            throw new TransformerException(this, e);
        }

    }

    /**
     * Non-String payloads pass through unchanged. A String already in the configured XML or ER7
     * form is returned as is; anything else goes through the converter.
     */
    private Object convertToDefaultEncoding(Object transportMessage) throws HL7Exception
    {
        if (transportMessage instanceof String) {

            String hl7String = (String) transportMessage;
            // Make sure we have a well formed message and we're not madly
            // asking the FormatConvertor to go between two of the same type.
            if (hl7String.indexOf("?xml") != -1 && (HL7Encoding.XML.toString().equalsIgnoreCase(hl7encoding)))
            {
                return hl7String;
            }
            else if (hl7String.trim().startsWith("MSH|") && (HL7Encoding.ER7.toString().equalsIgnoreCase(hl7encoding)))
            {
                return hl7String;
            }
            // The configured name is taken in any case; HL7Encoding.valueOf throws when it is not a
            // constant name, which ends up as a TransformerException. With none configured the text
            // keeps its own encoding.
            return HL7FormatConverter.toDefaultEncoding(hl7String, hl7encoding == null ? HL7FormatConverter.getHL7Encoding(hl7String) : HL7Encoding.valueOf(hl7encoding.toUpperCase()), isEnableValidation());
        }
        return transportMessage;
    }

}
