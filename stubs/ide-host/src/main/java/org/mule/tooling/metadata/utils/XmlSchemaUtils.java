// Stand-in for org.mule.tooling.metadata.utils.XmlSchemaUtils (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.metadata.utils;

public class XmlSchemaUtils {
  public static org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument parse(java.io.InputStream p0) { return null; }
  public static org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument parse(java.net.URL p0) { return null; }
}
