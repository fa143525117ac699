/*
 * Chooses an XML parser for a value by what it represents. createSapJcoXmlParser tries the IDoc
 * check first, then the function check, and builds the matching parser around the given JCo
 * client. Both checks accept a SapObject (judged by its SapType), a bare SapType, or a raw JCo
 * value. Anything else is rejected with IllegalArgumentException.
 */
package com.garletia.mule.transport.sap.jco3.xml;

import com.garletia.mule.transport.sap.SapObject;
import com.garletia.mule.transport.sap.SapType;
import com.garletia.mule.transport.sap.jco3.SapJcoClient;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.jco.JCoFunction;

public class SapJcoXmlParserFactory {
  private SapJcoXmlParserFactory() {}

  /**
   * The IDoc check runs first, so a value that passes both checks gets an IDoc parser; xmlVersion
   * is used only on the function path.
   */
  public static SapJcoXmlParser createSapJcoXmlParser(Object objectToParse, Integer xmlVersion, SapJcoClient jcoClient)
  {
    if (isIDocXmlParser(objectToParse))
    {
      return createSapIDocXmlParser(jcoClient);
    }
    if (isFunctionXmlParser(objectToParse))
    {
      return createSapFunctionXmlParser(xmlVersion, jcoClient);
    }
    // A null argument fails both instanceof checks and lands here, giving the message "There is no
    // parser available for object [null]".
    throw new IllegalArgumentException(String.format("There is no parser available for object [%s]", new Object[] { objectToParse != null ? objectToParse.getClass().getName() : "null" }));
  }

  public static SapIDocXmlParser createSapIDocXmlParser(SapJcoClient jcoClient)
  {
    return new SapIDocXmlParserImpl(jcoClient);
  }

  public static SapFunctionXmlParser createSapFunctionXmlParser(Integer xmlVersion, SapJcoClient jcoClient)
  {
    // Version 1 is refused with IllegalArgumentException, and every other number yields the V2
    // parser. xmlVersion must not be null, since it is unboxed here.
    if (xmlVersion.intValue() == 1) {
      throw new IllegalArgumentException("SAP function XML parser Version 1 is deprecated. Version 2 is the only supported format. Attribute 'xmlVersion' is no longer needed in your endpoints or transformers. Check SAP documentation for further details.");
    }

    return new SapFunctionXmlParserV2Impl(jcoClient);
  }

  /**
   * A SapObject or SapType is judged by isFunction on its type; otherwise only a JCoFunction
   * counts.
   */
  public static boolean isFunctionXmlParser(Object objectToParse) {
    if ((objectToParse instanceof SapObject))
    {
      SapType type = ((SapObject)objectToParse).getType();
      return type.isFunction();
    }if ((objectToParse instanceof SapType))
    {
      SapType type = (SapType)objectToParse;
      return type.isFunction();
    }
    return objectToParse instanceof JCoFunction;
  }

  public static boolean isIDocXmlParser(Object objectToParse) {
    if ((objectToParse instanceof SapObject))
    {
      SapType type = ((SapObject)objectToParse).getType();
      return type.isIDoc();
    }if ((objectToParse instanceof SapType))
    {
      SapType type = (SapType)objectToParse;
      return type.isIDoc();
    }
    // Either a single IDocDocument or a whole IDocDocumentList selects the IDoc parser.
    return (objectToParse instanceof IDocDocument) || 
      (objectToParse instanceof IDocDocumentList);
  }
}
