package com.garletia.mule.transport.hl7.util;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.EncodingNotSupportedException;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.parser.Parser;
import ca.uhn.hl7v2.validation.impl.NoValidation;

import com.garletia.mule.transport.hl7.HL7Encoding;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers only; every call creates its own parsers, so no parser state is shared between
 * calls.
 */
public class HL7FormatConverter
{

    protected static final Log logger = LogFactory.getLog(HL7FormatConverter.class);

    /**
     * Converts an HL7 message to the default encoding, specified in the hl7encoding attribute valid values are: ER7, XML
     * and HAPI if the message can't be parsed with the provided encoding an exception is thrown.
     * <p/>
     * Supported input encodings: <b>XML</b> : any XML String encoded HL7 message <b>ER7</b> String with MSH| as
     * Delimiters <b>HAPI</b> HAPI message instance
     * 
     * @param hl7Message the message in one of the supported encodings.
     * @param encoding Default encoding, possible values: ER7, XML, HAPI. If unsupported exception is thrown.
     * @return the message in the default encoding specified.
     */
    public static Object toDefaultEncoding(Object hl7Message, HL7Encoding encoding, boolean enableValidation) throws HL7Exception
    {
        logger.debug("Default encoding is " + encoding);
        // A null encoding makes this switch throw a NullPointerException before the default branch
        // is reached.
        switch (encoding)
        {
            case ER7 :
                return toER7(hl7Message, enableValidation);

            case XML :
                return toXML(hl7Message, enableValidation);

            case HAPI :
                return toHAPIMessage(hl7Message, enableValidation);

            default :
                throw new EncodingNotSupportedException("Unsupported encoding: " + encoding);

        }

    }

    /**
     * Convert the a valid HL7 message to ER7 encoding.
     * 
     * @param hl7Message any XML,ER7 or HAPI encoded message.
     * @return an ER7 encoded string of the message.
     * @throws HL7Exception if the message can't be parsed.
     */
    public static String toER7(Object hl7Message, boolean enableValidation) throws HL7Exception
    {
        Message hapiMessage = null;
        Parser p;
        // Stays null unless a branch below recognises the input; null at the end means the input
        // is rejected.
        String response = null;
        if (hl7Message instanceof String)
        {

            String hl7String = (String) hl7Message;
            // ER7 text is returned as is, without being parsed or validated.
            if (hl7String.trim().startsWith("MSH|"))
            {
                // hapiMessage stays null, so the encoding step below is skipped for this input.
                response = hl7String;
            }
            // Both checks run independently; text starting with "MSH|" cannot also start with
            // "<?xml", so at most one applies.
            if (hl7String.trim().startsWith("<?xml"))
            {
                // XML text is parsed with XMLNSParser rather than GenericParser, as in
                // toHAPIMessage.
                XMLNSParser p1 = new XMLNSParser();
                if (!enableValidation)
                {
                    logger.debug("Validation disabled");
                    p1.setValidationContext(new NoValidation());
                }
                hapiMessage = p1.parse(hl7String);
            }

        }
        else if (hl7Message instanceof Message)
        {
            // A HAPI Message is always re-encoded, so ER7 output for it comes from the pipe
            // parser.
            hapiMessage = (Message) hl7Message;
        }

        if (hapiMessage != null)
        {
            // GenericParser is used because it allows to configure it as a PipeParser
            p = new GenericParser();
            if (!enableValidation)
            {
                logger.debug("Validation disabled");
                p.setValidationContext(new NoValidation());
            }
            ((GenericParser) p).setPipeParserAsPrimary();
            // The encoding parser gets the same validation setting as any parse above; an
            // HL7Exception here passes straight to the caller.
            response = p.encode(hapiMessage);
        }
        // Anything that is neither recognisable text nor a HAPI Message, including null, ends here
        // with an exception.
        if (response == null)
        {
            // The input's toString is part of the text, so a null input reads "Unsupported
            // message: null".
            throw new HL7Exception("Unsupported message: " + hl7Message, 200);
        }
        return response;

    }

    /**
     * Convert the a valid HL7 message to XML encoding.
     * 
     * @param hl7Message any XML,ER7 or HAPI encoded message.
     * @return an XML encoded string of the message.
     * @throws HL7Exception if the message can't be parsed.
     */
    public static String toXML(Object hl7Message, boolean enableValidation) throws HL7Exception
    {
        Message hapiMessage = null;
        Parser p;
        String response = null;
        if (hl7Message instanceof String)
        {

            String hl7String = (String) hl7Message;
            // XML text is returned unchanged, without being parsed or validated.
            if (hl7String.trim().startsWith("<?xml"))
            {
                // hapiMessage stays null, so the encoding step below is skipped for this input.
                response = hl7String;
            }
            if (hl7String.trim().startsWith("MSH|"))
            {
                // ER7 text is parsed with GenericParser, not XMLNSParser.
                p = new GenericParser();
                if (!enableValidation)
                {
                    logger.debug("Validation disabled");
                    p.setValidationContext(new NoValidation());
                }
                hapiMessage = p.parse(hl7String);
            }

        }
        else if (hl7Message instanceof Message)
        {
            // A HAPI Message is always re-encoded, so XML output for it comes from the XML parser.
            hapiMessage = (Message) hl7Message;
        }

        if (hapiMessage != null)
        {
            // GenericParser is used because it allows to configure it as an XMLParser
            p = new GenericParser();
            if (!enableValidation)
            {
                logger.debug("Validation disabled");
                p.setValidationContext(new NoValidation());
            }
            ((GenericParser) p).setXMLParserAsPrimary();
            response = p.encode(hapiMessage);
        }
        if (response == null)
        {
            throw new HL7Exception("Unsupported message: " + hl7Message, 200);
        }
        return response;

    }

    /**
     * Convert the a valid HL7 message to HAPI encoding.
     * 
     * @param hl7Message any XML,ER7 or HAPI encoded message.
     * @return an HAPI Message instance parsed from the payload.
     * @throws HL7Exception if the message can't be parsed.
     */
    public static Message toHAPIMessage(Object hl7Message, boolean enableValidation) throws HL7Exception
    {
        Message response = null;
        if (hl7Message instanceof Message)
        {
            response = (Message) hl7Message;
        }
        else if (hl7Message instanceof String)
        {
            // Gives the String itself, since the instanceof check above passed.
            String payload = hl7Message.toString();
            Parser p = null;
            // XML text goes to XMLNSParser; everything else, including unrecognised text, is left
            // to GenericParser to detect or reject.
            if (getHL7Encoding(hl7Message) == HL7Encoding.XML)
            {
                p = new XMLNSParser();
            }
            else
            {
                p = new GenericParser();
            }
            if (!enableValidation)
            {
                logger.debug("Validation disabled");
                p.setValidationContext(new NoValidation());
            }
            // Unlike the ER7 and XML paths, a String is always parsed here, so ER7 and XML input
            // are both validated when enabled.
            response = p.parse(payload);
        }

        if (response == null)
        {
            // Reached only for inputs that are neither a String nor a Message, including null.
            throw new HL7Exception("Unsupported message: " + hl7Message, 200);
        }
        return response;
    }

    /**
     * Evaluates and returns the {@code com.garletia.mule.transport.hl7.HL7Encoding} for the payload.
     */
    public static HL7Encoding getHL7Encoding(Object hl7Message)
    {
        // Detection looks only at the trimmed prefix, so leading whitespace is tolerated but XML
        // without a declaration returns null.
        if (hl7Message instanceof String)
        {
            String hl7String = (String) hl7Message;
            if (hl7String.trim().startsWith("<?xml"))
            {
                return HL7Encoding.XML;
            }
            if (hl7String.trim().startsWith("MSH|"))
            {
                return HL7Encoding.ER7;
            }
        }
        else if (hl7Message instanceof Message)
        {
            return HL7Encoding.HAPI;
        }
        // Null means the encoding was not recognised; callers that switch on the result must
        // handle it.
        return null;
    }

}
