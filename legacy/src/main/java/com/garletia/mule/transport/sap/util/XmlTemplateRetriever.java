/*
 * Builds an XML metadata template for a named SAP function or IDoc. retrieveXmlTemplate first
 * creates a JCo client from the given properties through createJCoClient, then turns the type
 * string into a SapType and passes the client to the factory parser matching that type. The
 * parser's full metadata, covering both scopes for functions, is returned as UTF-8 XML. Functions
 * read an optional xmlVersion property and IDocs an optional idocVersion property.
 */
package com.garletia.mule.transport.sap.util;

import com.garletia.mule.transport.sap.SapType;
import com.garletia.mule.transport.sap.jco3.SapJcoClient;
import com.garletia.mule.transport.sap.jco3.SapJcoClientFactory;
import com.garletia.mule.transport.sap.jco3.xml.MetaDataLevel;
import com.garletia.mule.transport.sap.jco3.xml.MetaDataScope;
import com.garletia.mule.transport.sap.jco3.xml.SapFunctionXmlParser;
import com.garletia.mule.transport.sap.jco3.xml.SapIDocXmlParser;
import com.garletia.mule.transport.sap.jco3.xml.SapJcoXmlParserFactory;
import com.garletia.mule.transport.sap.jco3.xml.SapXmlParserException;
import com.sap.conn.jco.JCoException;

import java.util.Properties;

public class XmlTemplateRetriever {

    private static final String DESTINATION_NAME = "xml-template-retriever-destination";
    private static final String CONNECTION_KEY = "xml-template-retriever-destination-key";

    private XmlTemplateRetriever() {
        // Util class: not instantiable
    }

    public static String retrieveXmlTemplate(Properties config, String objectName, String sapType) throws JCoException, SapXmlParserException {

        final String encoding = "UTF-8";
        SapJcoClient client = createJCoClient(config);
        SapType type = SapType.fromString(sapType);
        // A missing xmlVersion key gives version 2; a present value must be a numeric String, or
        // the cast or Integer.valueOf throws.
        final Integer version = config.containsKey("xmlVersion") ? Integer.valueOf((String) config.get("xmlVersion")) : 2;
        final String iDocVersion = config.containsKey("idocVersion") ? config.getProperty("idocVersion") : null;

        if(type.isFunction()){
            final SapFunctionXmlParser sapFunctionXmlParser
                    = SapJcoXmlParserFactory.createSapFunctionXmlParser(version, client);
            return sapFunctionXmlParser.jcoFunctionToXmlMetadata(objectName, encoding, MetaDataLevel.FULL_METADATA, MetaDataScope.BOTH);
        } else if(type.isIDoc()){
            final SapIDocXmlParser sapIDocXmlParser = SapJcoXmlParserFactory.createSapIDocXmlParser(client);
            // Only the first character of idocVersion is passed, so "3a" becomes '3'; a missing
            // property passes null.
            return sapIDocXmlParser.iDocToXmlMetadata(objectName, (iDocVersion != null) ? iDocVersion.charAt(0) : null, encoding, MetaDataLevel.FULL_METADATA);
        } else {
            // Reached for any type that is neither a function nor an IDoc.
            throw new IllegalArgumentException("Unsupported type '" + type.toString() + "'");
        }
    }

    /**
     * Each call builds a new client with the fixed destination name and key, and the function
     * template cache turned off.
     */
    private static SapJcoClient createJCoClient(Properties props) throws JCoException {
        final SapJcoClient client = SapJcoClientFactory.createSapJcoClient();
        client.doInitialise(DESTINATION_NAME, props);
        client.setKey(CONNECTION_KEY);
        client.setDisableFunctionTemplateCache(true);
        return client;
    }

}
