package com.garletia.mule.transport.sap.jco3.xml;

import com.sap.conn.idoc.IDocXMLProcessor;

/**
 * The IDoc XML parser options that can be named, comma-separated, in the system property
 * "mule.sap.parserOptions"; their values are added into the options passed to the IDoc XML
 * processor.
 */
public enum IDocParserOptions {

    PARSE_IGNORE_UNKNOWN_FIELDS(IDocXMLProcessor.PARSE_IGNORE_UNKNOWN_FIELDS);

    /**
     * The IDocXMLProcessor flag this option adds to the options passed to the IDoc XML processor.
     */
    private final int value;

    IDocParserOptions(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
