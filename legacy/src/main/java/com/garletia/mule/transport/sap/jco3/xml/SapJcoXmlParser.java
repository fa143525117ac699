/*
 * Declares the conversions between XML and SAP objects: producing an XML schema for a named SAP
 * object at a chosen metadata level and scope, mapping one or several XML streams to a SapObject
 * of a given type and function name, and writing a SAP object back to XML. Every operation reports
 * failure as SapXmlParserException.
 */
package com.garletia.mule.transport.sap.jco3.xml;

import com.garletia.mule.transport.sap.SapObject;
import com.garletia.mule.transport.sap.SapType;

import java.io.InputStream;
import java.util.Collection;

/**
 * Contract for XML parsers wrapping JCo 3
 */

public interface SapJcoXmlParser
{    
    public String getXmlSchema(String targetNamespace, String sapObjectName, MetaDataLevel metadataLevel, MetaDataScope metadataScope) throws SapXmlParserException;
    
    /**
     * Maps a whole collection of XML streams to a single SapObject, unlike the single-stream
     * overload below.
     */
    public SapObject xmlToSapObject(final Collection<InputStream> xmlStreams, 
                                    final SapType type,
                                    final String functionName,
                                    final String encoding) throws SapXmlParserException;
    
    public SapObject xmlToSapObject(final InputStream xmlStream, 
                                    final SapType type,
                                    final String functionName,
                                    final String encoding) throws SapXmlParserException;
    
    public String sapObjectToXml(Object sapObject, String encoding) throws SapXmlParserException;

}
