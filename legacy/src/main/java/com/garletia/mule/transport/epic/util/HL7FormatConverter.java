/*
 * Converts HL7 messages among three forms: ER7 pipe-delimited text, XML text and parsed HAPI
 * Message objects. getHL7Encoding classifies a payload by its type and leading text, and
 * convertEncoding dispatches on the target encoding. Each to-method either returns a payload
 * already in the target form or parses it with the given context and re-encodes it. Input of any
 * other kind ends in an HL7Exception with UNSUPPORTED_MESSAGE_TYPE.
 */
package com.garletia.mule.transport.epic.util;

import ca.uhn.hl7v2.ErrorCode;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.EncodingNotSupportedException;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.parser.Parser;

import com.garletia.mule.transport.epic.HL7Encoding;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HL7FormatConverter {

	private static final Log LOG = LogFactory.getLog(HL7FormatConverter.class);

	private HL7FormatConverter() {}

	public static Object convertEncoding(Object hl7Message, HL7Encoding encoding,
			HapiContext hapiContext) throws HL7Exception {
		LOG.debug("Target encoding is " + encoding);
		// A null encoding makes the switch throw a NullPointerException before any case runs.
		switch (encoding) {
		case ER7:
			return toER7(hl7Message, hapiContext);
		case XML:
			return toXML(hl7Message, hapiContext);
		case HAPI:
			return toHAPIMessage(hl7Message, hapiContext);
		default:
			throw new EncodingNotSupportedException("Unsupported encoding: " + encoding);
		}
	}

	public static String toER7(Object hl7Message, HapiContext hapiContext) throws HL7Exception {
		Message hapiMessage = null;
		String response = null;
		if (hl7Message instanceof String) {

			String hl7String = (String) hl7Message;
			// ER7 text is returned as it is, without parsing, so it is not checked here. Leading
			// whitespace only affects detection and is kept in the result.
			if (hl7String.trim().startsWith("MSH|")) {
				response = hl7String;
			}

			if (hl7String.trim().startsWith("<?xml")) {
				// Built with the context, so XML input is parsed with this context's validation
				// and model factory.
				EpicXMLParser epicXMLParser = new EpicXMLParser(hapiContext);
				hapiMessage = epicXMLParser.parse(hl7String);
			}

		} else if (hl7Message instanceof Message) {
			hapiMessage = (Message) hl7Message;
		}
		if (hapiMessage != null) {
			GenericParser genericParser = hapiContext.getGenericParser();
			// Requests ER7 per call, leaving the shared parser's primary encoding untouched.
			response = genericParser.encode(hapiMessage, "VB");
		}

		// Reached with a null response for a String that is neither ER7 nor XML, or for an object
		// that is neither a String nor a Message.
		if (response == null) {
			throw new HL7Exception("Unsupported message: " + hl7Message,
					ErrorCode.UNSUPPORTED_MESSAGE_TYPE);
		}
		return response;
	}

	public static String toXML(Object hl7Message, HapiContext hapiContext) throws HL7Exception {
		Message hapiMessage = null;
		String response = null;
		if (hl7Message instanceof String) {
			String hl7String = (String) hl7Message;
			if (hl7String.trim().startsWith("<?xml")) {
				response = hl7String;
			}

			// ER7 text is parsed with the context's generic parser before being encoded as XML;
			// XML text is returned unchanged.
			if (hl7String.trim().startsWith("MSH|")) {
				GenericParser genericParser = hapiContext.getGenericParser();
				hapiMessage = genericParser.parse(hl7String);
			}

		} else if (hl7Message instanceof Message) {
			hapiMessage = (Message) hl7Message;
		}
		if (hapiMessage != null) {
			GenericParser genericParser = hapiContext.getGenericParser();
			// Requests XML per call, leaving the shared parser's primary encoding untouched.
			response = genericParser.encode(hapiMessage, "XML");
		}
		if (response == null) {
			throw new HL7Exception("Unsupported message: " + hl7Message,
					ErrorCode.UNSUPPORTED_MESSAGE_TYPE);
		}
		return response;
	}

	public static Message toHAPIMessage(Object hl7Message, HapiContext hapiContext)
			throws HL7Exception {
		Message response = null;
		// A Message is returned as it is, without parsing. Any other non-String type leaves
		// response null and throws below.
		if (hl7Message instanceof Message) {
			response = (Message) hl7Message;
		} else if (hl7Message instanceof String) {
			String payload = hl7Message.toString();
			Parser p;
			// XML uses an EpicXMLParser on the context; everything else, including unrecognised
			// text, goes to the context's generic parser, which throws on bad input.
			if (getHL7Encoding(hl7Message) == HL7Encoding.XML) {
				p = new EpicXMLParser(hapiContext);
			} else {
				p = hapiContext.getGenericParser();
			}
			response = p.parse(payload);
		}
		if (response == null) {
			throw new HL7Exception("Unsupported message: " + hl7Message,
					ErrorCode.UNSUPPORTED_MESSAGE_TYPE);
		}
		return response;
	}

	/**
	 * Whitespace is trimmed before the prefix check, so "  MSH|..." counts as ER7. A String with
	 * neither prefix, a null, or any other object yields null.
	 */
	public static HL7Encoding getHL7Encoding(Object hl7Message) {
		if (hl7Message instanceof String) {
			String hl7String = (String) hl7Message;
			if (hl7String.trim().startsWith("<?xml")) {
				return HL7Encoding.XML;
			}
			if (hl7String.trim().startsWith("MSH|")) {
				return HL7Encoding.ER7;
			}
		} else if (hl7Message instanceof Message) {
			return HL7Encoding.HAPI;
		}

		return null;
	}
}
