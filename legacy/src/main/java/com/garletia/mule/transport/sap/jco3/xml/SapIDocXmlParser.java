package com.garletia.mule.transport.sap.jco3.xml;

public interface SapIDocXmlParser extends SapJcoXmlParser { 

    /**
     * @param metadata Indicates if we want the full XML metadata, which it can be a big XML or the reduced one, useful for datasense
     */
    String iDocToXmlMetadata(String idocName, Character separator, String encoding, MetaDataLevel metadata) throws SapXmlParserException;
    
}
