package com.garletia.mule.transport.epic;

/**
 * The forms an HL7 message payload takes: ER7 text (segments with "|" delimiters), XML text, or a parsed
 * HAPI Message object. Configuration names an encoding by its constant name.
 */
public enum HL7Encoding
{
    /**
     * Renaming a constant changes the name configuration must use.
     */
    ER7, XML, HAPI
}
