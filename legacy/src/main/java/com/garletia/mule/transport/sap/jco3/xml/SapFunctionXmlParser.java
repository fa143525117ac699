package com.garletia.mule.transport.sap.jco3.xml;

import com.sap.conn.jco.JCoFunction;

public interface SapFunctionXmlParser extends SapJcoXmlParser {




    /**
     * Merges the XML payload over the JCOFunction object
     */
    void objectToJcoFunctionResponse(JCoFunction function, Object sapObject, String encoding) throws SapXmlParserException;


    /**
     * Converts a JCoFunction into XML
     * @param metadata Indicates if we want the full XML metadata, which it can be a big XML or the reduced one, useful for datasense
     */
    String jcoFunctionToXmlMetadata(String functionName, String encoding, MetaDataLevel metadata, MetaDataScope scope) throws SapXmlParserException;


    
}
