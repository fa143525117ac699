/*
 * Parses an inbound HL7 payload with a shared, non-validating Epic context and copies MSH header
 * fields onto the Mule message as inbound properties, along with the payload's detected encoding.
 * The payload itself is left as it was, and the same message object is returned.
 */
package com.garletia.mule.transport.epic.transformers;

import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

import com.garletia.mule.transport.epic.HL7Encoding;
import com.garletia.mule.transport.epic.util.EpicUtil;
import com.garletia.mule.transport.epic.util.HL7FormatConverter;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

public class EpicBridgesDefaultInboundTransformer extends AbstractMessageTransformer {

	/**
	 * Static, so every instance shares one context and its cached parsers.
	 */
	private static HapiContext hapiContext = EpicUtil.createHapiContextNoValidation();

	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding)
			throws TransformerException {
		try {
			Object payload = message.getPayload();
			HL7Encoding msgEncoding = HL7FormatConverter.getHL7Encoding(payload);

			Message hapiMsg = HL7FormatConverter.toHAPIMessage(payload, hapiContext);
			Terser terser = new Terser(hapiMsg);
			// The cast requires a DefaultMuleMessage; any other MuleMessage type fails here and,
			// like a parse error, surfaces as a TransformerException.
			DefaultMuleMessage muleMessage = (DefaultMuleMessage) message;
			// For an MSH-9 of ADT^A01^ADT_A01 this sets hl7.messageType to ADT, hl7.triggerEvent
			// to A01 and hl7.messageStructure to ADT_A01. Components that Terser returns as null
			// are skipped rather than set.
			if (terser.get("/MSH-9-1") != null) {
				muleMessage
						.setInboundProperty("hl7.messageType",
								terser.get("/MSH-9-1"));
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
			muleMessage.setInboundProperty("hl7.defaultEncoding", msgEncoding);
			return muleMessage;
		} catch (Exception e) {
			throw new TransformerException(this, e);
		}
	}

}
