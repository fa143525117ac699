package ca.uhn.hl7v2.parser;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.model.Message;

/**
 * Generic parser of the Epic HAPI context: ER7 text goes to the pipe parser as usual, XML text to the
 * context's XML parser (the Epic one, which also takes elements without a namespace).
 */
public class EpicGenericParser extends GenericParser {

	private final XMLParser epicXMLParser;

	public EpicGenericParser(HapiContext context) {
		super(context);
		epicXMLParser = context.getXMLParser();
	}

	@Override
	public Message parse(String message) throws HL7Exception {
		// The choice is made per call from the message's own encoding, so one parser instance
		// takes both ER7 and XML text.
		return isXML(message) ? epicXMLParser.parse(message) : super.parse(message);
	}

	@Override
	protected Message doParse(String message, String version) throws HL7Exception {
		// This is overridden as well, so a version-specific parse of XML text also reaches the
		// Epic XML parser.
		return isXML(message) ? epicXMLParser.parse(message) : super.doParse(message, version);
	}

	private boolean isXML(String message) {
		return "XML".equals(getEncoding(message));
	}
}
